/*
 * Collects the measurements, colors, paints, layout params and drawables used to draw pane levels,
 * reading them from the activity's resources and theme during construction. Other code reads them
 * as fields. Only outlineWidth and mediaOutline are vars, and both have private setters. A missing
 * drawable makes construction fail through the non-null assertions.
 */
package com.elnerel.Xplorf.entry

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.RelativeLayout
import android.widget.RelativeLayout.ALIGN_BOTTOM
import android.widget.RelativeLayout.ALIGN_LEFT
import android.widget.RelativeLayout.ALIGN_PARENT_RIGHT
import android.widget.RelativeLayout.ALIGN_PARENT_TOP
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.ThumbnailLoader
import com.selrevan.util.getColorCompat
import com.selrevan.util.getDrawableCompat
import kotlin.math.max

class LevelStyle(val app: App, act: Activity, val owner: ThumbnailLoader?, customActiveFill: Int, customActiveOutline: Int, customBgndStrip: Int) {

    /**
     * Places a child at the top right of a RelativeLayout; getDimensionPixelOffset truncates the
     * margin to whole pixels and the same value is used for top and right.
     */
    val topRightParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
        addRule(ALIGN_PARENT_RIGHT)
        addRule(ALIGN_PARENT_TOP)
        act.resources.getDimensionPixelOffset(R.dimen.progress_bar_margin).let {
            topMargin = it
            rightMargin = it
        }
    }

    val bottomLeftParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
        // These rules refer to a sibling with id icon, so they only take effect in a
        // RelativeLayout that holds that view.
        addRule(ALIGN_LEFT, R.id.icon)
        addRule(ALIGN_BOTTOM, R.id.icon)
        act.resources.getDimensionPixelOffset(R.dimen.favorite_margin).let {
            bottomMargin = it
            leftMargin = it
        }
    }
    /**
     * Kept as floats from getDimension, unlike the pixel offsets above, so fractional offsets
     * survive until use.
     */
    val baseLevelOffset = act.resources.getDimension(R.dimen.base_level_offset)
    val levelOffset = act.resources.getDimension(R.dimen.level_offset)

    val currDirEdge = act.resources.getDimensionPixelOffset(R.dimen.curr_dir_onscreen_edge)

    /**
     * getDimensionPixelSize rounds and never yields 0 for a nonzero dimension, so the tree line
     * stays at least one pixel wide.
     */
    val treeLineSize = act.resources.getDimensionPixelSize(R.dimen.tree_line_width)
    val dividerHeight = act.getDrawableCompat(R.drawable.list_divider)!!.intrinsicHeight
    val shadowTop = loadShadow(act, R.drawable.level_shadow_top)!!
    val shadowBottom = loadShadow(act, R.drawable.level_shadow_bottom)!!
    val shadowTopMini = loadShadow(act, R.drawable.level_shadow_top_mini)!!
    val shadowBottomMini = loadShadow(act, R.drawable.level_shadow_bottom_mini)!!

    var outlineWidth = act.resources.getDimensionPixelSize(R.dimen.active_item_outline_stroke)
        private set

    private val treeLineColor = act.getColorCompat(R.color.tree_line_color)
    val linePaint = Paint().apply { color = treeLineColor; strokeWidth = treeLineSize.toFloat(); isAntiAlias = true }
    /**
     * Same color and width as linePaint but with STROKE style, so shapes drawn with it are
     * outlined instead of filled.
     */
    val lineStrokePaint = Paint().apply { color = treeLineColor; strokeWidth = treeLineSize.toFloat(); style = Paint.Style.STROKE; isAntiAlias = true }

    /**
     * Views inflated through this wrapper get the light browser theme whatever theme the activity
     * uses.
     */
    val inflater: LayoutInflater = LayoutInflater.from(ContextThemeWrapper(act, R.style.BrowserTheme_Light))!!

    val activeOutline: Int
    val inactiveOutline: Int
    val activeFillColor: Int
    val listBackground: Int

    init {
        val th = act.theme.obtainStyledAttributes(intArrayOf(R.attr.activeItemOutlineFill,
            R.attr.activeItemOutlineColor,
            R.attr.listBackground,
            R.attr.inactiveCurrDirOutline))
        // activeOutline and inactiveOutline always come from the theme; an attribute that is
        // absent reads as color 0.
        activeOutline = th.getColor(th.getIndex(1), 0)
        inactiveOutline = th.getColor(th.getIndex(3), 0)
        // Theme colors are used unless custom colors are given
        if (customActiveOutline == 0) {
            activeFillColor = th.getColor(th.getIndex(0), 0)
            listBackground = th.getColor(th.getIndex(2), 0)
        } else{
            // customActiveOutline serves only as the switch: any nonzero value makes
            // customActiveFill and customBgndStrip win, while 0, which is fully transparent, keeps
            // the theme values.
            activeFillColor = customActiveFill
            listBackground= customBgndStrip
        }
        // The TypedArray goes back to the pool here, so it is not read after this point.
        th.recycle()
    }

    /**
     * Only the style is set; the paint carries no color of its own here.
     */
    val fillPaint = Paint().also { it.style = Paint.Style.FILL }

    var mediaOutline: Drawable = run {
        val th = act.obtainStyledAttributes(R.styleable.BrowserThemeAtts)
        val d = act.getDrawableCompat(R.drawable.media_outline)!! as GradientDrawable
        // Fill and a 1-pixel stroke both take colors from BrowserThemeAtts, and missing entries
        // fall back to 0.
        d.setColor(th.getColor(7, 0))
        d.setStroke(1, th.getColor(8, 0))
        th.recycle()
        d.mutate()
    }
        private set

    companion object {
        // Shadow drawables are stretched to the longer screen side
        private fun loadShadow(ctx: Context, resId: Int): Drawable? {
            val dr = ctx.getDrawableCompat(resId)
            if (dr != null) {
                val dm = ctx.resources.displayMetrics
                // Height stays intrinsic; a 1080x2340 display gives bounds 2340 wide, so one bound
                // covers both orientations.
                dr.setBounds(0, 0, max(dm.widthPixels, dm.heightPixels), dr.intrinsicHeight)
            }
            return dr
        }
    }
}
