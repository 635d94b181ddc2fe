/*
 * Android backup agent for the "config" shared preferences and the news.db database file.
 * getFilesDir points at the database folder, so the file helper finds news.db there. After a
 * restore, any non-empty startupPassword is removed from the preferences that
 * App.Companion.getPrefs returns.
 */
package com.elnerel.Xplorf.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.elnerel.Xplorf.App;

import java.io.File;
import java.io.IOException;

public final class DataBackupAgent extends BackupAgentHelper {
    // File backups are taken from the databases folder
    @Override
    public File getFilesDir() {
        File file = getDatabasePath("news.db");
        return file.getParentFile();
    }

    @Override
    public void onCreate() {
        addHelper("prefs", new SharedPreferencesBackupHelper(this, "config"));
        // The name is resolved against getFilesDir, which here is the database folder.
        addHelper("dbs", new FileBackupHelper(this, "news.db"));
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        App.Companion companion = App.Companion;
        companion.log("DataBackupAgent.onRestore");
        // The restore runs first, so the password check sees the restored values.
        super.onRestore(data, appVersionCode, newState);
        SharedPreferences prefs = companion.getPrefs(this);
        CharSequence pwd = prefs.getString("startupPassword", null);
        // A restored startup password is not kept
        if (pwd != null && pwd.length() != 0) {
            companion.log("Removing password from config");
            // apply saves the change asynchronously; missing or empty values are left as they are.
            prefs.edit().remove("startupPassword").apply();
        }
    }
}
