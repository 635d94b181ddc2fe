package com.elnerel.Xplorf.http

import com.elnerel.Xplorf.utils.JsonBacked
import org.json.JSONObject

/** Reply of the token endpoint: a token on success, an error body otherwise. */
sealed class OAuthResult(json: JSONObject) : JsonBacked(json)

class OAuthToken(json: JSONObject) : OAuthResult(json) {
    val accessToken: String by RequiredStringProperty("access_token")
    val refreshToken: String? by StringProperty("refresh_token")
}

class OAuthError(json: JSONObject) : OAuthResult(json) {
    private val errorCode: String? by StringProperty("error")
    private val errorDescription: String? by StringProperty("error_description")

    /** The description, or the error code when the reply has no description. */
    val error: Exception get() = AuthErrorException(errorDescription ?: errorCode ?: "Error")
}
