package com.selrevan.asn1.types

/** Context-specific tagged node. */
class Asn1Tagged(tag: Int, data: ByteArray) : Asn1Node(tag, data) {
	val tagNumber: Int get() = tag and 0x1f

	/** Reads the content as a node of the given universal tag. */
	fun getObject(type: Int): Asn1Node = create(type, data)
}
