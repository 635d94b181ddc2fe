/*
 * Builds one list row for each activity that can open a file. invoke walks the captured
 * ActivityInfo list and turns each entry into an IconButtonItem, reading labels and icons through
 * the page's PackageManager. FilePropertiesPage passes an instance as the item source of its
 * Compatible apps category.
 */
package com.elnerel.Xplorf.context;

import android.content.pm.ActivityInfo;
import com.elnerel.Xplorf.R;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

final class CompatibleAppsFactory extends kotlin.jvm.internal.Lambda<List<? extends ContextList.ContextItem>> implements kotlin.jvm.functions.Function0<List<? extends ContextList.ContextItem>> {
    final List activities;
    final FilePropertiesPage page;

    CompatibleAppsFactory(List list, FilePropertiesPage filePropertiesPage) {
        super(0);
        this.activities = list;
        this.page = filePropertiesPage;
    }

    @Override
    public final List<ContextList.ContextItem> invoke() {
        Iterable iterable = this.activities;
        ArrayList<ContextList.ContextItem> items = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
        int i = 0;
        for (Object obj : iterable) {
            int i2 = i + 1;
            // i counts from 0 and goes negative only if the int wraps after Integer.MAX_VALUE
            // items, which throwIndexOverflow reports.
            if (i < 0) {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
                throw null;
            }
            ActivityInfo activityInfo = (ActivityInfo) obj;
            // The app label may be null when the package lookup fails in loadAppLabel.
            CharSequence appLabel = FilePropertiesPage.getAppLabel(this.page, activityInfo.packageName);
            CharSequence loadLabel = activityInfo.loadLabel(FilePropertiesPage.getPackageManager(this.page));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(loadLabel, "ai.loadLabel(pm)");
            // The row id is the 1-based position, so the first activity gets "1" and the second
            // gets "2".
            String num = String.valueOf(i2);
            // The activity label is shown as extra text only when it differs from the app label;
            // an activity labelled the same as its app gets null.
            CharSequence extraLabel = !kotlin.jvm.internal.Intrinsics.areEqual(loadLabel, appLabel) ? loadLabel : null;
            Drawable icon = activityInfo.loadIcon(FilePropertiesPage.getPackageManager(this.page));
            items.add(new ContextList.IconButtonItem(num, appLabel, extraLabel, icon, 0, 0, R.layout.ctx_name_icon_value_button, true, EmptyClickAction.INSTANCE));
            i = i2;
        }
        return items;
    }
}
