/*
 * Orders named streams by name, ignoring case, through one shared instance; the subtitle scanner
 * uses it to sort candidates.
 */
package com.selrevan.exoplayer.ui;

import kotlin.text.StringsKt;

import java.util.Comparator;

final class SubtitleNameComparator implements Comparator<BasePlayerActivity.NamedStream> {
    public static final SubtitleNameComparator INSTANCE;

    @Override
    public final int compare(BasePlayerActivity.NamedStream first, BasePlayerActivity.NamedStream second) {
        // So "Movie.srt" and "movie.srt" compare as equal.
        return StringsKt.compareTo(first.getName(), second.getName(), true);
    }

    private SubtitleNameComparator() {
    }

    static {
        INSTANCE = new SubtitleNameComparator();
    }
}
