/*
 * Starts an image slideshow in one of two ways. For a marked selection, it keeps only the entries
 * with an image MIME type. For a single directory entry, it runs a CollectTask that walks the tree
 * under that directory in the background. Both routes end in startSlideshow, which sorts the
 * entries, installs them as the app's image source and opens the image viewer in slideshow mode,
 * or shows a toast when nothing matched. The can-run checks enable the operation for directories
 * that their file system can list, and for selections holding at least one image.
 */
package com.elnerel.Xplorf.ops.slideshow;

import android.content.Intent;

import com.selrevan.util.CancelStatus;
import com.selrevan.util.Cancelable;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.ImgViewer.ImageViewer;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.ops.FolderSizeDialog;
import com.elnerel.Xplorf.ops.NamedOperation;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.ops.WakeLockOperation;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneImageSource;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class SlideshowOperation extends NamedOperation {
    /**
     * Sole instance, since the constructor is private; CollectTask's completion callback goes
     * through it to reach startSlideshow.
     */
    public static final SlideshowOperation instance = new SlideshowOperation();

    /**
     * Static bridge that lets the nested CollectTask call the private startSlideshow.
     */
    public static final void launch(SlideshowOperation op, Browser browser, List<? extends ListEntry> list) {
        op.startSlideshow(browser, list);
    }

    private SlideshowOperation() {
        super(R.drawable.op_slideshow, R.string.slideshow, "ShowImagesOperation");
    }

    private final void startSlideshow(Browser browser, List<? extends ListEntry> list) {
        App app;
        // An empty list, such as a selection with no images, shows the toast and never opens the
        // viewer.
        if (!list.isEmpty())  {
            app = browser.getApp();
            // The list is sorted with the app's entry comparator into a new ArrayList, so caller
            // order does not matter. The list is handed over through the app's image source, not
            // through the intent, and is stored before the activity starts.
            app.setImageSource(new PaneImageSource(app,
                    new ArrayList<ListEntry>(CollectionsKt.sortedWith(list, app.getEntryComparator()))));
            Intent intent = new Intent("android.intent.action.VIEW").setClass(app, ImageViewer.class)
                    .putExtra("start_slideshow", true);
            // Only the intent's non-null check; the message text plays no part in the logic.
            Intrinsics.checkNotNullExpressionValue(intent, "Intent(Intent.ACTION_VIE\u2026START_IN_SLIDESHOW, true)");
            browser.startActivity(intent);
        } else {
            browser.showToast(browser.getText(R.string.no_matching_files_found));
        }
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane pane, ListEntry le, boolean z) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        // The cast assumes a directory, which canDisplayContextMenuOnEntry requires. The
        // collecting job is created in the CollectTask constructor, and execute then shows its
        // progress dialog.
        new CollectTask(browser, (DirEntry) le).execute(browser);
    }

    @Override
    protected void runOnSelection(Browser browser, Pane srcPane, Pane pane, List<? extends Selectable> selection, boolean z) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(selection, "selection");
        ArrayList arrayList = new ArrayList();
        Iterator<? extends Selectable> it = selection.iterator();
        while (it.hasNext()) {
            ListEntry asEntry = it.next().asEntry();
            // Non-image entries become null and are skipped below: a selection of a .jpg and a
            // .txt yields only the .jpg.
            if (!ImageViewer.Companion.isImageMimeType(asEntry.getMimeType())) {
                asEntry = null;
            }
            if (asEntry != null) {
                arrayList.add(asEntry);
            }
        }
        // The filtered list may be empty, in which case startSlideshow shows the toast.
        startSlideshow(browser, arrayList);
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane pane, ListEntry le, Operation.Range range) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        BaseFileSystem onBind;
        // Anything that is not a DirEntry becomes null and gives false.
        ListEntry listEntry = (DirEntry) (!(le instanceof DirEntry) ? null : le);
        if (listEntry != null) {
            onBind = listEntry.onBind();
            if (onBind != null) {
                // The menu item shows only when the entry's bound file system can list this
                // directory; a null file system gives false.
                return onBind.canList((DirEntry) le);
            }
        }
        return false;
    }

    @Override
    public boolean canDisplayContextMenuOnMarked(Browser browser, Pane srcPane, Pane pane, List<? extends Selectable> selection, Operation.Range range) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(selection, "selection");
        boolean isCollection = selection instanceof Collection;
        boolean result = false;
        // An empty selection gives false. Otherwise the loop stops at the first item with an image
        // MIME type and returns true, and it returns false if the iterator runs out first.
        if (!isCollection || !selection.isEmpty()) {
            Iterator<? extends Selectable> it = selection.iterator();
            Selectable item;
            do {
                if (!it.hasNext()) {
                    return result;
                }
                item = it.next();
            } while (!ImageViewer.Companion.isImageMimeType(item.asEntry().getMimeType()));
            result = true;
        }
        return result;
    }

    @Override
    public boolean canRunInDirectory(Browser browser, Pane srcPane, Pane dstPane, DirEntry currentDir) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        Intrinsics.checkNotNullParameter(currentDir, "currentDir");
        int i2 = 0 | 0;
        // The current directory is judged exactly like a context-menu entry, with no range.
        return canDisplayContextMenuOnEntry(browser, srcPane, dstPane,
                currentDir, null);
    }

    @Override
    public boolean canRunOnSelectionInPane(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        Intrinsics.checkNotNullParameter(selection, "selection");
        // Same rule as for marked entries: at least one image in the selection.
        return canDisplayContextMenuOnMarked(browser, srcPane, dstPane, selection, null);
    }

    /**
     * Wake-lock operation that gathers every image file under one root directory, shows a
     * FolderSizeDialog while it runs, and starts the slideshow when collecting is done.
     */
    private static final class CollectTask extends WakeLockOperation {
        /**
         * Shared cancel flag: it is passed to collectHierarchy, set by cancel(), and read by the
         * completion callback.
         */
        private final BaseFileSystem.CancelableProgress.NoopProgress progress2;
        private final App app;
        private final DirEntry root;
        /**
         * Handle of the async job, kept so that cancel() can stop it.
         */
        private final Cancelable job;

        public CollectTask(final Browser browser, final DirEntry _root) {
            super("Collecting images", browser);
            Intrinsics.checkNotNullParameter(browser, "browser");
            Intrinsics.checkNotNullParameter(_root, "root");
            // All fields are assigned before createAsyncTask below, so the job reads root, app and
            // progress through the accessors already set.
            this.root = _root;
            app = browser.getApp();
            progress2 = new BaseFileSystem.CancelableProgress.NoopProgress();
            // Background part: lists the tree under root and gathers image files
            final class CollectJob extends Lambda<ArrayList<ListEntry>> implements Function1<CancelStatus, ArrayList<ListEntry>> {
                CollectJob() {
                    super(1);
                }

                @Override
                public final ArrayList<ListEntry> invoke(CancelStatus receiver) {
                    Intrinsics.checkNotNullParameter(receiver, "$receiver");
                    // Builds the hierarchy from a one-entry list holding only the root, reporting
                    // through the shared progress and using this operation's file cache.
                    EntryList listEntries = BaseFileSystem.collectHierarchy(CollectTask.getApp(
                            CollectTask.this), new EntryList(CollectTask.getRoot(CollectTask.this)),
                            CollectTask.getProgress(CollectTask.this), null,
                            CollectTask.this.getFileCache());
                    ArrayList<ListEntry> arrayList1 = new ArrayList<>();
                    // Flattens the hierarchy into a list of image files only.
                    CollectTask.collectInto(CollectTask.this, listEntries, arrayList1);
                    return arrayList1;
                }
            }

            // Completion part: starts the slideshow unless collecting was cancelled
            final class CollectDone extends Lambda<Unit> implements Function1<ArrayList<ListEntry>, Unit> {
                CollectDone() {
                    super(1);
                }

                public final void onCollected(ArrayList<ListEntry> arrayList) {
                    Intrinsics.checkNotNullParameter(arrayList, "it");
                    // The dialog is dismissed whether or not the work was cancelled.
                    CollectTask.this.dismissDialog();
                    // After cancel() the collected list is dropped and no viewer opens.
                    if (!CollectTask.getProgress(CollectTask.this).isCancelled()) {
                        SlideshowOperation.launch(SlideshowOperation.instance, browser, arrayList);
                    }
                }

                @Override
                public Unit invoke(ArrayList<ListEntry> arrayList) {
                    onCollected(arrayList);
                    return Unit.INSTANCE;
                }
            }

            // CollectJob does the background work and CollectDone receives its result. The
            // returned handle is kept for cancel().
            this.job = CommonUtilsKt.createAsyncTask(new CollectJob(), null, null, null, true, null, null, new CollectDone());
        }

        /**
         * Static accessors that give the local job classes access to the task's private members.
         */
        public static final void collectInto(
                CollectTask collectTask, EntryList entryList, List<ListEntry> list) {
            collectTask.collectImages(entryList, list);
        }

        public static final App getApp(CollectTask collectTask) {
            return collectTask.app;
        }

        public static final BaseFileSystem.CancelableProgress.NoopProgress getProgress(
                CollectTask collectTask) {
            return collectTask.progress2;
        }

        public static final DirEntry getRoot(CollectTask collectTask) {
            return collectTask.root;
        }

        /**
         * Depth-first walk. Files with an image MIME type are appended in listing order, hierarchy
         * directories are entered recursively, and other entry kinds are ignored. The order does
         * not need care, because startSlideshow sorts.
         */
        private final void collectImages(EntryList entryList, List<ListEntry> list) {
            for (ListEntry listEntry : entryList) {
                if (listEntry instanceof FileEntry) {
                    if (ImageViewer.Companion.isImageMimeType(((FileEntry) listEntry).getMimeType())) {
                        list.add(listEntry);
                    }
                } else if (listEntry instanceof BaseFileSystem.HierarchyDirEntry) {
                    EntryList children2 = ((BaseFileSystem.HierarchyDirEntry) listEntry).getChildren2();
                    // A directory whose children are null adds nothing.
                    if (children2 != null) {
                        collectImages(children2, list);
                    }
                }
            }
        }

        @Override
        public void cancel() {
            // Progress is cancelled before the job, so both the hierarchy walk and the completion
            // check see the cancelled state.
            super.cancel();
            progress2.cancel();
            job.cancel();
        }

        @Override
        public void execute(Browser browser) {
            Intrinsics.checkNotNullParameter(browser, "browser");
            Operation op;
            // The dialog uses the slideshow-collect layout and this operation's fallback and
            // normal priorities.
            FolderSizeDialog folderSizeDialog = new FolderSizeDialog(browser, this,
                    R.layout.op_slideshow_collect,
                    (op = SlideshowOperation.instance).getFallbackPriority(), op.getPriority());
            // The collection view of that layout stays hidden for this task.
            CommonUtilsKt.setGone(CommonUtilsKt.findView(folderSizeDialog.getRoot(), R.id.collection));
            // Registered here so that the completion callback's dismissDialog closes it.
            setDialog(folderSizeDialog);
            folderSizeDialog.show();
        }
    }
}
