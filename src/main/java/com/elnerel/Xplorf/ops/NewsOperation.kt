/*
 * Shows a popup window of news pages bundled as HTML assets under "news/" and lets the user hide
 * them, keeping hidden ids in a one-table SQLite file. refreshNewsList rebuilds visibleNewsIds
 * from the asset list, removes ids stored in hiddenNews, and purges rows whose asset is gone.
 * openNewsWindow puts a WebView in a PopupMenu and loads HTML that buildHtml assembles from
 * template assets. NewsWebViewClient handles "cmd:" links by writing to the table and refreshing
 * the list, and sends web links to other apps. refreshNewsList must run first, because it sets
 * dbFullName, which resetNews and the error paths use.
 */
package com.elnerel.Xplorf.ops

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.content.contentValuesOf
import com.ralrevel.PopupMenu
import com.selrevan.util.messageOrClassName
import com.selrevan.util.readAsString
import com.selrevan.util.postDelayedCancellable
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.utils.LicenseManager
import java.io.File
import java.io.IOException

object NewsOperation : Operation(R.drawable.op_news, R.string.news, "NewsOperation") {
    /**
     * isVisible returns this constant, so it reports false.
     */
    private val enabled = false

    override val isVisible: Boolean
        get() = enabled

    /**
     * Stays uninitialized until refreshNewsList runs, and reading it before then throws.
     */
    private lateinit var dbFullName: File
    /**
     * Sorted as strings, so "10" comes before "9", and buildHtml renders them from last to first.
     */
    private val visibleNewsIds = ArrayList<String>()
    /**
     * Set when at least one existing asset id is hidden, and decides whether the "Show all" button
     * is rendered.
     */
    private var showAllVisible = false

