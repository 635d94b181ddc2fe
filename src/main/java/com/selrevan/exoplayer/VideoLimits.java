/*
 * Holds one constant whose value depends on SDK level, larger from 23.
 */
package com.selrevan.exoplayer;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi ( 23 )
public final class VideoLimits
{
	static final int LIMIT = Build.VERSION.SDK_INT < 23 ? 4 * 255 : 4 * 1599;
}
