/*
 * Runs the disk-map view inside a pane. Open picks a node factory for the entry's file system,
 * creates a fresh map state and starts a background scan; resync rescans one directory already in
 * the map; refresh and close keep the map in step with the pane. The controller holds the current
 * state, whose presence means the map is open, and at most one running task, which the task's
 * completion callback clears. Tasks post progress text and root updates back to the UI thread. A
 * scan starts at the chosen directory and can climb parent by parent while the file system stays
 * the same, stopping at a volume node.
 */
package com.elnerel.Xplorf.pane;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selrevan.util.BackgroundTask;
import com.selrevan.util.Cancelable;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.VolumeEntry;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.FileSystem.net.ServerEntry;
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystem;
import com.elnerel.Xplorf.storage.MountPoint;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DiskMapController {
    public static final Companion Companion = new Companion();
    /**
     * Non-null exactly while the map is open; isOpen tests it, and close and open clear and set
     * it.
     */
    private DiskMapView.DiskMapState currentState;
    private final View container;
    private final DiskMapView diskMap;
    private final Pane pane;
    private final View progressView;
    private final TextView progressText;
    /**
     * The running scan or resync task, or null when idle; resync will not start a second one.
     */
    private Cancelable task;

    /**
     * A volume node built from a server entry, using the entry's length and last-modified fields
     * as size data; both sizes are -1 when the entry carries none.
     */
    static class FileBox extends DiskMapView.VolumeNode {
        private final long freeSpace;
        private final long totalSpace;

        public FileBox(DirEntry de) {
            super(de.getFileSystem().getApp(), de.getDisplayName(), de.getIconRes(), de.getDisplayName());
            if (de instanceof ServerEntry) {
                ServerEntry serverEntry = (ServerEntry) de;
                // A zero length means the entry has no size data, so it falls through to the
                // unknown case.
                if (serverEntry.getLength() != 0L) {
                    long total = this.totalSpace = serverEntry.getLength();
                    // a negative value holds the amount directly, otherwise it is subtracted from the total
                    this.freeSpace = serverEntry.getLastModified() < 0L ? -serverEntry.getLastModified() : total - serverEntry.getLastModified();
                    return;
                }
            }
            // -1 marks both sizes as unknown, for non-server entries or a zero length.
            this.totalSpace = -1L;
            this.freeSpace = -1L;
        }

        @Override
        public final long getUsedBytes() {
            return this.freeSpace;
        }

        @Override
        public final long getTotalBytes() {
            return this.totalSpace;
        }
    }

    /**
     * A node for a local volume whose sizes are read from the mount point on every call instead of
     * being stored.
     */
    private static final class VolumeBox extends DiskMapView.VolumeNode {
        private final MountPoint volume;

        public VolumeBox(Context ctx, String name, MountPoint vol, int iconRes) {
            super(ctx, name, iconRes, vol.getLabel());
            this.volume = vol;
        }

        @Override
        public long getUsedBytes() {
            return this.volume.getFreeSpace();
        }

        @Override
        public long getTotalBytes() {
            return this.volume.getTotalSpace();
        }
    }

    /**
     * Rescans the subtree at one entry's path into the existing map state; building it starts the
     * job.
     */
    private final class ResyncTask extends MapTask {
        private final DiskMapView.DiskMapState state;

        public ResyncTask(DirEntry de, DiskMapView.DiskMapState st) {
            super(de);
            this.state = st;
            // The state field must be assigned before this call, because the job's execute reads
            // it.
            getJob().execute();
        }

        @Override
        public void execute() {
            try {
                DiskMapView.ListingWalker walker = new DiskMapView.ListingWalker(getEntry(), this);
                this.state.rescan(getEntry().getPath(), walker, this, null);
            } catch (BaseFileSystem.FileSystemException ex) {
                ex.printStackTrace();
                setErrorMessage(CommonUtilsKt.getMessageOrClassName(ex));
            } catch (OutOfMemoryError e) {
                String str = "Out of memory";
                setErrorMessage(str);
            }
        }

        @Override
        public void onFinished() {
            // If the rescan left no current node, the pane's directory is made current again
            // before zooming.
            if (!this.state.getHasCurrent()) {
                diskMap.setCurrentDir(pane.getCurrentDirectory().getPath());
            }
            diskMap.zoomToCurrent();
            diskMap.invalidate();
        }
    }

    /**
     * Scans the chosen directory and, when recurse is set, each parent above it. After each pass
     * it posts the node to the view as the new root.
     */
    private final class DirectoryScanTask extends MapTask {
        private final boolean recurse;
        private final DiskMapView.DiskMapState state;
        private final Function1<DirEntry, DiskMapView.DirNode> boxFactory;
        /**
         * Path to mark as current when each root is posted; refresh can change it while the scan
         * runs, and the posted update reads it only when it runs.
         */
        private String currentPath;

        public DirectoryScanTask(DirEntry de, DiskMapView.DiskMapState st, boolean recurse, Function1<? super DirEntry, ? extends DiskMapView.DirNode> boxCreate) {
            super(de);
            this.state = st;
            this.recurse = recurse;
            this.boxFactory = (Function1<DirEntry, DiskMapView.DirNode>) boxCreate;
            this.currentPath = de.getPath();
            getJob().execute();
        }

        @Override
        public void execute() {
            try {
                DirEntry entry = getEntry();
                // Null on the first pass; afterwards the node from the previous pass, which is the
                // child directory of the entry now being scanned.
                DiskMapView.DirNode last = null;
                while (true) {
                    DiskMapView.ListingWalker walker = new DiskMapView.ListingWalker(entry, this);
                    DiskMapView.DirNode node = this.boxFactory.invoke(entry);
                    this.state.scan(node, walker, last, this, this);
                    ListEntry parent = entry.getParent();
                    String parentPath;
                    // The parent entry's path is preferred; failing that the path string is cut
                    // back, and a path with no parent falls back to an empty string.
                    if (parent == null || (parentPath = parent.getPath()) == null) {
                        parentPath = CommonUtilsKt.getParentPath(entry.getPath());
                    }
                    if (parentPath == null) {
                        parentPath = "";
                    }
                    // Final copies so the posted lambda can capture this pass's values.
                    final String rootPath = parentPath;
                    final boolean first = last == null;
                    // The root update runs on the UI thread after the scan pass and is skipped if
                    // the task was cancelled in the meantime; first is true only on the opening
                    // pass.
                    CommonUtilsKt.postDelayedCancellable(0, () -> {
                        if (!isCancelled()) {
                            diskMap.updateRoot(rootPath, node, first, DirectoryScanTask.this.getCurrentPath());
                        }
                        return Unit.INSTANCE;
                    });
                    // A volume node is the top of its volume, so the climb ends there.
                    if (node instanceof DiskMapView.VolumeNode) {
                        return;
                    }
                    DirEntry parentEntry = entry.getParent();
                    // Stops when there is no parent, when the parent is on another file system
                    // (two local ones count as the same), or when recurse is off, so recurse off
                    // means exactly one pass.
                    if (parentEntry == null || !DiskMapController.Companion.isSameFileSystem(parentEntry.getFileSystem(), entry.getFileSystem()) || !this.recurse) {
                        return;
                    }
                    entry = parentEntry;
                    last = node;
                }
            } catch (BaseFileSystem.FileSystemException ex) {
                ex.printStackTrace();
                setErrorMessage(CommonUtilsKt.getMessageOrClassName(ex));
            }
        }

        @Override
        public void onFinished() {
            // The progress row is hidden in every case; on a stored error the whole map is closed
            // and the message shown.
            CommonUtilsKt.setGone(progressView);
            String error = getErrorMessage();
            if (error != null) {
                DiskMapController.this.close();
                pane.getApp().showMessage(error, false);
            }
        }

        public final String getCurrentPath() {
            return this.currentPath;
        }

        public final void setCurrentPath(String str) {
            this.currentPath = str;
        }
    }

    /**
     * Shared base of both tasks. It wraps a background job whose body calls execute and whose
     * completion callback clears the progress path and the controller's task, then calls
     * onFinished. The task is also the progress listener and the Runnable that writes progress
     * text on the UI thread.
     */
    private abstract class MapTask implements DiskMapView.DiskMapState.ProgressListener, Runnable, Cancelable {
        private String errorMessage;
        private String fullPath;
        private final DirEntry entry;
        private final BackgroundTask<Unit> job;

        public MapTask(DirEntry de) {
            this.entry = de;
            this.job = CommonUtilsKt.createAsyncTask(receiver -> {
                MapTask.this.execute();
                return Unit.INSTANCE;
            }, null, null, null, false, "Disk map", null, it -> {
                MapTask.this.fullPath = null;
                // Cleared before onFinished, so a close or a new open made from onFinished sees no
                // running task.
                DiskMapController.this.task = null;
                MapTask.this.onFinished();
                return Unit.INSTANCE;
            });
        }

        /**
         * Only the latest path is kept, so if several posts queue up, each run shows the newest
         * path rather than the one passed here.
         */
        @Override
        public void onProgress(String fullPath) {
            this.fullPath = fullPath;
            CommonUtilsKt.postDelayedOnUi(0, this);
        }

        public abstract void execute();

        @Override
        public void cancel() {
            this.job.cancel();
        }

        public final DirEntry getEntry() {
            return this.entry;
        }

        protected final String getErrorMessage() {
            return this.errorMessage;
        }

        protected final BackgroundTask<Unit> getJob() {
            return this.job;
        }

        public abstract void onFinished();

        protected final void setErrorMessage(String str) {
            this.errorMessage = str;
        }

        @Override
        public boolean isCancelled() {
            return this.job.isCancelled();
        }

        @Override
        public void run() {
            try {
                // After completion fullPath is null, so a run that arrives late clears the text.
                DiskMapController.this.getProgressText().setText(this.fullPath);
            } catch (ArrayIndexOutOfBoundsException e) {
                pane.getApp().reportError(e, "DiskMap: " + this.fullPath);
                // The error is reported with the path that caused it, then rethrown.
                throw e;
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only directory entries into which their file system allows pasting are supported.
         */
        public final boolean isSupported(ListEntry le) {
            if (le instanceof DirEntry) {
                return le.getFileSystem().canPaste((DirEntry) le);
            }
            return false;
        }

        public final boolean isSameFileSystem(BaseFileSystem l, BaseFileSystem r) {
            // Two different local file system objects are treated as one, so a scan may climb
            // across them.
            return Intrinsics.areEqual(l, r) || ((l instanceof LocalFileSystem) && (r instanceof LocalFileSystem));
        }
    }

    /**
     * Finds the map views, hides the container and progress row, and wires the close and show-all
     * buttons.
     */
    public DiskMapController(Pane pane, View paneView) {
        this.pane = pane;
        View v = CommonUtilsKt.findView(paneView, R.id.disk_map_container);
        CommonUtilsKt.setGone(v);
        v.setFocusable(true);
        this.container = v;
        DiskMapView mapView = (DiskMapView) CommonUtilsKt.findView(this.container, R.id.disk_map);
        mapView.setPane(pane);
        this.diskMap = mapView;
        View progress = CommonUtilsKt.findView(this.container, R.id.disk_map_progress);
        CommonUtilsKt.setGone(progress);
        this.progressView = progress;
        this.progressText = CommonUtilsKt.findText(this.progressView, R.id.disk_map_progress_text);
        this.container.findViewById(R.id.disk_map_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                DiskMapController.this.close();
            }
        });
        this.container.findViewById(R.id.disk_map_show_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                DiskMapController.this.diskMap.fitCurrentNode();
            }
        });
        DiskMapView.DiskMapState state = this.currentState;
        if (state != null) {
            showProgress(true);
            this.diskMap.restoreState(state);
        }
    }

    public final TextView getProgressText() {
        return this.progressText;
    }

    /**
     * Switches between the map and the pane's list. Showing focuses the container and hides the
     * list 100 ms later; hiding shows the list at once and makes the pane redraw its data.
     */
    private final void showProgress(boolean z) {
        CommonUtilsKt.setVisibleNotGone(this.container, z);
        if (z) {
            this.container.requestFocus();
            CommonUtilsKt.postDelayedCancellable(100, () -> {
                CommonUtilsKt.setVisibleNotGone(pane.getRecyclerView(), false);
                return Unit.INSTANCE;
            });
        } else {
            CommonUtilsKt.setVisibleNotGone(this.pane.getRecyclerView(), true);
        }
        if (!z) {
            this.pane.notifyDataSetChangedNow();
        }
    }

    /**
     * Does nothing when the map is not open; otherwise it cancels any task, resets the view, drops
     * the state and brings the list back.
     */
    public final void close() {
        if (isOpen()) {
            Cancelable currentTask = this.task;
            if (currentTask != null) {
                currentTask.cancel();
            }
            this.task = null;
            this.diskMap.reset();
            this.currentState = null;
            showProgress(false);
        }
    }

    public final boolean isOpen() {
        return this.currentState != null;
    }

    /**
     * Acts only while the map is open and the entry's path is already a node in it; a request made
     * while a task runs is logged and dropped.
     */
    public final void resync(DirEntry de) {
        DiskMapView.DiskMapState st = this.currentState;
        if (st != null && st.findNodeByPath(de.getPath()) != null) {
            if (this.task == null) {
                this.task = new ResyncTask(de, st);
            } else {
                App.log("Can't resync disk map dir, task is already running");
            }
        }
    }

    /**
     * Ignored when the map is already open or the entry is unsupported. A local entry also needs a
     * mount point for its path, and other file systems other than server ones are logged and
     * refused.
     */
    public final void open(DirEntry de, boolean recurse) {
        Function1<DirEntry, DiskMapView.DirNode> boxLister;
        if (!isOpen() && Companion.isSupported(de)) {
            BaseFileSystem fs = de.getFileSystem();
            if (fs instanceof LocalFileSystem) {
                final MountPoint volume = this.pane.getApp().findVolume(de.getPath());
                if (volume == null) {
                    return;
                }
                boxLister = l -> {
                    String name = CommonUtilsKt.afterLastSlash(l.getPath());
                    return l instanceof VolumeEntry
                            ? new VolumeBox(pane.getBrowser(), name, volume, volume.getIcon() != 0 ? volume.getIcon() : R.drawable.le_sdcard)
                            : new DiskMapView.DirNode(null, name, DiskMapView.FileNode.NodeType.TYPE_DIR);
                };
            } else if (fs instanceof ServerFileSystem) {
                boxLister = DefaultBoxLister.INSTANCE;
            } else {
                App.log("Can't create box lister for fs " + de.getFileSystem());
                return;
            }
            // Marks are cleared and the directory selected before the map covers the list.
            this.pane.clearMarks();
            this.pane.selectDir(de);
            showProgress(true);
            CommonUtilsKt.setVisible(this.progressView);
            this.progressText.setText(null);
            // The state is created before the task, which scans into it; this also makes isOpen
            // true.
            this.currentState = this.diskMap.createState();
            this.task = new DirectoryScanTask(de, this.currentState, recurse, boxLister);
        }
    }

    /**
     * Moves the map's current directory to the pane's. If the map has no node for it, the map is
     * closed; otherwise a running scan takes the new path so later root updates keep it.
     */
    public final void refresh() {
        String newPath = this.pane.getCurrentDirectory().getPath();
        this.diskMap.setCurrentDir(newPath);
        DiskMapView.DiskMapState state = this.diskMap.getState();
        if ((state != null ? state.getCurrent() : null) != null) {
            Cancelable currentTask = this.task;
            DirectoryScanTask scanTask = (DirectoryScanTask) (currentTask instanceof DirectoryScanTask ? currentTask : null);
            if (scanTask != null) {
                scanTask.setCurrentPath(newPath);
            }
        } else {
            close();
        }
    }

}
