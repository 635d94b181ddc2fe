/*
 * Runs one file sync task between a source and a destination folder, walking both trees together
 * and recording each entry's outcome in a journal. run resolves both folders, loads the task's
 * stored per-path modification times into dbSyncData, and calls syncTree. syncTree pairs children
 * by name, asks decideAction what to do with each pair, and dispatches to copyFile, copyDir or
 * deleteEntry, and copyDir recurses back into syncTree. Stored records are marked checked as their
 * paths are visited, and unchecked ones are removed after the walk. In test mode the same
 * decisions are reported, but no file is written or deleted and settingsDb is not written.
 */
package com.elnerel.Xplorf.sync

import android.app.Notification
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.selrevan.util.CancelStatus
import com.selrevan.util.closeSliently
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.SettingsDb
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.sync.FileSyncTask.SyncMode
import com.elnerel.Xplorf.sync.SyncResult.FileAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.max

/**
 * One instance serves a single run, since dbSyncData, the journal and the lateinit roots are
 * filled during run and never reset.
 */
class SyncEngine(private val app: App, scheduledTask: ScheduledTask, private val cancelStatus: CancelStatus) {
    private val journalReporter = JournalReporter()
    private val reporter : SyncReporter = journalReporter

    init {
        journalReporter.result.syncMode = scheduledTask.mode
    }

    private val syncManager = app.fileSyncManager
    /**
     * A single 64 KiB copy buffer is reused by every copyFile call, which works because copies run
     * one after another.
     */
    private val buffer = ByteArray(64 * 1024)
    private val testMode = scheduledTask.mode == SyncTrigger.TEST
    val task = scheduledTask.task

    private val db = app.settingsDb
    /**
     * Holds the task's stored records keyed by relative path. The source entry and the destination
     * entry at the same relative path share one record, which holds a time for each side.
     */
    private val dbSyncData: MutableMap<String, SettingsDb.SyncFile> = LinkedHashMap()
    
    class ScheduledTask(
        val task: FileSyncTask,
        val mode: SyncTrigger
    ) {
    }


    private class JournalReporter : SyncReporter {
        /**
         * The id stays -1 unless run stores the log outside test mode.
         */
        val result = SyncResult(-1L, JSONObject())
        private var copiedBytes = 0L
        private val fileResults = ArrayList<SyncResult.FileResult>()

        override fun logMessage(msg: String) {
            // Only the last message is kept, so a later failure overwrites an earlier one.
            result.failure = msg
        }

        override fun finish() {
            result.endTime = System.currentTimeMillis()
            result.files = fileResults
            result.copySize = copiedBytes
            result.updateFailedState()
        }

        override fun report(file: SyncEntry, status: FileAction, msg: String?) {
            record(file.toString(), status, msg)

            // Only file copies add to the byte total, and sizes of 0 or below are ignored.
            // Test-mode copies are counted too, because copyFile still reports COPY there.
            if (status == FileAction.COPY && !file.isDir) {
                val s = file.entry.size
                if (s > 0)
                    copiedBytes += s
            }
        }

        override fun record(file: String, status: FileAction, msg: String?) {
            fileResults.add(SyncResult.FileResult(file, status, msg))
        }

        override fun start() {
            result.startTime = System.currentTimeMillis()
        }
    }


    private interface SyncReporter {
        fun report(file: SyncEntry, status: FileAction, msg: String?)
        fun record(file: String, status: FileAction, msg: String?)
        fun logMessage(msg: String)
        fun start()
        fun finish()
    }


    companion object SyncLogger {
        private fun log(message: () -> String) {
            App.log("File sync: " + message())
        }
    }


    private enum class SyncAction {IGNORE, COPY_SRC_DIR, COPY_SRC_FILE, COPY_DST_FILE, DELETE_SRC, CONFLICT}

    private class SyncEntry(
        val entry: ListEntry,
        val relativePath: String,
        val dbFile: SettingsDb.SyncFile?,
        val isDst: Boolean
    ) {
        /**
         * The stored time for this entry's own side, or null when no record exists.
         */
        val lastModified = dbFile?.let { if (!isDst) it.srcModifyTime else it.dstModifyTime }

        val isDir: Boolean
            get() = entry.isSelectable

        /**
         * With no record the stored time is null, so a new entry always counts as modified.
         */
        val isModified: Boolean
            get() = entry.lastModified.let { it != lastModified }

        fun isNew(): Boolean = dbFile == null

        fun typeName(): String = if (isDir) "dir" else "file"

        override fun toString(): String = if (isDir) "$relativePath/" else relativePath
    }

