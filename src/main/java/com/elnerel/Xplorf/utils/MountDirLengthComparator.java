/*
 * Orders MountEntry values by decreasing dir length through negated lengths, so longer mount paths
 * sort first.
 */
package com.elnerel.Xplorf.utils;

import java.util.Comparator;

public final class MountDirLengthComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t, T t2) {
        return kotlin.comparisons.ComparisonsKt.compareValues(-((MountEntry) t).getDir().length(), -((MountEntry) t2).getDir().length());
    }
}
