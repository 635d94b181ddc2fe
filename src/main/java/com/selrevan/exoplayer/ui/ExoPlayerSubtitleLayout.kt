/*
 * Draws one subtitle cue as centred, wrapped text. It can add a window fill, a rounded background
 * that hugs each line, and an edge effect: a shadow, an outline, or a raised or depressed look.
 * Setting the cue, the style or the sizing requests a layout. onMeasure then works out the text
 * size, builds the StaticLayout and a copy without ForegroundColorSpans, picks the view size and
 * horizontal offset, and traces the background path. dispatchDraw only paints what onMeasure
 * prepared, so nothing appears until a measure pass leaves a non-null layout.
 */
package com.selrevan.exoplayer.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.max

internal class ExoPlayerSubtitleLayout(context: Context?, attrs:AttributeSet?) : View(context, attrs) {
    var cue: CharSequence? = null
        set(value) {
            field = value
            // A layout is requested rather than just an invalidate, because the layouts and the
            // background path are rebuilt only in onMeasure.
            requestLayout()
        }

    /**
     * Shared by both layouts; dispatchDraw changes its colour, style and shadow layer on every
     * pass.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Background shape in layout coordinates, drawn after the horizontalOffset translate; it stays
     * empty when the background colour is transparent.
     */
    private val outlinePath = Path()
    private var layout : StaticLayout? = null
    /**
     * Same text without ForegroundColorSpans, so the edge passes draw in the edge colour rather
     * than in the span colours; null when the cue has no such spans.
     */
    private var plainLayout: StaticLayout? = null
    private var textSize = 0f
    /**
     * Shift from the view's left edge to the layout's left edge, set in onMeasure and usually
     * negative when the view wraps the text.
     */
    private var horizontalOffset = 0

    // 0: relative to parent height, 1: relative to parent width, otherwise absolute size
    private var sizeMode = 1
    /**
     * With the default width mode, a parent 1000 px wide gives a text size of 30 px.
     */
    private var sizeValue = 0.03f

    init {
        // Gives the layout editor something to preview.
        if (isInEditMode) cue = "Test mode"
    }

    /**
     * mode follows the sizeMode values, and value is either a fraction of the parent or a size in
     * pixels.
     */
    fun setTextSizing(mode: Int, value: Float) {
        sizeMode = mode
        sizeValue = value
        requestLayout()
    }

    internal var style = SubtitleStyle.getDefault()
        set(value) {
            field = value
            textPaint.typeface = value.typeface
            // The old shape is dropped and a new one is traced on the measure pass that
            // requestLayout triggers.
            outlinePath.reset()
            requestLayout()
        }

    private val bounds = RectF()

