/*
 * Keeps two process-wide sets of hidden paths: files at depth above zero and volumes at depth
 * zero. Both are stored in SharedPreferences as colon-joined strings. load must run before queries
 * return stored data, and it also prunes paths that no longer exist or that normalization changed.
 * Each hide or unhide updates the matching set and saves it at once. For selectable entries it
 * also creates or clears a .nomedia marker file and queues the folder for media scanning.
 */
package com.elnerel.Xplorf;

import android.content.SharedPreferences;

import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2;
import com.elnerel.Xplorf.entry.ListEntry;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class HiddenFiles {
	public static final HiddenFiles INSTANCE = new HiddenFiles();

	private static final HashSet<String> hiddenFiles = new HashSet<>();
	private static final HashSet<String> hiddenVolumes = new HashSet<>();

	private HiddenFiles() {}

	/**
	 * The set is cleared first, so reloading replaces the set's contents rather than merging into
	 * them. needSave is set when a path was normalized or dropped.
	 */
	private void loadHiddenSet(App app, String prefKey, Set<String> set) {
		set.clear();
		String fs = app.getPrefs().getString(prefKey, null);
		if (fs != null) {
			boolean needSave = false;
			// Paths are separated by ':', so a path that itself contains ':' would be split into
			// several entries.
			for (String fn : StringsKt.split(fs, new char[]{':',}, false, 0)) {
				String f2 = App.normalizePath(fn);
				if (!Intrinsics.areEqual(f2, fn)) needSave = true;
				if (new File(f2).exists()) set.add(f2);
				else {
					App.log("Removing non-existing hidden dir: " + f2);
					needSave = true;
				}
			}
			if (needSave) saveHiddenFiles(app);
		}
	}

	private void saveHiddenSet(App app, String prefKey, Set<String> set) {
		String k;
		SharedPreferences.Editor ed = app.getPrefs().edit();
		if (!set.isEmpty()) {
			// A limit of -1 disables truncation, so the "..." marker is never added and every path
			// is written.
			k = CollectionsKt.joinToString(set, ":", "", "", -1, "...", null);
			ed.putString(prefKey, k);
		} else {
			App.log("No hidden files, removing pref: " + prefKey);
			// An empty set deletes the key rather than storing an empty string, so the next load
			// sees null and leaves the set empty.
			ed.remove(prefKey);
		}
		ed.apply();
	}

	private void saveHiddenVolumes(App app) {
		saveHiddenSet(app, "HiddenVolumes", hiddenVolumes);
	}

	public final void hideEntry(App app, ListEntry le) {
		// Depth 0 entries are storage volumes and only change the volume set, with no .nomedia
		// handling.
		if (le.getDepth() == 0) {
			hiddenVolumes.add(le.getFullPath());
			saveHiddenVolumes(app);
		} else {
			hidePath(app, le.getFullPath(), le.isSelectable());
			saveHiddenFiles(app);
		}
	}

	public final void hidePath(App app, String fullPath, boolean updateNoMedia) {
		hiddenFiles.add(fullPath);
		if (updateNoMedia) updateNoMediaFile(app, fullPath, true);
	}

	public final boolean hasHiddenVolumes() {
		return !hiddenVolumes.isEmpty();
	}

	public final Set<String> getHiddenFiles() {
		return hiddenFiles;
	}

	public final void load(App app) {
		loadHiddenSet(app, "HiddenFiles", hiddenFiles);
		loadHiddenSet(app, "HiddenVolumes", hiddenVolumes);
	}

	public final boolean isHidden(ListEntry le) {
		return (le.getDepth() == 0 ? hiddenVolumes : hiddenFiles).contains(le.getFullPath());
	}

	public final boolean isHiddenFile(String fullPath) {
		return hiddenFiles.contains(fullPath);
	}

	public final boolean isHiddenVolume(String mountPath) {
		return hiddenVolumes.contains(mountPath);
	}

	public final void unhideEntry(App app, ListEntry le) {
		if (le.getDepth() == 0) {
			hiddenVolumes.remove(le.getFullPath());
			saveHiddenVolumes(app);
		} else {
			unhidePath(app, le.getFullPath(), le.isSelectable());
			saveHiddenFiles(app);
		}
	}

	public final void unhidePath(App app, String fullPath, boolean updateNoMedia) {
		hiddenFiles.remove(fullPath);
		if (updateNoMedia) updateNoMediaFile(app, fullPath, false);
	}

	public final void saveHiddenFiles(App app) {
		saveHiddenSet(app, "HiddenFiles", hiddenFiles);
	}

	/**
	 * Fixed marker bytes written into each .nomedia created here. Unhiding recognizes its own file
	 * by matching this exact content.
	 */
	private static final byte[] nomediaMarker = "Hide mark for media gallery managed by X-plore".getBytes(Charsets.UTF_8);

	public final void updateNoMediaFile(App app, String path, boolean hide) {
		LocalFileSystem fs = LocalFileSystem2.Companion.getInstance();
		String noMedia = path + "/.nomedia";
		if (hide) {
			// An existing .nomedia is left alone. After a successful write, the folder is queued
			// for a media rescan. An IOException is dropped without logging, while any other
			// exception is printed.
			if (!fs.fileExists(noMedia)) try {
				try (OutputStream out = fs.openOutputStream(path, ".nomedia")) {
					out.write(nomediaMarker);
				}
				app.getMediaHelper().queuePath(path);
			} catch (IOException e2) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			File nomediaFile = new File(noMedia);
			// Only a .nomedia whose length and bytes exactly equal the marker is acted on, so
			// .nomedia files with any other content are never touched here.
			if (fs.fileExists(noMedia) && nomediaFile.length() == nomediaMarker.length)
				try {
					if (Arrays.equals(readFile(new File(noMedia)), nomediaMarker)) {
						fs.setWritable(noMedia, false);
						app.getMediaHelper().queuePath(path);
					}
				} catch (IOException e3) {
					e3.printStackTrace();
				}
		}
	}

	// Kotlin's readBytes throws IOException without declaring it.
	private static byte[] readFile(File file) throws IOException {
		return FilesKt.readBytes(file);
	}
}
