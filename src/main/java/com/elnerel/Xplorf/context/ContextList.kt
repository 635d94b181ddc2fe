/*
 * Shows a page as a RecyclerView of typed rows, each a ContextItem subclass whose layoutRes is
 * both the layout to inflate and the adapter view type. ContextAdapter reads the shared mutable
 * items list by position, builds holders through createViewHolder and the holderFactories table,
 * and each holder casts the item back to its own type in bind. Page code changes rows only through
 * addItem, removeAt, removeItem, replaceItem and clearItems, which edit items first and then send
 * the matching adapter notification. A CategoryItem expands by splicing its child rows into items
 * directly after itself and collapses by removing the same count again.
 */
package com.elnerel.Xplorf.context

import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.ContextList.ContextItem.ItemViewHolder
import com.selrevan.util.dpToPx
import com.selrevan.util.find
import com.selrevan.util.findView
import com.selrevan.util.findText
import com.selrevan.util.lazyNone
import com.selrevan.util.setGone
import com.selrevan.util.setInvisible
import com.selrevan.util.setVisible
import com.selrevan.util.setVisibleNotGone
import com.ralrevel.PopupMenu
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams

/**
 * Base for pages built from context rows; subclasses fill items in their own code and may add
 * layouts by overriding createViewHolder.
 */
abstract class ContextList(cp: PageCreateParams) : ContextPageBase(cp) {
    /**
     * Shared by the adapter and every mutator; any direct edit must be followed by the matching
     * adapter notification, or positions in RecyclerView and this list drift apart.
     */
    protected val items = ArrayList<ContextItem>()

    protected val adapter: ContextAdapter = ContextAdapter()
    protected val recyclerView = root.find<RecyclerView>(R.id.list)

    init {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // With change animations off, notifyItemChanged rebinds the row in place instead of
        // cross-fading between two holders, which matters for frequent progress and toggle
        // updates.
        recyclerView.itemAnimator = DefaultItemAnimator().apply {
            supportsChangeAnimations = false
        }
    }

    /**
     * Row model. Two item classes with the same layoutRes share one view type and therefore one
     * holder class, so the holder's cast must accept both.
     */
    abstract class ContextItem {
        abstract val layoutRes: Int

        /**
         * Holders are recycled across items, so every bind must set each view property and
         * listener it touches in both branches, or state from the previous item stays visible.
         */
        abstract class ItemViewHolder(root: View) : RecyclerView.ViewHolder(root) {
            val rootView: View = root
            val app: App get() = itemView.context.applicationContext as App
            abstract fun bind(item: ContextItem)

            /**
             * Only called for notifications that carry a payload; an item type notified with a
             * payload must override this, as ProgressHolder does.
             */
            open fun bindPayload(item: ContextItem, payload: Int) {
                throw IllegalStateException("Implement payload bind")
            }
        }

        /**
         * Used for divider rows, whose layout has nothing to fill in.
         */
        class EmptyItemHolder(view: View) : ItemViewHolder(view) {
            override fun bind(item: ContextItem) {}
        }
    }

    class DividerItem : ContextItem() {
        override val layoutRes = R.layout.ctx_divider
    }

    open class TextItem(val text: CharSequence?, val indent: Int = 0) : ContextItem() {
        override val layoutRes = R.layout.ctx_text

        open class TextItemHolder(view: View) : ItemViewHolder(view) {
            private val textView = view.findText(R.id.value)

            override fun bind(item: ContextItem) {
                item as TextItem
                // indent is in dp and becomes the left padding; the other three paddings are reset
                // to 0 on every bind.
                textView.setPadding(app.dpToPx(item.indent), 0, 0, 0)
                textView.text = item.text
            }
        }
    }

