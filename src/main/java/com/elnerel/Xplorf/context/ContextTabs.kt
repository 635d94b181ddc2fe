/*
 * Shows, as one entry in a pane, a tab strip and a ViewPager of context pages for a single list
 * entry. ContextTabs owns a TabPagerAdapter holding the page descriptors, the current index and
 * the instantiated pages keyed by position. TabsHolder attaches that adapter to its ViewPager and
 * TabLayout on bind and detaches it on recycle. Only the page at currentIndex gets onStart/onStop,
 * and onPageSelected moves that pair from the old index to the new one. onPause/onResume follow
 * the visible-views list, while clearPages stops and cancels every active page when the item is
 * paused or detached.
 */
package com.elnerel.Xplorf.context

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.util.forEach
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selrevan.util.findText
import com.selrevan.util.findView
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.entry.LevelStyle
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.Pane

open class ContextTabs(pane: Pane, anchor: LevelItem.Anchor) : LevelItem(pane, anchor) {
    constructor(pane: Pane, le: ListEntry) : this(pane, LevelItem.Anchor(le))

    /**
     * Throws if the anchor or its item is null.
     */
    val listEntry: ListEntry get() = anchor!!.item!!

    private val layoutId = LAYOUT
    /**
     * Passed to every page creator; it is null unless a subclass overrides it.
     */
    protected open val selection: EntryList? = null
    protected open val adapter = TabPagerAdapter()

    override val viewType get() = layoutId

    fun onPause() {
        adapter.clearPages()
    }

    override fun onDetach() {
        super.onDetach()
        adapter.clearPages()
    }

    /**
     * When the entry just above is this item's anchor, it is notified with ContextButton so it can
     * update its own view. For index 0, getOrNull(-1) yields null and nothing is notified.
     */
    override fun dismiss() {
        val index = pane.entries.indexOf(this)
        val entryBefore = pane.entries.getOrNull(index - 1)
        if (anchor?.item == entryBefore)
            pane.notifyEntryChanged(index - 1, Pane.UpdateReason.ContextButton)
        super.dismiss()
    }

    /** Inserts [new] right after [existing] (unless already there) and makes it the current page. */
    fun insertAfter(existing: PageDescriptor, new: PageDescriptor) {
        // check throws IllegalStateException if existing is not a page. Example: with pages
        // [A,B,C], existing A and new X, the list becomes [A,X,B,C] and currentIndex becomes 1. If
        // pages[1] is already X, only the index changes.
        val index = adapter.pages.indexOf(existing)
        check(index != -1)
        val newPos = index + 1
        if (newPos < adapter.pages.size && adapter.pages[newPos] != new) {
            // pages is a read-only List, so a copy is made and then swapped in.
            adapter.pages = adapter.pages.toMutableList().apply {
                add(newPos, new)
            }
            adapter.notifyDataSetChanged()
        }
        adapter.currentIndex = newPos
        pane.refreshEntry(this)
    }

    /** Receives the list of page views currently visible on screen. */
    interface VisibleViewsListener {
        fun setVisibleViews(list: List<View>)
    }

