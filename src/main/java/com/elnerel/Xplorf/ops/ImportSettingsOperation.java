/*
 * Imports settings from a zip the user picks. runOnBrowser starts the picker, and importSettings
 * takes the chosen Uri. A Uri that is not a file is first copied into a temp file so the zip can
 * be opened from a path. The config file and the settings database are each overwritten from the
 * zip entry with the same file name. After any import, ProcessKiller runs one second later.
 */
package com.elnerel.Xplorf.ops;

import android.content.Intent;
import android.net.Uri;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.GetContent;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.Settings2;
import com.elnerel.Xplorf.SettingsDb;
import com.elnerel.Xplorf.ZipArchive;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class ImportSettingsOperation extends Operation {
	public static final ImportSettingsOperation INSTANCE = new ImportSettingsOperation();

	private ImportSettingsOperation() {
		super(0, R.string.import_settings, "ImportSettingsOperation", 0);
	}

	@Override
	public void runOnBrowser(Browser browser, boolean other) {
		browser.showMessage(browser.getText(R.string.select_file));
		// Explicit intent to the GetContent activity, filtered to application/zip, with request
		// code 6 for the result.
		Intent int1 = new Intent("android.intent.action.GET_CONTENT", null, browser, GetContent.class);
		int1.setType("application/zip");
		browser.startActivityForResult(int1, 6);
	}

	public final void importSettings(final Browser browser, Uri srcFile) throws IOException {
		String path = srcFile.getPath();
		// A Uri without a path is ignored without any message.
		if (path == null) return;

		App app = browser.getApp();
		File f = null;
		if (!Intrinsics.areEqual(srcFile.getScheme(), "file")) {
			// copy content to a temporary file, so that it can be opened as zip
			try {
				InputStream s = app.getContentResolver().openInputStream(srcFile);
				if (s != null) {
					Throwable cause = null;
					try {
						// The temp file is named after the last segment of the Uri path.
						f = app.getTempFile(CommonUtilsKt.afterLastSlash(path));
						FileOutputStream f1 = new FileOutputStream(f);
						Throwable cause1 = null;
						try {
							ByteStreamsKt.copyTo(s, f1, 8192);
						} catch (Throwable t) {
							cause1 = t;
							throw t;
						} finally {
							CloseableKt.closeFinally(f1, cause1);
						}

						path = f.getAbsolutePath();
					} catch (Throwable t) {
						cause = t;
						throw t;
					} finally {
						CloseableKt.closeFinally(s, cause);
					}
				}
			} catch (IOException e) {
				// A failed copy is reported and stops the import; errors in the zip phase
				// propagate to the caller instead.
				e.printStackTrace();
				browser.showError(CommonUtilsKt.getMessageOrClassName(e));
				return;
			}
		}

		try {
			ZipArchive zip = new ZipArchive(new File(path), null);
			Throwable cause = null;
			try {
				int imported = 0;
				// Each destination is looked up in the zip by its bare file name, so the entry
				// names must match the local file names.
				Iterator i = kotlin.collections.CollectionsKt.listOf(new File[]{Settings2.helpers.getConfigFile(app), SettingsDb.Companion.databaseFile(app)}).iterator();

				while (i.hasNext()) {
					File dst = (File) i.next();
					String name = dst.getName();
					ZipArchive.ZipEntry e = zip.findEntry(name);
					if (e != null) {
						InputStream s;

						try {
							s = e.openStream();
						} catch (BaseFileSystem.InvalidNameException k1) {
							// Turned into an IOException so it fits the method's throws clause.
							throw new IOException(k1.getMessage());
						}

						Throwable cause1 = null;
						try {
							File p = dst.getParentFile();
							if (p != null) {
								p.mkdirs();
							}

							FileOutputStream out = new FileOutputStream(dst);
							Throwable cause2 = null;
							try {
								ByteStreamsKt.copyTo(s, out, 8192);
							} catch (Throwable t) {
								cause2 = t;
								throw t;
							} finally {
								CloseableKt.closeFinally(out, cause2);
							}
						} catch (Throwable t) {
							cause1 = t;
							throw t;
						} finally {
							CloseableKt.closeFinally(s, cause1);
						}
						// Works as a flag; writing either file is enough to count as imported.
						imported = 1;
					}
				}

				if (imported != 0) {
					app.showToast(R.string.settings_imported, true);
					// restart app so that imported settings take effect
					CommonUtilsKt.postDelayedCancellable(1000, ProcessKiller.INSTANCE);
				} else {
					app.showToast("Nothing imported", false);
				}
			} catch (Throwable t) {
				cause = t;
				throw t;
			} finally {
				CloseableKt.closeFinally(zip, cause);
			}
		} finally {
			// The temp copy is removed whether or not the import succeeds; f stays null for file
			// Uris, so the picked file itself is never deleted.
			if (f != null) {
				f.delete();
			}
		}
	}
}
