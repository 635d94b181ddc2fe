/*
 * Shows a help page in a WebView inside a dialog. The constructor builds the page address from a
 * slash-separated page path, creates the WebView with JavaScript enabled and a custom client,
 * loads the page and shows the dialog. The client keeps documentation links inside the view and
 * adds export query parameters when they are missing. It passes store app-details links and other
 * links to external activities, and switches a loading subtitle through setLoadingState. The
 * navigation button steps back through the WebView history, or closes the dialog when there is
 * none.
 */
package com.elnerel.Xplorf.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog

class HelpDialog(act: Activity, title: String, themeId: Int, page: String) :
    BaseDialog(act, themeId, 0) {

    private class HelpWebViewClient(private val webView: WebView, private val dialog: HelpDialog) : WebViewClient() {
        /**
         * Store app-details links are tried first as a market intent; if starting it throws, the
         * URL falls through to the later checks. Documentation paths without a "do" parameter are
         * reloaded with the export parameters, and those that already have it return false and
         * load normally. Other URLs go to an external viewer, and if none can start, the WebView
         * loads them itself.
         */
        override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            val path = uri.path
            if ("play.google.com" == uri.host && "/store/apps/details" == path) {
                try {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + uri.query))
                    webView.context.startActivity(i)
                    return true
                } catch (_: Exception) {}
            }

            if (path != null && path.contains("/docs")) {
                // documentation pages are reloaded in export form
                if (uri.getQueryParameter("do") == null) {
                    val ub = uri.buildUpon()
                    addParams(ub)
                    dialog.setLoadingState(true)
                    wv.loadUrl(ub.toString())
                    return true
                }
            }
            else try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                webView.context.startActivity(i)
                return true
            } catch (_: Exception) {}

            return false
        }

        /**
         * Shows the error description as the page. Clearing dialog.webView makes the navigation
         * button close the dialog instead of going back.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            view.loadDataWithBaseURL(null, description, null, "UTF-8", failingUrl)

            dialog.webView = null
        }

        override fun onPageFinished(view: WebView, url: String) {
            dialog.setLoadingState(false)
        }
    }

    private var webView: WebView? = null
    private var loading = false

    /**
     * Only changes the subtitle when the loading flag actually changes.
     */
    private fun setLoadingState(b: Boolean) {
        if (loading != b) {
            loading = b
            hasTimeout().subtitle = if (b) context.getString(R.string.loading) else null
        }
    }

    init {
        setCanceledOnTouchOutside(true)
        setTitle(title)
        hasTimeout().setNavigationOnClickListener {
            if (webView == null || !webView!!.canGoBack()) onBackPressed()
            else webView?.goBack()
        }
        setLoadingState(true)
        // If creating the WebView throws, a toast is shown, the dialog is dismissed and webView
        // stays null, so nothing loads. show() is still called afterwards.
        webView = try {
            WebView(context).apply {
                setBackgroundColor(0xFFFFFFFF.toInt())
                settings.javaScriptEnabled = true
                webViewClient = HelpWebViewClient(this, this@HelpDialog)
                this@HelpDialog.setView(this)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            App.showToast(act, "Android system error: failed to create WebView", true)
            dismiss()
            null
        }?.also {
            it.loadUrl(buildUrl(page))
        }

        show()
        (act.applicationContext as App).onDialogShown(act)
    }

    companion object {
        fun addParams(ub: Uri.Builder) {
            ub.appendQueryParameter("do", "export_xhtml")
            ub.appendQueryParameter("translate", "1")
        }

        /**
         * Each slash-separated segment goes through appendPath, which encodes it. A page "a/b"
         * gives the docs/xplore/a/b path plus do=export_xhtml and translate=1.
         */
        fun buildUrl(page: String): String {
            val ub = Uri.Builder()
                .scheme("https")
                .encodedAuthority("www.vendor.example")
                .appendEncodedPath("docs").appendPath("xplore")

            page.split('/').forEach { p ->
                ub.appendPath(p)
            }
            addParams(ub)
            return ub.toString()
        }
    }
}
