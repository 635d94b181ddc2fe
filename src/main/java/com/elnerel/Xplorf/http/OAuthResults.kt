package com.elnerel.Xplorf.http

import org.json.JSONObject
import java.io.IOException
import java.net.URL

/** Answer of the token endpoint: a token or an error. */
sealed class OAuthResult

class OAuthToken(json: JSONObject) : OAuthResult() {
	val accessToken: String = json.getString("access_token")
	val refreshToken: String? = json.optString("refresh_token").takeIf { it.isNotEmpty() }
}

class OAuthError(json: JSONObject) : OAuthResult() {
	val error: IOException = IOException(json.optString("error_description").ifEmpty { json.optString("error", "OAuth error") })
}

/** Outcome of the sign-in page: an authorization code or a failure. */
sealed class AuthResult

class AuthCode(val code: String) : AuthResult()

class AuthFailure(val error: Exception) : AuthResult()

class AuthCanceledException : Exception("Authorization canceled")

class AuthErrorException(msg: String) : Exception(msg)

/** Host of the authority that serves a cloud's sign-in. */
object AadHostResolver {
	fun resolveHost(url: URL): String? = url.host
}
