package com.elnerel.Xplorf.http

/** Outcome of the authorize page: a code to exchange for tokens, or a failure. */
sealed class AuthResult

class AuthCode(val code: String) : AuthResult()

class AuthFailure(val exception: Exception) : AuthResult()

/** The user left the sign-in without finishing it. */
class AuthCanceledException : Exception("Canceled")

class AuthErrorException(message: String) : Exception(message)
