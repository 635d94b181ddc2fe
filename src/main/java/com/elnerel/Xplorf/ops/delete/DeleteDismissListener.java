/*
 * Makes the view group that was hidden while the delete dialog was open visible again whenever
 * that dialog is dismissed.
 */
package com.elnerel.Xplorf.ops.delete;

import android.content.DialogInterface;
import android.view.ViewGroup;

import com.selrevan.util.CommonUtilsKt;

final class DeleteDismissListener implements DialogInterface.OnDismissListener {
    final ViewGroup group;

    DeleteDismissListener(ViewGroup group) {
        this.group = group;
    }

    @Override
    public final void onDismiss(DialogInterface e) {
        CommonUtilsKt.setVisible(this.group);
    }
}
