/*
 * Holds one mount point of the running system and parses /proc/mounts into a list of them.
 * readMounts, reached statically or through Companion, reads the file line by line and keeps lines
 * whose options field starts with "ro" or "rw". It returns the entries sorted by
 * MountDirLengthComparator, so the longest directory paths come first.
 */
package com.elnerel.Xplorf.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MountEntry {
    public static final Companion Companion = new Companion(null);
    private final String device;
    /**
     * Mount directory, with the root "/" stored as the empty string.
     */
    private final String dir;
    private final String fsType;
    /**
     * True when the options field begins with "ro".
     */
    private final boolean readOnly;

    public MountEntry(String device, String dir, String fsType, boolean readOnly) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(device, "device");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dir, "dir");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fsType, "fsType");
        this.device = device;
        this.dir = dir;
        this.fsType = fsType;
        this.readOnly = readOnly;
    }

    public final String getDevice() {
        return this.device;
    }

    public final String getDir() {
        return this.dir;
    }

    public final String getFsType() {
        return this.fsType;
    }

    public final boolean isReadOnly() {
        return this.readOnly;
    }

    /** The mounts of /proc/mounts (for Kotlin callers, which can't reach the Companion field). */
    public static List<MountEntry> readMounts() {
        return Companion.readMounts();
    }

    public String toString() {
        return this.dir + " [device: " + this.device + ", fsType: " + this.fsType + ']';
    }

    public static final class Companion {
        private Companion() {
        }

        public final List<MountEntry> readMounts() {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
                ArrayList<MountEntry> mounts = new ArrayList<>(40);
                kotlin.text.Regex whitespace = new kotlin.text.Regex("\\s+");
                try {
                    for (String readLine = bufferedReader.readLine(); readLine != null; readLine = bufferedReader.readLine()) {
                        // Fields are separated by whitespace as device, directory, filesystem type
                        // and options; lines with fewer than four fields are skipped.
                        List<String> fields = whitespace.split(readLine, 0);
                        if (fields.size() >= 4) {
                            boolean readOnly;
                            // Only the start of the options field is checked, so "ro,relatime" is
                            // read-only and "rw,nosuid" writable; any other start skips the line.
                            if (kotlin.text.StringsKt.startsWith(fields.get(3), "ro", false)) {
                                readOnly = true;
                            } else if (!kotlin.text.StringsKt.startsWith(fields.get(3), "rw", false)) {
                                continue;
                            } else {
                                readOnly = false;
                            }
                            String dir = fields.get(1);
                            // The root becomes "", giving it length 0, so it sorts after every
                            // other mount.
                            if (kotlin.jvm.internal.Intrinsics.areEqual(dir, "/")) {
                                dir = "";
                            }
                            mounts.add(new MountEntry(fields.get(0), dir, fields.get(2), readOnly));
                        }
                    }
                } catch (Throwable th) {
                    // On any failure the reader is closed with that failure kept as primary, and
                    // the error is rethrown; only IOException is caught below.
                    kotlin.io.CloseableKt.closeFinally(bufferedReader, th);
                    throw th;
                }
                kotlin.io.CloseableKt.closeFinally(bufferedReader, null);
                // Example: /storage/emulated, /data and the root come back in that order, with
                // lengths 17, 5 and 0. Equal lengths keep their file order because the sort is
                // stable.
                return kotlin.collections.CollectionsKt.sortedWith(mounts, new MountDirLengthComparator<>());
            } catch (IOException e) {
                // A missing or unreadable file prints its stack trace and yields an empty list
                // instead of an exception.
                e.printStackTrace();
                return kotlin.collections.CollectionsKt.emptyList();
            }
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
