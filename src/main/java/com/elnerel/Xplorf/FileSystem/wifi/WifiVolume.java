/*
 * A storage volume entry exchanged as JSON. Writing goes through MountSerializer for space, label,
 * mount path and icon, plus an fs marker for root volumes. Reading builds a VolumeMount from those
 * keys and keeps both the raw fs string and the caller's sort index. An icon is written either as
 * a hex resource id for external output or as an index into WifiEntryHelper's icon list. Only the
 * index form is decoded on reading.
 */
package com.elnerel.Xplorf.FileSystem.wifi;

import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.RootFileSystem;
import com.elnerel.Xplorf.entry.VolumeEntry;
import com.elnerel.Xplorf.storage.MountPoint;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiVolume extends VolumeEntry {
    public static final VolumeSerializer serializer = new VolumeSerializer();
    private final int sortIndex;
    /**
     * Holds the raw "fs" value, or null when the key is missing or not a string.
     */
    private String fsName;

    public static final class VolumeSerializer {
        private VolumeSerializer() {
        }

        public final void writeJson(VolumeEntry ve, JSONObject js, boolean external) throws JSONException {
            Intrinsics.checkNotNullParameter(ve, "ve");
            Intrinsics.checkNotNullParameter(js, "js");

            VolumeMount.serializer.writeJson(ve.getVolume(), js, external);
            if (ve.getFileSystem() instanceof RootFileSystem)
                js.put("fs", "root");
        }
    }

    private static final class VolumeMount extends MountPoint {
        public static final MountSerializer serializer = new MountSerializer();

        public static final class MountSerializer {
            private MountSerializer() {
            }

            public final void writeJson(MountPoint v, JSONObject js, boolean external) throws JSONException {
                Intrinsics.checkNotNullParameter(v, "v");
                Intrinsics.checkNotNullParameter(js, "js");

                js.put("space_total", v.getTotalSpace());
                js.put("space_free", v.getFreeSpace());
                js.put("label", v.getLabel());
                js.put("mount", v.getMountPath());

                // Zero means no icon, and nothing is written. In internal output, an icon that is
                // not in the shared list is dropped, so it later decodes to the default device
                // icon.
                if (v.getIcon() != 0) {
                    if (external)
                        js.put("icon_id", Integer.toHexString(v.getIcon()));
                    else {
                        int idx = WifiEntryHelper.instance.getIconIds().indexOf(v.getIcon());
                        if (idx != -1)
                            js.put("icon_index", idx);
                    }
                }
            }
        }

        private VolumeMount(JSONObject js) throws JSONException {
            super(mountOf(js), js.optString("label"), iconOf(js), false, null, 24, null);
            // "mount" is required, the label falls back to an empty string, and the space values
            // default to 0.
            setTotalSpace(js.optLong("space_total"));
            setFreeSpace(js.optLong("space_free"));
        }

        private static String mountOf(JSONObject js) throws JSONException {
            Intrinsics.checkNotNullParameter(js, "js");
            String mount = js.getString("mount");
            Intrinsics.checkNotNullExpressionValue(mount, "js.getString(JS_MOUNT)");
            return mount;
        }

        /**
         * Maps icon_index back to a resource. For example, 2 gives le_sdcard_kitkat, while a
         * missing key (read as -1) or any index past 3 gives le_device.
         */
        private static int iconOf(JSONObject js) {
            int idx = js.optInt("icon_index", -1);

            List<Integer> i = WifiEntryHelper.instance.getIconIds();
            Integer res = ((idx >= 0) && (idx <= CollectionsKt.getLastIndex(i)))
                    ? i.get(idx)
                    : R.drawable.le_device;

            return res;
        }
    }

    public WifiVolume(BaseFileSystem fileSystem, JSONObject js, int sortIndex) throws JSONException {
        super(fileSystem, new VolumeMount(js), 0L);

        Intrinsics.checkNotNullParameter(fileSystem, "fs");
        Intrinsics.checkNotNullParameter(js, "js");
        this.sortIndex = sortIndex;

        // opt returns null for a missing key, and a non-string value is discarded as well.
        Object fs = js.opt("fs");
        this.fsName = (String) (fs instanceof String ? fs : null);
    }

    @Override
    public int getSortIndex() {
        return this.sortIndex;
    }

    public final String getFsName() {
        return this.fsName;
    }

    /**
     * Shows the mount's label rather than an entry name.
     */
    @Override
    public String getDisplayName() {
        return getVolume().getLabel();
    }
}
