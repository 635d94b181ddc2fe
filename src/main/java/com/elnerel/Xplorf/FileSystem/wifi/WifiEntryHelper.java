/*
 * JSON helpers shared by Wi-Fi list entries. writeCommon and readCommon handle the keys that the
 * directory, file and package entries in this package all use. iconIds gives volume icons a fixed
 * position, so internal JSON can refer to an icon by index.
 */
package com.elnerel.Xplorf.FileSystem.wifi;

import com.elnerel.Xplorf.FileSystem.RootFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.SymbolicLinkFile;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiEntryHelper {
    public static final WifiEntryHelper instance = new WifiEntryHelper();
    // Volume icons that are written to JSON by their index in this list
    private static final ArrayList<Integer> iconIds;

    private WifiEntryHelper() {
    }

    public final void writeCommon(ListEntry le, JSONObject js) throws JSONException {
        Intrinsics.checkNotNullParameter(le, "le");
        Intrinsics.checkNotNullParameter(js, "js");

        js.put("n", le.getName2());

        // Busy entries are marked "hidden": true, and readCommon turns that flag back into busy.
        if (le.getBusy())
            js.put("hidden", true);

        // The "root" marker is written when either the entry's own file system or its resolved one
        // is a RootFileSystem.
        if ((le.getFileSystem() instanceof RootFileSystem)
                || (le.resolveFileSystem() instanceof RootFileSystem))
            js.put("fs", "root");

        // sym_link is written here but is not restored by readCommon.
        if (le instanceof SymbolicLinkFile)
            js.put("sym_link", ((SymbolicLinkFile) le).getTarget());
    }

    public final void readCommon(ListEntry le, JSONObject js) throws JSONException {
        Intrinsics.checkNotNullParameter(le, "le");
        Intrinsics.checkNotNullParameter(js, "js");

        // "n" is required; a missing name throws JSONException.
        String name = js.getString("n");
        Intrinsics.checkNotNullExpressionValue(name, "js.getString(JS_FILE_NAME)");

        le.setName(name);

        if (js.optBoolean("hidden"))
            le.setBusy(true);
    }

    public final ArrayList<Integer> getIconIds() {
        return iconIds;
    }

    static {
        // The order matters: icon_index values are positions in this list, so inserting or
        // reordering changes how existing JSON decodes. Position 0 is le_device.
        iconIds = CollectionsKt.arrayListOf(R.drawable.le_device, R.drawable.le_sdcard,
                R.drawable.le_sdcard_kitkat, R.drawable.le_usb);
    }
}
