/*
 * Runs an OAuth 2.0 authorization-code sign-in with PKCE. getAuthorizationUrl resolves the
 * authority, builds an authorize URL from an AuthorizeRequest and keeps its code verifier.
 * startAuthorization loads that URL in a WebView whose AuthWebViewClient inspects every
 * navigation; on reaching the redirect URL it turns the fragment or query into an AuthCode or an
 * AuthFailure for the callback. exchangeCodeForToken and refreshToken then post form requests
 * through requestToken, which yields an OAuthToken or an OAuthError, while the client also answers
 * PKeyAuth, HTTP-auth and client-certificate challenges on the way.
 */
package com.elnerel.Xplorf.http

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import android.security.KeyChainException
import android.view.LayoutInflater
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.utils.JsonBacked
import com.selrevan.util.toBase64
import com.selrevan.util.toLowerCaseRoot
import org.json.JSONObject

import java.io.UnsupportedEncodingException
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.StringTokenizer

/**
 * Holds per-sign-in state, so getAuthorizationUrl must run on the same instance before
 * exchangeCodeForToken, which reads both lateinit fields and would otherwise throw
 * UninitializedPropertyAccessException.
 */
class OAuthHelper(private val redirectUrl: String, private val clientId: String) {
    /**
     * Set from the AuthorizeRequest whose challenge went into the authorize URL; the token request
     * must send this same verifier.
     */
    private lateinit var codeVerifier: String
    private lateinit var oauthUrl: String

    private fun resolveAuthorityUrl() {
        val cloud = DEFAULT_CLOUD

        val url = URL(cloud.cloudUrl)
        oauthUrl = (AadHostResolver.resolveHost(url)?.let { host ->
            Uri.parse("https://$host")
        } ?: Uri.parse(cloud.cloudUrl)
            ).buildUpon()
            .appendPath(cloud.tenantId).appendEncodedPath("oAuth2/v2.0")
            .build()
            .toString()
    }

    /**
     * Form-encodes every non-empty request parameter and posts it to the token endpoint under the
     * resolved authority.
     */
    private fun requestToken(param: TokenRequest): OAuthResult {
        val params = param.json.toQueryString()
        val response = HttpRequest(
            url = "$oauthUrl/token",
            method = "POST",
            body = params.toByteArray(),
            contentType = "application/x-www-form-urlencoded"
        ).send()

        // The body is parsed before the status is looked at, so both outcomes are built from the
        // same JSON object.
        val json = JSONObject(response.body)

        // Any status of 300 or above is treated as an error response.
        return if (response.code >= 300) {
            OAuthError(json)
        } else {
            OAuthToken(json)
        }
    }

    fun getAuthorizationUrl(scopes: List<String>, loginHint: String? = null): String {
        resolveAuthorityUrl()
        // The three fixed scopes always come first; asking for ["Files.Read"] gives the scope
        // string "openid profile offline_access Files.Read".
        val scope = MS_AUTH_REQUIRED_SCOPE + scopes
        val req = AuthorizeRequest().apply {
            this.clientId = this@OAuthHelper.clientId
            redirectUri = this@OAuthHelper.redirectUrl
            this.scope = scope.joinToString(" ")
            this.loginHint = loginHint
            // select_account makes the server show its account picker even when a session exists.
            prompt = "select_account"
        }
        // Kept for exchangeCodeForToken; calling this method again replaces it, so only the code
        // from the latest URL can be exchanged.
        this.codeVerifier = req.codeVerifier

        return makeAuthorizeUrl(oauthUrl, req)
    }

    /**
     * Does not resolve the authority itself and relies on oauthUrl and codeVerifier left by
     * getAuthorizationUrl.
     */
    fun exchangeCodeForToken(auth: AuthCode) = requestToken(
        TokenRequest("authorization_code", clientId, redirectUrl).apply {
            codeVerifier = this@OAuthHelper.codeVerifier
            code = auth.code
        }
    )

