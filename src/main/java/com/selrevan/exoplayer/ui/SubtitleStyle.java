package com.selrevan.exoplayer.ui;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Style for a subtitle text.
 */
public final class SubtitleStyle {

    /**
     * Gives access to the default through an instance, as SubtitleStyle.Companion.getDefault(). It
     * returns the same shared object.
     */
    public static final Companion Companion = new Companion();

    /**
     * Default style: white foreground, black background, edge type 0, transparent edge color
     * and white window color.
     */
    private static final SubtitleStyle DEFAULT = new SubtitleStyle(Color.WHITE, Color.BLACK,
            0, Color.TRANSPARENT, Color.WHITE, null);

    private final int backgroundColor;
    private final int edgeColor;
    private final int edgeType;
    private final int foregroundColor;
    private final int windowColor;

    /**
     * May be null if unspecified.
     */
    private final Typeface typeface;

    /**
     * Sets the style of the subtitle.
     *
     * @param foregroundColor The foreground color.
     * @param backgroundColor The background color.
     * @param edgeType The edge type of the text.
     * @param edgeColor The edge color of the text.
     * @param windowColor The window color around the text.
     * @param typeface The preferred typeface to use, or null.
     */
    public SubtitleStyle(int foregroundColor, int backgroundColor, int edgeType, int edgeColor,
    int windowColor, Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.windowColor = windowColor;
        this.typeface = typeface;
    }

    public static final SubtitleStyle getDefault() {
        return DEFAULT;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final int getWindowColor() {
        return windowColor;
    }

    public final int getEdgeColor() {
        return edgeColor;
    }

    public final int getForegroundColor() {
        return foregroundColor;
    }

    public final Typeface getTypeface() {
        return typeface;
    }

    public final int getEdgeType() {
        return edgeType;
    }

    public static final class Companion {
        /**
         * Private so that the static field is the only Companion.
         */
        private Companion() {}

        public final SubtitleStyle getDefault() {
            return SubtitleStyle.getDefault();
        }
    }

}
