/*
 * Shows installed applications as a read-only directory whose entries are ApkFile objects built
 * from PackageManager data. listDirectory reads the show-system-apps setting and passes it to
 * listPackages, which calls loadPackages, filters system apps, and fills in each entry's size,
 * time and name. openInputStreamAt returns a single APK file or, for split installs, a zip stream
 * that bundles the base and split files. Creating, renaming, writability changes and file deletion
 * are all refused. Deleting an ApkFile instead opens the system uninstall screen.
 */
package com.elnerel.Xplorf.FileSystem;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.HiddenFiles;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.ZipArchive;
import com.elnerel.Xplorf.entry.ApkFile;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.EntryMenu;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;

import com.selrevan.util.CommonUtilsKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public final class AppFileSystem extends LocalFileSystem {
	public static final Companion companion = new Companion(null);
	private final PackageManager packageManager;
	private final String typeName;

	/**
	 * Gets the full package list from getInstalledPackages. In that first path the system argument
	 * has no effect, so callers filter system apps themselves.
	 */
	private List<PackageInfo> loadPackages(boolean system) {
		List<PackageInfo> res;
		try {
			res = packageManager.getInstalledPackages(0);
		} catch (Throwable e) {
			e.printStackTrace();
			res = CollectionsKt.emptyList();
		}
		// An empty result, whether returned or caused by an exception, falls back to apps with a
		// main-action activity. It is built one package at a time, and only in this path are
		// system apps skipped when system is false.
		if (res.isEmpty()) {
			List<ResolveInfo> li;
			try {
				li = packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN), 0);
			} catch (Exception e) {
				e.printStackTrace();
				li = CollectionsKt.emptyList();
			}
			HashSet<String> accounted_for = new HashSet<>(li.size());
			res = new ArrayList<>();
			for (ResolveInfo r : li) {
				ActivityInfo ai = r.activityInfo;
				PackageInfo pi = null;
				if (system || (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					String pkg = ai.packageName;
					// An app with several launcher activities shows up once per activity. The set
					// keeps only the first, so each package is looked up and added once.
					if (accounted_for.add(pkg)) {
						try {
							pi = packageManager.getPackageInfo(pkg, 0);
						} catch (PackageManager.NameNotFoundException e) {
							// A vanished package escapes as an unchecked exception and ends the
							// whole load. newEntry catches it; listPackages lets it propagate.
							throw rethrow(e);
						}
					}
				}
				if (pi != null) res.add(pi);
			}
		}

		return res;
	}

	public AppFileSystem(App a) {
		super(a);
		PackageManager pm = getApp().getPackageManager();
		if (pm == null) throw new NullPointerException();
		packageManager = pm;
		typeName = "App manager";
	}

	@Override
	public boolean exists2(@NotNull DirEntry parentDir, @NotNull String name) {
		return new File(parentDir.childPath(name)).exists();
	}

	/**
	 * Matches the path against each package's private sourceDir to build an ApkFile. Any
	 * exception, or a path with no matching package, falls back to the plain local-file entry from
	 * the superclass.
	 */
	@Override @NotNull
	public FileEntry newEntry(@NotNull String fullPath) {
		try {
			List<PackageInfo> li = loadPackages(true);
			PackageInfo pi = null;
			for (PackageInfo p : li) {
				if (Intrinsics.areEqual(p.applicationInfo.sourceDir, fullPath)) {
					pi = p;
					break;
				}
			}
			if (pi != null)
				return new ApkFile(this, pi, packageManager, fullPath, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.newEntry(fullPath);
	}

	@Override
	public boolean delete2(@NotNull ListEntry le, boolean permanently) {
		if (le instanceof ApkFile) {
			// Only starts the system uninstall activity and reports true at once, without waiting
			// for the uninstall. Any other entry type is refused.
			getApp().startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + ((ApkFile) le).getPackageName())).addFlags(268435456));
			return true;
		}
		return false;
	}

	@Override
	public boolean setWritable(@NotNull String fullPath, boolean writable) {
		return false;
	}

	@Override
	public long getFileSize(@NotNull String fullPath) {
		return -1;
	}

	@Override
	public boolean deleteFile(@NotNull DirEntry parent, @NotNull String name, boolean permanently) {
		return false;
	}

	@NotNull
	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	protected void listDirectory(@NotNull BaseFileSystem.DirListing dl) {
		boolean showSystem = getApp().getSettings().getShowSystemApps();
		listPackages(dl, showSystem);
	}

	/**
	 * Builds one ApkFile per package, using publicSourceDir as its path, and appends it to the
	 * listing's entry list after reserving room for all packages.
	 */
	public final void listPackages(@NotNull BaseFileSystem.DirListing dl, boolean showSystem) {
		List<PackageInfo> packages = loadPackages(showSystem);
		ArrayList<ListEntry> res = dl.getEntries();
		res.ensureCapacity(packages.size());
		for (PackageInfo pi : packages) {
			ApplicationInfo ai = pi.applicationInfo;
			boolean isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

			// Needed because loadPackages' main path returns system packages even when they are
			// not wanted.
			if (isSystem && !showSystem) continue;

			String fn = ai.publicSourceDir;
			File f = new File(fn);

			ApkFile le = new ApkFile(this, pi, packageManager, fn, 2);
			le.setPath(fn);

			// When the public and private APK paths differ, the entry is renamed to
			// packageName.apk and keeps the private path. With root access, size and time come
			// from that private file rather than the public one.
			if (!Intrinsics.areEqual(ai.publicSourceDir, ai.sourceDir)) {
				le.setName(ai.packageName + ".apk");
				le.setSourceDir(ai.sourceDir);

				if (getApp().getSettings().getRootAccess().isEnabled()) {
					f = new File(ai.sourceDir);
				}
			}

			// The size is summed over the base APK and every split. For example, a 10 MB base with
			// two 2 MB splits lists as 14 MB.
			le.setSize(f.length());
			if (le.hasSplits()) {
				String[] l = ai.splitPublicSourceDirs;
				if (l != null) for (String fn2 : l) {
					le.setSize(le.getSize() + new File(fn2).length());
				}
			}
			le.setTime(f.lastModified());
			// When the listing applies a filter and the APK path is in the hidden set, the entry
			// is added but marked busy.
			if (dl.getHasFilter() && HiddenFiles.INSTANCE.isHiddenFile(fn)) le.setBusy(true);
			dl.addEntry(le);
		}
	}

	@Override
	public boolean canDelete(@NotNull DirEntry de) {
		return false;
	}

	@Override
	public boolean canCreateDir(@NotNull DirEntry parent) {
		return false;
	}

	@Override
	public boolean canCreateFile(@NotNull DirEntry parent) {
		return false;
	}

	@Override
	public boolean canMove(@NotNull ListEntry le) {
		return (le instanceof ApkFile) && !((ApkFile) le).isSystem();
	}

	@Override
	public boolean isWritable() {
		return false;
	}

	@Override
	@NotNull
	public InputStream openInputStreamAt(@NotNull ListEntry le, int skipBytes) throws FileNotFoundException {
		ApkFile apkFile;
		String fn;
		if (le instanceof ApkFile) {
			ApkFile ae = (ApkFile) le;
			String path = ae.getSourceDir();
			// With root access and a known private path, the root file system reads the file
			// directly and the split handling below is skipped.
			if (path != null && ae.getApp().getSettings().getRootAccess().isEnabled())
				return ae.getApp().getRootFileSystem().openInputStream(path);
			fn = ae.getApplicationInfo().publicSourceDir;
			if (fn == null) fn = le.getFullPath();
		} else {
			fn = le.getFullPath();
		}

		// Split installs are streamed as one on-the-fly zip that holds the base APK followed by
		// each split. With no splits, the list has one item and the code falls through to a plain
		// FileInputStream.
		if ((le instanceof ApkFile) && (apkFile = (ApkFile) le).hasSplits()) {
			ApplicationInfo ai = apkFile.getApplicationInfo();
			List<String> listSource = CollectionsKt.listOf(fn);
			String[] splitSources = ai.splitPublicSourceDirs;
			listSource = CollectionsKt.plus(listSource, splitSources);
			if (listSource.size() > 1) {
				ArrayList<ZipArchive.ZippingInputStream.Source> src = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(listSource, 10));
				for (String f : listSource) {
					String n = CommonUtilsKt.afterLastSlash(f);
					// Each zip entry is named after the last path segment of its file, so
					// /x/base.apk is stored as base.apk at the zip root.
					src.add(new ApkEntry(f, n, n));
				}
				return new ZipArchive.ZippingInputStream((List<ZipArchive.ZippingInputStream.Source>)src);
			}
		}
		return new FileInputStream(fn);
	}

	@Override
	public boolean isFileOrDirectory(@NotNull ListEntry le) {
		return false;
	}

	/**
	 * Always throws, so it never returns. The Void return type lets callers write throw after it
	 * to end a non-void method.
	 */
	public Void rejectPath(@NotNull String path) {
		throw new IllegalArgumentException();
	}

	public Void rejectRename(@NotNull String srcPath, @NotNull String dstPath) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isDirectory2(@NotNull String fullPath) {
		rejectPath(fullPath);
		// rejectPath always throws, so this throw null is never reached. It only satisfies the
		// compiler's return requirement.
		throw null;
	}

	@Override
	public boolean renameFile(@NotNull String srcPath, @NotNull String dstPath) {
		rejectRename(srcPath, dstPath);
		throw null;
	}

	@NotNull
	public final DirEntry newRootDir(boolean showSystemApps) {
		return new AppListDir(this, showSystemApps);
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At call sites T is inferred as an unchecked type, so no throws clause is needed. The
		// cast is erased, so the original exception object propagates. The RuntimeException return
		// type allows throw rethrow(e).
		throw (T) thrown;
	}

	/**
	 * Root directory of the app listing. showSystemApps decides whether it offers the toggle menu.
	 */
	public static class AppListDir extends DirEntry {
		private boolean checked;
		private final boolean showSystemApps;

		public boolean isChecked() {
			return checked;
		}

		@Override
		public Collection<EntryMenu> getChildren() {
			// When system apps are already shown, no menu is offered. Otherwise one checkable item
			// mirrors the current setting.
			if (showSystemApps) return null;
			App a = getApp();
			ShowSystemAppsItem item = new ShowSystemAppsItem(a, a, R.drawable.op_settings, R.string.show_system_apps);
			item.setChecked(a.getSettings().getShowSystemApps());
			item.setCheckable(true);
			return SetsKt.setOf(item);
		}

		public AppListDir(BaseFileSystem fs, boolean showSystemApps) {
			super(fs);
			this.showSystemApps = showSystemApps;
			setIconRes(R.drawable.le_apps);
			setName("");
		}
	}

	public static final class Companion {
		private Companion() {}

		/**
		 * Returns the package info for an ApkFile entry, and null for any other entry or for null.
		 */
		public final PackageInfo getPackageInfo(ListEntry le) {
			ApkFile f = le instanceof ApkFile ? (ApkFile) le : null;
			return f != null ? f.getPackageInfo() : null;
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
