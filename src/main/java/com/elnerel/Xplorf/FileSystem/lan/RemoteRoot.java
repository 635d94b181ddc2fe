/*
 * Entry for a remote root whose icon is set from the constructor's type through setIconRes, with a
 * LevelItem connection that callers attach and read back.
 */
package com.elnerel.Xplorf.FileSystem.lan;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.MessageEntry;
import com.elnerel.Xplorf.entry.LevelItem;

public class RemoteRoot extends MessageEntry {
    /**
     * Stays null until setConnection is called.
     */
    private LevelItem connection;

    public RemoteRoot(BaseFileSystem fs, int type) {
        super(fs);
        setIconRes(type);
    }

    public final LevelItem getConnection() {
        return this.connection;
    }

    public final void setConnection(LevelItem connection) { this.connection = connection;}
}
