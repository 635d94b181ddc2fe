/*
 * Installs one or more APK byte streams through a PackageInstaller session, run as a background
 * task attached to a list entry. InstallTask registers a broadcast receiver for an action name of
 * its own, then creates an async job whose commitSession writes every source into one session and
 * commits it with a PendingIntent that broadcasts to that action. The receiver handles each
 * status: it hands confirmation intents to one of the listed installer packages, or it reports
 * success or an error and calls release. release clears the task from the entry and unregisters
 * the receiver, and cancel stops the job before calling release.
 */
package com.elnerel.Xplorf.ops;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.selrevan.util.BackgroundTask;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.AppFileSystem;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;

public final class ApkInstallOperation extends Operation {
	/**
	 * isVisible returns this constant; installFrom and runOnEntry do not check it.
	 */
	private static final boolean ENABLED = false;

	public static final ApkInstallOperation INSTANCE = new ApkInstallOperation();

	private ApkInstallOperation() {
		super(R.drawable.icon_install, R.string.install, "ApkInstallOperation");
	}

	/**
	 * One APK part: openStream supplies its bytes, getSize the length declared to
	 * Session.openWrite, and getName the stream name inside the session.
	 */
	public interface ApkSource {
		@NotNull InputStream openStream() throws IOException;
		long getSize();
		@NotNull String getName();
	}

	@Override
	public boolean isVisible() { return ENABLED; }

	/**
	 * For callers that supply their own sources; le holds the task until release clears it.
	 */
	public void installFrom(@NotNull ListEntry le, @NotNull Pane pane, @NotNull List<? extends ApkSource> sources) {
		le.assignBackgroundTask(new InstallTask(le, pane, sources), pane, true);
	}

	@Override
	public void runOnEntry(@NotNull Browser browser, @NotNull Pane srcPane, @Nullable Pane dstPane, @NotNull ListEntry le, boolean fromMenu) {
		// Rechecks the menu rule, so a direct call on anything but an APK file entry outside
		// AppFileSystem does nothing.
		if (!canDisplayContextMenuOnEntry(browser, srcPane, dstPane, le, null)) return;

		InstallTask task = new InstallTask(le, srcPane, Collections.singletonList(new EntryApkSource(le)));
		le.assignBackgroundTask(task, srcPane, true);
	}

	@Override
	public boolean canDisplayContextMenuOnEntry(@NotNull Browser browser, @NotNull Pane srcPane, @Nullable Pane pane, @NotNull ListEntry le, @Nullable Range range) {
		// Requires an exact MIME match, so an entry whose MIME type is null or differs is
		// rejected.
		return le instanceof FileEntry && Objects.equals(((FileEntry) le).getMimeType(), "application/vnd.android.package-archive")
				&& !(le.getFileSystem() instanceof AppFileSystem);
	}


	static final class InstallTask extends BaseFileSystem.FileAction {
		@NotNull private ListEntry currentEntry;
		private final Pane pane;
		private final List<ApkSource> sources;

		private final App app;
		private final String installAction;
		private final PackageInstaller packageInstaller;
		@NotNull private final BackgroundTask<Unit> job;

		/**
		 * Receives the broadcast from the PendingIntent built in commitSession; a missing
		 * EXTRA_STATUS reads as Integer.MAX_VALUE and falls to the default branch.
		 */
		private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MAX_VALUE)) {
					case PackageInstaller.STATUS_PENDING_USER_ACTION:
						Intent i = intent.getParcelableExtra(Intent.EXTRA_INTENT);
						if (i != null) {
							ComponentName cn = i.resolveActivity(app.getPackageManager());
							// No activity resolves the confirmation intent, so the task ends
							// without a message.
							if (cn == null) {
								release();
							} else {
								String packageName = cn.getPackageName();
								// only hand the confirmation over to known system installers
								switch (packageName) {
									case "com.android.packageinstaller":
									case "com.google.android.packageinstaller":
									case "com.miui.packageinstaller":
										try {
											getPane().getBrowser().startActivity(i);
										} catch (Exception e) {
											getPane().getBrowser().showError(CommonUtilsKt.getMessageOrClassName(e));
										}
										// Returns without release, so the receiver stays
										// registered for the next status broadcast from the
										// session.
										return;
								}
								getPane().getBrowser().showError("Unknown installer: " + packageName);
								release();
							}
						}
						return;
					case PackageInstaller.STATUS_SUCCESS:
						getPane().getBrowser().showMessage(app.getText(R.string.success));
						release();
						return;
					// The user aborted, so the task ends without a message.
					case PackageInstaller.STATUS_FAILURE_ABORTED:
						release();
						return;
					// Any other status, failures included, shows the status message if one came
					// and always releases.
					default: {
						String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
						if (msg != null) {
							getPane().getBrowser().showError(msg);
						}
						release();
						return;
					}
				}
			}
		};

		public InstallTask(@NotNull ListEntry le, @NotNull Pane pane, @NotNull List<? extends ApkSource> sources) {
			super("Install");
			currentEntry = le;
			this.pane = pane;
			this.sources = (List<ApkSource>) sources;
			app = pane.getApp();

			// The suffix is a random 0 to 9999, e.g. a package name followed by ".INSTALL.4821",
			// and the receiver below filters on exactly this action.
			installAction = app.getPackageName() + ".INSTALL." + (new Random()).nextInt(10000);
			PackageManager pm = app.getPackageManager();
			PackageInstaller pi = pm.getPackageInstaller();
			packageInstaller = pi;

			// Registered in the constructor, before the committing job is created, so the receiver
			// is listening when the result is broadcast.
			app.registerReceiver(installReceiver, new IntentFilter(installAction));

			// On success the job does not release, because the final status arrives later through
			// installReceiver; on an exception it shows the message and releases.
			job = CommonUtilsKt.createAsyncTask(scope -> {
				commitSession();
				return Unit.INSTANCE;
			}, null, e -> {
				getPane().getBrowser().showError(CommonUtilsKt.getMessageOrClassName(e));
				release();
				return Unit.INSTANCE;
			}, null, true, "Install", null, NoopResultCallback.INSTANCE);
		}

		/**
		 * Uses currentEntry, so after onEntryReplaced the replacing entry is the one cleared.
		 */
		private final void release() {
			currentEntry.clearBackgroundTask(pane);
			app.unregisterReceiver(installReceiver);
		}

		private void commitSession() {
			try {
				// One full-install session covers every source; each is written as a named stream
				// from offset 0 with its declared size.
				int sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
				try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
					for (ApkSource src : sources) {
						try (OutputStream os = session.openWrite(src.getName(), 0, src.getSize())) {
							try (InputStream is = src.openStream()) {
								ByteStreamsKt.copyTo(is, os, 8192);
							}
							// Flushes the written bytes to storage before the stream closes and
							// the session is committed.
							session.fsync(os);
						}
					}
					Intent intent = new Intent(installAction);
					PendingIntent sender = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					session.commit(sender.getIntentSender());
				}
			} catch (IOException e) {
				// IOException from the session or a source reaches the job's error handler
				// unwrapped.
				throw rethrow(e);
			}
		}

		// Rethrows a checked exception undeclared, so the job's error handler receives it unchanged
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

		@Override public void cancel() {
			job.cancel();
			release();
		}

		/**
		 * Keeps release pointed at the entry that now holds this task.
		 */
		@Override public void onEntryReplaced(@NotNull ListEntry leNew) {
			currentEntry = leNew;
		}

		public final Pane getPane() {
			return pane;
		}
	}
}
