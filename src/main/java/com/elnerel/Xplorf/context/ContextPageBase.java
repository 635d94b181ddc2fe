package com.elnerel.Xplorf.context;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;

import kotlinx.coroutines.j0;
import kotlinx.coroutines.r2;
import kotlinx.coroutines.u1;
import kotlinx.coroutines.y1;
import kotlinx.coroutines.z0;

/**
 * Base of a context page; also its own coroutine scope, whose job is cancelled by cancelJobs.
 */
public abstract class ContextPageBase implements j0 {
    private final App app;
    /**
     * Each page owns one job, so cancelling it stops every coroutine launched through this page.
     */
    private final kotlin.coroutines.CoroutineContext coroutineContext = r2.b(null, 1, null);
    private final DirEntry fileSystem;
    private final ContextTabs host;
    private final Pane pane;
    private final ViewGroup root;
    private boolean started;

    public ContextPageBase(PageDescriptor.PageCreateParams pageCreateParams) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pageCreateParams, "cp");
        this.pane = pageCreateParams.getPane();
        this.root = pageCreateParams.getRoot();
        this.host = pageCreateParams.getHost();
        // Reads through the host entry, so host must be assigned before these two lines.
        this.fileSystem = getFile().getFileSystem();
        this.app = getFile().getApp();
    }

    /**
     * Default-argument bridge: bit 0 of mask set means use the empty coroutine context.
     */
    public static void launchOnce$default(ContextPageBase page, kotlin.coroutines.CoroutineContext context, kotlin.jvm.functions.Function2 block, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: launchOnce");
        }
        page.launchOnce((mask & 1) != 0 ? kotlin.coroutines.EmptyCoroutineContext.INSTANCE : context, block);
    }

    // Starts the block only on the first call.
    protected final void launchOnce(kotlin.coroutines.CoroutineContext context, kotlin.jvm.functions.Function2<? super j0, ? super kotlin.coroutines.Continuation<? super kotlin.Unit>, ? extends Object> block) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(block, "block");
        if (!this.started) {
            this.started = true;
            kotlinx.coroutines.f_2.d(this, context, null, block, 2, null);
        }
    }

    /**
     * Same one-shot rule, on the main dispatcher.
     */
    protected final void launchOnceMain(kotlin.jvm.functions.Function2<? super j0, ? super kotlin.coroutines.Continuation<? super kotlin.Unit>, ? extends Object> block) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(block, "block");
        launchOnce(z0.c(), block);
    }

    public View getView() {
        return getRoot();
    }

    protected final App getApp() {
        return this.app;
    }

    protected final Context getContext() {
        Context context = this.root.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context, "root.context");
        return context;
    }

    protected final boolean isStarted() {
        return this.started;
    }

    protected final LayoutInflater getInflater() {
        return this.pane.getActivity().getInflater();
    }

    protected final ListEntry getFile() {
        return this.host.getEntry();
    }

    protected final Pane getPane() {
        return this.pane;
    }

    @Override
    public kotlin.coroutines.CoroutineContext l() {
        return this.coroutineContext;
    }

    protected final ContextTabs getHost() {
        return this.host;
    }

    public final ViewGroup getRoot() {
        return this.root;
    }

    protected final DirEntry getFileSystem() {
        return this.fileSystem;
    }

    protected final String getString(int id) {
        String string = this.app.getString(id);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "app.getString(id)");
        return string;
    }

    /**
     * Unlike launchOnce, every call starts a new coroutine on the main thread.
     */
    protected final u1 launch(kotlin.jvm.functions.Function2<? super j0, ? super kotlin.coroutines.Continuation<? super kotlin.Unit>, ? extends Object> block) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(block, "block");
        return kotlinx.coroutines.f_2.d(this, z0.c(), null, block, 2, null);
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    /**
     * After this the scope's job is cancelled, so later launches will not run.
     */
    public void cancelJobs() {
        y1.d(l(), null, 1, null);
    }
}
