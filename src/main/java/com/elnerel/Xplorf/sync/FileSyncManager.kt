/*
 * Holds the sync tasks read from settingsDb, schedules each through WorkManager, and passes every
 * callback on to its registered listeners. Starting and cancelling a task go as Intents to
 * SyncService. Edits are saved to the store first, and the task is scheduled again only when the
 * save succeeds.
 */
package com.elnerel.Xplorf.sync

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import androidx.work.WorkManager
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.DlnaFileSystem
import com.elnerel.Xplorf.FileSystem.FileSystemLocator
import com.elnerel.Xplorf.FileSystem.LocalFileSystem
import com.elnerel.Xplorf.FileSystem.ftp.FtpFileSystem
import com.elnerel.Xplorf.FileSystem.lan.LanFileSystem
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.entry.DirEntry

class FileSyncManager(private val app: App) : SyncTaskListener {

    private val syncStore = app.settingsDb

    /**
     * Read from the store once, when the manager is built. syncTasks hands out this same mutable
     * list, typed as a read-only List.
     */
    private val tasks = syncStore.getSyncTasks().toMutableList()

    val syncTasks: List<FileSyncTask> get() = tasks

    private val workManager = WorkManager.getInstance(app)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below workManager, which scheduleTask uses. A task with no logs gets a null lastResult.
     */
    init {
        // Load the last result of each task and schedule it
        tasks.forEach { t ->
            t.lastResult = syncStore.getSyncLogs(t.id, true).lastOrNull()
            scheduleTask(t, false)
        }
    }

    /**
     * A LinkedHashSet ignores a second add of the same listener and calls listeners in the order
     * they were added.
     */
    val listeners = LinkedHashSet<SyncTaskListener>()


    override fun onSyncProgress(task: FileSyncTask) {
        listeners.forEach { it.onSyncProgress(task) }
    }

    override fun onSyncStarted(task: FileSyncTask) {
        listeners.forEach { it.onSyncStarted(task) }
    }

    override fun onSyncFinished(task: FileSyncTask) {
        listeners.forEach { it.onSyncFinished(task) }
    }

    override fun onSyncFailed(task: FileSyncTask) {
        listeners.forEach { it.onSyncFailed(task) }
    }

    /**
     * Only adds the task to memory and notifies listeners; nothing is saved or scheduled here.
     */
    fun addTask(task: FileSyncTask) {
        tasks.add(task)
        onSyncStarted(task)
    }

    /**
     * Does nothing while the task runs. Otherwise it sends "add_task" with task_id and sync_mode
     * extras.
     */
    fun startTaskWithMode(task: FileSyncTask, mode: SyncTrigger) {
        if (!task.isRunning) {
            startSyncService("add_task", task.id) { putExtra("sync_mode", mode) }
        }
    }

    fun cancelTask(task: FileSyncTask) {
        if (task.isRunning) {
            startSyncService("cancel_task", task.id) { this }
        }
    }

    fun setTaskProgress(taskId: Long, logId: Long) {
        syncStore.deleteSyncLog(taskId, logId)
    }

    /**
     * Applies only to saved tasks: it saves and reschedules them, then deletes the task's stored
     * sync files.
     */
    fun restartTask(task: FileSyncTask) {
        if (task.hasId()) {
            updateTask(task)
            syncStore.deleteSyncFilesForTask(task.id)
        }
    }

    /**
     * A running task is refused with a toast. Otherwise its unique work is cancelled and it is
     * dropped from the list. A saved task is also deleted from the store and its id set to -1.
     * Listeners then get onSyncFailed.
     */
    fun removeTask(task: FileSyncTask) {
        if (task.isRunning) {
            app.showToast("Can't remove running task")
            return
        }
        workManager.cancelUniqueWork(task.workName)
        tasks.remove(task)

        if (task.hasId()) {
            syncStore.deleteSyncTask(task.id)
            task.id = -1
            app.onSyncTasksChanged()
        }
        onSyncFailed(task)
    }



    /**
     * On API 24 and above, logs and toasts the DATA column of the first row of each triggered
     * content URI, then cancels job 20000.
     */
    class TestJob : JobService() {
        override fun onStartJob(params: JobParameters): Boolean {
            App.log("onStartJob")

            val app = application as App
            if (Build.VERSION.SDK_INT >= 24) {
                params.triggeredContentUris?.forEach { uri ->
                    app.contentResolver.query(uri, null, null, null, null)?.use {
                        if (it.moveToNext()) {
                            val names = it.columnNames
                            val name = it.getString(it.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                            val path = it.getString(it.getColumnIndex(MediaStore.Images.Media.DATA))
                            App.log("uri: $path")
                            app.showToast("Changed $path")
                        }

                    }
                }
            }
            app.fileSyncManager.cancelScheduledJob()
            return true
        }

        override fun onStopJob(params: JobParameters): Boolean {
            return true
        }
    }

    /**
     * The name changes in memory either way. Only a saved task is stored, so an unsaved one always
     * returns true.
     */
    fun renameTask(task: FileSyncTask, name: String): Boolean {
        task.name = name
        return if (task.hasId()) updateTask(task) else true
    }

    /**
     * A null path throws IllegalStateException, and an entry that is not a DirEntry throws
     * Exception.
     */
    fun getFolder(s: String?): DirEntry {
        s ?: error("not set")
        val le = FileSystemLocator(app, s).entry
        return le as? DirEntry ?: throw Exception("$le is not folder")
    }

    /**
     * hasId() decides whether the store edits the task or inserts it. If saving fails, it returns
     * false and does nothing else.
     */
    fun updateTask(task: FileSyncTask): Boolean {
        val id = task.hasId()
        val success = syncStore.saveSyncTask(task, isEdit = id)

        if (success) {
            scheduleTask(task, true)
            app.onSyncTasksChanged()
            onSyncFinished(task)
        }
        return success
    }

    /** A task's settings were edited: a saved task is stored again, an unsaved one waits for Save. */
    fun onTaskChanged(task: FileSyncTask) {
        if (task.hasId()) updateTask(task)
    }

    fun scheduleTask(task: FileSyncTask, update: Boolean) {
        task.enqueueWork(workManager, update)
    }



    private fun cancelScheduledJob() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            val jss = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jss.cancel(20000)
        }
    }

    /**
     * The init lambda gets the Intent as its receiver and must return it, so cancelTask passes {
     * this }.
     */
    private fun startSyncService(action: String, id: Long, init: Intent.() -> Intent) {
        app.startService(Intent(action, null, app, SyncService::class.java).putExtra("task_id", id).init())
    }

    companion object {
        /**
         * An entry without serverInfo is not syncable.
         */
        fun isSyncableEntry(le: HttpEntry): Boolean = le.serverInfo?.isEnabled() ?: false
        /**
         * DLNA file systems and any type not listed are not syncable.
         */
        fun isSyncableFileSystem(fs: BaseFileSystem): Boolean = when (fs) {
            is DlnaFileSystem -> false
            is CloudFileSystem -> true
            is LanFileSystem -> true
            is FtpFileSystem -> true
            is LocalFileSystem -> true
            else -> false
        }
    }
}
