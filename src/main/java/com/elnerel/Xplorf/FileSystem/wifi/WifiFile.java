/*
 * A file entry rebuilt from JSON through the nested serializer. The serializer layers size, time
 * and an optional MIME type over WifiEntryHelper's common keys. AppPackageEntry reuses the same
 * serializer for its file fields.
 */
package com.elnerel.Xplorf.FileSystem.wifi;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiFile extends FileEntry {
    public static final FileSerializer serializer = new FileSerializer();

    public static final class FileSerializer {
        private FileSerializer() {
        }

        public final void writeJson(ListEntry fe, JSONObject js, boolean external) throws JSONException {
            Intrinsics.checkNotNullParameter(fe, "fe");
            Intrinsics.checkNotNullParameter(js, "js");

            WifiEntryHelper.instance.writeCommon(fe, js);
            js.put("size", fe.getSize());
            js.put("time", fe.getLength());

            // mime is included only for external output and only when a type is known.
            if (external) {
                String mime = fe.getMimeType();
                if (mime != null)
                    js.put("mime", mime);
            }
        }

        public final void readJson(FileEntry fe, JSONObject js) throws JSONException {
            Intrinsics.checkNotNullParameter(fe, "fe");
            Intrinsics.checkNotNullParameter(js, "js");

            WifiEntryHelper.instance.readCommon(fe, js);

            // A missing size reads as -1 and a missing time as 0.
            fe.setSize(js.optLong("size", -1));
            fe.setTime(js.optLong("time"));
        }
    }

    public WifiFile(BaseFileSystem fileSystem, JSONObject js) throws JSONException {
        super(fileSystem);
        Intrinsics.checkNotNullParameter(fileSystem, "fs");
        Intrinsics.checkNotNullParameter(js, "js");

        serializer.readJson(this, js);
    }
}
