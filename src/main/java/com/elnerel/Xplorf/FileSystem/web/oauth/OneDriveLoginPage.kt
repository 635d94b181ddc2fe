package com.elnerel.Xplorf.FileSystem.web.oauth

import android.net.Uri
import com.selrevan.util.createAsyncTask
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.http.AuthCode
import com.elnerel.Xplorf.http.OAuthError
import com.elnerel.Xplorf.http.OAuthHelper
import com.elnerel.Xplorf.http.OAuthToken
import com.elnerel.Xplorf.http.OneDriveFileSystem
import com.elnerel.Xplorf.pane.Pane

/**
 * OneDrive sign-in: the Microsoft authorize page is shown in the dialog; the code it redirects with
 * is exchanged for tokens, which are saved on the server entry.
 */
class OneDriveLoginPage(pane: Pane, server: OneDriveFileSystem) : OAuthPane<OneDriveFileSystem>(pane, server, REDIRECT_URL) {
    private val helper = OAuthHelper(REDIRECT_URL, CLIENT_ID)

    override fun loadLoginPage() {
        webView.loadUrl(helper.getAuthorizationUrl(OneDriveFileSystem.defaultScopes().toList()))
    }

    override fun onRedirect(url: String) {
        val uri = Uri.parse(url)
        val code = uri.getQueryParameter("code")
        if (code == null) {
            // Denied or failed authorization: error_description is preferred over error.
            showError(uri.getQueryParameter("error_description") ?: uri.getQueryParameter("error"))
            return
        }
        task = createAsyncTask({ helper.exchangeCodeForToken(AuthCode(code)) },
            onError = { e -> showError(e.messageOrClassName) }) { r ->
            when (r) {
                is OAuthToken -> {
                    server.saveTokens(r.accessToken, r.refreshToken)
                    // Closing happens after saving, so the following refresh sees the stored token.
                    close()
                    server.refresh(pane, false)
                }
                is OAuthError -> showError(r.error.message)
            }
        }
    }

    private companion object {
        // The same redirect and client as the token refresh in OneDriveFileSystem.
        const val REDIRECT_URL = "https://login.microsoftonline.com/common/oauth2/nativeclient"
        const val CLIENT_ID = "YOUR_CLIENT_ID"
    }
}
