/*
 * Models a pane row that is an auxiliary item attached under an optional Anchor rather than a
 * plain file entry, and builds the views that show it. The item binds itself to a LevelHolder,
 * which wires the close button to dismiss and picks a background. Both dismiss and onOpened end in
 * onDetach, which cancels any posted notification. Subclasses supply a notification channel and
 * call showNotification to post or update one notification per item. View types are registered
 * through the companion, whose factory wraps each type's layout in a shared base layout before a
 * caller-supplied lambda creates the holder.
 */
package com.elnerel.Xplorf.entry

import android.app.NotificationManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemFactory
import com.elnerel.Xplorf.pane.PaneItemHolder
import com.selrevan.util.findView
import com.selrevan.util.setGone
import com.selrevan.util.setVisible

/**
 * Backed by the app's dummy file system rather than the anchor's, so getResolvedFileSystem returns
 * that dummy as well.
 */
abstract class LevelItem(val pane: Pane, val anchor: Anchor?) : ListEntry(pane.browser.app.dummyFileSystem) {
    private var expanded = false
    private var notification: NotificationSlot? = null

    /**
     * The casts throw ClassCastException if the pane hands over a holder that is not a
     * LevelHolder.
     */
    final override fun bindViewHolder(vh: PaneItemHolder) = (vh as LevelHolder).bindItem(this)
    final override fun onViewDetached(vh: PaneItemHolder) = (vh as LevelHolder).unbindItem(this)
    /**
     * Opening tears down the notification the same way dismissal does, but leaves the entry in the
     * pane.
     */
    override fun onOpened() = onDetach()

    /**
     * Removes the entry, brings the browser up to date, then cancels the notification through
     * onDetach.
     */
    open fun dismiss() {
        // Removal comes first so the UI refresh below no longer sees this entry.
        pane.removeEntry(this)
        pane.browser.updateUi(false)
        onDetach()
    }

    protected open val notificationChannel: String? = null

    open val isExpanded: Boolean get() = expanded
    open fun onShown() {}

    /**
     * With no anchor this does nothing; only item changes, while the anchor's path and fileSystem
     * keep the values captured when it was made.
     */
    open fun anchorTo(le: ListEntry) {
        anchor?.item = le
    }

    open fun clearAnchor() {
        anchor?.item = null
    }

    open fun replaceAnchor(le: ListEntry) {
        anchor?.item = le
    }

    open fun onDetach() {
        cancelNotification()
    }

    fun showInPane() {
        pane.refreshEntry(this)
    }

    protected fun showCustom() {
        pane.notifyEntry(this, Pane.UpdateReason.Custom)
    }

    override fun toString() = anchor?.path ?: "not anchored"

    // The notification is created on first use; init is applied only then
    protected fun showNotification(init: ((NotificationCompat.Builder) -> Unit)? = null, build: (NotificationCompat.Builder) -> Unit) {
        // Throws IllegalArgumentException when the subclass has not overridden
        // notificationChannel.
        val channel = requireNotNull(notificationChannel)
        val n = notification ?: NotificationSlot(app, generateId(), channel).also {
            init?.invoke(it.builder)
            notification = it
        }
        // build runs on every call against the same builder, so fields set earlier persist unless
        // overwritten; notifying under the slot's fixed id replaces the posted notification
        // instead of adding another.
        build(n.builder)
        n.manager.notify(n.notificationId, n.builder.build())
    }

    override fun getResolvedFileSystem(): BaseFileSystem = fileSystem

    protected fun cancelNotification() {
        // Dropping the slot means the next showNotification gets a fresh id and runs init again.
        notification?.cancel(); notification = null
    }

    protected class NotificationSlot(app: App, val notificationId: Int, channelName: String) {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(app, channelName)
        fun cancel() {
            manager.cancel(notificationId)
        }
    }

