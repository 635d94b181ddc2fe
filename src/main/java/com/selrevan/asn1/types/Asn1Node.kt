package com.selrevan.asn1.types

import com.selrevan.asn1.Asn1Reader

/** One DER node: its tag and its content bytes (for a BIT STRING, without the unused-bits byte). */
open class Asn1Node(val tag: Int, open val data: ByteArray) {
	open val value: Any? get() = data

	companion object {
		fun create(tag: Int, content: ByteArray): Asn1Node = when {
			tag == Asn1Type.INTEGER.tag -> Asn1Integer(content)
			tag == Asn1Type.BIT_STRING.tag -> Asn1Node(tag, if (content.isNotEmpty()) content.copyOfRange(1, content.size) else content)
			tag == Asn1Type.SEQUENCE.tag || tag == Asn1Type.SET.tag -> Asn1Sequence(tag, content)
			tag and 0xc0 == 0x80 -> Asn1Tagged(tag, content)
			else -> Asn1Node(tag, content)
		}

		internal fun readAll(content: ByteArray): List<Asn1Node> {
			val r = Asn1Reader(content)
			val list = ArrayList<Asn1Node>()
			while (true) list.add(r.readNode() ?: break)
			return list
		}
	}
}
