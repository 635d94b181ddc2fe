/*
 * Models one storage mount: its path, label, icon, mounted state, an empty flag, and the free and
 * total sizes that updateSizes fills in or zeroes. Subclasses change where these values come from.
 * StorageVolumeMount takes its primary flag and uuid from a StorageVolume, RootMount is an
 * always-mounted "/" measured on /data, and DocumentTreeMount reads its sizes through a document
 * tree URI with fstatvfs. Equality and hashing depend only on the mount path.
 * MountLookup.findMount returns the first mount in a collection that is "/" or for which
 * MediaUtils.isSubPath holds.
 */
package com.elnerel.Xplorf.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;

import com.selrevan.util.CloseablesKt;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.utils.MediaUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Collection;

public class MountPoint {
    private final String mountPath;
    /**
     * Set only by updateSizes: true when unmounted, or when the media helper counts zero entries
     * under the mount path.
     */
    private boolean empty;
    private long freeSpace;
    private final int icon;
    private final String label;
    private boolean mounted;
    private String path;
    private final String uuid;
    /**
     * Returned by isPrimary; it gates getTrashPath and the SDK rule in isRestricted.
     */
    private final boolean removable;
    private long totalSpace;

    /**
     * Kotlin-style companion holder; the null argument is the unused DefaultConstructorMarker.
     */
    public static final MountLookup Companion = new MountLookup(null);

    public MountPoint(String mountPath, String label, int icon, boolean removable, String uuid) {
        Intrinsics.checkNotNullParameter(mountPath, "mountPath");
        this.mountPath = mountPath;
        this.removable = removable;
        this.uuid = uuid;
        // The match is case-sensitive. A path such as "/mnt/usbotg/sda1" gets the USB icon
        // whatever icon was passed in.
        this.icon = (StringsKt.contains(mountPath, "/usbdisk", false) || StringsKt.contains(mountPath, "/usbotg", false)) ? R.drawable.le_usb : icon;
        // A null label falls back to the mount path, so the label, and therefore toString, is
        // never null.
        this.label = label != null ? label : mountPath;
    }

    // Default-arguments constructor: bit 8 defaults removable, bit 0x10 defaults uuid
    public MountPoint(String mountPath, String label, int icon, boolean removable, String uuid, int defaultsMask, DefaultConstructorMarker marker) {
        // RootMount passes 24, which is 8 | 0x10, so removable becomes false and uuid null no
        // matter what the caller passed.
        this(mountPath, label, icon, (defaultsMask & 8) != 0 ? false : removable,
                (defaultsMask & 0x10) != 0 ? null : uuid);
    }

    // Default-arguments bridge for updateSizes
    public static void updateSizesWithDefaults(MountPoint mountPoint, Function1 log, int defaultsMask, Object superMarker) {
        // A non-null marker always throws. When bit 1 of the mask is set, updateSizes runs without
        // a log callback.
        if (superMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateSizes");
        }
        mountPoint.updateSizes((defaultsMask & 1) != 0 ? null : log);
    }

    public final boolean isEmpty() {
        return this.empty;
    }

    public final long getFreeSpace() {
        return this.freeSpace;
    }

