package com.elnerel.Xplorf.cloud3

// Stand-in for the literal resolver the sources lack: no decoder exists and none may be written,
// so a literal passed here is never revealed.

fun stringResolver(s: String): String = throw UnsupportedOperationException("encoded literal: the sources hold no decoder")
