/*
 * Owns the two panes and the state they share: the active pane, the clipboard list, a 15-thread
 * I/O dispatcher, a lazily built themed LayoutInflater and the current file snapshot.
 * attachBrowser must run before getListingFilter or getCanAddPaneRootEntry, which throw until it
 * has set those fields. Between register and unregister, sync events from the app's file sync
 * manager are forwarded to both panes. unregister also flushes a pending save of the active pane
 * index.
 */
package com.elnerel.Xplorf;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.ops.BackgroundTask;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.sync.FileSyncTask;
import com.elnerel.Xplorf.sync.SyncTaskListener;
import com.elnerel.Xplorf.utils.InstallerResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

public final class PaneManager implements SyncTaskListener {
    public static final Companion Companion = new Companion(null);
    /**
     * Static, so every instance shares it; attachBrowser sets it to a third of width plus height,
     * e.g. 1080 and 1920 give (1080 + 1920) / 3 = 1000.
     */
    private static int layoutSizeHint;
    /**
     * Static and read from resources in the constructor, so the most recently built manager sets
     * it.
     */
    private static int thumbnailMaxWidth;
    public kotlin.jvm.functions.Function1<? super ListEntry, Boolean> canAddPaneRootEntry;
    /**
     * When it is set, finishClipboardOperation dismisses its dialog.
     */
    private BackgroundTask clipboardOperation;
    public EntryFilter listingFilter;
    private final App app;
    private final Pane[] panes;
    private final ExecutorCoroutineDispatcher ioScope;
    private final ArrayList<Selectable> clipboardEntries;
    /**
     * Index into panes, 0 or 1 after a switch; forceActivePane briefly stores -1 so the next
     * switch is not skipped.
     */
    private int activeIndex;
    private final kotlin.Lazy<LayoutInflater> inflater;
    private final ActivePaneSaver activePaneSaver;
    private FileSnapshot currentFileSnapshot;
    private boolean refreshPending;

    public PaneManager(App app) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(app, "app");
        this.app = app;
        // Two panes are built with 0 and 1; getOtherPane and getInactivePane find the other one as
        // 1 - index.
        this.panes = new Pane[]{new Pane(app, 0, this), new Pane(app, 1, this)};
        // A fixed pool of 15 threads, wrapped as a coroutine dispatcher and exposed through
        // getIoScope.
        ExecutorService executorService = Executors.newFixedThreadPool(15);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(executorService, "Executors.newFixedThreadPool(15)");
        this.ioScope = ExecutorsKt.from(executorService);
        this.clipboardEntries = new ArrayList<>();
        thumbnailMaxWidth = app.getResources().getDimensionPixelSize(R.dimen.thumbnail_max_width);
        this.activePaneSaver = new ActivePaneSaver();
        // Builds the inflater on the first getInflater call, from a ContextThemeWrapper that
        // applies the light browser theme over the App; Kotlin lazy keeps the result for later
        // calls.
        final class LayoutInflaterProvider extends kotlin.jvm.internal.Lambda<LayoutInflater> implements kotlin.jvm.functions.Function0<LayoutInflater> {
            LayoutInflaterProvider() {
                super(0);
            }

