/*
 * Shares one Handler, bound to the looper of whichever thread first loads this class.
 */
package com.selrevan.exoplayer.ui;

import android.os.Handler;

public final class MainHandler {
    private static final Handler handler = new Handler();

    public static final Handler getHandler() {
        return handler;
    }
}
