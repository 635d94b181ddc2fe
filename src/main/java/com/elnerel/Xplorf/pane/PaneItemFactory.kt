/*
 * Builds row holders for a pane: createItem asks usesGridLayout about the display mode, picks a
 * layout resource, inflates it into the parent without attaching it, and passes the inflated
 * ViewGroup to the subclass's createHolder.
 */
package com.elnerel.Xplorf.pane

import android.view.ViewGroup
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.Settings2
import com.elnerel.Xplorf.entry.LevelStyle

abstract class PaneItemFactory(protected val layoutRes: Int) {
    protected open fun defaultLayoutRes(): Int = layoutRes

    abstract fun createHolder(drawHelper: LevelStyle, root: ViewGroup, inGrid: Boolean): PaneItemHolder

    open fun usesGridLayout(displayMode: Settings2.DisplayMode): Boolean = false

    fun createItem(browser: Browser, parent: ViewGroup, displayMode: Settings2.DisplayMode): PaneItemHolder {
        val grid = usesGridLayout(displayMode)
        // In grid mode the layout comes from defaultLayoutRes(), which returns layoutRes unless a
        // subclass overrides it. The base usesGridLayout treats every mode as non-grid.
        return createView(browser, parent, if (grid) defaultLayoutRes() else layoutRes, grid)
    }

    protected open fun createView(browser: Browser, parent: ViewGroup, layoutId: Int, inGrid: Boolean) =
            createHolder(browser.drawHelper, browser.layoutInflater.inflate(layoutId, parent, false) as ViewGroup, inGrid)

}
