/*
 * INTEGER node whose value is its content as signed big-endian two's complement.
 */
package com.selrevan.asn1.types

import java.math.BigInteger

class Asn1Integer(data: ByteArray) : Asn1Node(Asn1Type.INTEGER.tag, data) {
	override val value: BigInteger get() = BigInteger(data)
}