    open class NameValueItem(
        val name: String,
        var value: CharSequence?,
        private val showColon: Boolean = true
    ) : ContextItem() {
        override val layoutRes = R.layout.ctx_name_value

        open class NameValueHolder(view: View) : ItemViewHolder(view) {
            private val nameView = view.findText(R.id.name)
            /**
             * Read with findViewById so layouts that lack this view still bind; every use is
             * null-safe.
             */
            private val colonView: View? = view.findViewById(R.id.collon)
            private val valueView = view.findText(R.id.value)

            override fun bind(item: ContextItem) {
                item as NameValueItem
                nameView.text = item.name
                // An empty name hides both the name and the colon so the value takes the row;
                // otherwise the name is shown again and showColon decides the colon through
                // setVisibleNotGone.
                if (item.name.length == 0) {
                    nameView.setGone()
                    colonView?.setGone()
                } else {
                    nameView.setVisible()
                    colonView?.setVisibleNotGone(item.showColon)
                }
                valueView.text = item.value
            }
        }
    }

    /**
     * A name/value row with optional status text, icon, trailing button and row click; a null name
     * becomes "", which hides the name and colon in the base bind.
     */
    class IconButtonItem(
        name: String?,
        value: CharSequence?,
        var statusText: CharSequence? = null,
        var icon: Drawable? = null,
        val buttonIconRes: Int = 0,
        val buttonDescRes: Int = 0,
        val layoutRes4: Int = R.layout.ctx_name_icon_value_button,
        showColon: Boolean = true,
        val onButtonClick: ((IconButtonItem) -> Unit)? = null
    ) : NameValueItem(name ?: "", value, showColon) {
        /**
         * Computed from layoutRes4, so the view type follows the layout passed in; both button
         * layouts are registered to IconButtonHolder.
         */
        override val layoutRes: Int get() = layoutRes4
        /**
         * Row click handler, separate from onButtonClick, which only the trailing button receives.
         */
        var onClick: (() -> Unit)? = null

        class IconButtonHolder(root: View) : NameValueItem.NameValueHolder(root) {
            private val iconView = root.find<ImageView>(R.id.icon)
            private val statusView = root.findText(R.id.status)
            private val buttonView = root.find<ImageButton>(R.id.button)

            override fun bind(item: ContextItem) {
                super.bind(item)
                item as IconButtonItem
                statusView.setText(item.statusText)
                statusView.setVisibleNotGone(!item.statusText.isNullOrEmpty())
                // A null icon hides the icon view instead of leaving the previous item's drawable
                // on a recycled holder.
                item.icon?.let {
                    iconView.setImageDrawable(it)
                    iconView.setVisible()
                } ?: iconView.setGone()

                buttonView.run {
                    // A buttonIconRes of 0 means no button: it is hidden and both listeners are
                    // cleared.
                    if (item.buttonIconRes == 0) {
                        setGone()
                        setOnClickListener(null)
                        setOnLongClickListener(null)
                    } else {
                        setImageResource(item.buttonIconRes)
                        setVisible()
                        item.onButtonClick?.let { f ->
                            setOnClickListener { f(item) }
                        } ?: run {
                            setOnClickListener(null)
                            isClickable = false
                            isFocusable = false
                        }
                        // The description resource feeds both contentDescription and the tooltip;
                        // without one, any long-click handler left by a previous binding is
                        // removed.
                        if (item.buttonDescRes != 0) {
                            contentDescription = app.getString(item.buttonDescRes)
                            TooltipCompat.setTooltipText(this, app.getString(item.buttonDescRes))
                        } else {
                            setOnLongClickListener(null)
                        }
                    }
                }

                // Without onClick the row is made non-clickable so it gives no touch feedback.
                rootView.run {
                    item.onClick?.let { f ->
                        setOnClickListener { f() }
                    } ?: run {
                        setOnClickListener(null)
                        isClickable = false
                    }
                }
            }
        }
    }