    /**
     * Both roots are set in run before syncTree starts, and entryPath reads them to build relative
     * paths.
     */
    lateinit var source: DirEntry
    lateinit var destination: DirEntry

    suspend fun run() {
        task.isRunning = true
        task.lastResult = journalReporter.result
        syncManager.updateTask(task)

        try {
            reporter.start()
            // Any exception in this block, including the InterruptedException thrown on cancel, is
            // caught below and becomes the result's failure message.
            withContext(Dispatchers.IO) {
                db.getSyncFiles(task.id).forEach { dbSyncData[it.relativePath] = it }

                try {
                    source = syncManager.getFolder(task.source)
                } catch (e: Exception) {
                    throw Exception("Invalid source: " + e.messageOrClassName)
                }

                try {
                    destination = syncManager.getFolder(task.destination)
                } catch (e: Exception) {
                    throw Exception("Invalid destination: " + e.messageOrClassName)
                }

                syncTree(source, destination, true)
                if (!testMode) {
                    // A record stays unchecked if syncMaps never visited its path on this run, or
                    // if it was reset after a successful delete. Such records are dropped so the
                    // next run treats the path as new.
                    val deleted = dbSyncData.values.filter {!it.checked }
                    if (deleted.isNotEmpty()) {
                        log { "Remove DB paths: " + deleted.joinToString { it.relativePath } }
                        db.deleteSyncFiles(task.id, deleted)
                    }
                }
            }
        } catch (e: Exception) {
            reporter.logMessage(e.messageOrClassName)
            log { e.messageOrClassName }
        }

        reporter.finish()

        if (!testMode)
            journalReporter.result.id = db.addSyncLog(task.id, journalReporter.result)

        try {
            // Keeps the task marked running for at least 500 ms in total, for example a 200 ms run
            // waits 300 ms. The finally block clears the flag even if this suspension is
            // cancelled.
            delay(max(0L, 500L - journalReporter.result.duration))
        } finally {
            task.isRunning = false
            syncManager.updateTask(task)
        }
    }

    fun createNotification(cancelIntent: PendingIntent): Notification {
        val b = NotificationCompat.Builder(app, "sync")
        b.setSmallIcon(R.drawable.op_refresh)
        b.setContentTitle(app.getString(R.string.file_sync))
        b.setContentText(task.name)
        // Zero max and progress with the indeterminate flag give a spinner, because no file count
        // is known in advance.
        b.setProgress(0, 0, true)
        b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        b.setCategory(NotificationCompat.CATEGORY_PROGRESS)

        b.addAction(android.R.drawable.ic_delete, app.getString(R.string.cancel), cancelIntent)
        b.setOngoing(true)
        return b.build()
    }

    private fun decideAction(src: SyncEntry, dst: SyncEntry?): Pair<SyncAction, String?> {
        if (dst == null) {
            // No record means the entry appeared since the last run, so it is copied whatever the
            // mode.
            if (src.isNew()) return if (src.isDir) SyncAction.COPY_SRC_DIR to "new dir" else SyncAction.COPY_SRC_FILE to "new file"

            return when(task.mode) {
                // The entry had a record but its counterpart is gone, so the counterpart's side
                // deleted it. In the reverse pass "src" is the destination entry, so the deletion
                // then happens on the destination.
                SyncMode.BIDIRECTIONAL -> SyncAction.DELETE_SRC to "deleted at other side"
                SyncMode.SRC_TO_DST_FULL_SYNC -> return if (src.isDir) SyncAction.COPY_SRC_DIR to "dir is missing"
                    else SyncAction.COPY_SRC_FILE to "file is missing"
                else -> when {
                    src.isDir -> SyncAction.IGNORE to "dir was deleted"
                    src.isModified -> SyncAction.COPY_SRC_FILE to "file is modified"
                    else -> SyncAction.IGNORE to "file was deleted"
                }
            }
        }

        if (src.isDir != dst.isDir) return SyncAction.CONFLICT to "source is ${src.typeName()}, destination is ${dst.typeName()}"
        // Matching directories are always descended into, and their times are never compared.
        if (src.isDir) return SyncAction.COPY_SRC_DIR to null

        if (task.mode == SyncMode.BIDIRECTIONAL) {
            // When both sides have an entry of equal modification time but neither has a database record, the
            // pair is treated as already in sync. It is skipped, and the skip branch in syncMaps
            // then records it, so the next run has a baseline and copies neither side.
            val isReconnect = src.isNew() && dst.isNew() && src.entry.lastModified == dst.entry.lastModified
            if (isReconnect) return SyncAction.IGNORE to "reconnecting"

            // The destination wins when only it changed. When both changed, the destination wins
            // only if it is strictly newer. On equal time, or a newer source, the source copy
            // is taken below.
            if (dst.isModified && (!src.isModified || dst.entry.lastModified > src.entry.lastModified)) {
                val msg = if (dst.isNew()) "1st sync" else "file is modified"
                return SyncAction.COPY_DST_FILE to msg
            }
        }

        // Example with stored times of 100: a source at 150 and a destination still at 100 give
        // COPY_SRC_FILE. Outside BIDIRECTIONAL, a destination-only change is never copied back.
        if (src.isModified) {
            val s = if (dst.isNew()) "1st sync" else "file is modified"
            return SyncAction.COPY_SRC_FILE to s
        }
        return SyncAction.IGNORE to null
    }

