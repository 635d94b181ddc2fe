/*
 * A directory entry that is rebuilt from JSON and written back to it. Both directions share the
 * name and hidden keys through WifiEntryHelper. Each adds a has_children flag that decides whether
 * the entry can be expanded.
 */
package com.elnerel.Xplorf.FileSystem.wifi;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.entry.DirEntry;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiDirectory extends DirEntry {
    public static final DirectorySerializer serializer = new DirectorySerializer();

    public static final class DirectorySerializer {
        private DirectorySerializer() {
        }

        public final void writeJson(DirEntry de, JSONObject js, boolean external) throws JSONException {
            Intrinsics.checkNotNullParameter(de, "de");
            Intrinsics.checkNotNullParameter(js, "js");

            js.put("has_children", de.isExpandable());

            // The icon resource id is written as hex only for external output and only when it is
            // non-zero. The constructor does not read it back.
            if (external && (de.getOwnIconRes() != 0))
                js.put("icon_id", Integer.toHexString(de.getOwnIconRes()));

            WifiEntryHelper.instance.writeCommon(de, js);
        }
    }

    public WifiDirectory(BaseFileSystem fileSystem, JSONObject js) throws JSONException {
        super(fileSystem);
        Intrinsics.checkNotNullParameter(fileSystem, "fs");
        Intrinsics.checkNotNullParameter(js, "js");

        WifiEntryHelper.instance.readCommon(this, js);
        // optBoolean gives false when has_children is missing, so such directories are not
        // expandable.
        setExpandable(js.optBoolean("has_children"));
    }
}