    /**
     * A label with a drawable; iconSize is in dp and applies to both width and height.
     */
    protected open class LabelDrawableItem(
        val label: CharSequence,
        val icon: Drawable?,
        val iconSize: Int = 0
    ) : ContextItem() {
        override val layoutRes = R.layout.ctx_label_drawable

        open class LabelDrawableHolder(view: View) : ItemViewHolder(view) {
            private val labelView = view.findText(R.id.label)
            private val iconView = view.find<ImageView>(R.id.icon)

            override fun bind(item: ContextItem) {
                item as LabelDrawableItem
                labelView.text = item.label
                // Example: iconSize 0 gives WRAP_CONTENT for both sides, so the drawable's own
                // size is used; iconSize 32 gives dpToPx(32) for width and height.
                val sz = if (item.iconSize == 0) ViewGroup.LayoutParams.WRAP_CONTENT else app.dpToPx(item.iconSize)
                iconView.updateLayoutParams {
                    width = sz
                    height = sz
                }
                iconView.setImageDrawable(item.icon)
            }
        }
    }

    /**
     * A label with a trailing image button; an iconRes of 0 hides the button.
     */
    protected class LabelButtonItem(
        val label: CharSequence,
        val iconRes: Int,
        val descRes: Int,
        val onClick: (() -> Unit)?
    ) : ContextItem() {
        override val layoutRes = R.layout.ctx_label_button

        class LabelButtonHolder(view: View) : ItemViewHolder(view) {
            private val labelView = view.findText(R.id.label)
            private val buttonView: ImageButton = view.findViewById(R.id.button)

            override fun bind(item: ContextItem) {
                item as LabelButtonItem
                labelView.text = item.label
                buttonView.run {
                    if (item.iconRes == 0) {
                        setGone()
                    } else {
                        setVisible()
                        setImageResource(item.iconRes)
                    }
                    // Set on every bind, so a null onClick leaves the button clickable but the tap
                    // does nothing.
                    setOnClickListener { item.onClick?.invoke() }
                    if (item.descRes != 0)
                        TooltipCompat.setTooltipText(this, app.getString(item.descRes))
                    else
                        setOnLongClickListener(null)
                }
            }
        }
    }

    /**
     * A label/subtitle row with an optional icon; enabled drives the whole row's visibility, and
     * iconSize is width to height in dp.
     */
    class IconLabelStatusItem(
        val label: CharSequence,
        val subtitle: String? = null,
        val iconRes: Int = 0,
        var icon: Drawable? = null,
        val onClick: ((View, Boolean) -> Unit)? = null
    ) : ContextItem() {
        var enabled = true
        var iconSize = 24 to 24

        override val layoutRes: Int = R.layout.ctx_icon_label_status

        class IconLabelStatusHolder(view: View) : ItemViewHolder(view) {
            private val iconView: ImageView = view.findViewById(R.id.icon)
            private val labelView = view.findText(R.id.label)
            private val statusView = view.findText(R.id.status)

            override fun bind(item: ContextItem) {
                item as IconLabelStatusItem
                rootView.setVisible(item.enabled)
                labelView.text = item.label
                statusView.setText(item.subtitle)
                statusView.setVisibleNotGone(!item.subtitle.isNullOrEmpty())
                iconView.updateLayoutParams<ViewGroup.LayoutParams> {
                    width = app.dpToPx(item.iconSize.first)
                    height = app.dpToPx(item.iconSize.second)
                }
                when {
                    item.iconRes > 0 -> {
                        iconView.setVisible()
                        iconView.setImageResource(item.iconRes)
                    }
                    item.icon != null -> {
                        iconView.setVisible()
                        iconView.setImageDrawable(item.icon)
                    }
                    item.iconRes == -1 -> iconView.setInvisible()
                    else -> iconView.setGone()
                }

                rootView.run {
                    // onClick gets the clicked view and false for a tap or true for a long press;
                    // the long press returns true so the event counts as consumed.
                    item.onClick?.let { f ->
                        setOnClickListener { v -> f(v, false) }
                        setOnLongClickListener { v -> f(v, true); true }
                    } ?: run {
                        setOnClickListener(null)
                        setOnLongClickListener(null)
                        isClickable = false
                        isLongClickable = false
                    }
                }
            }
        }
    }

