/*
 * Fills the delete confirmation dialog that DeleteOperation shows. It inflates the layout and
 * names either the single entry or the size of the selection. The trash checkbox is offered only
 * for entries on local storage that are not under a volume. Pressing OK turns the selection into
 * an EntryList and passes it, with the checkbox state, to DeleteOperation.deleteSelection. While
 * the dialog is open the sibling pane's root view is hidden, and a DeleteDismissListener shows it
 * again on dismiss.
 */
package com.elnerel.Xplorf.ops.delete;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.SettingsDb;
import com.elnerel.Xplorf.BaseDialog;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.List;
import java.util.Locale;

/**
 * Called once with the dialog as its argument; the browser, selection, flag and pane are captured
 * when the operation runs.
 */
final class DeleteDialogBuilder extends Lambda implements Function1 {
    final Browser browser;
    final List selection;
    final boolean useTrash ;
    final Pane pane;

    DeleteDialogBuilder(Browser browser, List selection, boolean useTrash , Pane pane) {
        super(1);
        this.browser = browser;
        this.selection = selection;
        this.useTrash =  useTrash ;
        this.pane = pane;
    }

    public final void buildDialog(BaseDialog dlg) {
        Intrinsics.checkNotNullParameter(dlg, "$receiver");
        final View root = this.browser.getLayoutInflater().inflate(R.layout.op_delete_ask, null);
        dlg.setView(root);
        // Only the first entry decides the file system and the trash option, so the selection must
        // hold at least one element, which runOnSelection checks.
        ListEntry e = ((Selectable) this.selection.get(0)).asEntry();
        Intrinsics.checkNotNullExpressionValue(root, "root");
        TextView text = CommonUtilsKt.findText(root, R.id.text);
        // Example: one entry named a.txt shows "a.txt"; three entries show the selected text
        // followed by ": 3", with Locale.ROOT fixing the number format.
        CharSequence charSequence = this.selection.size() == 1 ? e.getName() : String.format(Locale.ROOT, "%s: %d",  new Object[]{this.browser.getText(R.string.selected), Integer.valueOf(this.selection.size())});
        text.setText(charSequence);
        BaseFileSystem fs = e.resolveFileSystem();
        // The trash row is shown only when the file system is a LocalFileSystem2 and that file
        // system reports the entry as not under a volume.
        boolean inRealLocalStorage = (fs instanceof LocalFileSystem2 && ((LocalFileSystem2) fs).isNotUnderVolume(e));
        CommonUtilsKt.setVisibleNotGone(CommonUtilsKt.findView(root, R.id.trash_active), inRealLocalStorage);
        final CheckBox useTrash = (CheckBox) root.findViewById(R.id.use_trash);
        if (inRealLocalStorage) {
            Intrinsics.checkNotNullExpressionValue(useTrash, "useTrash");
            SettingsDb settings = this.browser.getApp().getSettingsDb();
            final boolean inRealLocalStorageUnchecked = false;

            // The box is checked when the stored trashUnchecked flag (false if unset) equals the
            // flag given to the constructor. For example, flag false and setting unset gives
            // checked. Off local storage the box keeps its layout default.
            useTrash.setChecked((settings.getBoolean("trashUnchecked", inRealLocalStorageUnchecked) == (boolean) this.useTrash));
        }
        final class DeleteConfirmAction extends Lambda implements Function0 {
            DeleteConfirmAction() {
                super(0);
            }

            /**
             * The checkbox is read when OK is pressed, so a toggle made by the user in the dialog
             * is what counts.
             */
            public final void confirm() {
                Pane pane = DeleteDialogBuilder.this.pane;
                EntryList entrySelection = DeleteOperation.toSelection(DeleteOperation.INSTANCE, DeleteDialogBuilder.this.selection);
                Intrinsics.checkNotNullExpressionValue(useTrash, "useTrash");
                DeleteOperation.INSTANCE.deleteSelection(pane, entrySelection, useTrash.isChecked());
            }

            @Override
            public Object invoke() {
                this.confirm();
                return Unit.INSTANCE;
            }
        }
        dlg.setPositiveButton(R.string.ok, new DeleteConfirmAction());
        dlg.setNegativeButton(R.string.cancel, null);
        // The sibling pane stays hidden until the dialog is dismissed by any means, when
        // DeleteDismissListener makes it visible again.
        ViewGroup group = pane.getSiblingPane().getRootView();
        CommonUtilsKt.setInvisible(group);
        dlg.setOnDismissListener(new DeleteDismissListener(group));
    }

    @Override
    public Object invoke(Object p1) {
        buildDialog((BaseDialog) p1);
        return Unit.INSTANCE;
    }
}