            @Override
            public final LayoutInflater invoke() {
                return LayoutInflater.from(new ContextThemeWrapper(PaneManager.this.getApp(), R.style.BrowserTheme_Light));
            }
        }
        this.inflater = kotlin.LazyKt.lazy(new LayoutInflaterProvider());
    }

    public final Pane getActivePane() {
        return this.panes[this.activeIndex];
    }

    public final int getActiveIndex() {
        return this.activeIndex;
    }

    public final App getApp() {
        return this.app;
    }

    public final kotlin.jvm.functions.Function1<ListEntry, Boolean> getCanAddPaneRootEntry() {
        // Throws UninitializedPropertyAccessException until attachBrowser has stored the function.
        kotlin.jvm.functions.Function1<? super ListEntry, Boolean> lVar = this.canAddPaneRootEntry;
        if (lVar != null) {
            return (kotlin.jvm.functions.Function1<ListEntry, Boolean>) lVar;
        }
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("canAddPaneRootEntry");
        throw null;
    }

    /**
     * Returns the live list, not a copy; ClipboardBar reads and edits it in place.
     */
    public final ArrayList<Selectable> getClipboardEntries() {
        return this.clipboardEntries;
    }

    public final LayoutInflater getInflater() {
        return this.inflater.getValue();
    }

    public final BackgroundTask getClipboardOperation() {
        return this.clipboardOperation;
    }

    /**
     * Active 0 gives pane 1, and active 1 gives pane 0.
     */
    public final Pane getInactivePane() {
        return this.panes[1 - this.activeIndex];
    }

    public final FileSnapshot getCurrentFileSnapshot() {
        return this.currentFileSnapshot;
    }

    public final EntryFilter getListingFilter() {
        EntryFilter entryFilter = this.listingFilter;
        if (entryFilter != null) {
            return entryFilter;
        }
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("listingFilter");
        throw null;
    }

    public final boolean isRefreshPending() {
        return this.refreshPending;
    }

    public final ExecutorCoroutineDispatcher getIoScope() {
        return this.ioScope;
    }

    public final Pane getOtherPane(Pane pane) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane, "p");
        return this.panes[1 - pane.getPaneId()];
    }

    public final Pane[] getPanes() {
        return this.panes;
    }

    public final void attachBrowser(Browser browser) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        // The display size sets the static layout hint; the filter and the root-entry check come
        // from this browser and replace any earlier ones.
        kotlin.Pair<Integer, Integer> sizes = InstallerResolver.INSTANCE.getDisplaySizeCompat(browser);
        layoutSizeHint = (sizes.getFirst().intValue() + sizes.getSecond().intValue()) / 3;
        this.listingFilter = browser.getListingFilter();
        this.canAddPaneRootEntry = new CanAddEntryRef(browser);
    }

    public final void clearRefreshPending() {
        this.refreshPending = false;
    }

    /**
     * Dismisses the dialog only; the task reference stays stored.
     */
    public final void finishClipboardOperation() {
        BackgroundTask backgroundTask = this.clipboardOperation;
        if (backgroundTask != null) {
            backgroundTask.dismissDialog();
        }
    }

    /**
     * Resetting to -1 first means switchActivePane runs in full even if i2 is already active,
     * reselecting the titles and scheduling a save.
     */
    public final void forceActivePane(int i2) {
        this.activeIndex = -1;
        switchActivePane(i2);
    }

    /**
     * A save still waiting on the UI queue runs now, so the index is stored before the listener is
     * removed.
     */
    public final void unregister() {
        if (this.activePaneSaver.isSaveScheduled()) {
            this.activePaneSaver.run();
        }
        this.app.getFileSyncManager().getListeners().remove(this);
    }

    public final void register() {
        this.app.getFileSyncManager().getListeners().add(this);
    }

    public final void setActiveIndex(int i2) {
        this.activeIndex = i2;
    }

    public final void setClipboardOperation(BackgroundTask backgroundTask) {
        this.clipboardOperation = backgroundTask;
    }

    public final void setCurrentFileSnapshot(FileSnapshot fileSnapshot) {
        this.currentFileSnapshot = fileSnapshot;
    }

    public final void setListingFilter(EntryFilter entryFilter) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entryFilter, "<set-?>");
        this.listingFilter = entryFilter;
    }

    public final void setRefreshPending(boolean z) {
        this.refreshPending = z;
    }

    /**
     * Each sync callback is handed to both panes in index order, 0 then 1.
     */
    @Override
    public void onSyncStarted(FileSyncTask task) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(task, "task");
        for (Pane pane : this.panes) {
            pane.onSyncStarted(task);
        }
    }

    @Override
    public void onSyncProgress(FileSyncTask task) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(task, "task");
        for (Pane pane : this.panes) {
            pane.onSyncProgress(task);
        }
    }

    @Override
    public void onSyncFailed(FileSyncTask task) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(task, "task");
        for (Pane pane : this.panes) {
            pane.onSyncFailed(task);
        }
    }

    @Override
    public void onSyncFinished(FileSyncTask task) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(task, "task");
        for (Pane pane : this.panes) {
            pane.onSyncFinished(task);
        }
    }

    /**
     * Does nothing if i2 is already active; otherwise it selects i2's title, deselects the other
     * and debounces saving the index. i2 must be 0 or 1, since the other pane is 1 - i2.
     */
    public final void switchActivePane(int i2) {
        if (this.activeIndex == i2) {
            return;
        }
        this.activeIndex = i2;
        this.panes[i2].setTitleSelected(true);
        this.panes[1 - i2].setTitleSelected(false);
        this.activePaneSaver.scheduleSave();
    }

    // Static methods
    public static final int getThumbnailMaxWidth() {
        return thumbnailMaxWidth;
    }

    public static final int getLayoutSizeHint() {
        return layoutSizeHint;
    }

    // Companion object
    public static final class Companion {
        private Companion() {}

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * The companion accessors forward to the static getters.
         */
        public final int getThumbnailMaxWidth() {
            return PaneManager.getThumbnailMaxWidth();
        }

        public final int getLayoutSizeHint() {
            return PaneManager.getLayoutSizeHint();
        }
    }

    // ActivePaneSaver inner class
    private final class ActivePaneSaver implements Runnable {
        /**
         * True from scheduleSave until run executes.
         */
        private boolean saveScheduled;

        /**
         * Writes the activePane setting only when it differs from the stored value (default -1),
         * so an unchanged index costs no write.
         */
        @Override
        public void run() {
            this.saveScheduled = false;
            SettingsDb settingsDb = getApp().getSettingsDb();
            if (getActiveIndex() != settingsDb.getInt("activePane", -1)) {
                settingsDb.putInt("activePane", getActiveIndex());
            }
        }

        public final boolean isSaveScheduled() {
            return this.saveScheduled;
        }

        /**
         * Debounces the save: a pending callback is removed and a new one is posted 5000 ms later
         * on the UI thread. Switching at 0 s and again at 2 s therefore writes once, near 7 s.
         */
        public final void scheduleSave() {
            if (this.saveScheduled) {
                CommonUtilsKt.removeUiCallbacks(this);
            }
            CommonUtilsKt.postDelayedOnUi(5000, this);
            this.saveScheduled = true;
        }
    }

    // FileSnapshot inner class
    public static final class FileSnapshot extends File {
        /**
         * Length and modification time from the last takeSnapshot; both are 0 until it is first
         * called.
         */
        private long savedLength;
        private long savedLastModified;
        private final ListEntry entry;

        public FileSnapshot(String str, ListEntry listEntry) {
            super(str);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "path");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listEntry, "le");
            this.entry = listEntry;
        }

        public final ListEntry getEntry() {
            return this.entry;
        }

        /**
         * A missing file counts as unchanged; otherwise any change in length or modification time
         * counts. A snapshot at 100 bytes with the file now at 120 bytes gives true.
         */
        public final boolean isChanged() {
            return exists() && (this.savedLength != length() || this.savedLastModified != lastModified());
        }

        /**
         * Records the current length and time as the baseline for isChanged.
         */
        public final void takeSnapshot() {
            this.savedLength = length();
            this.savedLastModified = lastModified();
        }
    }
}
