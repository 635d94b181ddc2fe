/*
 * Shows a help page in a WebView and decides where each clicked link opens. Play Store detail
 * links go to a market intent. Wiki links without a "do" parameter get HelpDialog's parameters
 * added and load in place. All other links go to an external activity. HelpTemplate passes the
 * page name into its factory, so each page it creates loads HelpDialog.buildUrl(page).
 */
package com.elnerel.Xplorf.context

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selrevan.util.find
import com.selrevan.util.findView
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams
import com.elnerel.Xplorf.utils.HelpDialog

class ContextPageHelp private constructor(pcp: PageCreateParams, private val page: String) : ContextPageBase2(pcp) {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onStart() = launchOnceMain {
        val web = try {
            root.find<WebView>(R.id.web)
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
            app.showToast("Android system error: failed to create WebView", true)
            return@launchOnceMain
        }

        web.setBackgroundColor(0xffffffff.toInt())
        with(web.settings) {
            javaScriptEnabled = true
        }
        web.setWebViewClient(object : WebViewClient() {
            override fun onReceivedError(wv: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Shows the error description as the page content and records failingUrl as its
                // history entry.
                wv.loadDataWithBaseURL(null, description, null, "UTF-8", failingUrl)
            }

            override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                val path = uri.path

                if ("play.google.com" == uri.host && "/store/apps/details" == path) {
                    try {
                        pane.browser.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + uri.query)))
                        return true
                    } catch (ignored: Exception) {
                    }

                }
                return if (path != null && path.contains("/wiki")) {
                    // Returning true after loading the rebuilt URL stops the WebView from also
                    // loading the original one, while a URL that already has "do" is left for the
                    // WebView to load as it is.
                    if (uri.getQueryParameter("do") == null) {
                        val bldr = uri.buildUpon()

                        HelpDialog.addParams(bldr)
                        wv.loadUrl(bldr.toString())
                        true
                    } else {
                        false
                    }
                } else try {
                    // If no activity accepts the link, returning false lets the WebView load it
                    // itself.
                    pane.browser.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                } catch (e: Exception) {
                    false
                }

            }
        })
        web.loadUrl(HelpDialog.buildUrl(page))
    }

    class HelpTemplate(page: String) : PageDescriptor(
            R.layout.context_page_help,
            R.drawable.help, R.string.help,
            HelpTemplateFactory(page)
    ) {
        /**
         * Holds the page name so that each ContextPageHelp created from this template loads the
         * same help page.
         */
        private class HelpTemplateFactory(private val page: String) : (PageCreateParams) -> ContextPageHelp {
            override fun invoke(pcp: PageCreateParams) = ContextPageHelp(pcp, page)
        }
    }
}
