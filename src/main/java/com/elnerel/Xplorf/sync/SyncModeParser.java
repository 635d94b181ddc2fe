/*
 * Turns a stored name back into a FileSyncTask.SyncMode for the task's mode store: null gives
 * null, and a name matching no constant makes valueOf throw IllegalArgumentException.
 */
package com.elnerel.Xplorf.sync;

final class SyncModeParser extends kotlin.jvm.internal.Lambda<FileSyncTask.SyncMode> implements kotlin.jvm.functions.Function1<String, FileSyncTask.SyncMode> {
    public static final SyncModeParser INSTANCE = new SyncModeParser();

    SyncModeParser() {
        super(1);
    }

    @Override
    public final FileSyncTask.SyncMode invoke(String str) {
        if (str != null) {
            return FileSyncTask.SyncMode.valueOf(str);
        }
        return null;
    }
}
