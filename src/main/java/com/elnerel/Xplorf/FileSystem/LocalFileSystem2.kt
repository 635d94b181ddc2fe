package com.elnerel.Xplorf.FileSystem

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.format.DateFormat
import com.selrevan.util.beforeLastDot
import com.selrevan.util.fileExtension
import com.selrevan.util.fileExtensionLowerCase
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.storage.MountPoint
import com.elnerel.Xplorf.storage.VolumeDetector
import com.elnerel.Xplorf.HiddenFiles
import com.elnerel.Xplorf.utils.MediaUtils
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.Stack
import kotlin.math.abs

open class LocalFileSystem2(app: App) : MediaStoreFileSystem(app) {
    override val typeName = "Local"

    override fun createNewOutputStream(le: ListEntry, newName: String?, length: Long, lastModified: Long?): OutputStream {
        val path = newName?.let { le.childPath(it) } ?: le.path2
        val f = File(path)
        val os = java.io.FileOutputStream(f)
        return MediaWriteStream(path, os, lastModified, le as? DirEntry ?: le.parent)
    }

    override fun writeTempFile(le: ListEntry, tempFile: File, bs: ByteArray?) {
        if (!tempFile.renameTo(File(le.path2))) super.writeTempFile(le, tempFile, bs)
    }

    private var stackOverflowReported = false

    private fun findVolumeRoot(path: String): String? =
        if (app.settings.useTrash == 0) null
            else app.volumeForPath(path)?.trashPath

