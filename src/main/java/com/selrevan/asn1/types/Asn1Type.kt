/*
 * Universal tag bytes; SEQUENCE and SET carry the constructed bit 0x20.
 */
package com.selrevan.asn1.types

enum class Asn1Type(val tag: Int) {
	INTEGER(0x02),
	BIT_STRING(0x03),
	OCTET_STRING(0x04),
	NULL(0x05),
	OBJECT_IDENTIFIER(0x06),
	SEQUENCE(0x30),
	SET(0x31),
}