    public override fun dispatchDraw(canvas: Canvas) {
        // A null layout means the last measure found an empty cue, a zero-sized spec or a zero
        // text size.
        val layout = layout ?: return

        val saveCount = canvas.save()
        try {
            // Edge thickness and shadow radius scale with the text, so a text size of 28 gives 4
            // px.
            val strength = textSize / 7

            if (Color.alpha(style.windowColor) > 0) {
                fillPaint.color = style.windowColor
                // The window fill covers the whole view and is drawn before the translate.
                bounds.set(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
                val radius = textSize / 4
                canvas.drawRoundRect(bounds, radius, radius, fillPaint)
            }

            // From here on, drawing uses layout coordinates, which puts the text and the
            // background path inside the horizontal padding.
            canvas.translate(horizontalOffset.toFloat(), 0f)

            if (Color.alpha(style.backgroundColor) > 0) {
                fillPaint.color = style.backgroundColor
                canvas.drawPath(outlinePath, fillPaint)
            }

            // Each edge effect draws an extra pass under the final fill pass, except the drop
            // shadow, which only sets a shadow layer that the final pass then casts.
            when(style.edgeType) {
                // drop shadow
                2 -> textPaint.setShadowLayer(strength, strength, strength, style.edgeColor)
                // outline
                1 -> {
                    textPaint.strokeJoin = Paint.Join.ROUND
                    textPaint.strokeWidth = strength
                    textPaint.color = style.edgeColor
                    // The stroke reaches about half the stroke width beyond each glyph, so the
                    // final fill pass drawn on top leaves an edge-coloured ring.
                    textPaint.style = Paint.Style.FILL_AND_STROKE
                    (plainLayout ?: layout).draw(canvas)
                }
                // depressed or raised
                4, 3 -> {
                    // For type 3, the first pass casts a white shadow up and to the left and the
                    // final pass an edge-coloured shadow down and to the right; type 4 swaps the
                    // two colours.
                    val drawBottomRight = style.edgeType == 3
                    val bottomRight = if (drawBottomRight) Color.WHITE else style.edgeColor
                    val topLeft = if (drawBottomRight) style.edgeColor else Color.WHITE
                    val offset = strength / 2f
                    textPaint.color = style.foregroundColor
                    textPaint.style = Paint.Style.FILL
                    textPaint.setShadowLayer(strength, -offset, -offset, bottomRight)
                    (plainLayout ?: layout).draw(canvas)
                    // This shadow is still set when the final pass at the end draws the text.
                    textPaint.setShadowLayer(strength, offset, offset, topLeft)
                }
            }

            // The final pass uses the layout with spans, so ForegroundColorSpan colours override
            // the foreground colour.
            textPaint.color = style.foregroundColor
            textPaint.style = Paint.Style.FILL
            layout.draw(canvas)
            // Clears the shadow so the next dispatchDraw starts without one; the style was already
            // reset to FILL just above.
            textPaint.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        } finally {
            // Undoes the translate along with anything else saved on the canvas.
            canvas.restoreToCount(saveCount)
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        // Example: mode 0 with value 0.05 and a parent 720 px high gives 36 px. Modes 0 and 1 read
        // the parent's measured size, which assumes the parent is a View.
        textSize = when (sizeMode) {
            2 -> sizeValue
            1 -> sizeValue * (parent as View).measuredWidth
            0 -> sizeValue * (parent as View).measuredHeight
            else -> sizeValue
        }

        val cue = cue
        // Measuring to 0x0 with null layouts makes dispatchDraw return at once.
        if (cue.isNullOrEmpty() || maxWidth == 0 || maxHeight == 0 || textSize == 0f) {
            layout = null
            plainLayout = null
            setMeasuredDimension(0, 0)
            return
        }

        // A quarter of the text size, rounded: 30 px text gives 7.5 + 0.5 = 8, so 16 px of
        // horizontal padding in total.
        val outlineMargin = (textSize * 0.25f + 0.5f).toInt()
        val horizontalPadding = (2 * outlineMargin)

        textPaint.textSize = textSize
        var textWidth = maxWidth - horizontalPadding
        // Falls back to the full width when the padding would leave no room for text.
        if (textWidth <= 0) textWidth = maxWidth
        // Centred lines with no extra line spacing and with font padding included; the layout is
        // also stored for dispatchDraw.
        val layout = StaticLayout(cue, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true).also { this.layout = it }

        plainLayout = null
        if (cue is Spannable) {
            val spans = cue.getSpans(0, cue.length, ForegroundColorSpan::class.java)
            if (spans.isNotEmpty()) {
                var stripped = cue as Spannable
                // The spans are removed from a copy, so the cue itself keeps its colours for the
                // final pass.
                stripped = SpannableStringBuilder(stripped)
                spans.forEach {
                    stripped.removeSpan(it)
                }
                plainLayout = StaticLayout(stripped, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true)
            }
        }

        var maxLayoutWidth = 0
        // Widest line, rounded up to whole pixels; the order of the loop does not change the
        // result.
        for (i in (0 until layout.lineCount).reversed()) maxLayoutWidth = max(ceil(layout.getLineWidth(i).toDouble()).toInt(), maxLayoutWidth)

        val actualTextWidth = maxLayoutWidth + horizontalPadding

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // AT_MOST and UNSPECIFIED shrink the view to the widest line plus padding, and height to
        // the layout's height; EXACTLY keeps the given size.
        val finalWidth = if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) actualTextWidth else maxWidth
        val finalHeight = if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) layout.height else maxHeight

        // Example: maxWidth 500 and textSize 30 give textWidth 484. A 200 px line is centred at x
        // 142, actualTextWidth is 216, so the offset is (216 - 484) / 2 = -134 and the text starts
        // at 8, the outline margin.
        horizontalOffset = (actualTextWidth - textWidth) / 2
        setMeasuredDimension(finalWidth, finalHeight)

        // rewind empties the path; it stays empty unless the background colour below is visible.
        outlinePath.rewind()
        if (Color.alpha(style.backgroundColor) > 0) {
            val lineCount = layout.lineCount
            val path = outlinePath
            val curveSize = textSize / 4
            val padding = outlineMargin.toFloat()

            // The trace starts at the top-left of the first line; its top edge sits at y 0 and its
            // corners bend over curveSize.
            var left = layout.getLineLeft(0) - padding
            var top: Float
            var right = layout.getLineRight(0) + padding

            path.moveTo(left, curveSize)
            path.cubicTo(left, curveSize, left, 0f, left +curveSize, 0f)
            path.lineTo(right - curveSize, 0f)
            path.cubicTo(right - curveSize, 0f, right, 0f, right, curveSize)
            // The right side walks down line by line, stepping from the previous line's right edge
            // to this line's right edge at this line's top. The bend is capped at half the step,
            // and its sign follows the step, so a 4 px step with curveSize 7.5 bends by 2 and a
            // -20 px step bends by -7.5.
            for (i in 1 until lineCount) {
                left = layout.getLineRight(i - 1) + padding
                top = layout.getLineTop(i).toFloat()
                right = layout.getLineRight(i) + padding
                path.lineTo(left, top - curveSize)
                val dx = right - left
                val offset = Math.signum(dx) * Math.min(curveSize, Math.abs(dx) * 0.5f)
                path.cubicTo(left, top - curveSize, left, top, left + offset, top)
                path.lineTo(right - offset, top)
                path.cubicTo(right - offset, top, right, top, right, top + curveSize)
            }

            // The bottom edge runs under the last line, from right to left.
            val lastLine = lineCount - 1
            left = layout.getLineLeft(lastLine) - padding
            right = layout.getLineRight(lastLine) + padding
            top = layout.getLineBottom(lastLine).toFloat()
            path.lineTo(right, top - curveSize)
            path.cubicTo(right, top - curveSize, right, top, right - curveSize, top)
            path.lineTo(left + curveSize, top)
            path.cubicTo(left + curveSize, top, left, top, left, top - curveSize)
            // The left side climbs back up, mirroring the right side, with each step's bend again
            // capped at half the step's width.
            for (i in (lastLine downTo 1)) {
                val smallerLeft = layout.getLineLeft(i - 1) - padding
                val smallerTop = layout.getLineTop(i).toFloat()
                val biggerLeft = layout.getLineLeft(i) - padding
                val width = biggerLeft - smallerLeft
                val offset = Math.signum(width) * Math.min(curveSize, Math.abs(width) * 0.5f)
                path.lineTo(biggerLeft, smallerTop + curveSize)
                path.cubicTo(biggerLeft, smallerTop + curveSize, biggerLeft, smallerTop, biggerLeft - offset, smallerTop)
                path.lineTo(smallerLeft + offset, smallerTop)
                path.cubicTo(smallerLeft + offset, smallerTop, smallerLeft, smallerTop, smallerLeft, smallerTop - curveSize)
            }

            // Joins the end of the left side back to the starting point at the top-left.
            path.close()
        }
    }
}