    protected open inner class TabPagerAdapter : PagerAdapter(), VisibleViewsListener {
        open var pages: List<PageDescriptor> = listEntry.contextPages
        var currentIndex = 0
        /**
         * Keyed by adapter position; entries exist only between instantiateItem and destroyItem or
         * clearPages.
         */
        val activePages = SparseArray<ContextPageBase>()
        /**
         * Page roots last reported as visible, used to work out which pages changed visibility.
         */
        private val views : MutableList<View> = mutableListOf()

        private fun findPage(view: View): ContextPageBase? {
            for (i in 0 until activePages.size()) {
                activePages.valueAt(i).also { if (it.root == view) return it }
            }
            return null
        }

        override fun setVisibleViews(list: List<View>) {
            // pause pages that are no longer visible
            for (i in views.size - 1 downTo 0) {
                val view = views[i]
                if (view !in list) {
                    views.removeAt(i)
                    findPage(view)?.onPause()
                }
            }
            // resume pages that became visible
            for (view in list) {
                if (view !in views) {
                    views.add(view)
                    findPage(view)?.onResume()
                }
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            `object` as ContextPageBase
            container.removeView(`object`.root)
            activePages.remove(position)
            // Only the current page was started, so only it is stopped.
            if (position == currentIndex) `object`.onStop()
            `object`.cancelJobs()
            views.remove(`object`.root)
        }

        override fun getCount() = pages.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val desc = pages[position]
            // Inflated without attaching because it is added by hand next. The cast throws if the
            // layout root is not a ViewGroup.
            val layout = pane.browser.layoutInflater.inflate(desc.pageId, container, false)
            container.addView(layout as ViewGroup)
            val page = desc.creator(PageDescriptor.PageCreateParams(this@ContextTabs, pane, layout, selection)) as ContextPageBase
            activePages.put(position, page)
            if (position == currentIndex) page.onStart()
            return page
        }

        override fun isViewFromObject(view: View, `object`: Any) = (`object` as ContextPageBase).root == view

        /**
         * Page roots stay in the container and in views; only the pages' jobs and the sparse map
         * are cleared.
         */
        fun clearPages() {
            for (i in 0 until activePages.size()) {
                val index = activePages.keyAt(i)
                val page = activePages.valueAt(i)
                if (index == currentIndex) page.onStop()
                page.cancelJobs()
            }
            activePages.clear()
        }
    }

    private class TabsHolder(dh: LevelStyle, root: ViewGroup, hs: Boolean): LevelItem.LevelHolder(dh, root, hs), ViewPager.OnPageChangeListener {
        private var currentTabs: ContextTabs? = null
        private val tabLayout: TabLayout = root.findViewById(R.id.tabs)
        private val viewPager: ViewPager

        init {
            inflateBottomContent(R.layout.le_util_context_pages)
            viewPager = root.findView(R.id.pager) as ViewPager
            viewPager.clipToPadding = false
            viewPager.addOnPageChangeListener(this)
            // autoRefresh is false, so tabs are rebuilt when an adapter is set rather than on
            // every adapter change. bindItem relies on this to find a tab for each page.
            tabLayout.setupWithViewPager(viewPager, false)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager.SCROLL_STATE_IDLE)
                // Once a swipe settles, the pane scrolls so this entry stays in view.
                currentTabs?.pane?.run { scrollToEntry(entries.indexOf(currentTabs!!)) }
        }

        override fun onPageSelected(position: Int) {
            (currentTabs?.adapter)?.let { adapter ->
                if (adapter.currentIndex != position) {
                    // Positions that have no instantiated page return null and are skipped.
                    adapter.activePages[adapter.currentIndex]?.onStop()
                    adapter.currentIndex = position
                    adapter.activePages[adapter.currentIndex]?.onStart()
                }
            }
        }

        override fun onRecycled() {
            super.onRecycled()
            currentTabs = null
            viewPager.adapter = null
            tabLayout.removeAllTabs()
        }

        override fun bindItem(ue: LevelItem) {
            ue as ContextTabs
            currentTabs = ue
            // Set before the tab loop below so the TabLayout already holds one tab per page;
            // otherwise requireNotNull would throw.
            viewPager.adapter = ue.adapter
            super.bindItem(ue)
            val adapter = ue.adapter
            viewPager.setCurrentItem(adapter.currentIndex, false)
            for (i in 0 until adapter.count) {
                val desc = adapter.pages[i]
                requireNotNull(tabLayout.getTabAt(i)).run {
                    setCustomView(R.layout.util_context_tab)
                    val tabV = customView
                    if (tabV != null) {
                        tabV.findViewById<ImageView>(R.id.icon).setImageResource(desc.iconId)
                        tabV.findText(R.id.text).text = desc.getTitle(app)
                    }
                }
            }
        }

        override fun unbindItem(ue: LevelItem) {
            (ue as ContextTabs).adapter.activePages.forEach { _, page -> page.onCreate() }
        }
    }

    companion object {
        /**
         * Registers the layout together with its holder factory; the returned value is this item's
         * viewType.
         */
        private val LAYOUT = LevelItem.registerType(R.layout.le_util_context_tabs, 0, ::TabsHolder)
    }
}
