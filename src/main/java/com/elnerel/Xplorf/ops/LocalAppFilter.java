/*
 * Picks out activities whose package belongs to this app's own package family, so that
 * ShareOperation can drop them from resolved activity lists before comparing counts.
 */
package com.elnerel.Xplorf.ops;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

/**
 * Predicate for in-place list removal. It returns true for activities whose package starts with
 * "com.elnerel.".
 */
final class LocalAppFilter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {

    public static final LocalAppFilter INSTANCE = new LocalAppFilter();

    LocalAppFilter() {
        super(1);
    }

    public final boolean isOwnApp(ResolveInfo ri) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ri, "ri");
        ActivityInfo ai = ri.activityInfo;
        String str = null;
        // A missing activityInfo or a null packageName yields false rather than throwing.
        if (ai != null)
            str = ai.packageName;
        boolean result = false;
        if (str != null) {
            String packageName = ai.packageName;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(packageName, "ai.packageName");
            // The match is case-sensitive because ignoreCase is false.
            if (kotlin.text.StringsKt.startsWith(packageName, "com.elnerel.", false))
                result = true;
        }
        return result;
    }

    @Override
    public Object invoke(Object obj) {
        // Adapts the typed check to Function1 so it can be passed to CollectionsKt.removeAll. A
        // non-ResolveInfo argument fails the cast.
        return Boolean.valueOf(this.isOwnApp((ResolveInfo) obj));
    }
}
