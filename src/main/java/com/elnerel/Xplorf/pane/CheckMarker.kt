/*
 * A check box view that paints a single drawable as its mark and reports activation as its checked
 * state. The mark is placed by horizontal gravity and padding and centred vertically. A
 * MATCH_PARENT height makes the view as tall as its parent.
 */
package com.elnerel.Xplorf.pane

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox

/** Draws only its background drawable as the check mark; the checked state follows the activated state. */
class CheckMarker(context: Context, attrs: AttributeSet?) : AppCompatCheckBox(context, attrs) {
	/**
	 * Read once at construction, so a background set later is not what draw paints.
	 */
	private val checkDrawable = background

	/**
	 * Without the superclass draw, the framework draws neither the button nor the background, so
	 * only checkDrawable appears.
	 */
	@SuppressLint("MissingSuperCall")
	override fun draw(canvas: Canvas) {
		val saveCount = canvas.save()
		try {
			checkDrawable?.let { drawable ->
				val markerWidth = drawable.intrinsicWidth
				val markerHeight = drawable.intrinsicHeight

				val markerX = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
					Gravity.RIGHT -> canvas.width - markerWidth - paddingRight
					// Canvas 100 wide, marker 24, paddings 8 left and 4 right: (100 - 24) / 2 + 8
					// - 4 = 42.
					Gravity.CENTER_HORIZONTAL -> (canvas.width - markerWidth) / 2 + paddingLeft - paddingRight
					else -> paddingLeft
				}

				// always centered vertically
				val markerY = (canvas.height - markerHeight) * 0.5f
				canvas.translate(markerX.toFloat(), markerY)

				drawable.setBounds(0, 0, markerWidth, markerHeight)
				drawable.draw(canvas)
			}
		} finally {
			// Undoes the translate even if drawing throws.
			canvas.restoreToCount(saveCount)
		}
	}

	override fun isChecked(): Boolean = super.isActivated

	override fun setActivated(checked: Boolean) {
		// Setting checked as well keeps the superclass state in step, since isChecked reads
		// activation only.
		super.setActivated(checked) ; super.setChecked(checked)
	}

	override fun layout(l: Int, t: Int, r: Int, b: Int) {
		val p = parent as View
		// Bottom becomes the parent's height, not top plus that height: with top 10 and a parent
		// 60 tall, the bottom is 60 and the view is 50 tall.
		super.layout(l, t, r, if (layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) p.height else b)
	}

}