    /**
     * Schema version 1 with an empty onUpgrade, so the table layout is only created once.
     */
    private class HiddenNewsDbHelper(ctx: Context)
        : SQLiteOpenHelper(ctx, "news.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL("CREATE TABLE hiddenNews(news_id TEXT PRIMARY KEY)")
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * For example, asset "news/12.html" yields id "12", while files without the ".html" suffix are
     * ignored.
     */
    private fun loadNewsIds(ctx: Context) {
        showAllVisible = false
        visibleNewsIds.clear()
        val files = ctx.assets.list("news")
        if (files != null) {
            for (tmp in files) {
                if (tmp.endsWith(".html")) {
                    // The 5 is the length of ".html".
                    val newsId = tmp.substring(0, tmp.length - 5)
                    visibleNewsIds.add(newsId)
                }
            }
        }
        visibleNewsIds.sort()
    }

    fun hasVisibleNews() = !visibleNewsIds.isEmpty()

    fun refreshNewsList(ctx: Context) {
        dbFullName = ctx.getDatabasePath("news.db")
        try {
            loadNewsIds(ctx)
            // With no database file nothing is hidden, and returning here avoids creating the
            // file.
            if (!dbFullName.exists()) return

            openDatabase(ctx).use { db ->
                db.query("hiddenNews", null, null, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val ids = mutableListOf<String>()
                        do {
                            val newsId = cursor.getString(0)
                            // A successful remove means the id matches an asset, so it stays
                            // hidden and "Show all" is offered; otherwise the row refers to an
                            // asset that no longer exists.
                            if (visibleNewsIds.remove(newsId)) {
                                showAllVisible = true
                            } else {
                                ids.add(newsId)
                            }
                        } while (cursor.moveToNext())

                        // Deletes run after the cursor loop so rows are not removed while they are
                        // being iterated.
                        for (id in ids) {
                            db.delete("hiddenNews", "news_id=?", arrayOf(id))
                            App.log("Deleting obsolete news id $id")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure discards the file, so every asset shows again on the next refresh.
            dbFullName.delete()
        }
    }

    private fun readAsset(ctx: Context, name: String) = ctx.assets.open(name).use { it.readAsString() }
    private fun readNewsPage(ctx: Context, newsID: String) = readAsset(ctx, "news/$newsID.html")

    /**
     * Returns null if any template or news asset fails to read.
     */
    private fun buildHtml(ctx: App): String? {
        try {
            val html = readAsset(ctx, "news_base.html")
            val blockHtml = readAsset(ctx, "news_block.html")
            val donate = with (LicenseManager) {
                when {
                    canDonate() -> readAsset(ctx, "news_donate.html")
                    hasAnyPurchase() -> readAsset(ctx, "news_donate_thanks.html").replace("~", "")
                    else -> ""
                }
            }

            // The capacity is a rough estimate of the template plus about 1000 extra characters
            // per item.
            val blocks = if (visibleNewsIds.size > 0) {
                val sb = StringBuilder(html.length + (html.length + 1000) * visibleNewsIds.size)
                for (i in visibleNewsIds.size - 1 downTo 0) {
                    val newsId = visibleNewsIds[i]
                    var news = readNewsPage(ctx, newsId).replace("{donate}", donate)

                    // sections "{API:x,y}text{API}" keep their text only when the device SDK level is listed
                    while (true) {
                        // For example, "{API:21,23}Hi{API}" becomes "Hi" on SDK 23 and "" on SDK
                        // 22. Each pass removes the first section, so searching again from index 0
                        // moves on to the next one.
                        var idx1 = news.indexOf("{API:", 0)
                        if (idx1 == -1) break
                        // Searching from idx1 + 6 requires at least one character between "{API:"
                        // and the closing brace.
                        var idx2 = news.indexOf('}', idx1 + 6)
                        val idx2b = news.indexOf("{API}", idx1 + 5)
                        // A missing end marker (-1), or one placed before the list's closing
                        // brace, stops processing and leaves the remaining text as it is.
                        if (idx2 == -1 || idx2b <= idx2) break
                        var api = news.substring(idx1 + 5, idx2)
                        val apiMsg = news.substring(idx2 + 1, idx2b)
                        val after = news.substring(idx2b + 5)
                        val before = news.substring(0, idx1)
                        var match = false
                        while (true) {
                            idx2 = api.indexOf(',')
                            val nextApi = if (idx2 == -1) null else api.substring(idx2 + 1)
                            if (idx2 != -1) api = api.substring(0, idx2)
                            // The section is kept if any listed level equals the device level, and
                            // the list is split on commas one value at a time.
                            if (api.toInt() == Build.VERSION.SDK_INT) match = true
                            if (nextApi == null) break
                            api = nextApi
                        }
                        news = before + (if (!match) "" else apiMsg) + after
                    }
                    sb.append(blockHtml.replace("{news}", news).replace("{id}", newsId))
                }
                sb.toString()
            } else {
                "All news are hidden"
            }

            // The button links use the "cmd:" scheme that NewsWebViewClient intercepts.
            return html
                .replace("{hide_all}", if (visibleNewsIds.size == 0) "" else "<a href='cmd:hide_all'>" +
                        "<input type='button' value='Hide all' /></a>")
                .replace("{show_all}", if (!showAllVisible) "" else "<a href='cmd:show_all'>" +
                        "<input type='button' value='Show all' /></a>")
                .replace("{news_blocks}", blocks)
                .replace("{english_info}", if (ctx.resources.configuration.locale.language != "en")
                    "News are only in English.<br>" else "")
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Requires dbFullName to be set. Reloading the assets also clears showAllVisible, so every
     * news item becomes visible again.
     */
    fun resetNews(ctx: Context) {
        dbFullName.delete()
        try {
            loadNewsIds(ctx)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Each call makes a new helper, and callers close the database through use.
     */
    private fun openDatabase(ctx: Context) = HiddenNewsDbHelper(ctx).writableDatabase

    private object NewsMenuFilter : kotlin.Function3<PopupMenu, PopupMenu.MenuItem2, Boolean, Boolean> {
        /**
         * Returns false for every menu item.
         */
        override fun invoke(p1: PopupMenu, p2: PopupMenu.MenuItem2, p3: Boolean) = false
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun openNewsWindow(browser: Browser) {
        val menu = PopupMenu(browser, false, NewsMenuFilter)
        val web = try {
            val layout = menu.contentView as FrameLayout
            browser.layoutInflater.inflate(R.layout.news, layout)
                .findViewById<WebView>(R.id.web_view)
        } catch (e: Exception) {
            browser.showError(e.messageOrClassName)
            return
        }

        browser.app.onDialogShown(browser)

        // Consuming long clicks stops the WebView's default long-press handling.
        web.setOnLongClickListener { true }

        val res = browser.resources
        menu.setMaxSize(
            res.getDimensionPixelSize(R.dimen.news_window_width),
            res.getDimensionPixelSize(R.dimen.news_window_height)
        )

        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Converts the scale to a rounded percentage and then takes 80% of it, so a scale of 2.0
        // gives 200.5, then 160.4, then 160.
        val normalScale = web.scale * 100 + 0.5f
        val lessScale = (normalScale * 0.8f).toInt()

        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.useWideViewPort = false
        settings.setSupportZoom(true)
        web.setInitialScale(lessScale)

        web.webViewClient = NewsWebViewClient(browser, menu)

        // If building fails, nothing is loaded into the WebView.
        val html = buildHtml(browser.app)
        if (html != null) {
            web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        }

        web.minimumHeight = res.getDimensionPixelSize(R.dimen.news_window_height)
    }

    private class NewsWebViewClient(private val browser: Browser, private val menu: PopupMenu) : WebViewClient() {
        /**
         * Clears all hidden ids, rebuilds the list, then closes the popup after a delay and opens
         * a new window so the page shows the restored items.
         */
        private fun showAllNews() {
            resetNews(browser)
            refreshNewsList(browser.app)

            postDelayedCancellable {
                browser.updateUi(false)
                menu.dismiss()

                openNewsWindow(browser)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            // The popup is shown once, after the first page load, and later loads do not show it
            // again.
            if (!menu.isShowing) {
                menu.showAt(browser.menuAnchor)
            }
        }

        /**
         * Returns true for commands and external links so the WebView does not navigate itself;
         * any other URL loads inside the WebView.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("cmd:")) {
                val cmd = url.substring(4)
                if (cmd == "hide_all") {
                    // Copied first because hideNews removes entries from visibleNewsIds while the
                    // loop runs.
                    val items = visibleNewsIds.toList()
                    for (item in items) {
                        hideNews(item)
                    }
                } else if (cmd == "show_all") {
                    showAllNews()
                } else if (cmd.startsWith("hide:")) {
                    val id = cmd.substring(5)
                    hideNews(id)
                } else if (cmd.startsWith("donate")) {
                    DonateOperation.INSTANCE.runOnBrowser(browser, false)
                }
            } else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    browser.startActivity(intent)
                } catch (e: Exception) {
                    browser.showMessage(e.messageOrClassName)
                }
            } else {
                return false
            }
            return true
        }

        /**
         * The displayed page is not rebuilt here; the popup is dismissed only once no visible
         * items remain.
         */
        private fun hideNews(newsId: String) {
            App.log("hide $newsId")
            try {
                visibleNewsIds.remove(newsId)
                showAllVisible = true

                openDatabase(browser).use { db ->
                    val values = contentValuesOf(
                        "news_id" to newsId
                    )
                    // Because news_id is the primary key, inserting an id that is already stored
                    // fails and insert returns -1 instead of throwing.
                    db.insert("hiddenNews", null, values)
                }

                // Re-derives the list from the assets minus the table, so the in-memory list
                // matches what is stored.
                refreshNewsList(browser.app)

                if (visibleNewsIds.size == 0) {
                    postDelayedCancellable {
                        browser.updateUi(false)
                        menu.dismiss()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the database file is deleted, which brings every hidden item back on
                // the next refresh.
                dbFullName.delete()
            }
        }
    }

    override fun runOnBrowser(browser: Browser, invokedFromMenu: Boolean) {
        openNewsWindow(browser)
    }
}