    private fun copyDir(src: SyncEntry, dst: SyncEntry?, parent: DirEntry, relPath: String?) {
        // An existing counterpart is reused, and otherwise a directory is created under parent.
        var dstEntry = dst?.entry as? DirEntry
        if (dstEntry != null)
            reporter.report(src, FileAction.SYNC, relPath)
        else {
            dstEntry = if (!testMode) parent.fileSystem.createDirectory(parent, src.entry.name2)
                else DirEntry(parent.fileSystem)
            dstEntry.parent = parent
            dstEntry.pathPrefix = parent.path2
            dstEntry.name = src.entry.name2
            reporter.report(src, FileAction.CREATE, relPath)
        }
        // When the counterpart had to be created, it is known to be empty, so only one side is
        // listed.
        syncTree(src.entry as DirEntry, dstEntry, dst != null)

        if (src.isNew() && !testMode)
            // Directories get a record with zero times, because decideAction never compares
            // directory times. The record only marks the path as known. The final flag mirrors
            // updateDbRecord, where it is true when a record already exists.
            db.saveSyncFile(task.id, SettingsDb.SyncFile(src.relativePath, 0, 0), false)
    }

    private fun copyFile(src: SyncEntry, parent: DirEntry, relPath: String?)  {
        val se = src.entry
        check(!se.isSelectable)
        if (testMode) {
            reporter.report(src, FileAction.COPY, relPath)
            return
        }
        var success = false
        var f: FileEntry? = null
        // Failures in openStream or createNewOutputStream are not caught here and end the whole
        // run through run's handler. Only failures during the copy itself are reported per file.
        se.openStream().use { input ->
            val output = parent.fileSystem.createNewOutputStream(parent, se.name2, se.size, 0L + se.lastModified)
            try {
                BaseFileSystem.copyStream(input, output, buffer)
                // When the output stream cannot return the created entry, f stays null and
                // updateDbRecord uses the source time for both sides.
                f = if (output is BaseFileSystem.NewEntryStream) output.toEntry() else {
                    output.close()
                    null
                }
                success = true
            } catch (e: Exception) {
                output.closeSliently()
                reporter.report(src, FileAction.ERROR, e.messageOrClassName)
            }
        }
        if (!success)
            // On a failed copy the record is left unchanged, so the file still counts as modified
            // next run.
            return

        updateDbRecord(src, f)
        reporter.report(src, FileAction.COPY, relPath)
    }

    private fun deleteEntry(e: ListEntry, isDst: Boolean, relPath: String?): Boolean {
        // Directory contents are deleted first, depth first, and child records carry no reason
        // text. A directory that cannot be listed skips this step and goes straight to its own
        // delete.
        if (e.isSelectable && !testMode) {
            val dir = e as DirEntry
            if (dir.resolveFileSystem().canList(dir)) {
                val fs = dir.fileSystem
                for (child in fs.listChildren(BaseFileSystem.DirListing(dir))) {
                    deleteEntry(child, isDst, null)
                }
            }
        }

        // Test mode counts every delete as successful without touching the file system.
        val deleted = testMode || e.resolveFileSystem().delete(e, false)
        val path = entryPath(e, isDst).let { if (e.isSelectable) "$it/" else it }
        if (deleted)
            reporter.record(path, FileAction.DELETE, relPath)
        else reporter.record(path, FileAction.ERROR, "Failed to delete")
        return deleted
    }

