package com.elnerel.Xplorf.pane

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrevan.util.setGone
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.LevelStyle

abstract class PaneItemHolder(
        val drawHelper: LevelStyle,
        val root: ViewGroup,
        private val inGrid: Boolean
) : RecyclerView.ViewHolder(root) {

    open val minHeight = R.dimen.le_min_height

    open val isContextMenuEnabled = true

    val fileNameView: TextView? = root.findViewById(R.id.file_name)
    /**
     * Starts hidden on every new holder, so a row shows a status line only after binding code
     * makes it visible.
     */
    val statusView: TextView? = root.findViewById<TextView?>(R.id.status)?.also { it.setGone() }
    val fileSizeView: TextView? = root.findViewById(R.id.file_size)
    val markedView: View? = root.findViewById(R.id.marked)
    val markView: View? get() = markedView
    val iconView: ImageView? = root.findViewById(R.id.icon)
    protected val questionView: View? = root.findViewById(R.id.question)
    var iconTarget: View? = iconView
    /** View moved right by the entry's depth to indent the row: the icon where it sits directly in the row (utility rows nest it deeper). */
    val indentView: View? get() = iconView?.takeIf { it.parent === root }
    /** View that takes the row's clicks. */
    val clickArea: View get() = root
    val isInteractive: Boolean get() = isContextMenuEnabled
    val minHeightRes: Int get() = minHeight
    private var bgndView: View? = null
    /** View that takes the row's press and focus background: the row itself unless a holder names an inner view. */
    val backgroundView: View get() = bgndView ?: root
    fun setBackgroundView(v: View?) {
        bgndView = v
    }
    val app: App get() = drawHelper.app

    private var progressShown = false
    /**
     * Inflated once on first use and then reused, so repeated show and hide calls never create a
     * second progress view.
     */
    private val progressView by lazy {
        LayoutInflater.from(context2).inflate(R.layout.le_progress, root, false)
    }

    var contextButton: View? = null
        private set

    open fun onBind() {
    }

    /** Called when the row is recycled for another entry. */
    open fun onRecycled() {
    }

    fun setProgressVisible(b: Boolean) {
        // Guarding on the current state keeps the view from being added twice, which would throw
        // because it already has a parent, and skips a needless remove.
        if (progressShown != b) {
            progressShown = b
            if (b) root.addView(progressView, drawHelper.topRightParams)
            else root.removeView(progressView)
        }
    }


    /**
     * Does nothing when the preference is off, leaving contextButton null; callers must treat a
     * null button as "no button".
     */
    fun addContextButton() {
        if (app.settings.showContextButton) {
            val btn = LayoutInflater.from(root.context).inflate(R.layout.le_context_menu, root, false) as ContextButton
            btn.id = R.id.show_details
            // Links the file name label to the button so accessibility services announce them
            // together.
            fileNameView?.labelFor = btn.id
            btn.setInGrid(inGrid)
            root.addView(btn)
            if (!inGrid) {
                val icon = btn.getChildAt(0)
                // keep the button and its icon pinned to the bottom of the row
                root.addOnLayoutChangeListener {_, _, top, _, bottom, _, _, _, _ ->
                    val h = bottom - top
                    btn.bottom = h
                    icon.top = h - icon.width
                    icon.bottom = h
                }
            } else if ( root is RelativeLayout) {
                val lp = btn.layoutParams as RelativeLayout.LayoutParams
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1)
                btn.layoutParams = lp
            }

            contextButton = btn
        }
    }

    val context2: Context get () = root.context
}