    /**
     * A collapsible header row whose child rows are built from initItems through lazyNone and read
     * via items.
     */
    class CategoryItem(
        private val owner: ContextList,
        val label: CharSequence,
        val subtitle: CharSequence?,
        val onLongClick: ((View) -> Unit)?,
        initItems: () -> List<ContextItem>
    ) : ContextItem() {
        override val layoutRes: Int = R.layout.ctx_category
        private val itemsLazy = lazyNone(initItems)
        /**
         * While expanded, this list must keep the same size, because collapsing removes by
         * position and count rather than by identity.
         */
        val items: List<ContextItem> get() = itemsLazy.value

        var expanded = false

        /**
         * Flips expanded, rebinds the header so its icon rotates, then inserts the children right
         * after the header or removes the same count from there. Example: header at position 3
         * with 2 children; expanding inserts them at 4 and 5, collapsing clears subList(4, 6) and
         * reports 2 rows removed from 4. The header must be in owner.items and, when collapsing,
         * its children must still sit directly below it.
         */
        fun toggle() {
            expanded = !expanded
            val pos = owner.items.indexOf(this)
            val adapter = owner.adapter
            adapter.notifyItemChanged(pos)

            val itemsPos = pos + 1
            val list = items
            if (expanded) {
                owner.items.addAll(itemsPos, list)
                adapter.notifyItemRangeInserted(itemsPos, list.size)
            } else {
                owner.items.subList(itemsPos, itemsPos + list.size).clear()
                adapter.notifyItemRangeRemoved(itemsPos, list.size)
            }
        }

        class CategoryHolder(view: View) : ItemViewHolder(view) {
            private val expandIcon = view.find<ImageView>(R.id.expanded)
            private val labelView = view.findText(R.id.label)
            private val statusView = view.findText(R.id.status)

            override fun bind(item: ContextItem) {
                item as CategoryItem
                // A 45 degree turn marks an expanded header.
                expandIcon.rotation = if (item.expanded) 45f else 0f
                labelView.text = item.label
                statusView.setText(item.subtitle)
                statusView.setVisibleNotGone(!item.subtitle.isNullOrEmpty())

                rootView.apply {
                    setOnClickListener { item.toggle() }
                    // Passing null when there is no callback clears the long-click handler from a
                    // previous binding.
                    setOnLongClickListener(item.onLongClick?.let {
                        View.OnLongClickListener {
                            it(rootView)
                            true
                        }
                    })
                }
            }
        }
    }

    /**
     * A labelled switch; checked mirrors the switch state and is updated before onCheckChange
     * runs.
     */
    open class SwitchItem(
        val label: CharSequence,
        var checked: Boolean = false,
        val onCheckChange: (SwitchItem, Boolean) -> Unit
    ) : ContextItem() {
        override val layoutRes: Int = R.layout.ctx_switch

        class SwitchHolder(view: View) : ItemViewHolder(view) {
            private val labelView = view.findText(R.id.label)
            private val switchView = view.find<CompoundButton>(R.id.button)
            init {
                // Set once per holder because it does not depend on the item; tapping anywhere on
                // the row toggles the switch, which then reports through the listener set in bind.
                rootView.setOnClickListener { switchView.toggle() }
            }
            override fun bind(item: ContextItem) {
                item as SwitchItem
                labelView.text = item.label
                switchView.run {
                    // The listener is detached before isChecked is set, so restoring state on a
                    // recycled holder fires neither the previous item's callback nor the current
                    // one; it is attached again afterwards.
                    setOnCheckedChangeListener(null)
                    isChecked = item.checked
                    setOnCheckedChangeListener { _, isChecked ->
                        item.checked = isChecked
                        item.onCheckChange(item, isChecked)
                    }
                }
            }
        }
    }

