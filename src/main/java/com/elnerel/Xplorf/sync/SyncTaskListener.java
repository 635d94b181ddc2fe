/*
 * Callbacks for the stages of a sync run, each given the FileSyncTask concerned.
 */
package com.elnerel.Xplorf.sync;

public interface SyncTaskListener {
    void onSyncFailed(FileSyncTask fileSyncTask);

    void onSyncFinished(FileSyncTask fileSyncTask);

    void onSyncProgress(FileSyncTask fileSyncTask);

    void onSyncStarted(FileSyncTask fileSyncTask);
}
