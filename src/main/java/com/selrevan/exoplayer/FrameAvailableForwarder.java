/*
 * Bridges SurfaceTexture frame callbacks to a Kotlin Function1, so each onFrameAvailable call
 * passes the texture on to the stored callback.
 */
package com.selrevan.exoplayer;

import android.graphics.SurfaceTexture;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class FrameAvailableForwarder implements SurfaceTexture.OnFrameAvailableListener {
    private final Function1 callback;

    public FrameAvailableForwarder(Function1 function1) {
        this.callback = function1;
    }

    @Override // android.graphics.SurfaceTexture.OnFrameAvailableListener
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        Function1 function1 = this.callback;
        // The callback's return value is not used, but it must be non-null, or Kotlin's Intrinsics
        // check throws.
        Intrinsics.checkNotNullExpressionValue(function1.invoke(surfaceTexture), "invoke(...)");
    }
}
