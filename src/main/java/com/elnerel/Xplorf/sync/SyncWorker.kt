package com.elnerel.Xplorf.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.elnerel.Xplorf.App
import com.selrevan.util.CancelStatus
import kotlinx.coroutines.runBlocking

/**
 * Scheduled run of a sync task, enqueued by FileSyncTask.enqueueWork with the task id under "id".
 */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val app = applicationContext as App
        val id = inputData.getLong("id", -1L)
        val task = app.fileSyncManager.syncTasks.find { it.id == id } ?: return Result.failure()
        // A task already running (started by hand) is left alone.
        if (task.isRunning) return Result.success()
        val cancelStatus = CancelStatus { isStopped }
        runBlocking {
            SyncEngine(app, SyncEngine.ScheduledTask(task, SyncTrigger.SCHEDULED), cancelStatus).run()
        }
        return Result.success()
    }
}