    /**
     * Snapshots the entry's path and file system; item may later be swapped or cleared while those
     * stay fixed, and retained is kept only as defaultLayoutRes.
     */
    class Anchor(le: ListEntry, retained: Boolean = false) {
        val defaultLayoutRes: Boolean = retained
        var item: ListEntry? = le
        val fileSystem: BaseFileSystem = le.fileSystem
        val path = le.path
    }

    open class LevelHolder(owner: LevelStyle, vg: ViewGroup, useListView: Boolean) : PaneItemHolder(owner, vg, useListView) {
        private var count = 0
        private val levelContent = vg.findView(R.id.level_content)
        private val bottomContent = vg.findView(R.id.bottom_content) as ViewGroup
        override val minHeight get() = count
        override val isContextMenuEnabled get() = collapsed
        private val closeButton = vg.findViewById<View>(R.id.close)
        private var collapsed = false

        init {
            setBackgroundView(vg.findViewById<View>(R.id.level_content))
        }

        open fun bindItem(ue: LevelItem) {
            closeButton?.setOnClickListener(CloseListener(ue))
            // The top-only background is picked only when bottom content is already visible, so
            // inflateBottomContent has to have run before bindItem for that background to be used.
            levelContent.setBackgroundResource(if (bottomContent.visibility == View.VISIBLE)
                R.drawable.le_util_bgnd_top else
                R.drawable.le_util_bgnd)

            ue.clearSubtitle(this)
        }

        open fun unbindItem(ue: LevelItem) {
        }

        /**
         * Uses the view's top and bottom in its parent's coordinates; top 10 and bottom 50 give
         * 30f.
         */
        fun getContentCenterY() = (levelContent.top + levelContent.bottom) * 0.5f

        protected fun inflateBottomContent(layoutRes: Int): View {
            // attachToRoot is false, so the inflater only takes layout params from bottomContent;
            // the view is added explicitly on the next line.
            val c = LayoutInflater.from(root.context).inflate(layoutRes, bottomContent, false)
            bottomContent.addView(c)
            bottomContent.setVisible()
            return c
        }

        private class CloseListener internal constructor(private val item: LevelItem) : View.OnClickListener {
            override fun onClick(v: View) {
                item.dismiss()
            }
        }
    }

    protected companion object {
        private var idCounter = 0

        // Notification ids cycle in range 1000..1999
        private fun generateId() = idCounter
            .also {
                idCounter = (idCounter + 1) % 1000
            } + 1000

        /**
         * Returns whatever view type id Pane.registerViewType assigns to the new factory.
         */
        fun registerType(layoutRes: Int, iconRes: Int, holderCreator: (LevelStyle, ViewGroup, Boolean) -> PaneItemHolder): Int {
            val itemType = LevelItemType(iconRes, layoutRes, holderCreator)
            return Pane.registerViewType(itemType)
        }

        protected class LevelItemType(private val iconRes: Int, layoutRes: Int, private val holderCreator: (LevelStyle, ViewGroup, Boolean) -> PaneItemHolder) : PaneItemFactory(layoutRes) {

            override fun createView(browser: Browser, vg: ViewGroup, layoutRes: Int, useListView: Boolean): PaneItemHolder {
                val dh = browser.drawHelper
                val inflater = dh.inflater
                val rootView = inflater.inflate(R.layout.le_util_base, vg, false) as ViewGroup
                // Passing the container as parent attaches the type's layout inside the base
                // layout's content area.
                inflater.inflate(layoutRes, rootView.findViewById<ViewGroup>(R.id.content))
                (rootView.findViewById<View>(R.id.icon) as ImageView?)?.let {
                    // An iconRes of 0 hides the icon; a base layout without an icon view is left
                    // untouched.
                    if (iconRes != 0) it.setImageResource(iconRes) else it.setGone()
                }
                return createHolder(dh, rootView, useListView)
            }

            override fun createHolder(dh: LevelStyle, root: ViewGroup, useListView: Boolean) = holderCreator(dh, root, useListView)
        }
    }
}