    public final int getIcon() {
        return this.icon;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getMountPath() {
        return this.mountPath;
    }

    @Override
    public boolean equals(Object other) {
        String mountPath = this.mountPath;
        MountPoint otherMount = (MountPoint) (!(other instanceof MountPoint) ? null : other);
        // A null or non-MountPoint argument compares the non-null mountPath with null and gives
        // false.
        return Intrinsics.areEqual(mountPath, otherMount != null ? otherMount.mountPath : null);
    }

    public final boolean isMounted() {
        return this.mounted;
    }

    public boolean isRestricted() {
        int sdk = Build.VERSION.SDK_INT;
        // API 21 to 29 inclusive, non-primary mounts only (the flag passed as removable is the primary flag).
        return 21 <= sdk && 29 >= sdk && !this.removable;
    }

    public final long getTotalSpace() {
        return this.totalSpace;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so the two stay consistent.
        return this.mountPath.hashCode();
    }

    /**
     * Only primary mounts have a trash folder: a "trash" sibling of path. If getParentPath gives
     * "/a" for "/a/b", the result is "/a/trash". A null path or no parent gives null.
     */
    public final String getTrashPath() {
        if (!this.removable) {
            return null;
        }
        String trash = this.path;
        if (trash != null) {
            String parent = CommonUtilsKt.getParentPath(trash);
            if (parent != null) {
                trash = parent + "/trash";
            } else {
                trash = null;
            }
        }
        return trash;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final boolean isPrimary() {
        return this.removable;
    }

    /**
     * RootMount overrides this. updateSizes uses it to measure /data and to skip the empty check.
     */
    public boolean isRoot() {
        return this.root;
    }

    public final void setFreeSpace(long value) {
        this.freeSpace = value;
    }

    public final void setMounted(boolean value) {
        this.mounted = value;
    }

    public final void setPath(String value) {
        this.path = value;
    }

    public final void setTotalSpace(long value) {
        this.totalSpace = value;
    }

    public void updateSizes(Function1<? super String, Unit> log) {
        if (log != null) {
            log.invoke("Updating size for " + this.mountPath);
        }
        boolean isMounted = this.mounted;
        boolean noEntries = true;
        if (isMounted) {
            String path = this.mountPath;
            if (isRoot()) {
                // The root mount is measured on /data, not on "/".
                path = "/data";
                if (log != null) {
                    log.invoke(" root, check on " + "/data");
                }
            }
            try {
                StatFs statFs = new StatFs(path);
                long blockSize = statFs.getBlockSizeLong();
                // Both sizes are block counts times the block size, for example 1,000,000 blocks
                // of 4096 bytes gives 4,096,000,000. Free space uses the blocks available to
                // applications.
                this.totalSpace = statFs.getBlockCountLong() * blockSize;
                this.freeSpace = statFs.getAvailableBlocksLong() * blockSize;
                if (log != null) {
                    log.invoke(" totalSpace: " + this.totalSpace + ", freeSpace: " + this.freeSpace);
                }
            } catch (Exception ex) {
                if (log != null) {
                    log.invoke(" exception: " + ex.getMessage());
                }
                // Any StatFs failure zeroes both sizes and leaves the empty flag as it was.
                this.freeSpace = 0;
                this.totalSpace = 0;
            }
            // Root mounts skip the entry count, so their empty flag keeps its previous value.
            if (!isRoot()) {
                // Empty only when the media helper counts exactly zero entries.
                this.empty = App.getInstance().getMediaHelper().countEntries(this.mountPath) != 0 ? false : noEntries;
                if (log != null) {
                    log.invoke(" is empty: " + this.empty);
                }
                return;
            }
            return;
        }
        if (log != null) {
            log.invoke(" notmounted, set to zero");
        }
        // An unmounted mount always reports zero sizes and counts as empty.
        this.freeSpace = 0;
        this.totalSpace = 0;
        this.empty = true;
    }

    @Override
    public String toString() {
        return this.label;
    }

    private boolean root;

    @TargetApi(Build.VERSION_CODES.N)
    public static final class StorageVolumeMount extends MountPoint {
        private final StorageVolume volume;

        public StorageVolumeMount(String mountPath, String label, int icon, StorageVolume volume) {
            // The primary flag and uuid come from the volume and are read before the null checks,
            // which must follow the super call.
            super(mountPath, label, icon, volume.isPrimary(), volume.getUuid());
            Intrinsics.checkNotNullParameter(mountPath, "mountPath");
            Intrinsics.checkNotNullParameter(label, "label");
            Intrinsics.checkNotNullParameter(volume, "storageVolume");
            this.volume = volume;
        }

        public final StorageVolume getVolume() {
            return this.volume;
        }
    }

    public static final class RootMount extends MountPoint {
        public RootMount() {
            // Mask 24 gives removable false and uuid null, so the root mount is not primary and
            // has no trash path.
            super("/", "Root", R.drawable.le_device, false, null, 24, null);
            // isRoot returns this flag, which makes updateSizes measure /data. The mount is marked
            // mounted from the start, so it is always measured.
            this.rootOnly = true;
            setMounted(true);
        }

        @Override
        public boolean isRoot() {
            return this.rootOnly;
        }

        private final boolean rootOnly;
    }

    public static final class DocumentTreeMount extends MountPoint {
        private final Context context;
        private final boolean documentApi;
        private final Uri treeUri;

        public DocumentTreeMount(Context context, String mountPath, String label, int icon, String uuid) {
            // The primary flag is false, so these mounts never get a trash path.
            super(mountPath, label, icon, false, uuid);
            Intrinsics.checkNotNullParameter(context, "ctx");
            Intrinsics.checkNotNullParameter(mountPath, "mountPath");
            this.context = context;
            this.documentApi = true;
            // The document id is the uuid followed by a colon, for example "ABCD-1234:". It serves
            // both as the tree id and as the document inside that tree.
            String docId = uuid + ':';
            this.treeUri = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", docId), docId);
        }

        @Override
        public boolean isRestricted() {
            // Always true for document-tree mounts, whatever the SDK range.
            return this.documentApi;
        }


        @Override
        public void updateSizes(Function1<? super String, Unit> log) {
            // Zeroed first so that any failure leaves zeros. The log is ignored, and the mounted
            // and empty flags are not touched.
            setFreeSpace(0);
            setTotalSpace(0);
            try {
                // A null descriptor leaves both sizes at zero.
                ParcelFileDescriptor fd = this.context.getContentResolver().openFileDescriptor(this.treeUri, "r");
                if (fd != null) {
                    Throwable failure = null;
                    try {
                        StructStatVfs vfs = Os.fstatvfs(fd.getFileDescriptor());
                        // Free space uses f_bfree, the count of free blocks, times the block size;
                        // total uses f_blocks.
                        setFreeSpace(vfs.f_bsize * vfs.f_bfree);
                        setTotalSpace(vfs.f_bsize * vfs.f_blocks);
                    } catch (Throwable t) {
                        failure = t;
                        // The failure is recorded so that the finally block hands it to closeWith
                        // with the descriptor. A rethrown Exception then ends in the outer catch,
                        // with the sizes still zero.
                        throw t;
                    } finally {
                        CloseablesKt.closeWith(fd, failure);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static final class MountLookup {
        private MountLookup() {
        }

        public MountLookup(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The first match in iteration order wins. A "/" mount matches any path, so placing it
         * before more specific mounts in vols hides them.
         */
        public final MountPoint findMount(String inFullPath, Collection<? extends MountPoint> vols) {
            Intrinsics.checkNotNullParameter(inFullPath, "inFullPath");
            Intrinsics.checkNotNullParameter(vols, "vols");
            // The match is case-sensitive: "/mnt/sdcard/DCIM" loses its first four characters and
            // becomes "/sdcard/DCIM", while other paths are used unchanged.
            String fp = (!StringsKt.startsWith(inFullPath, "/mnt/sdcard", false) ? inFullPath : inFullPath.substring(4));
            Intrinsics.checkNotNullExpressionValue(fp, "(this as java.lang.String).substring(startIndex)");
            for (MountPoint mp : vols) {
                String mountPath = mp.getMountPath();
                if (Intrinsics.areEqual(mountPath, "/") || MediaUtils.INSTANCE.isSubPath(mountPath, fp)) {
                    return mp;
                }
            }
            // No mount matched, so the caller gets null.
            return null;
        }
    }
}
