package com.elnerel.Xplorf.ops;

import android.view.animation.AnimationUtils;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.BaseDialog;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.PaneManager;
import com.elnerel.Xplorf.ProgressDialog;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A long file operation registered as the pane manager's single clipboard operation.
 */
public abstract class BackgroundTask extends BaseFileSystem.FileAction {
	@NotNull private final PaneManager state;
	private boolean finished;
	private int progress;
	private BaseDialog dialog;
	private long lastUpdate;

	public BackgroundTask(@NotNull String name, @NotNull PaneManager state) {
		super(name);
		this.state = state;

		// Only one task can be registered, so any existing one is finished and replaced.
		BaseFileSystem.FileAction existing = state.getClipboardOperation();
		if (existing != null) {
			App.Companion.log("Background task already exists: " + existing.getFriendlyName());
			state.finishClipboardOperation();
		}
		state.setClipboardOperation(this);
	}

	/**
	 * Called when the task is not finished within 0.1 seconds after the browser is attached. If a ProgressDialog is
	 * set as the dialog, its progress is updated by #setProgress.
	 */
	public abstract void execute(@NotNull Browser browser);

	@Override public void cancel() {
		App.Companion.log("Canceling background task " + getFriendlyName());
		dismissDialog();
	}

	@Override
	public void onBrowserAttached(@NotNull Browser browser) {
		try {
			// Waits up to 100 ms for a quick finish so that fast tasks never show a dialog.
			synchronized (this) {
				if (!finished)
					wait(100);
			}
		} catch (InterruptedException ignored) {
		}
		if (finished) {
			App.Companion.log("Finished fast: " + getFriendlyName());
			onFinished(false);
		} else {
			execute(browser);
		}
	}

	/**
	 * Mark the operation as finished. This method is thread-safe and thus can be run by any thread
	 */
	protected final void markFinished() {
		synchronized (this) {
			finished = true;
		}
	}

	/**
	 * Called when the task was already finished by the time the browser was attached. Does nothing by default.
	 */
	protected void onFinished(boolean success) {
	}

	protected final void setProgress(int progress) {
		this.progress = progress;
		long now = AnimationUtils.currentAnimationTimeMillis();
		// Updates the dialog at most once per 100 ms; the value is still stored, so the next
		// update posted shows the latest progress.
		if (now - lastUpdate < 100) return;
		if (finished || dialog == null)
			return;
		lastUpdate = now;
		// Posts the dialog update to run later instead of touching the dialog from the calling
		// thread.
		CommonUtilsKt.postDelayedCancellable(0, (Function0<Unit>) () -> {
			ProgressDialog pd = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : null;
			if (pd != null)
				pd.setProgress(this.progress);
			return Unit.INSTANCE;
		});
	}

	public void dismissDialog() {
		try {
			if (dialog != null)
				dialog.dismiss();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		dialog = null;

		// Unregisters only if this task is still the current one, so a replacement stays
		// untouched.
		if (Objects.equals(state.getClipboardOperation(), this)) {
			state.setClipboardOperation(null);
		}
	}

	public final PaneManager getState() { return this.state; }
	public final boolean isFinished() { return finished; }
	public final BaseDialog getDialog() { return dialog; }
	public final void setDialog(BaseDialog baseDialog) { this.dialog = baseDialog; }
}
