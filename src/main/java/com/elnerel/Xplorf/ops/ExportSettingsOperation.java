/*
 * Exports the app's settings as a zip. runOnBrowser only asks the user to pick a local folder
 * through GetContent, with request code 5. exportTo then writes a timestamped zip into that folder
 * holding the config file and the settings database, each added by writeFileEntry. Success shows a
 * toast; an IOException is logged and shown as an error.
 */
package com.elnerel.Xplorf.ops;

import android.content.Intent;
import android.net.Uri;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2;
import com.elnerel.Xplorf.GetContent;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.Settings2;
import com.elnerel.Xplorf.SettingsDb;
import com.elnerel.Xplorf.ZipArchive.ZipEntry;
import com.elnerel.Xplorf.ZipArchive.ZipOutputStream;

import kotlin.io.ByteStreamsKt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ExportSettingsOperation extends Operation {
	private ExportSettingsOperation() {
		super(0, R.string.export_settings, "ExportSettingsOperation", 0);
	}

	@Override public void runOnBrowser(Browser browser, boolean checked) {
		browser.showToast(browser.getText(R.string.select_folder));
		Intent i = new Intent(Intent.ACTION_GET_CONTENT, null, browser, GetContent.class);
		i.setType("x-directory/normal");
		i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		browser.startActivityForResult(i, 5);
	}

	public void exportTo(Browser browser, Uri dstDir) {
		// Only file-scheme locations are accepted. Other schemes raise an IOException through
		// sneakyThrow, although the method declares no checked exception.
		if (!CommonUtilsKt.isFileScheme(dstDir))
			throw sneakyThrow(new IOException("Can export only to a file location"));

		// The timestamp pattern uses dots and spaces, so the file name contains no slash that
		// would split the path.
		final Uri dstUri = Uri.withAppendedPath(dstDir, "X-plore settings " + new SimpleDateFormat("yyyy.MM.dd HH.mm.ss")
				.format(new Date()) + ".zip");
		String path = dstUri.getPath();
		// With no path the export silently does nothing.
		if (path == null) return;
		LocalFileSystem fs = (LocalFileSystem) LocalFileSystem2.Companion.fileSystemFor(path, false);
		IOException error;
		final App app = browser.getApp();
		final String parentPath = CommonUtilsKt.getParentPath(path);
		// The output is opened as parent directory plus base name; a path with no parent falls
		// back to an empty directory string.
		try (OutputStream out = fs.openOutputStream(
				parentPath == null ? "" : parentPath, CommonUtilsKt.afterLastSlash(path))) {
			// The inner try closes the zip, writing out its remaining data, before the success
			// toast; the outer try then closes the file stream.
			try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out))) {
				writeFileEntry(zos, Settings2.helpers.getConfigFile(app));
				writeFileEntry(zos, SettingsDb.Companion.databaseFile(app));
			}
			final String msg = app.getString(R.string.settings_exported);
			app.showToast(msg, true);
			return;
		} catch (IOException e) {
			error = e;
		}

		// Reached only after an IOException, because the success path returns inside the try.
		error.printStackTrace();
		try {
			// An IllegalArgumentException from setWritable is only logged, so the original error
			// message still reaches the user.
			fs.setWritable(path, false);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		browser.showError(CommonUtilsKt.getMessageOrClassName(error));
	}

	private void writeFileEntry(ZipOutputStream zos, File f) throws IOException {
		// Size and modification time are taken from the file before its bytes are streamed; the
		// content is copied with an 8192-byte buffer between putNextEntry and closeEntry.
		final ZipEntry ze = new ZipEntry(f.getName(), 0);
		ze.setSize(f.length());
		ze.setTime(f.lastModified());
		ze.setMethod(8);
		zos.putNextEntry(ze, false, null);
		try (FileInputStream in = new FileInputStream(f)) {
			ByteStreamsKt.copyTo(in, zos, 8192);
		}
		zos.closeEntry();
	}

	// Throws a checked exception from a method that doesn't declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final ExportSettingsOperation INSTANCE = new ExportSettingsOperation();
}
