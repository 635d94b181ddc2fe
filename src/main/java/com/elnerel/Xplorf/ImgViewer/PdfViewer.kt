/*
 * Shows a PDF as a paged image document: openSource turns the intent's URI into a PdfPageSource,
 * restores a saved page for that URL from the "pdf_pages" table and hands the source to the
 * ImageViewer base. Pages are rendered on demand through getBitmap or getDrawable, and all
 * renderer access is serialized by locking on the source. onPause writes the current page back
 * under the same URL key, or drops the row when the page is 0.
 */
package com.elnerel.Xplorf.ImgViewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.NetworkOnMainThreadException
import android.os.ParcelFileDescriptor
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.contentValuesOf
import com.selrevan.util.afterLastSlash
import com.selrevan.util.messageOrClassName
import com.selrevan.util.pathNotNull
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.SettingsDb
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.utils.LicenseManager
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

class PdfViewer : ImageViewer() {
    override val isPagedDocument: Boolean = true
    private var currentUrl: String? = null

    class PdfPageSource(private val app: App, sourceUri: Uri) : ImageSource.AbstractImageSource() {
        private var closed = false
        /**
         * Reports 0 once closed, so callers stop asking for pages after close.
         */
        override val pageCount get() = if (closed) 0 else renderer.pageCount
        override val name: String
        override val isWritable get() = false
        override val uri: Uri? = null
        private val paint = Paint(Paint.DITHER_FLAG)
        private val renderer: PdfRenderer
        private val pageHeight: Int
        private val pageWidth: Int

        init {
            var fd: ParcelFileDescriptor? = null
            try {
                // A null descriptor becomes an IOException, and the catch below closes any
                // descriptor that did open.
                fd = app.contentResolver.openFileDescriptor(sourceUri, "r") ?: throw IOException("Open failed")
                name = afterLastSlash(sourceUri.pathNotNull)
                renderer = PdfRenderer(fd)
            } catch (e: Throwable) {
                fd?.close()
                // IOException and NetworkOnMainThreadException pass through unchanged. The
                // SecurityException PdfRenderer throws for encrypted files becomes an IOException.
                // Anything else is wrapped in an IOException.
                if (e is IOException || e is NetworkOnMainThreadException)
                    throw e

                if (e is SecurityException)
                    throw IOException("Encrypted PDF can't be viewed (Android limitation)")

                throw IOException("Fatal error in initializing PDF renderer: ${e.messageOrClassName}")
            }
            val metrics = app.resources.displayMetrics
            // The render area is twice the screen size, capped at 2048 per side, e.g. a 720x1280
            // screen gives 1440x2048.
            pageWidth = min(2048, metrics.widthPixels * 2)
            pageHeight = min(2048, metrics.heightPixels * 2)
        }

        override fun getMimeType(pageIndex: Int) = "application/pdf"

        override fun getPage(pageIndex: Int): FileEntry {
            unsupportedPage(pageIndex)
        }

        /**
         * Pages are never file entries, so getPage always throws.
         */
        fun unsupportedPage(pageIndex: Int): Nothing = throw IllegalStateException()

        override fun close() {
            // Holds the same lock as renderPage, so a render in progress finishes before the
            // renderer closes.
            synchronized(this) {
                super.close()
                renderer.close()
                closed = true
            }
        }

        override fun rename(newName: String) = false

        /**
         * reqWidth and reqHeight only set the aspect ratio; the bitmap always fits inside
         * pageWidth by pageHeight.
         */
        private fun renderPage(pageIndex: Int, reqWidth: Int, reqHeight: Int): Bitmap? = synchronized(this) {
            val pageObj = renderer.openPage(pageIndex)
            try {
                val pageAsp = pageObj.height.toFloat() / pageObj.width
                var width = pageWidth
                var height = pageHeight
                val reqAsp = reqHeight.toFloat() / reqWidth
                // For example, a 612x792 page (aspect 1.294) with a 1440x2048 request (aspect
                // 1.422) takes the else branch and gives a 1440x1863 bitmap.
                if (reqAsp < pageAsp) // req aspect is wider than render area
                    width = max(1, (height / pageAsp).toInt())
                else
                    height = max(1, (width * pageAsp).toInt())
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // The page is drawn over a white fill, so areas it leaves unpainted come out
                // white.
                Canvas(bitmap).drawColor(Color.WHITE)
                pageObj.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap.setHasAlpha(false)
                bitmap
            } finally {
                // PdfRenderer allows one open page at a time, so the page is closed even when
                // rendering throws.
                pageObj.close()
            }
        }

        /**
         * Renders full size, then copies into RGB_565 at 2 bytes per pixel instead of 4 and
         * recycles the ARGB copy. The lock is reentrant with renderPage. Errors become a toast and
         * a null result.
         */
        override fun getBitmap(pageIndex: Int): Bitmap? = synchronized(this) {
            try {
                val bitmap = renderPage(pageIndex, pageWidth, pageHeight) ?: return null
                val res = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.RGB_565)
                Canvas(res).drawBitmap(bitmap, 0f, 0f, paint)
                bitmap.recycle()
                res
            } catch (e: Throwable) {
                app.showToast(e.messageOrClassName)
                null
            }
        }

        /**
         * Keeps the ARGB bitmap; errors are only printed, and null is returned.
         */
        override fun getDrawable(pageIndex: Int, reqWidth: Int, reqHeight: Int): Drawable? {
            return try {
                val bitmap = renderPage(pageIndex, reqWidth, reqHeight) ?: return null
                BitmapDrawable(app.resources, bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    override fun openSource(source: ImageSource?) {
        val imgSource = intent?.data?.let {
            val uri = it.run {
                // A URI without a scheme is treated as a file path.
                if (scheme == null) buildUpon().scheme("file").build() else this
            }
            val url = uri.toString()
            currentUrl = url
            try {
                PdfPageSource(app, uri).apply {
                    app.db.forEachAndTouch(
                        "pdf_pages", "url", url, arrayOf("page"),
                        body = { setPage(getInt(0)) }
                    )
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                app.showToast(e.messageOrClassName)
                // Returning here skips super.openSource, so no source is shown.
                finish()
                return
            } catch (e: IOException) {
                app.showToast(e.messageOrClassName)
                // The null makes the let yield null, so the elvis branch below finishes the
                // activity too.
                null
            }
        } ?: run {
            finish()
            return
        }

        super.openSource(imgSource)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LicenseManager.canDonate()) {
            val db = layoutInflater.inflate(R.layout.donate_button, rootView, false) as ImageButton
            // The donate button goes first in the status row.
            rootView.findViewById<LinearLayout>(R.id.status).addView(db, 0)
            db.setOnClickListener { app.startDonation(this@PdfViewer, 0, "PDF") }
        }
    }

    override fun onPause() {
        super.onPause()
        val source = imageSource as? ImageSource.AbstractImageSource ?: return
        val url = currentUrl ?: return
        val page = source.page
        // Any positive page is upserted with the cache limit. Page 0 deletes the row, so reopening
        // starts with no stored page.
        if (page > 0)
            app.db.upsert(
                "pdf_pages", "url", url,
                contentValuesOf("url" to url, "page" to page),
                SettingsDb.CACHE_LIMIT
            )
        else
            app.db.delete("pdf_pages", "url", url)
    }
}
