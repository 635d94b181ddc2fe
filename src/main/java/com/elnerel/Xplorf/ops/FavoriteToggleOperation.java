/*
 * Adds or removes a directory or archive in the pane's shared favorites map. On add it builds a
 * favorite entry and inserts it at the top of the pane; on remove it drops the matching top-level
 * entry and clears the favorite flag on another row with the same path. canToggleFavorite decides
 * which entries qualify, for both running and the context menu. createFavorite builds the entry
 * and picks a file system for it. The map is saved under the pane id after every run.
 */
package com.elnerel.Xplorf.ops;

import com.ralrevel.MimeTypes;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.ArchiveFileSystem;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2;
import com.elnerel.Xplorf.FileSystem.ZipFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ArchiveListEntry;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.VolumeEntry;
import com.elnerel.Xplorf.pane.FavoritesMap;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.utils.MediaUtils;

import java.io.File;

public final class FavoriteToggleOperation extends Operation {
    /**
     * isVisible returns this constant, so the operation always reports itself as not visible.
     */
    private static final boolean ENABLED = false;

    public static final FavoriteToggleOperation INSTANCE = new FavoriteToggleOperation();

    private FavoriteToggleOperation() {
        super(R.drawable.op_favorite_remove, 0, "FavoriteToggleOperation", 0);
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, boolean byMainOp) {
        // canToggleFavorite returns true only for a DirEntry, so the cast below cannot fail.
        if (!canToggleFavorite(le))
            return;

        DirEntry de = (DirEntry)le;
        String path = le.getPath2();
        FavoritesMap fap = srcPane.getSharedPaths();
        // An existing favorite is removed; otherwise it is added, up to a limit of 50.
        if (fap.isFavoritePath(path)) {
            fap.remove(path);
            // Remove the favorite's top-level entry from the pane

            for (int i = srcPane.getEntries().size(); --i >= 0;) {
                ListEntry e = srcPane.getEntries().get(i);
                if (e.getDepth() == 0 && e.getPath2().equals(path) && canToggleFavorite(e)) {
                    srcPane.removeEntry(e);
                    srcPane.notifyEntry(le, null);
                    break;
                }
            }
            // Looks again from the top, at any depth, for a row with the same path, and clears its
            // favorite flag so its row is redrawn without the mark.
            int ix = -1;
            for (int i = 0; i < srcPane.getEntries().size(); i++) {
                ListEntry e = srcPane.getEntries().get(i);
                if (e.getPath2().equals(path) && INSTANCE.canToggleFavorite(e)) {
                    ix = i;
                    break;
                }
            }
            if (ix != -1) {
                ListEntry found = srcPane.getEntries().get(ix);
                DirEntry childFavorite = found instanceof DirEntry ? (DirEntry) found : null;
                if (childFavorite != null) {
                    childFavorite.setFavorite(false);
                    srcPane.refreshEntry(childFavorite);
                }
            }

            de.setFavorite(false);
        } else {
            if (fap.size() < 50) {
                fap.put(path, null);
                // createFavorite returns null when no archive file system can be made. The path
                // then stays in the map, but no entry is inserted.
                DirEntry master = createFavorite(srcPane, path, null);
                if (master != null)
                    srcPane.insertEntry(0, master);
                de.setFavorite(true);
                srcPane.notifyDataSetChangedNow();
            } else
                browser.showMessage("Maximal number of favorites reached (50)");
        }
        // Runs after either branch, including when the limit blocked an add, so the saved map
        // always matches the map in memory.
        srcPane.getSharedPaths().save(srcPane.getApp(), srcPane.getPaneId());
    }

