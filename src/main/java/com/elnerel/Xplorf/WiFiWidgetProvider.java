/*
 * Sets up every WiFi widget instance so that a tap on its root view starts WiFiToggleService; each
 * id passed in gets the same layout and click intent.
 */
package com.elnerel.Xplorf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class WiFiWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager wm, int[] ids) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(wm, "wm");
        Intrinsics.checkNotNullParameter(ids, "ids");
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.wifi_widget);
        // Request code 0 and an identical intent are used each time, so all instances resolve to
        // one shared PendingIntent.
        views.setOnClickPendingIntent(R.id.root, PendingIntent.getService(ctx, 0, new Intent(ctx, WiFiToggleService.class), 134217728));
        Unit unit = Unit.INSTANCE;
        wm.updateAppWidget(ids, views);
    }
}