    /**
     * A label with a progress bar; max, progress and indeterminate are read on every bind.
     */
    class ProgressItem(
        val label: CharSequence,
        val status: String? = null
    ) : ContextItem() {
        override val layoutRes = R.layout.ctx_label_progress
        /**
         * Callers update these fields and notify with payload 1 to refresh only the bar.
         */
        var max: Int = 100
        var progress: Int = 0
        var indeterminate: Boolean = true

        open class ProgressHolder(view: View) : ItemViewHolder(view) {
            private val labelView = view.findText(R.id.label)
            private val statusView = view.findText(R.id.status)
            private val progressBar = view.find<ProgressBar>(R.id.progress)

            override fun bind(item: ContextItem) {
                item as ProgressItem
                labelView.text = item.label
                statusView.setText(item.status)
                statusView.setVisibleNotGone(!item.status.isNullOrEmpty())
                bindProgress(item)
            }

            /**
             * Payloads other than 1 are ignored, leaving the row as it was.
             */
            override fun bindPayload(item: ContextItem, payload: Int) {
                item as ProgressItem
                // payload 1: only the progress bar changed
                if (payload == 1)
                    bindProgress(item)
            }

            private fun bindProgress(item: ProgressItem) = progressBar.run {
                // The bar's visibility follows indeterminate, and max is set before progress.
                setVisibleNotGone(item.indeterminate)
                max = item.max
                progress = item.progress
            }
        }
    }

    /**
     * A name/value row whose value picks from values; each pair holds the text shown as value and
     * an optional label shown in the status view. selected must be a valid index already at
     * construction, because values[selected] is read there. onChosen returns true to accept a
     * choice.
     */
    open class DropdownItem(private val owner: ContextList,
                       private val nameRes: Int,
                       val values: List<Pair<String, String?>>,
                       var selected: Int,
                       showColon: Boolean,
                       val onChosen: (DropdownItem, Int) -> Boolean
    ) : NameValueItem(owner.getString(nameRes), values[selected].first, showColon) {
        override val layoutRes: Int = R.layout.ctx_dropdown

        /**
         * A null label hides the status view in bind.
         */
        protected open val selectedLabel: String? get() = values[selected].second
        /**
         * Updates the index and the shown value, then rebinds this row through the owner's
         * identity lookup.
         */
        fun select(what: Int) {
            selected = what
            value = values[what].first
            owner.notifyItemChanged(this)
        }

        class DropdownHolder(root: View) : NameValueItem.NameValueHolder(root) {
            private val anchorView = root.findView(R.id.dropdown)
            private val statusView = root.findText(R.id.status)

            override fun bind(item: ContextItem) {
                super.bind(item)
                item as DropdownItem
                val l = item.selectedLabel
                statusView.text = l
                statusView.setVisibleNotGone(l != null)
                rootView.setOnClickListener {
                    // Each option's order is its index in values and it is checked when it matches
                    // selected; the callback reads pi.order back as that index, so the two must
                    // stay equal. The callback returns true whether or not onChosen accepted the
                    // choice.
                    PopupMenu(
                        rootView.context,
                        item.values.mapIndexed { i, it ->
                            PopupMenu.MenuItem2(rootView.context, 0, it.first, i).apply {
                                isChecked = item.selected == i
                            }
                        }, anchorView,
                        item.nameRes,
                        showIcons = false
                    ) { _, pi, _ ->
                        if (item.onChosen(item, pi.order))
                            item.select(pi.order)
                        true
                    }
                }
            }
        }
    }

