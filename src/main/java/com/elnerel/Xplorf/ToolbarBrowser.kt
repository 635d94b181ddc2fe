/*
 * A file browser that adds a bottom bar with a title and a confirm button, and limits which
 * entries and operations are offered. Calling `setContentView` ignores its argument and runs
 * `addBottomBar`. That method inflates the bar and hands it to `installBottomBar`.
 * `installBottomBar` stacks the browser layout above the bar in a `RelativeLayout` and sets that
 * as the real content view. When the mini toolbar is on, the confirm button is hidden in the bar
 * and a new one is made inside the mini toolbar. Clicking the confirm button calls the subclass's
 * `onConfirm`.
 */
package com.elnerel.Xplorf

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.selrevan.util.findText
import com.selrevan.util.setGone
import com.elnerel.Xplorf.FileSystem.AppFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.HiddenToggleOperation
import com.elnerel.Xplorf.ops.HomeOperation
import com.elnerel.Xplorf.ops.MarkToggleOperation
import com.elnerel.Xplorf.ops.NewFolderOperation
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.ops.RefreshDirOperation
import com.elnerel.Xplorf.ops.RenameOperation
import com.elnerel.Xplorf.ops.SwitchPaneOperation
import com.elnerel.Xplorf.ops.UnzipOperation
import com.elnerel.Xplorf.ops.UpDirOperation
import com.elnerel.Xplorf.ops.delete.DeleteOperation
import com.elnerel.Xplorf.ops.mkdir.NewDirOperation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.sync.SyncFileSystem

abstract class ToolbarBrowser : Browser() {
    /**
     * `addBottomBar` passes this to `getString`, so subclasses that keep the default bar must
     * supply a real string resource.
     */
    protected open val titleRes: Int = 0
    /**
     * This is set in `installBottomBar`. It ends up as either the bar's button or the mini
     * toolbar's button, and reading it earlier throws.
     */
    protected lateinit var confirmButton: Button

    /**
     * Lookups search `rootLayout` rather than the window, so ids such as `mini_toolbar` resolve
     * inside the browser layout.
     */
    override fun <T : View?> findViewById(id: Int): T = rootLayout().findViewById(id)

    protected abstract fun onConfirm()

    protected open fun isBrowsableFs(fs: BaseFileSystem): Boolean = fs !is AppFileSystem && fs !is SyncFileSystem

    /**
     * The show-hidden entry is always allowed, whatever file system it is bound to.
     */
    override fun isEntryAllowed(le: ListEntry): Boolean = if (le is Pane.ShowHiddenEntry) true else isBrowsableFs(le.onBind())

    /**
     * This is a whitelist checked by equality, and any operation not listed is refused.
     */
    override fun isOperationAllowed(op: Operation): Boolean {
        return op == HomeOperation.INSTANCE
                || op == UpDirOperation.INSTANCE
                || op == SwitchPaneOperation.INSTANCE
                || op == MarkToggleOperation.INSTANCE
                || op == RenameOperation
                || op == RefreshDirOperation.INSTANCE
                || op == UnzipOperation
                || op == DeleteOperation.INSTANCE
                || op == HiddenToggleOperation.INSTANCE
                || op == NewFolderOperation.INSTANCE
                || op == NewDirOperation.INSTANCE

    }

    protected open fun addBottomBar() {
        // The bar is inflated without a parent, and `installBottomBar` supplies its layout params.
        val bbar = layoutInflater.inflate(R.layout.browser_bottom_bar, null)
        bbar.findText(R.id.title).text = getString(titleRes)
        installBottomBar(bbar)
    }

    protected fun installBottomBar(bar: View) {
        // The bar needs an id so that the `ABOVE` rule at 142 can refer to it.
        bar.id = R.id.launcher_shortcut_id

        // Bottom bar at the bottom, browser layout above it
        RelativeLayout(this).apply {
            addView(bar, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })

            addView(rootLayout(), RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ABOVE, bar.id)
            })
            // This calls the parent's `setContentView` because this class's override would run
            // `addBottomBar` again.
            super.setContentView(this)
        }
        confirmButton = bar.findViewById(R.id.button)
        if (app().useMiniToolbar) {
            // The confirm button moves from the bottom bar to the mini toolbar
            confirmButton.setGone()
            // If no mini toolbar is found, the method returns before a click listener is set, and
            // `confirmButton` stays as the hidden bar button.
            val toolbar = findViewById<ViewGroup?>(R.id.mini_toolbar) ?: return

            confirmButton = layoutInflater.inflate(R.layout.button, null) as Button
            toolbar.addView(confirmButton)
            confirmButton.setText(R.string.ok)
            // The text is 1.5 times larger, for example 24px becomes 36px.
            confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, confirmButton.textSize * 1.5f)
            confirmButton.setCompoundDrawables(null, null, null, null)
            confirmButton.setBackgroundResource(R.drawable.btn_bgnd_important)
        }
        // The listener goes on whichever button `confirmButton` refers to at this point.
        confirmButton.setOnClickListener { onConfirm() }

    }

    override fun onStart() {
        super.onStart()
        // In mini toolbar mode the active pane gets focus on every start.
        if (app().useMiniToolbar) activePane().setFocused(true)
    }

    /**
     * The passed view is ignored. `installBottomBar` puts `rootLayout` above the bar in its place.
     */
    override fun setContentView(view: View) {
        addBottomBar()
    }
}
