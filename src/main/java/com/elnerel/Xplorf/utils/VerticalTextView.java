/*
 * Draws its text turned a quarter turn, reading downward unless the gravity is bottom, in which
 * case it reads upward. The text is laid out once as a single BoringLayout line whose width is the
 * view's height, cached until setText replaces the text.
 */
package com.elnerel.Xplorf.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public final class VerticalTextView extends AppCompatTextView {
	private Layout layout;
	private int paddingLeft, paddingTop;
	private final boolean topGravity;
	private final BoringLayout.Metrics metrics;

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int g = getGravity();
		// True for any vertical gravity except BOTTOM, including when none is set.
		topGravity = !Gravity.isVertical(g) || (g & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM;
		metrics = new BoringLayout.Metrics();
	}

	private Layout buildLayout() {
		if (layout == null) {
			metrics.width = getHeight();
			TextPaint p = getPaint();
			p.setColor(getCurrentTextColor());
			// The paint takes the current colour and drawable state so state-dependent text
			// colours draw correctly.
			getPaint().drawableState = getDrawableState();

			// Ellipsises at the end once the text exceeds the height minus the compound left and
			// right padding.
			layout = BoringLayout.make(getText(), getPaint(), metrics.width, Layout.Alignment.ALIGN_NORMAL, 2f, 0f, metrics,
					false, TextUtils.TruncateAt.END, getHeight() - getCompoundPaddingLeft() - getCompoundPaddingRight());
			paddingLeft = getCompoundPaddingLeft();
			paddingTop = getExtendedPaddingTop();
		}
		return layout;
	}

	@Override
	public void setText(CharSequence cs, TextView.BufferType type) {
		super.setText(cs, type);
		layout = null;
	}

	@Override
	protected void onDraw(Canvas c) {
		if (getLayout() == null)
			return;

		int restoreCount = c.save();
		try {
			if (topGravity) {
				Paint.FontMetrics fm = getPaint().getFontMetrics();
				// Rotating 90 degrees about the origin would put the text left of the view, so it
				// is first shifted right by the text size less the font's bottom and descent.
				c.translate(getTextSize() - (fm.bottom + fm.descent), 0);
				c.rotate(90);
			} else {
				// Moved to the bottom edge so the -90 rotation makes the text run upward inside
				// the view.
				c.translate(getTextSize(), c.getHeight());
				c.rotate(-90);
			}
			c.translate(paddingLeft, paddingTop);
			buildLayout().draw(c);
		} finally {
			c.restoreToCount(restoreCount);
		}
	}
}
