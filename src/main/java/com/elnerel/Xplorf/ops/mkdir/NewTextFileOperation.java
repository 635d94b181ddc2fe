/*
 * Creates an empty text file in a directory and opens it for editing. The name dialog is prefilled
 * with ".txt". createItem cancels any task on the parent and assigns a NewTextFileTask, whose
 * background job writes a zero-length file, lists the parent to find the new entry, and returns
 * that entry or an error message. When the job ends, the parent's task is cleared and the folder
 * is refreshed. The result handler then either starts an editor on the new entry or shows a
 * cannot-write error with the reason.
 */
package com.elnerel.Xplorf.ops.mkdir;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.EditText;

import com.selrevan.util.BackgroundTask;
import com.selrevan.util.CancelStatus;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.TextEditor;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.FileNotFoundException;

public final class NewTextFileOperation
        extends NewItemOperation {
    public static final NewTextFileOperation INSTANCE;

    private NewTextFileOperation() {
        super(R.drawable.op_new_text_file, R.string.TXT_NEW_TEXT_FILE, "NewTextFileOperation");
    }

    static {
        NewTextFileOperation instance = new NewTextFileOperation();
        INSTANCE = instance;
    }

    @Override
    protected void createItem(Browser browser, Pane pane, DirEntry parent, String name) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(pane, "pane");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(name, "name");
        // Any task running on the directory is stopped before the new one is assigned to it.
        parent.cancelTask();
        parent.assignBackgroundTask(new NewTextFileTask(browser, pane, parent, name), pane, true);
    }

    @Override
    protected EditText showNameDialog(Browser browser, Pane pane, DirEntry parent) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(pane, "pane");
        Intrinsics.checkNotNullParameter(parent, "parent");
        EditText ret = super.showNameDialog(browser, pane, parent);
        // The field starts with just the extension, so the user adds the base name in front, as in
        // notes.txt.
        ret.setText(".txt");
        return ret;
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Operation.Range currentRange) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        // Only directories can host a new file; the file system must allow creation of a file
        // there.
        if (!(le instanceof DirEntry)) {
            return false;
        } else {
            BaseFileSystem fs = le.getFileSystem();
            return fs.canCreateFile((DirEntry) le);
        }
    }

    private static final class NewTextFileTask
            extends BaseFileSystem.FileAction {
        private final Browser browser;
        private final String fileName;
        private final BackgroundTask<Object> job;
        private final Pane pane;
        private final DirEntry parent;

        public NewTextFileTask(Browser browser, Pane pane, DirEntry parent, String fileName) {
            super(NewTextFileOperation.INSTANCE.getClassName());
            Intrinsics.checkNotNullParameter(browser, "browser");
            Intrinsics.checkNotNullParameter(pane, "pane");
            Intrinsics.checkNotNullParameter(parent, "parent");
            Intrinsics.checkNotNullParameter(fileName, "name");
            this.browser = browser;
            this.pane = pane;
            this.parent = parent;
            this.fileName = fileName;
            // Creates the empty file and returns its new entry, or an error message
            final class CreateFileJob extends Lambda<Object> implements Function1<CancelStatus, Object> {
                CreateFileJob() {
                    super(1);
                }

                @Override
                public final Object invoke(CancelStatus receiver) {
                    Intrinsics.checkNotNullParameter(receiver, "$receiver");
                    try {
                        BaseFileSystem fs = getParent().getFileSystem();
                        // Opening an output stream with length 0 and closing it at once leaves an
                        // empty file; any exception here or below becomes the returned message.
                        fs.createNewOutputStream(getParent(), getFileName(), 0L, null).close();
                        // File systems that ask for it get a completion notice before the parent
                        // is listed, so the new file can appear in the listing.
                        if (fs.needsRefreshAfterWrite()) {
                            fs.onTransferComplete(null);
                        }
                        // The new entry is found by listing the parent and matching the exact
                        // name; if no child matches, FileNotFoundException is thrown and the catch
                        // turns it into a message string.
                        BaseFileSystem.DirListing listing = new BaseFileSystem.DirListing(getParent());
                        Iterable children = fs.listChildren(listing);
                        Object found = null;
                        for (Object child : children) {
                            if (Intrinsics.areEqual((Object) ((ListEntry) child).getName(), (Object) getFileName())) {
                                found = child;
                                break;
                            }
                        }
                        ListEntry newEntry = (ListEntry) found;
                        if (newEntry == null) {
                            throw new FileNotFoundException();
                        } else {
                            return newEntry;
                        }
                    } catch (Exception e) {
                        // Returning a String rather than a ListEntry lets OnResultHandler tell
                        // failure from success by type.
                        return CommonUtilsKt.getMessageOrClassName(e);
                    }
                }
            }

            final class OnDoneHandler extends Lambda implements Function1 {
                OnDoneHandler() {
                    super(1);
                }

                public final void onDone(CancelStatus receiver) {
                    Intrinsics.checkNotNullParameter(receiver, "$receiver");
                    // Runs after the job ends, detaching this task from the parent before the
                    // refresh below.
                    getParent().clearBackgroundTask(getPane());
                    // The folder is listed again, so the new file shows in the pane.
                    getParent().refresh(getPane(), false);
                }

                @Override
                public Object invoke(Object p1) {
                    onDone((CancelStatus) p1);
                    return Unit.INSTANCE;
                }
            }

            final class OnResultHandler extends Lambda implements Function1 {

                OnResultHandler() {
                    super(1);
                }

                public final void onResult(Object r) {
                    Intrinsics.checkNotNullParameter(r, "r");
                    // A ListEntry opens the editor; a String shows the cannot-write text for the
                    // file name followed by the reason in parentheses, as in "... (Permission
                    // denied)". Any other type is ignored.
                    if (r instanceof ListEntry) {
                        startEditor((ListEntry) r);
                    } else if (r instanceof String) {
                        Browser b = getBrowser();
                        String string = b.getString(R.string.TXT_ERR_CANT_WRITE_FILE, getFileName());
                        StringBuilder sb = new StringBuilder();
                        sb.append(string);
                        sb.append(" (");
                        sb.append(r);
                        sb.append(")");
                        b.showError(sb.toString());
                    }
                }

                @Override
                public Object invoke(Object p1) {
                    onResult(p1);
                    return Unit.INSTANCE;
                }
            }

            // CreateFileJob does the work, while OnDoneHandler and OnResultHandler are passed to
            // the async task with the remaining slots left null.
            this.job = CommonUtilsKt.createAsyncTask(new CreateFileJob(), null, null, new OnDoneHandler(), true, null, null, new OnResultHandler());
        }

        private final void startEditor(ListEntry e) {
            Intent i;
            // The app's own TextEditor is used when the text viewer setting is on; otherwise a
            // generic EDIT intent lets another app take the file.
            if (this.browser.getApp().getConfig().getViewerText()) {
                i = new Intent(this.browser, TextEditor.class);
            } else {
                i = new Intent("android.intent.action.EDIT");
            }
            // The content URI comes from the parent's file system, typed as text/plain.
            i.setDataAndType(this.parent.getFileSystem().getContentUri(e), "text/plain");
            try {
                this.browser.startActivity(i);
            } catch (ActivityNotFoundException el) {
                el.printStackTrace();
            }
        }

        /**
         * Cancelling this action cancels the background job.
         */
        @Override
        public void cancel() {
            this.job.cancel();
        }

        /**
         * Accessors read by the inner job and handlers.
         */
        public final Browser getBrowser() {
            return this.browser;
        }

        public final String getFileName() {
            return this.fileName;
        }

        public final Pane getPane() {
            return this.pane;
        }

        public final DirEntry getParent() {
            return this.parent;
        }
    }
}