    /**
     * Directories whose contents are known always qualify. Unloaded top-level entries never do.
     * Other listable directories qualify unless they bind to a zip file system under a name
     * without a "zip" extension: "a.zip" passes, "book.epub" bound as zip does not.
     */
    public final boolean canToggleFavorite(ListEntry e) {
        DirEntry de = e instanceof DirEntry ? (DirEntry) e : null;
        if (de != null) {
            if (de.isContentsKnown())
                return true;
            if (e.getDepth() == 0)
                return false;

            BaseFileSystem fs = e.resolveFileSystem();
            if (fs.canList(de)) {
                BaseFileSystem sub = e.onBind();
                return !(sub instanceof ZipFileSystem) || "zip".equals(CommonUtilsKt.fileExtensionLowerCase(e.getName()));
            }
        }
        return false;
    }

    /**
     * An existing regular file becomes an archive root entry; a directory or a missing path
     * becomes a FavoriteDirEntry. Either result gets the path and the favorite flag, and is
     * registered with the pane.
     */
    public final DirEntry createFavorite(Pane pane, String path, String alias) {
        App app = pane.getApp();
        BaseFileSystem dfs = app.getDefaultFileSystem();
        File lf = new File(path);
        boolean exists = lf.exists();
        DirEntry result;
        if (!exists || lf.isDirectory()) {
            for (ListEntry e : pane.getEntries()) {
                VolumeEntry ve = e instanceof VolumeEntry ? (VolumeEntry) e : null;
                if (ve != null) {
                    // The first volume in the pane whose mount path contains the favorite's path
                    // supplies the file system.
                    if (MediaUtils.INSTANCE.isSubPath(ve.getVolume().getMountPath(), path)) {
                        dfs = e.onBind();
                        break;
                    }
                }
            }

            boolean isRootFile = false;
            // The root file system is tried only when none has been chosen yet, the path is
            // missing or not both readable and writable, and su root access is configured.
            if (dfs == null && (!exists || !lf.canWrite() || !lf.canRead())) {
                if (app.getSettings().getRootAccess().isSu()) {
                    dfs = app.getRootFileSystem();
                    isRootFile = true;
                }
            }
            if (dfs == null)
                dfs = app.getDefaultFileSystem();

            Pane.Companion.FavoriteDirEntry de = new Pane.Companion.FavoriteDirEntry(dfs);
            de.setLabel(alias);

            // Root entries get the root folder icon and skip the onEntryChanged call that the
            // other file systems get.
            if (!isRootFile) {
                de.setIconRes(R.drawable.le_folder);
                dfs.onEntryChanged(de, path);
            } else
                de.setIconRes(R.drawable.le_folder_root);

            result = de;
        } else {
            String ext = CommonUtilsKt.fileExtensionLowerCase(path);
            MimeTypes mts = MimeTypes.INSTANCE;
            String arch = app.mapExtension(ext);
            // APK files are opened with the zip MIME type. The entry's own MIME type below still
            // comes from the original extension.
            if ("apk".equals(arch)) arch = "zip";

            BaseFileSystem lfs = LocalFileSystem2.Companion.fileSystemFor(path, false);
            DirEntry parent = new DirEntry(lfs);
            ArchiveFileSystem fs = ArchiveFileSystem.Companion.create(parent, path, mts.mimeForExtension(arch));
            if (fs == null)
                return null;

            fs.setFileSize(lf.length());
            ArchiveListEntry de = fs.createRootEntry(lf.lastModified());
            de.setMimeType(mts.mimeForExtension(ext));
            result = de;
        }
        result.setPath(path);
        result.setFavorite(true);
        pane.registerEntry(result);
        return result;
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Range range) {
        if (!canToggleFavorite(le))
            return false;

        // Range carries the menu label in start and the icon in end, chosen by whether the entry
        // is already a favorite.
        if (range != null) {
            if (srcPane.getSharedPaths().isFavoriteEntry(le)) {
                range.setStart(R.string.remove_favorite);
                range.setEnd(R.drawable.op_favorite_remove);
            } else {
                range.setStart(R.string.add_favorite);
                range.setEnd(R.drawable.op_favorite_add);
            }
        }

        return true;
    }

    @Override
    public boolean isVisible() {
        return ENABLED;
    }
}