    private fun makeEntry(e: ListEntry, isDst: Boolean): SyncEntry {
        val relativePath = entryPath(e, isDst)
        val dbFile = dbSyncData[relativePath]
        return SyncEntry(e, relativePath, dbFile, isDst)
    }

    private fun entryPath(e: ListEntry, isDst: Boolean): String {
        val fs = e.fileSystem
        val root = if (isDst) destination else source
        // The result is the path below the side's own root plus the name, so both sides produce
        // the same key for corresponding entries.
        return fs.getRelativePath(e, root) + e.name2
    }

    private fun syncMaps(a: Map<String, SyncEntry>, b: MutableMap<String, SyncEntry>?, parentA: DirEntry, parentB: DirEntry) {
        a.values.forEach { entry ->
            entry.dbFile?.checked = true
            // Removing the match from b leaves b holding only entries that have no counterpart in
            // a. syncTree handles those leftovers afterwards.
            val other = b?.remove(entry.entry.name2)
            val (action, s) = decideAction(entry, other)
            when (action) {
                SyncAction.IGNORE -> {
                    reporter.report(entry, FileAction.SKIP, s)
                    // A skipped entry without a record gets one now, which sets the baseline for
                    // the next run. When there is no counterpart, both stored times come from this
                    // entry.
                    if (entry.isNew() && !testMode) updateDbRecord(entry, other?.entry)
                }
                SyncAction.COPY_SRC_FILE -> copyFile(entry, parentB, s)
                SyncAction.COPY_DST_FILE -> copyFile(other!!, parentA, s)
                SyncAction.COPY_SRC_DIR -> copyDir(entry, other, parentB, s)
                // After a successful delete the record is unchecked again, so run purges it.
                SyncAction.DELETE_SRC -> if (deleteEntry(entry.entry, entry.isDst, s)) entry.dbFile?.checked = false
                SyncAction.CONFLICT -> reporter.report(entry, FileAction.ERROR, s)
            }
        }
    }

    private fun syncTree(a: DirEntry, b: DirEntry, bothSides: Boolean) {
        // Cancellation is checked once per directory, so a large file copy in progress is not
        // interrupted.
        if (cancelStatus.isCancelled)
            throw InterruptedException(app.getString(R.string.canceled))

        val fs1 = a.fileSystem
        val list1 = fs1.listChildren(BaseFileSystem.DirListing(a, null, null, false, true))
        val list2 = if (bothSides) {
            val fs2 = b.fileSystem
            fs2.listChildren(BaseFileSystem.DirListing(b, null, null, false, true))
        } else null

        val tree1 = linkedMapOf<String, SyncEntry>()
        list1.forEach { e -> tree1[e.name2] = makeEntry(e, false) }

        var tree2: MutableMap<String, SyncEntry>? = null
        list2?.let {list ->
            val map2 = linkedMapOf<String, SyncEntry>()
            list.forEach { e -> map2[e.name2] = makeEntry(e, true) }
            tree2 = map2
        }

        syncMaps(tree1, tree2, a, b) // a -> b

        when(task.mode) {
            // Destination-only entries go through syncMaps again with the roles swapped and no
            // counterpart map, so copies land in a, the source side.
            SyncMode.BIDIRECTIONAL -> tree2?.takeIf { it.isNotEmpty() }?.let { syncMaps(it, null, b, a) } // b -> a
            // In full sync every destination-only entry is deleted. The message tells apart
            // entries the source once had, which have a record, from entries it never had.
            SyncMode.SRC_TO_DST_FULL_SYNC -> tree2?.let {
                it.values.forEach {e ->
                    val s = if (e.isDir) "dir" else "file"
                    val msg = if (e.isNew()) "unexpected $s for full sync" else "$s deleted at source"
                    deleteEntry(e.entry, e.isDst, msg)
                }
            }
            else -> Unit
        }
    }

    private fun updateDbRecord(src: SyncEntry, dst: ListEntry?) {
        val srcLen = src.entry.lastModified
        val dstLen = (dst ?: src.entry).lastModified
        // Each SyncFile stores source time then destination time. For a source entry at 1000
        // copied to a destination that ends up at 1002, the record is (1000, 1002). For a
        // destination entry in the reverse pass, the same values are stored as (1002, 1000).
        db.saveSyncFile(task.id, SettingsDb.SyncFile(src.relativePath, if (!src.isDst) srcLen else dstLen, if (src.isDst) srcLen else dstLen), src.dbFile != null)
    }
}