    /**
     * A LabelDrawableItem with a key shown in the status view and a trailing button that is always
     * shown with iconRes.
     */
    protected class LabelDrawableButtonItem(
        label: CharSequence,
        icon: Drawable?,
        val key: String?,
        val iconRes: Int,
        val onClick: (() -> Unit)?
    ) : LabelDrawableItem(label, icon) {
        /**
         * Overrides the layout so this class gets its own view type and holder.
         */
        override val layoutRes: Int get() = R.layout.ctx_label_drawable_button

        class LabelDrawableButtonHolder(root: View) : LabelDrawableItem.LabelDrawableHolder(root) {
            private val statusView = root.findText(R.id.status)
            private val buttonView = root.find<ImageButton>(R.id.button)

            override fun bind(item: ContextItem) {
                super.bind(item)
                item as LabelDrawableButtonItem
                statusView.text = item.key
                statusView.setVisibleNotGone(!item.key.isNullOrEmpty())
                buttonView.run {
                    setImageResource(item.iconRes)
                    // Without onClick the button is neither clickable nor focusable.
                    item.onClick?.let { f ->
                        setOnClickListener { f() }
                    } ?: run {
                        setOnClickListener(null)
                        isClickable = false
                        isFocusable = false
                    }
                }
            }
        }
    }

    /**
     * Appends a divider row and returns it.
     */
    protected fun addDivider() = DividerItem().also {
        addItem (it)
    }

    /**
     * An index of -1 appends; any other index inserts there and shifts later rows down. Example:
     * with 5 rows, -1 gives position 5, while 0 puts the row on top and reports an insert at 0.
     */
    fun addItem(item: ContextItem, index: Int = -1) {
        val idx = if (index == -1) items.size else index
        items.add(idx, item)
        notifyItemInserted(idx)
    }

    protected fun addNameValue(nameRes: Int, value: String?, index: Int = -1): NameValueItem
        = addNameValue(getString(nameRes), value, index)

    protected fun addNameValue(name: String, value: String?, index: Int = -1): NameValueItem
        = NameValueItem(name, value).also { addItem(it, index) }

    /** An error row: the title with the error icon, the message below. */
    protected fun addErrorText(titleRes: Int, msg: String?) {
        // The error icon goes through iconRes, which takes priority over a drawable in
        // IconLabelStatusHolder.
        addItem(IconLabelStatusItem(getString(titleRes), msg, R.drawable.ic_error))
    }

    protected fun addText(res: Int, index: Int = -1): TextItem
        = addText(getString(res), index)

    protected fun addText(s: CharSequence?, index: Int = -1): TextItem
        = TextItem(s).also { addItem(it, index) }

    /**
     * Inner, so it reads the page's items directly; positions handed to it always index that list.
     */
    protected inner class ContextAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        override fun getItemViewType(position: Int): Int = items[position].layoutRes
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // viewType is the item's layoutRes, so it can be inflated directly as a layout id.
            val view = inflater.inflate(viewType, parent, false)
            // Routed through the page so subclasses can supply holders for their own layouts.
            return this@ContextList.createViewHolder(viewType, view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        /**
         * RecyclerView may merge several payloads into one list, so each is applied in turn; every
         * payload must be an Int or the cast throws. An empty list means a full bind.
         */
        override fun onBindViewHolder(
            holder: ItemViewHolder,
            position: Int,
            payloads: List<Any>
        ) {
            val item = items[position]
            if (payloads.isNotEmpty())
                payloads.forEach { holder.bindPayload(item, it as Int) }
            else holder.bind(item)
        }
    }

    /**
     * An unregistered layout fails with IllegalStateException naming the id; overrides handle
     * their own layouts and fall back to this.
     */
    protected open fun createViewHolder(layoutRes: Int, root: View): ItemViewHolder {
        return holderFactories[layoutRes]?.invoke(root)
            ?: error("No view holder for layout $layoutRes")
    }

