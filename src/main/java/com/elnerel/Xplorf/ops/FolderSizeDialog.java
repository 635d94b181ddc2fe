/*
 * Shows live directory count, file count and total size while a WakeLockOperation walks a tree.
 * The views come from an inflated layout, and refresh reads the task's CopyStats, writing a view
 * only when its value changed. Refresh does nothing until the stats are marked collected, and it
 * clears that mark afterwards, so each batch of new data is shown once. The Cancel button and
 * cancelling the dialog both cancel the task.
 */
package com.elnerel.Xplorf.ops;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.BaseDialog;
import com.elnerel.Xplorf.utils.MediaUtils;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Locale;

public class FolderSizeDialog extends BaseDialog {
	private final View root;
	private final WakeLockOperation task;
	private final TextView totalSizeView;
	private final TextView numFilesView;
	private final TextView numDirsView;

	/**
	 * Holds the last size text that was written, so an unchanged text is not set again.
	 */
	private CharSequence lastSummary;

	/**
	 * Holds the last counts that were written; each count view is updated only when its value
	 * differs.
	 */
	private int lastDirCount;

	private int lastFileCount;

	private boolean showBytes;

	public final View getRoot() { return root; }

	public FolderSizeDialog(Context ctx, WakeLockOperation task, int viewRes, int titleRes,
	                        int themeRes) {
		super(ctx, themeRes, titleRes);
		Intrinsics.checkNotNullParameter(ctx, "ctx");
		Intrinsics.checkNotNullParameter(task, "task");
		this.task = task;
		// Defaults to the long size text followed by the exact byte count.
		this.showBytes = true;

		setTitle(titleRes);

		// There is no parent at inflate time; the view is attached through setRootView.
		View root = getLayoutInflater().inflate(viewRes, (ViewGroup) null);
		Intrinsics.checkNotNullExpressionValue(root, "layoutInflater.inflate(layoutId, null)");
		this.root = root;
		setRootView(root);
		setNegativeButton(R.string.cancel, () -> { getTask().cancel(); return Unit.INSTANCE; });
		// Cancelling the dialog by the back key or by a touch outside stops the task, just as the
		// Cancel button does.
		super.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface it) { getTask().cancel(); }
		});
		View findViewById = root.findViewById(R.id.num_dirs);
		Intrinsics.checkNotNullExpressionValue(findViewById, "root.findViewById(R.id.num_dirs)");
		this.numDirsView = (TextView) findViewById;
		findViewById = root.findViewById(R.id.num_files);
		Intrinsics.checkNotNullExpressionValue(findViewById, "root.findViewById(R.id.num_files)");
		this.numFilesView = (TextView) findViewById;
		findViewById = root.findViewById(R.id.total_size);
		Intrinsics.checkNotNullExpressionValue(findViewById, "root.findViewById(R.id.total_size)");
		this.totalSizeView = (TextView) findViewById;
	}

	protected final WakeLockOperation getTask() { return task; }

	protected final void setShowBytes(boolean value) { this.showBytes = value; }

	/**
	 * Meant to be called again and again; each call that sees collected stats clears the flag at
	 * the end.
	 */
	public void refresh() {
		BaseFileSystem.CopyStats cache = task.getFileCache();
		if (cache.isCollected()) {
			if (this.lastDirCount != cache.getDirCount()) {
				this.lastDirCount = cache.getDirCount();
				this.numDirsView.setText(String.valueOf(this.lastDirCount));
			}
			if (this.lastFileCount != cache.getFileCount()) {
				this.lastFileCount = cache.getFileCount();
				this.numFilesView.setText(String.valueOf(this.lastFileCount));
			}
			Context ctx = getContext();
			Intrinsics.checkNotNullExpressionValue(ctx, "context");
			String text;
			if (showBytes) {
				text = MediaUtils.INSTANCE.formatLongDate(ctx, cache.getTotalSize());
				if (text != null) {
					// Locale.US keeps the byte count in ASCII digits; the result is the formatted
					// size, then the raw byte count and the bytes label in brackets.
					text = String.format(Locale.US, "%s (%d %s)", Arrays.copyOf(new Object[]{text,
						cache.getTotalSize(), ctx.getText(R.string.TXT_BYTES)}, 3));
					Intrinsics.checkNotNullExpressionValue(text, "java.lang.String.format(locale, format, *args)");
				}
				// Clearing lastSummary here makes the next comparison fail for any non-null text,
				// so the long text is rewritten on every collected refresh.
				this.lastSummary = null;
			} else
				text = MediaUtils.INSTANCE.formatShortDate(ctx, cache.getTotalSize());
			if (!Intrinsics.areEqual(text, this.lastSummary)) {
				this.lastSummary = text;
				this.totalSizeView.setText(text);
			}
			// Until the task marks new stats as collected, later refreshes return at once.
			cache.setCollected(false);
		}
	}

	public final void setRootView(View view) {
		super.setView(view);
	}

	@Override
	public final void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		super.setOnCancelListener(listener);
	}
}
