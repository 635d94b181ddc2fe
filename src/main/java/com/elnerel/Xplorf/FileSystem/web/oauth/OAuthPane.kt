package com.elnerel.Xplorf.FileSystem.web.oauth

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selrevan.util.Task
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.cloud.OAuthFileSystem
import com.elnerel.Xplorf.pane.Pane

/**
 * Login dialog that shows a provider's sign-in page in a WebView. Navigation to a URL starting
 * with redirectUri is not loaded; it goes to onRedirect, where the subclass reads the code or
 * token from it.
 */
@SuppressLint("SetJavaScriptEnabled")
abstract class OAuthPane<T : OAuthFileSystem>(val pane: Pane, val server: T, val redirectUri: String)
    : BaseDialog(pane.browser, server.serverInfo?.code ?: 0, 0) {

    val webView = WebView(context)

    /** A token request started from onRedirect; it is cancelled when the dialog closes. */
    var task: Task<*>? = null

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith(redirectUri)) return false
                onRedirect(url)
                return true
            }
        }
        server.serverInfo?.let { setTitle(it.name) }
        setView(webView)
    }

    /** Loads the provider's authorize page into webView. */
    abstract fun loadLoginPage()

    /** Receives the URL the provider redirected to. */
    protected abstract fun onRedirect(url: String)

    override fun show() {
        super.show()
        loadLoginPage()
    }

    override fun dismiss() {
        task?.cancel()
        task = null
        super.dismiss()
    }

    fun close() = dismiss()

    fun showError(msg: String?) {
        pane.app.showToast(msg ?: "Login failed", true)
    }
}