    fun refreshToken(refreshToken: String): OAuthResult {
        // Resolves the authority again, so a refresh works on an instance that never built an
        // authorize URL.
        resolveAuthorityUrl()
        return requestToken(
            TokenRequest("refresh_token", clientId, redirectUrl).apply {
                this.refreshToken = refreshToken
            }
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun startAuthorization(
        activity: Activity,
        webView: WebView,
        url: String,
        authCb: (AuthResult) -> Unit,
    ) {
        // Local extension so the client's callback can forward each result unchanged to authCb.
        fun AuthResult.notify() = authCb(this)

        with(webView) {
            settings.apply {
                // Appends PKeyAuth/1.0 to the existing user agent, so the page sees that
                // device-auth challenges are answered.
                userAgentString += " PKeyAuth/1.0"
                javaScriptEnabled = true
                @Suppress("DEPRECATION")
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            // The client needs the activity for dialogs and the key chooser, and the WebView
            // itself to post the PKeyAuth submit load.
            webViewClient =
                AuthWebViewClient(activity, redirectUrl, this) { authResult -> authResult.notify() }

            loadUrl(url)
        }
    }

    private open class CloudEndpoint(
        val cloudUrl: String,
        val tenantId: String
    )

    @Suppress("SpellCheckingInspection")
    private class PublicCloud : CloudEndpoint("https://login.microsoftonline.com", "common")

    /**
     * Pre-fills grant type, client id and redirect URI; callers add only the grant-specific fields
     * such as code and code_verifier, or refresh_token.
     */
    private class TokenRequest(grantType: String, clientId: String, redirectUri: String)
        : JsonBacked(JSONObject()) {
        var grantType: String? by StringProperty("grant_type")
        var code: String? by StringProperty("code")
        private var redirectUri: String? by StringProperty("redirect_uri")
        private var clientId: String? by StringProperty("client_id")
        var refreshToken: String? by StringProperty("refresh_token")
        var codeVerifier: String? by StringProperty("code_verifier")

        init {
            this.grantType = grantType
            this.clientId = clientId
            this.redirectUri = redirectUri
        }
    }

    private class AuthorizeRequest : JsonBacked(JSONObject()) {

        /**
         * Creates a fresh PKCE pair: 32 random bytes become the URL-safe base64 verifier, and the
         * challenge is the URL-safe base64 of the SHA-256 digest of the verifier's ISO-8859-1
         * bytes.
         */
        private class PkceVerifier {
            val verifier: String
            val challenge: String

            init {
                val verifierBytes = ByteArray(32)
                SecureRandom().nextBytes(verifierBytes)

                verifier = verifierBytes.toBase64(
                    urlSafe = true
                )

                // Both failures are turned into IllegalStateException, so constructing an
                // AuthorizeRequest either yields a full pair or throws.
                val bytes = try {
                    val md = MessageDigest.getInstance("SHA-256")

                    val charSet = Charset.forName("ISO_8859_1")
                    val encodedVerifier = verifier.toByteArray(charSet)
                    md.update(encodedVerifier)
                    md.digest()

                } catch (ex: NoSuchAlgorithmException) {
                    throw IllegalStateException("Failed to generate the code verifier challenge",
                        ex)
                } catch (ex: UnsupportedEncodingException) {
                    throw IllegalStateException() //should never happen as ISO-8859-1 is a
                    //built-in charset
                }

                challenge = bytes.toBase64(
                    urlSafe = true
                )
            }
        }

        var clientId: String by RequiredStringProperty("client_id")
        var redirectUri: String by RequiredStringProperty("redirect_uri")
        var scope: String by RequiredStringProperty("scope")
        var loginHint: String? by StringProperty("login_hint")
        var prompt: String by RequiredStringProperty("prompt")
        private var responseType: String by RequiredStringProperty("response_type")
        private var codeChallenge: String by RequiredStringProperty("code_challenge")
        private var codeChallengeMethod: String by RequiredStringProperty("code_challenge_method")

        /**
         * These four values are sent as extra query parameters of the authorize URL alongside the
         * protocol fields.
         */
        private var libraryVersion: String by RequiredStringProperty("x-client-Ver")
        private var libraryName: String by RequiredStringProperty("x-client-SKU")
        private var diagnosticOS: String by RequiredStringProperty("x-client-OS")
        private var diagnosticDM: String by RequiredStringProperty("x-client-DM")

        val codeVerifier: String

        init {

            // Asks for an authorization code, which the redirect handler later extracts from the
            // callback URL.
            responseType = "code"

            val pkce = PkceVerifier()
            // S256 tells the server the challenge is a SHA-256 digest, so it hashes the verifier
            // sent later to the token endpoint and compares.
            codeChallengeMethod = "S256"
            codeChallenge = pkce.challenge
            codeVerifier = pkce.verifier

            libraryVersion = "1.0"
            libraryName = "MSAL.Android"
            // Reports the device's SDK level and model.
            diagnosticOS = Build.VERSION.SDK_INT.toString()
            diagnosticDM = Build.MODEL
        }
    }

    private class AuthWebViewClient(
        private val activity: Activity,
        private val redirectUrl: String,
        private val webView: WebView,
        private val authCallback: (AuthResult) -> Unit
    ) : WebViewClient() {
        /**
         * Wraps text as an AuthErrorException failure; a null text would instead mean cancellation
         * in errorResult.
         */
        private fun notifyError(text: String) = authCallback(errorResult(text))

        private class PKeyAuthException(message: String) : Exception(message)

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            // Any page load error ends the flow with the WebView's error description.
            notifyError(description)
        }

        /**
         * Reads Context, Version and SubmitUrl from the challenge URL's fragment or query; a
         * missing one throws PKeyAuthException, which handleUrlLoading turns into an error result.
         */
        private fun handlePKeyAuth(url: String) {
            val params = url.urlParams
            val context = params["Context"] ?: throw PKeyAuthException("Context is empty")
            val version = params["Version"] ?: throw PKeyAuthException("Version name is empty")
            val submitUrl = params["SubmitUrl"] ?: throw PKeyAuthException("SubmitUrl is empty")

            webView.stopLoading()

            // Posting defers the new load until the current callback has returned, then loads
            // SubmitUrl with an Authorization header carrying the challenge's context and version.
            webView.post {
                webView.loadUrl(submitUrl,
                    mapOf("Authorization" to """PKeyAuth Context="$context",Version="$version"""")
                )
            }
        }

        /**
         * Always returns true so the WebView never loads the redirect URL itself; stopLoading runs
         * first for the same reason.
         */
        fun handleRedirect(view: WebView, url: String): Boolean {
            view.stopLoading()
            with(Uri.parse(url)) {
                // A non-blank error parameter wins: the message is error_description, else
                // error_subcode, else the text Error. Without one the whole URL is parsed by
                // authResult.
                getQueryParameter("error")
                    ?.takeIf { !it.isNullOrBlank() }
                    ?.run {
                        getQueryParameter("error_description")
                            ?: getQueryParameter("error_subcode")
                            ?: "Error"
                    }
                    ?.let { errText -> notifyError(errText) }
                    ?: url.authResult.let { authCallback(it) }
            }
            return true
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            super.onReceivedSslError(view, handler, error)
            // Cancelling refuses the certificate; the flow then ends with the error's text as the
            // failure message.
            handler.cancel()

            val text = error.toString()
            notifyError(text)
        }

        private fun handleHttpAuth(challenge: AuthChallenge) {
            // Stored WebView credentials are used only when the handler allows it and both user
            // name and password are non-empty; otherwise the user is asked in a dialog.
            if (challenge.handler.useHttpAuthUsernamePassword() && challenge.view != null) {
                challenge.view.getHttpAuthUsernamePassword(challenge.host, challenge.realm)
                    ?.takeIf { it.size == 2 && it[0].isNotEmpty() && it[1].isNotEmpty() }
                    ?.let { challenge.handler.proceed(it[0], it[1]) }
            } else {
                showCredentialsDialog(challenge)
            }
        }

        private fun cancelAuthentication() = authCallback(AuthFailure(AuthCanceledException()))

        private class AuthChallenge(
            val view: WebView?,
            val handler: HttpAuthHandler,
            val host: String?,
            val realm: String?
        )

        private fun showCredentialsDialog(challenge: AuthChallenge) {
            val v = LayoutInflater.from(activity).inflate(activity.resources.getLayout(R.layout.ask_user_and_pass), null)
            val username = v.findViewById<EditText>(R.id.username)
            val password = v.findViewById<EditText>(R.id.password)

            // OK passes the typed values as entered, even if empty; Cancel and dismissing the
            // dialog both cancel the HTTP challenge and report a canceled sign-in.
            AlertDialog.Builder(activity)
                .setTitle("OneDrive credentials")
                .setView(v)
                .setPositiveButton(R.string.ok) { _, _ ->
                    challenge.handler.proceed(username.text.toString(), password.text.toString())
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    challenge.handler.cancel()
                    cancelAuthentication()
                }
                .setOnCancelListener {
                    challenge.handler.cancel()
                    cancelAuthentication()
                }
                .create().show()
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView, handler: HttpAuthHandler,
            host: String, realm: String
        ) {
            handleHttpAuth(AuthChallenge(view, handler, host, realm))
        }

        override fun onReceivedClientCertRequest(view: WebView, r: ClientCertRequest) {
            // A challenge naming an issuer that contains CN=MS-Organization-Access is cancelled at
            // once, without showing the key chooser.
            r.principals?.forEach { p ->
                if (p.name.contains("CN=MS-Organization-Access")) {
                    r.cancel()
                    return
                }
            }

            // Shows the system key chooser filtered by the request's key types, issuers, host and
            // port.
            KeyChain.choosePrivateKeyAlias(
                activity,
                object : KeyChainAliasCallback {
                    // A null alias means the user picked nothing; a chosen alias whose chain or
                    // key cannot be read also cancels the request instead of throwing.
                    override fun alias(alias: String?) = when (alias) {
                        null -> r.cancel()
                        else ->
                            try {
                                val certChain = KeyChain.getCertificateChain(activity, alias)
                                val privateKey = KeyChain.getPrivateKey(activity, alias)
                                r.proceed(privateKey, certChain)
                            } catch (ex: KeyChainException) {
                                r.cancel()
                            } catch (ex: InterruptedException) {
                                r.cancel()
                            }
                    }
                },
                r.keyTypes, r.principals,
                r.host, r.port, null
            )
        }

        /**
         * Checks are ordered: PKeyAuth challenge URLs first, then the redirect URL, then
         * about:blank, then https; true means the client handled the URL and the WebView must not
         * load it.
         */
        private fun handleUrlLoading(view: WebView, url: String): Boolean {
            val lowerUrl = url.toLowerCaseRoot()
            fun handleUrl(): Boolean = when {
                lowerUrl.startsWith("urn:http-auth:PKeyAuth", ignoreCase = true) -> try {
                    handlePKeyAuth(url)
                    true
                } catch (ex: PKeyAuthException) {
                    notifyError(ex.message ?: "!")
                    view.stopLoading()
                    true
                }
                // The redirect URL is matched against the lower-cased URL, while handleRedirect
                // still receives the original so parameter values keep their case.
                lowerUrl.startsWith(redirectUrl) -> handleRedirect(view, url)
                url == "about:blank" -> true
                // Returning false lets the WebView load ordinary HTTPS pages of the sign-in flow
                // itself.
                url.startsWith("https://") -> false
                else -> {
                    // Any other scheme, plain http included, ends the flow with an error.
                    notifyError("The webView was redirected to an unsafe URL.")
                    view.stopLoading() // Anything that isn't a PKeyAuth redirect or HTTPS is suspicious
                    true
                }
            }

            return handleUrl()
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String) =
            handleUrlLoading(view, url)
    }

    private companion object {
        val DEFAULT_CLOUD = PublicCloud()
        val MS_AUTH_REQUIRED_SCOPE = listOf("openid", "profile", "offline_access")

        /**
         * Keys whose value is missing or renders as empty text are left out; names and values are
         * percent-encoded and joined with &, so {a:"x y", b:""} gives a=x%20y.
         */
        fun JSONObject.toQueryString(): String = sequence {
            keys().forEach { key ->
                val value = opt(key)?.toString() ?: return@forEach

                if (value.isEmpty()) return@forEach

                var s = Uri.encode(key)
                s += '='
                s += Uri.encode(value)
                yield(s)
            }
        }.joinToString(separator = "&")

        fun makeAuthorizeUrl(baseUrl: String, authorizeRequest: AuthorizeRequest): String =
            "$baseUrl/authorize?${authorizeRequest.json.toQueryString()}"

        // parameters from the fragment, or from the query when the fragment has none
        val String.urlParams: Map<String, String>
            get() = Uri.parse(this).run {
                // An empty parsed fragment counts as absent, so the query is used instead.
                fragment
                    ?.params
                    ?.takeIf { it.isNotEmpty() }
                    ?: encodedQuery?.params ?: mapOf()
            }

        /**
         * Splits on &, then each piece at its first =; names and values are trimmed and decoded, a
         * piece without = gets an empty value, a blank name is skipped, and toMap keeps the last
         * duplicate. Example: "a=1&b&=x&a=2" gives {a=2, b=""}.
         */
        val String?.params: Map<String, String> get() = sequence {
            this@params
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    val tok = StringTokenizer(it, "&")
                    suspend fun SequenceScope<Pair<String, String>>.addParam(paramString: String) {
                        with(paramString) {
                            val list = split('=', limit = 2)
                            val name = Uri.decode(list[0].trim())
                                ?.takeIf { s -> !s.isNullOrBlank() } ?: return
                            val value = if (list.size == 2) Uri.decode(list[1].trim()) else ""
                            yield(Pair(name, value))
                        }
                    }
                    while (tok.hasMoreTokens()) {
                        addParam(tok.nextToken())
                    }
                }
        }.toMap()

        /**
         * Parses the redirect URL's fragment or query into an AuthResult.
         */
        val String?.authResult: AuthResult
            get() {
                val opts = this?.takeIf { !isNullOrEmpty() }?.urlParams

                return when {
                    // An empty or null URL, or one with no parameters, is an invalid response; a
                    // code takes priority over an error.
                    opts.isNullOrEmpty() -> errorResult(msg = "The authorization server returned an invalid response.")
                    "code" in opts -> codeResult(opts)
                    "error" in opts -> errorResult(opts["error_description"])
                    else -> errorResult(msg = "The authorization server returned an invalid response.")
                }
            }

        // a missing message means the authorization was canceled
        fun errorResult(msg: String?): AuthResult =
            AuthFailure(if (msg == null) AuthCanceledException() else AuthErrorException(msg))

        /**
         * An empty code is reported as the error No code; otherwise it becomes the AuthCode that
         * exchangeCodeForToken later consumes.
         */
        fun codeResult(opts: Map<String, String>): AuthResult {
            val code = opts["code"]?.takeIf { it.isNotEmpty() } ?: return errorResult("No code")

            val authorizationCode = AuthCode(code)
            return authorizationCode
        }
    }
}
