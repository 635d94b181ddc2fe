/*
 * Keeps one coroutine job per sync task, keyed by task id, and runs the task's SyncEngine inside
 * it. onStartCommand starts or cancels these jobs, and each job's completion handler removes it
 * from the map. The service stays in the foreground while jobs remain and stops once the map is
 * empty.
 */
package com.elnerel.Xplorf.sync

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.elnerel.Xplorf.App
import com.selrevan.util.asCancelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs sync tasks on request of FileSyncManager: action "add_task" starts the task "task_id" in
 * the mode "sync_mode" (a SyncTrigger), "cancel_task" stops it. While a task runs the service is
 * in the foreground with the task's notification, whose cancel action sends "cancel_task".
 */
class SyncService : Service() {
    /**
     * SupervisorJob keeps one failed task from cancelling the others; Main confines jobs to the
     * main thread, where onStartCommand also runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val jobs = HashMap<Long, Job>()
    private val app: App get() = application as App

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getLongExtra("task_id", -1L) ?: -1L
        when (intent?.action) {
            "add_task" -> {
                val task = app.fileSyncManager.syncTasks.find { it.id == id }
                // A duplicate add_task for a task already running or tracked is ignored.
                if (task != null && !task.isRunning && id !in jobs) {
                    val mode = intent.getSerializableExtra("sync_mode") as? SyncTrigger ?: SyncTrigger.MANUAL
                    startTask(task, mode)
                }
            }
            "cancel_task" -> jobs[id]?.cancel()
        }
        // The service also stops after a skipped add or a cancel for an unknown id;
        // stopSelf(startId) does nothing if a later start arrived.
        if (jobs.isEmpty()) stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun startTask(task: FileSyncTask, mode: SyncTrigger) {
        val job = scope.launch {
            val engine = SyncEngine(app, SyncEngine.ScheduledTask(task, mode), coroutineContext.asCancelStatus())
            // Request code task.id.toInt() keeps each task's cancel PendingIntent distinct.
            val cancelIntent = PendingIntent.getService(app, task.id.toInt(),
                Intent("cancel_task", null, app, SyncService::class.java).putExtra("task_id", task.id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            startForeground(NOTIFICATION_ID, engine.createNotification(cancelIntent))
            app.fileSyncManager.onSyncStarted(task)
            engine.run()
        }
        jobs[task.id] = job
        job.invokeOnCompletion {
            // The completion handler may run on any thread, so the map update is posted back to
            // Main.
            scope.launch {
                jobs.remove(task.id)
                if (jobs.isEmpty()) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancels every running task job.
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val NOTIFICATION_ID = 3001
    }
}
