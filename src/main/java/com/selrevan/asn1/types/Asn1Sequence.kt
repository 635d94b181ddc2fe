package com.selrevan.asn1.types

/** SEQUENCE or SET: its value is the list of its nodes. */
class Asn1Sequence(tag: Int, data: ByteArray) : Asn1Node(tag, data) {
	private val nodes: List<Asn1Node> by lazy { readAll(data) }

	override val value: List<Asn1Node> get() = nodes

	fun get(i: Int): Asn1Node = nodes[i]

	val size: Int get() = nodes.size
}
