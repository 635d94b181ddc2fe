/*
 * Text styling helpers for entry labels.
 */
package com.elnerel.Xplorf.entry;

import android.text.SpannableString;

import com.selrevan.util.AlphaSpan;
import com.selrevan.util.CommonUtilsKt;

public final class Labels {
    /**
     * Fades from the last dot to the end: "song.mp3" fades ".mp3"; names without a dot come back
     * unchanged.
     */
    public static final CharSequence styleFileExtension(String name) {
        int index = name.lastIndexOf('.');
        if (index != -1) {
            SpannableString label = new SpannableString(name);
            label.setSpan(new AlphaSpan(0.5f), index, name.length(), 0);
            return label;
        }
        return name;
    }

    public static final CharSequence dimLabel(CharSequence label) {
        return CommonUtilsKt.withRelativeSize(label, 0.5f);
    }
}
