/*
 * Adapts a CancelStatus to the CancelCallback that ThumbnailGenerator expects, so video frame
 * extraction can stop when the caller's status reports cancellation.
 */
package com.elnerel.Xplorf;

import com.selrevan.exoplayer.thumbnail.CancelCallback;
import com.selrevan.util.CancelStatus;

public final class CancelSignal extends CancelCallback {
    final CancelStatus cancelStatus;

    CancelSignal(CancelStatus cancelStatus) {
        super();
        this.cancelStatus = cancelStatus;
    }

    @Override
    public boolean isCancelled() {
        CancelStatus cs = cancelStatus;
        // A null status means the work is never cancelled.
        return cs != null ? cs.isCancelled() : false;
    }

    @Override
    public void setCancelled(boolean b) {
        // Do nothing
    }
}
