/*
 * Shows a list of menu items in a popup window placed next to an anchor view, with scale-and-fade
 * animations that pivot on the anchor's center. Items go into one shared list that the
 * RecyclerView adapter reads directly, so the list should be filled before showAt. showAt measures
 * the content against the visible display frame. It then places the window above or below the
 * anchor, clamps it to the frame, and stores the anchor center relative to the popup as the
 * animation pivot. Clicks go to the caller's callback, whose result either closes the popup at
 * once or rebinds the clicked row's check state.
 */
package com.ralrevel

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.utils.CheckableRelativeLayout
import com.selrevan.util.findText
import com.selrevan.util.findView
import com.selrevan.util.getDrawableCompat
import com.selrevan.util.setGone
import com.selrevan.util.setVisible
import com.selrevan.util.setVisibleNotGone
import kotlin.math.max
import kotlin.math.min

/**
 * A callback result of true closes the popup through dismissNow, with no exit animation. A result
 * of false keeps it open. Implementing DialogInterface lets it be cancelled like a dialog.
 */
class PopupMenu (
    private val context: Context,
    private val showIcons: Boolean = true,
    private val onItemClicked: (popup: PopupMenu, item: MenuItem2, longClick: Boolean) -> Boolean,
) : PopupWindow(context), DialogInterface {

    /**
     * Builds the popup, adds the items and shows it in one step, so the title and items must be
     * passed here. Later changes need addItem plus notifyDataChanged.
     */
    constructor(
        context: Context,
        items: List<MenuItem2>,
        anchor: View,
        titleRes: Int = 0,
        showIcons: Boolean = true,
        onItemClicked: (popup: PopupMenu, item: MenuItem2, longClick: Boolean) -> Boolean,
    ) : this(context, showIcons, onItemClicked) {
        // A titleRes of 0 means no title.
        if (titleRes != 0) setTitleRes(titleRes)
        for (it in items) addItem(it)
        showAt(anchor)
    }

    /**
     * These first hold the anchor center in window coordinates, then in popup coordinates, and
     * serve as the animation pivot. Before showAt they stay 0, so the pivot is the popup's
     * top-left corner.
     */
    private var anchorX = 0
    private var anchorY = 0
    /**
     * 0 means no limit beyond the screen. A nonzero value forces that exact size, capped at the
     * screen size.
     */
    private var maxWidth = 0
    private var maxHeight = 0
    /**
     * Set once the exit animation starts and never cleared, so repeated dismiss calls while it
     * runs do nothing.
     */
    private var dismissing = false

    private val items = mutableListOf<MenuItem2>()
    /**
     * A read-only view of the same list, so it shows items added later.
     */
    val itemList: List<MenuItem2> = items

    private val adapter = MenuAdapter()

    private val animationDuration: Int
    private val recyclerView: RecyclerView

    init {
        isFocusable = true
        isTouchable = true
        isOutsideTouchable = true

        // Follows the system window animation scale, e.g. a scale of 0.5 gives 125 ms. A scale of
        // 0 gives 0, which turns off both animations. If the setting can't be read, 250 ms is
        // used.
        animationDuration = try {
            (250 * Settings.System.getFloat(context.contentResolver, Settings.System.WINDOW_ANIMATION_SCALE)).toInt()
        } catch (e: Exception) {
            250
        }

        // Inflated without a parent; showAt sets the layout params before measuring.
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu, null)
        recyclerView = contentView.findView(R.id.popup_menu_items) as RecyclerView

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // Change animations are off, so the payload rebind after a click updates the row without a
        // cross-fade.
        recyclerView.itemAnimator = DefaultItemAnimator().apply { supportsChangeAnimations = false }
        recyclerView.adapter = adapter
    }

    override fun cancel() = dismiss()

    // Dismiss the popup window with some animation effect
    override fun dismiss() {
        // With no animation the window closes at once, without checking or setting dismissing.
        if (animationDuration == 0) {
            super.dismiss()
            return
        }

        if (dismissing) return

        dismissing = true

        val view = contentView
        val sa = AnimationSet(false).apply {
            // Shrinks to 30% around the anchor point while fading out with acceleration, over the
            // same duration as the show animation.
            addAnimation(ScaleAnimation(1f, .3f, 1f, .3f, Animation.ABSOLUTE,
                anchorX.toFloat(), Animation.ABSOLUTE, anchorY.toFloat()).apply {
                    duration = animationDuration.toLong()
                },
            )
            addAnimation(AlphaAnimation(1f, 0f).apply {
                    interpolator = AccelerateInterpolator()
                    duration = animationDuration.toLong()
                },
            )
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(a: Animation) {}
                override fun onAnimationStart(a: Animation) {}
                override fun onAnimationEnd(a: Animation) {
                    // dismiss outside of the animation callback
                    view.post {
                        try {
                            super@PopupMenu.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }
        view.startAnimation(sa)
    }

    /**
     * Closes without animation; only IllegalArgumentException is caught.
     */
    private fun dismissNow() {
        try {
            super.dismiss()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    private fun handleItemClick(item: MenuItem2, ctxMenu: Boolean) {
        // If the callback keeps the popup open, the row is rebound with payload 1, which refreshes
        // only its checkable and checked state.
        if (onItemClicked(this, item, ctxMenu)) {
            dismissNow()
        } else {
            adapter.notifyItemChanged(items.indexOf(item), 1)
        }
    }

    /**
     * Mirrors dismiss: grows from 30% around the anchor point with a slight overshoot and fades
     * in. It is started before the window is shown.
     */
    private fun animateShow(view: View) {
        if (animationDuration > 0) {
            val sa = AnimationSet(false).apply {
                addAnimation(ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                    Animation.ABSOLUTE, anchorX.toFloat(), Animation.ABSOLUTE, anchorY.toFloat()).apply {
                    duration = animationDuration.toLong()
                    interpolator = OvershootInterpolator(1.0f)
                })
                addAnimation(AlphaAnimation(0f, 1f).apply {
                    interpolator = DecelerateInterpolator()
                    duration = animationDuration.toLong()
                })
            }
            view.startAnimation(sa)
        }
    }

    fun addIconItem(iconRes: Int, titleRes: Int, order: Int = titleRes): MenuItem2 =
        addItem(MenuItem2(context, iconRes, titleRes, order))

    fun addTitledItem(iconRes: Int, title: String, order: Int): MenuItem2 =
        addItem(MenuItem2(context, iconRes, title, order))

    /**
     * Only appends to the list; the adapter is not notified, so a popup already showing needs
     * notifyDataChanged.
     */
    fun addItem(item: MenuItem2): MenuItem2 {
        items += item
        return item
    }

    fun hasItems() = items.isNotEmpty()

    fun notifyDataChanged() = adapter.notifyDataSetChanged()

    fun setMaxSize(width: Int, height: Int) {
        maxWidth = width
        maxHeight = height
    }
    fun setTitleRes(titleRes: Int) = setTitle(context.getText(titleRes))

    fun setTitle(title: CharSequence) {
        (replaceContent(R.layout.popup_menu_title) as TextView).text = title
    }

    /**
     * Clears the content frame first, so a title and any other replaced content overwrite each
     * other. Returns the inflated view for the caller to fill.
     */
    fun replaceContent(layoutRes: Int): View {
        val frame = contentView.findViewById<FrameLayout>(R.id.content)
        frame.removeAllViews()
        val v = LayoutInflater.from(context).inflate(layoutRes, frame, false)
        frame.addView(v)
        return v
    }

    /**
     * Registers itself in the Browser's overlays when the context is a Browser.
     */
    fun showAt(anchor: View) {
        (context as? Browser)?.overlays?.add(this)
        val tmp = Rect()

        anchor.getWindowVisibleDisplayFrame(tmp)
        // On API 23 and later the frame is moved to the origin, and the top system bar inset is
        // added to posY further down instead.
        if (Build.VERSION.SDK_INT >= 23) tmp.offset(-tmp.left, -tmp.top)
        val displayFrame = tmp

        val anchorBounds = Rect()
        anchorBounds.set(0, 0, anchor.width, anchor.height)

        val anchorLocation = IntArray(2).also { anchor.getLocationInWindow(it) }
        anchorBounds.offset(anchorLocation[0], anchorLocation[1])

        val scrWidth = displayFrame.width()
        val scrHeight = displayFrame.height()
        val dm = context.resources.displayMetrics

        // if widget is too large, make sure it fits on screen
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        contentView.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // With no items the list is hidden, leaving only the content frame, such as a title.
        if (items.isEmpty()) recyclerView.setGone()

        // Example: on a 1080 px wide frame, maxWidth 600 gives exactly 600 px. maxWidth 0 lets the
        // content wrap, up to 1080 px.
        val widthSpec: Int = if (maxWidth == 0)
            MeasureSpec.makeMeasureSpec(scrWidth, MeasureSpec.AT_MOST)
        else {
            val w = min(maxWidth, scrWidth)
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
        }
        val heightSpec: Int = if (maxHeight == 0)
            MeasureSpec.makeMeasureSpec(scrHeight, MeasureSpec.AT_MOST)
        else {
            val h = min(maxHeight, scrHeight)
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        }
        contentView.measure(widthSpec, heightSpec)

        val wWidth = contentView.measuredWidth
        val wHeight = contentView.measuredHeight

        width = wWidth
        height = wHeight

        anchorX = anchorBounds.centerX()
        anchorY = anchorBounds.centerY()

        // how far the popup overlaps its anchor
        val overlap = dm.densityDpi * 5 / 160
        // The overlap above is 5 dp in pixels, e.g. 15 px at 480 dpi. The popup is centered
        // horizontally on the anchor center.
        var posX = anchorX - wWidth / 2
        // below the anchor if it is in the upper half of the screen, otherwise above it
        var posY = if (anchorY < scrHeight / 2)
            // An anchor in the upper half puts the popup below it, with the top overlapping the
            // anchor by overlap plus the popup's top padding. Otherwise the popup goes above it,
            // mirrored with the bottom padding.
            anchorBounds.bottom - overlap - contentView.paddingTop
        else
            anchorBounds.top - wHeight + overlap + contentView.paddingBottom

        // The left and top checks run first, so a popup larger than the frame ends up aligned to
        // the right or bottom edge.
        if (posX < displayFrame.left) posX = displayFrame.left
        if (posX + wWidth > displayFrame.right) posX = displayFrame.right - wWidth
        if (posY < displayFrame.top) posY = displayFrame.top
        if (posY + wHeight > displayFrame.bottom) posY = displayFrame.bottom - wHeight

        // The inset is added after clamping, so the bottom limit is not checked again after this
        // shift.
        if (Build.VERSION.SDK_INT >= 23) {
            anchor.rootWindowInsets?.apply {
                posY += if (Build.VERSION.SDK_INT >= 30)
                    getInsets(WindowInsets.Type.systemBars()).top
                else
                    @Suppress("DEPRECATION") systemWindowInsetTop
            }
        }

        // Converts the anchor center to popup-local coordinates and keeps it strictly inside the
        // popup. Example: a center at x 500 on a popup spanning 0 to 400 gives 500, which is
        // clamped to 399.
        anchorX -= posX
        anchorY -= posY

        anchorX = max(1, min(wWidth - 1, anchorX))
        anchorY = max(1, min(wHeight - 1, anchorY))

        val contentView0 = contentView
        animateShow(contentView0)

        // Any failure to show the window is only printed.
        try {
            showAtLocation(anchor, Gravity.NO_GRAVITY, posX, posY)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps keyboard focus: when the normal search finds nothing, moving up from the first row
     * goes to the last row and moving down from the last row goes to the first. It returns null if
     * the target row is not currently laid out.
     */
    class RV(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
        override fun focusSearch(focused: View?, direction: Int): View? {
            val v: View? = super.focusSearch(focused, direction)
            if (v == null) {
                if (direction == FOCUS_UP || direction == FOCUS_DOWN) {
                    val fVh = getChildAdapterPosition(findFocus())
                    if (fVh != RecyclerView.NO_POSITION) {
                        var newPos = fVh
                        val lastPos = adapter!!.itemCount - 1
                        if (direction == FOCUS_UP) {
                            if (fVh == 0) newPos = lastPos
                        } else {
                            if (fVh == lastPos)
                                newPos = 0
                        }
                        if (newPos != fVh) {
                            val v = findViewHolderForAdapterPosition(newPos)
                            return v?.itemView
                        }
                    }
                }
            }
            return v
        }
    }

    /**
     * By default a payload bind falls back to a full bind.
     */
    private abstract class BaseHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        abstract fun bind(item: MenuItem2)
        open fun bindWithPayloads(item: MenuItem2, payloads: List<Any>) {
            bind(item)
        }
    }

    private inner class ItemHolder(rootView: View) : BaseHolder(rootView) {
        private val icon = rootView.findView(R.id.image) as ImageView
        private val title = rootView.findText(R.id.text)
        private val checkBox = rootView.findView(R.id.check)

        override fun bind(item: MenuItem2) {
            // The icon is hidden only when icons are off and the item has none. With showIcons on,
            // an item without an icon keeps an empty icon slot.
            if (!showIcons && item.icon == null) {
                icon.setGone()
            } else {
                icon.setVisible()
                icon.setImageDrawable(item.icon)
            }
            title.text = item.title
            itemView.setOnClickListener { handleItemClick(item, false) }
            // A long click passes true for ctxMenu and consumes the event.
            itemView.setOnLongClickListener { handleItemClick(item, true); true }

            // A full bind also runs the payload-1 path, so the check state is set by one piece of
            // code.
            bindWithPayloads(item, listOf(1))
        }
        override fun bindWithPayloads(item: MenuItem2, payloads: List<Any>) {
            // Only payload 1 is handled; other payloads are ignored. The casts require the item
            // layout's root to be a CheckableRelativeLayout.
            for (p in payloads) when (p) {
                1 -> {
                    (itemView as CheckableRelativeLayout).checkable = item.isCheckable
                    checkBox.setVisibleNotGone(item.isCheckable)
                    if (item.isCheckable) (itemView as CheckableRelativeLayout).isChecked = item.isChecked
                }
            }
        }
    }

    private class SeparatorHolder(rootView: View) : BaseHolder(rootView) {
        private val title = rootView.findText(R.id.text)
        override fun bind(item: MenuItem2) {
            title.text = item.title
        }
    }

    private class ThinSeparatorHolder(rootView: View) : BaseHolder(rootView) {
        override fun bind(item: MenuItem2) {}
    }

    /**
     * The view type is the item's layout resource id, so onCreateViewHolder inflates it directly
     * and picks the matching holder. Any other layout id throws.
     */
    private inner class MenuAdapter : RecyclerView.Adapter<BaseHolder>() {
        private val inflater = LayoutInflater.from(context)

        private fun getItem(position: Int) = items[position]
        fun bindItem(holder: BaseHolder, position: Int) = holder.bind(getItem(position))
        fun bindItemWithPayloads(holder: BaseHolder, position: Int, payloads: List<Any>) {
            // RecyclerView passes an empty payload list for a full rebind.
            if (payloads.isEmpty()) bindItem(holder, position)
            else holder.bindWithPayloads(getItem(position), payloads)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
            val root = inflater.inflate(viewType, parent, false)
            return when (viewType) {
                R.layout.popup_menu_item -> ItemHolder(root)
                R.layout.popup_menu_separator -> SeparatorHolder(root)
                R.layout.popup_menu_thin_separator -> ThinSeparatorHolder(root)
                else -> throw IllegalStateException()
            }
        }

        override fun getItemCount(): Int = items.size
        override fun getItemViewType(position: Int) = getItem(position).layoutRes

        override fun onBindViewHolder(holder: BaseHolder, position: Int) {
            bindItem(holder, position)
        }

        override fun onBindViewHolder(holder: BaseHolder, position: Int, payloads: MutableList<Any>) {
            bindItemWithPayloads(holder, position, payloads)
        }
    }

    /**
     * An iconRes of 0 means no icon. order is stored as given.
     */
    open class MenuItem2(val icon: Drawable?, val title: CharSequence?, val order: Int) {
        constructor(ctx: Context, iconRes: Int, titleId: Int, order: Int = titleId) : this(
            if (iconRes == 0) null else ctx.getDrawableCompat(iconRes),
            ctx.getString(titleId),
            order
        )

        constructor(ctx: Context, iconRes: Int, title: CharSequence, order: Int) : this(
            if (iconRes == 0) null else ctx.getDrawableCompat(iconRes),
            title,
            order
        )

        open val layoutRes = R.layout.popup_menu_item

        /**
         * Setting isChecked also makes the item checkable, so setting a checked state alone is
         * enough to show a check box.
         */
        var isCheckable = false
        var isChecked = false
            set(v) {
                field = v
                isCheckable = true
            }
        var tag: Any? = null
    }
    /**
     * A separator row showing optional heading text.
     */
    class SeparatorItem(text: CharSequence?) : MenuItem2(null, text, 0) {
        override val layoutRes = R.layout.popup_menu_separator
    }
    /**
     * A separator row with no text.
     */
    class ThinSeparatorItem() : MenuItem2(null, null, 0) {
        override val layoutRes = R.layout.popup_menu_thin_separator
    }
}
