package com.elnerel.Xplorf.cloud

// Stand-ins for the literal decoders the sources lack: no decoder exists and none may be written,
// so an encoded literal passed here is never revealed.

val stringDecoder: (String) -> String = { throw UnsupportedOperationException("encoded literal: the sources hold no decoder") }

fun getDecryptor(): (String) -> String = stringDecoder