    private fun moveFile(root: String, src: File, dst: File, lastModified: Long, restoreFromTrash: Boolean): Boolean {

        val path = src.absolutePath

        // Directories are moved child by child and then deleted; the first child that fails stops
        // the walk, leaving the moved part in place and the source directory undeleted.
        if (src.isDirectory) {
            src.listFiles()?.let { files ->
                files.forEach {
                    if (!moveFile(root, it, File(dst, it.name), lastModified, restoreFromTrash))
                        return false
                }
            }
            return if (!src.delete()) false else {
                deleteMediaEntry(path)
                true
            }
        }

        // When moving to trash, a file already under the trash root is deleted outright instead of
        // being moved inside the trash again.
        if (!restoreFromTrash) {
            if (MediaUtils.isSubPath(root, path))
                return src.delete().also { deleteMediaEntry(path) }
        }
        var dst2 = dst

        if (dst.exists()) {
            if (!restoreFromTrash) {
                deleteFile(dst)
            } else {
                // On restore, an existing target is kept and the restored file gets the source's
                // modification time appended before the extension, e.g. "a.txt" becomes "a
                // [2020-1-5 9:3:7].txt".
                dst2 = run {
                    val parent = dst.parent
                    val name = dst.name
                    val ext = fileExtension(name)
                    val date = DateFormat.format(" [yyyy-M-d H:m:s]", src.lastModified()).toString()
                    var name2 = beforeLastDot(name) + date
                    if (ext != null) name2 += ".$ext"
                    File(parent, name2)
                }
                // A leftover file with the same timestamped name is removed so the rename below
                // can take its place.
                if (dst2.exists()) dst2.delete()
            }
        } else {
            dst.parentFile?.mkdirs()
        }

        try {
            // renameTo only works within one file system, so a failure here means the move is
            // abandoned, not copied.
            if (!src.renameTo(dst2)) return false
        } catch (e: Exception) {
            return false
        }
        deleteMediaEntry(path)

        if (!restoreFromTrash) {
            // A failed setLastModified forces diff to Int.MAX_VALUE so the fallback rewrite runs;
            // otherwise anything more than 2000 ms off the requested time counts as not applied.
            val diff = if (dst2.setLastModified(lastModified)) abs((lastModified - dst2.lastModified()).toInt()) else Int.MAX_VALUE
            if (diff > 2000) try {    // touch the file by rewriting its length when the timestamp could not be set
                val f = RandomAccessFile(dst2, "rw")
                f.setLength(dst2.length())
                f.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return true
    }

    private fun moveToTrash(path: String): Boolean {
        if (app.settings.useTrash == 0) return false

        val volume = app.volumeForPath(path) ?: return false
        val trashRoot = volume.trashPath ?: return false
        // Files already inside the trash are not trashed again, so the caller falls back to
        // deletion.
        if (MediaUtils.isSubPath(trashRoot, path)) return false
        // The path relative to the volume mount is kept so the trash mirrors the original layout
        // under the trash root.
        val rel = path.substring(volume.mountPath.length)

        val t = trashRoot + rel
        val currentDate = System.currentTimeMillis()
        try {
            if (!moveFile(trashRoot, File(path), File(t), currentDate, false)) {
                App.log("Can't move file to trash: $path")
                return false
            }
        } catch (e: StackOverflowError) {
            e.printStackTrace()
            if (!stackOverflowReported) {
                stackOverflowReported = true
                app.reportError(e, "Move to trash: $path -> $t")
            }
            return false
        }
        HiddenFiles.INSTANCE.updateNoMediaFile(app, trashRoot, true)
        return true
    }

    override fun isDirectory2(path: String): Boolean {
        val f = File(path)
        return if (f.exists()) f.isDirectory else
            f.mkdir().also { if (it) insertMedia(path) }
    }

    override fun setWritable(fullPath: String, writeEnabled: Boolean): Boolean {
        // Disabling write means removal: trashing is tried first when writeEnabled is true, and a
        // plain delete follows if trashing fails or is not attempted.
        return (writeEnabled && moveToTrash(fullPath)) || deleteFile(File(fullPath))
    }

    override fun renameFile(srcPath: String, dstPath: String): Boolean {
        val dst = File(dstPath)
        if (dst.exists()) deleteFile(dst)
        val ok = File(srcPath).renameTo(dst)
        if (ok) onFileMoved(srcPath, dstPath)
        return ok
    }

    fun isInsideVolume(le: ListEntry): Boolean {
        val path = le.path2
        val root = findVolumeRoot(path)
        // The volume's trash root itself does not count as inside it.
        return root != null && MediaUtils.isSubPath(root, path) && root != path
    }

    fun isNotUnderVolume(le: ListEntry): Boolean {
        var path = le.path2
        // "/mnt/sdcard..." is checked as "/sdcard..."
        if (path.startsWith("/mnt/sdcard")) path = path.substring(4)
        val root = findVolumeRoot(path)
        return root != null
                && !MediaUtils.isSubPath(root, path)
    }

    protected open fun deleteFile(f: File): Boolean =
        if (!f.delete()) false else {
            deleteMediaEntry(f.absolutePath)
            if (fileExtensionLowerCase(f.name) == "zip") ArchiveOpener.onFileDeleted(f.absolutePath)
            true
        }

    fun restoreFromTrash(le: ListEntry): Boolean {
        val path = le.path2
        val vol = app.volumeForPath(path) ?: return false
        val trashRoot = vol.trashPath ?: return false
        if (!MediaUtils.isSubPath(trashRoot, path)) return false
        val rel = path.substring(trashRoot.length)

        val t = File(vol.mountPath + rel)
        if (!moveFile(trashRoot, File(path), t, 0, true)) {
            App.log("Can't recover file from trash: $path")
            return false
        }
        // After a restore, now-empty parent directories inside the trash are removed up to and
        // including the trash root; delete fails on non-empty directories, which ends the walk.
        var dir: File? = File(path)
        while (true) {
            dir = dir?.parentFile
            if (dir == null || !dir.delete()) break
            if (dir.absolutePath == trashRoot) break
        }
        return true
    }

    private class MountReceiver(private val app: App) : BroadcastReceiver() {

        private fun updateVolumeState(v: MountPoint, isVolumeMounted: Boolean) {
            v.isMounted = isVolumeMounted
            v.updateSizes(null)
            app.browser?.let {
                for (p in it.paneManager.panes)
                    p.onVolumeChanged(v)
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            // Only file: scheme intents carry a mount path; others are ignored.
            val mountPath = intent.data?.takeIf { it.scheme == ContentResolver.SCHEME_FILE }?.encodedPath ?: return
            val isVolumeAdded = intent.action == Intent.ACTION_MEDIA_MOUNTED
            val vol = findVolume(mountPath)
            // A newly mounted volume that is not yet known is looked up by fresh detection and
            // added only if a volume with the exact mount path is found.
            if (vol == null && isVolumeAdded) {
                val newVol = VolumeDetector.listVolumes(app).find { it.mountPath == mountPath }
                if (newVol != null) {
                    volumes.add(newVol)
                    updateVolumeState(newVol, true)
                }
            }
            if (vol != null) updateVolumeState(vol, isVolumeAdded)
        }
    }

    companion object {
        lateinit var instance: LocalFileSystem2
            private set

        fun fileSystemFor(path: String, forWrite: Boolean = false): BaseFileSystem {
            var fs: BaseFileSystem? = StorageFrameworkFileSystem.findFileSystem(path)
            // The root file system is chosen only for writes, with root access enabled, when the
            // path is not writable and its volume is a root volume; otherwise the local instance
            // is used.
            if (fs == null && forWrite && instance.app.settings.rootAccess.isSu) {
                if (!File(path).canWrite()) {
                    findVolumeFor(path)?.let { if (it.isRoot) fs = instance.app.rootFileSystem }
                }
            }
            return fs ?: instance
        }

        lateinit var volumes: MutableList<MountPoint>

        fun findVolume(mount: String): MountPoint? {
            for (v in volumes)
                if (v.mountPath == mount) return v
            return null
        }

        fun findVolumeFor(fullPath: String): MountPoint? =
            MountPoint.Companion.findMount(fullPath, volumes)

        /**
         * Iterative walk with an explicit stack avoids recursion depth limits; unreadable
         * directories contribute nothing.
         */
        fun calculateSize(dir: String): Long {
            val stack = Stack<String>()
            stack.push(dir)
            var totalSize: Long = 0

            while (!stack.isEmpty()) {
                val currentPath = stack.pop()
                val content = File(currentPath).list()
                if (content != null) for (child in content) {
                    val path = "$currentPath/$child"
                    val godson = File(path)
                    if (!godson.isDirectory) totalSize += godson.length() else stack.push(path)
                }
            }

            return totalSize
        }

        /**
         * Must run before instance, volumes or fileSystemFor are used, since both are lateinit.
         */
        fun init(app: App) {
            volumes = VolumeDetector.listVolumes(app).toMutableList()

            val mountEvent = MountReceiver(app)
            val mountEventFilter = IntentFilter()
            mountEventFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
            mountEventFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            mountEventFilter.addAction(Intent.ACTION_MEDIA_EJECT)
            mountEventFilter.addDataScheme(ContentResolver.SCHEME_FILE)
            app.registerReceiver(mountEvent, mountEventFilter)

            instance = LocalFileSystem2(app)
        }
    }
}
