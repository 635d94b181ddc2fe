/*
 * Recursive walker that appends to the caller's list the absolute path of a directory and then of
 * everything beneath it, depth first, with each directory listed before its contents.
 */
package com.elnerel.Xplorf;

import java.io.File;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function2;

final class PathCollector extends Lambda implements Function2 {
    public static final PathCollector INSTANCE = new PathCollector();

    PathCollector() {
        super(2);
    }

    /**
     * Directories are recursed into, and anything else is added as it is. listFiles returns null
     * for an unreadable directory, so such a directory is listed but not entered. Order within a
     * directory follows listFiles, which is unspecified. Example: dir a holding file b and subdir
     * c with file d gives a, then b, c and c/d in listing order.
     */
    public final void collectPaths(File dir, List<String> files) {
        Intrinsics.checkNotNullParameter(dir, "dir");
        Intrinsics.checkNotNullParameter(files, "files");
        String absolutePath = dir.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(absolutePath, "dir.absolutePath");
        files.add(absolutePath);
        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (File f : listFiles) {
                Intrinsics.checkNotNullExpressionValue(f, "f");
                if (f.isDirectory()) {
                    collectPaths(f, files);
                } else {
                    String absolutePath2 = f.getAbsolutePath();
                    Intrinsics.checkNotNullExpressionValue(absolutePath2, "f.absolutePath");
                    files.add(absolutePath2);
                }
            }
        }
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        collectPaths((File) obj, (List) obj2);
        return kotlin.Unit.INSTANCE;
    }
}
