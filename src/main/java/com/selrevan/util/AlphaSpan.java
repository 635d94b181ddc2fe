/*
 * Span that sets the text paint's alpha, scaling a 0 to 1 fraction to 0 to 255 by truncation, so
 * 0.5 gives 127.
 */
package com.selrevan.util;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class AlphaSpan extends CharacterStyle {
    private final int alpha;

    public AlphaSpan(float alpha) {
        this.alpha = (int) (alpha * 255);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setAlpha(alpha);
    }
}