    companion object {
        /**
         * One table for all pages, keyed by layout id, mapping each layout to the constructor of
         * its holder.
         */
        private val holderFactories = SparseArray<(View)->ItemViewHolder>().apply {
            put(R.layout.ctx_text) { v -> TextItem.TextItemHolder(v) }
            put(R.layout.ctx_name_value) { v -> NameValueItem.NameValueHolder(v) }
            put(R.layout.ctx_label_drawable) { v -> LabelDrawableItem.LabelDrawableHolder(v) }
            put(R.layout.ctx_label_drawable_button) { v -> LabelDrawableButtonItem.LabelDrawableButtonHolder(v) }
            put(R.layout.ctx_divider) { v -> ContextItem.EmptyItemHolder(v) }
            put(R.layout.ctx_label_button) { v -> LabelButtonItem.LabelButtonHolder(v) }
            put(R.layout.ctx_icon_label_status) { v -> IconLabelStatusItem.IconLabelStatusHolder(v) }
            put(R.layout.ctx_category) { v -> CategoryItem.CategoryHolder(v) }
            put(R.layout.ctx_name_icon_value_button) { v -> IconButtonItem.IconButtonHolder(v) }
            // The second button layout reuses the same holder, so it must contain the same view
            // ids.
            put(R.layout.ctx_name_icon_value_button2) { v -> IconButtonItem.IconButtonHolder(v) }
            put(R.layout.ctx_label_progress) { v -> ProgressItem.ProgressHolder(v) }
            put(R.layout.ctx_switch) { v -> SwitchItem.SwitchHolder(v) }
            put(R.layout.ctx_dropdown) { v -> DropdownItem.DropdownHolder(v) }
        }
    }

    /**
     * Finds the row by identity, so the item must be the exact instance held in items.
     */
    fun notifyItemChanged(item: ContextItem) {
        adapter.notifyItemChanged(items.indexOf(item))
    }

    protected fun notifyItemInserted(position: Int) {
        adapter.notifyItemInserted(position)
    }

    /**
     * A full refresh; used when positions of individual changes are not tracked.
     */
    protected fun clearItems() {
        items.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * index must be a current position in items.
     */
    fun removeAt(index: Int) {
        items.removeAt(index)
        adapter.notifyItemRemoved(index)
    }

    /**
     * An expanded category takes its child rows with it first, recursively for nested expanded
     * categories; an item not found in the list is ignored.
     */
    protected fun removeItem(itm: ContextItem) {
        if (itm is CategoryItem && itm.expanded)
            removeItems(itm.items)
        removeAt(items.indexOf(itm).takeIf { it != -1 } ?: return)
    }

    protected fun removeItems(list: List<ContextItem>) {
        list.forEach { removeItem(it) }
    }

    /**
     * Reported as a change rather than a remove and insert, so the row updates in place even when
     * the new item has another view type.
     */
    protected fun replaceItem(index: Int, item: ContextItem) {
        items.removeAt(index)
        items.add(index, item)
        adapter.notifyItemChanged(index)
    }

    /**
     * A subtitleRes of 0 means no subtitle.
     */
    protected fun MutableList<ContextItem>.addCategoryItem(labelRes: Int,
                                   subtitleRes: Int = 0,
                                   index: Int = size,
                                   onLongClick: ((View) -> Unit)? = null,
                                   initItems: () -> List<ContextItem>): CategoryItem
        = addCategoryItem(getString(labelRes), subtitleRes.takeIf { it != 0 }?.let { getString(it) }, index, onLongClick, initItems)

    /**
     * Only inserts into the receiver list, by default at its end, and sends no adapter
     * notification; it suits building a child list for initItems or filling items before a full
     * refresh.
     */
    protected fun MutableList<ContextItem>.addCategoryItem(label: CharSequence,
                                   subtitle: CharSequence? = null,
                                   index: Int = size,
                                   onLongClick: ((View) -> Unit)? = null,
                                   initItems: () -> List<ContextItem>
    ) = CategoryItem(this@ContextList, label, subtitle, onLongClick, initItems).also {
        add(index, it)
    }
}
