/*
 * Previews a font file. Each TextView that sits directly in the content view is hidden at
 * creation. On start the typeface is loaded from the file path on the IO dispatcher, then applied
 * to all of those views, which are shown again. If loading fails, only the last of them is shown,
 * with an error message in place of its sample text.
 */
package com.elnerel.Xplorf.context

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.forEach
import com.selrevan.util.find
import com.selrevan.util.findView
import com.selrevan.util.messageOrClassName
import com.selrevan.util.setGone
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContextPageFont private constructor(pcp: PageCreateParams) : ContextPageBase2(pcp) {
    private val textViews = arrayListOf<TextView>()

    init {
        val ll = root.find<ViewGroup>(R.id.content)
        ll.forEach { v ->
            if (v is TextView) {
                textViews.add(v)
                // Kept hidden until the typeface loads, so the samples never appear in the default
                // font.
                v.setGone()
            }
        }
    }

    override fun onStart() = launchOnceMain {
        try {
            // Exceptions thrown while reading the file on the IO dispatcher come back to this
            // coroutine and reach the catch below.
            val tf = withContext(Dispatchers.IO) {
                Typeface.createFromFile(file.path2)
            }
            textViews.forEach {
                it.typeface = tf
                it.setVisible()
            }
        } catch (e: Exception) {
            // The last sample view is reused for the error message, and the other samples stay
            // hidden.
            textViews.last().apply {
                text = getString(R.string.TXT_ERROR) + "\n" + e.messageOrClassName
                setVisible()
            }
        }
    }

    companion object {
        val descriptor = PageDescriptor(
                R.layout.context_page_preview_font,
                R.drawable.ctx_font, R.string.preview,
                ContextPageFontFactory
        )

        private object ContextPageFontFactory : (PageCreateParams) -> ContextPageFont {
            override fun invoke(pcp: PageCreateParams) = ContextPageFont(pcp)
        }
    }
}
