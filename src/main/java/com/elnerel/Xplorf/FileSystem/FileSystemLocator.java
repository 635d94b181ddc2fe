/*
 * Turns a URI or uid string into a resolved ListEntry, plus the label, type text and icon to show
 * for it. The constructor picks a file system by scheme and asks it to resolve the URI. A
 * server-backed entry then overrides the icon, label and type. All fields are final and set once
 * in the constructor, while the Companion exposes the scheme list and a check for non-local uids.
 */
package com.elnerel.Xplorf.FileSystem;

import android.net.Uri;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.FileSystem.ftp.FtpFileSystem;
import com.elnerel.Xplorf.FileSystem.lan.LanFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry;
import com.elnerel.Xplorf.FileSystem.net.ServerEntry;
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystem;
import com.elnerel.Xplorf.storage.MountPoint;
import com.selrevan.util.CommonUtilsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FileSystemLocator {
    public static final Companion Companion = new Companion(null);
    /**
     * These are the same four schemes the constructor accepts; any other scheme makes the
     * constructor throw.
     */
    private static final String[] SCHEMES = new String[]{"file", "cloud", "smb", "ftp"};
    private final ListEntry entry;
    private final int iconRes;
    private final String typeName;
    private final String displayName;

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getTypeName() {
        return this.typeName;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final ListEntry getEntry() {
        return this.entry;
    }

    /**
     * The app argument is only null-checked, not used; the uid goes to Uri.parse unchanged.
     */
    private static Uri parseUid(App app, String uid) {
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(uid, "uid");
        Uri uri = Uri.parse(uid);
        Intrinsics.checkNotNullExpressionValue(uri, "Uri.parse(uid)");
        return uri;
    }

    public FileSystemLocator(App app, Uri uri) throws Exception {
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(uri, "uri");
        String scheme = uri.getScheme();
        String serverName = null;
        int icon = 0;
        BaseFileSystem fileSystem;
        String label;
        String type;
        if (scheme == null || scheme.equals("file")) {
            type = app.getString(R.string.TXT_FILE);
            fileSystem = LocalFileSystem2.Companion.fileSystemFor(CommonUtilsKt.getPathNotNull(uri), true);
            MountPoint mountPoint = app.findMountPoint(CommonUtilsKt.getPathNotNull(uri));
            if (mountPoint != null) {
                icon = mountPoint.getIcon();
                label = mountPoint.getLabel();
            } else {
                label = null;
            }
        } else {
            switch (scheme) {
                case "ftp": {
                    FtpFileSystem ftpFileSystem = app.getFtpFileSystem();
                    fileSystem = ftpFileSystem;
                    label = ftpFileSystem.getDisplayName();
                    type = null;
                    icon = R.drawable.le_server_saved;
                    break;
                }
                case "smb": {
                    LanFileSystem lanFileSystem = app.getSmbFileSystem();
                    fileSystem = lanFileSystem;
                    label = lanFileSystem.getDisplayName();
                    type = null;
                    icon = R.drawable.le_server_saved;
                    break;
                }
                // Cloud leaves icon 0 and label and type null unless the resolved entry is a
                // server provider.
                case "cloud":
                    fileSystem = app.getCloudFileSystem();
                    label = null;
                    type = null;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported scheme: " + scheme);
            }
        }

        this.entry = fileSystem.resolveUri(uri);
        // This runs after the scheme branch, so a server-backed entry wins: its server gives the
        // icon and label. The type becomes the HTTP server info name, or null for any other server
        // kind or missing info, replacing the type set above.
        if (this.entry instanceof ServerFileSystem.ServerProvider) {
            icon = ((ServerFileSystem.ServerProvider) this.entry).getServer().getIconRes();
            label = ((ServerFileSystem.ServerProvider) this.entry).getServer().getDisplayName();
            ServerEntry server = ((ServerFileSystem.ServerProvider) this.entry).getServer();
            HttpEntry httpEntry = (HttpEntry) (!(server instanceof HttpEntry) ? null : server);
            if (httpEntry != null) {
                HttpEntry.ServerInfo serverInfo = httpEntry.getServerInfo();
                if (serverInfo != null) {
                    serverName = serverInfo.getDisplayName();
                }
            }
            type = serverName;
        }
        this.iconRes = icon;
        this.typeName = type;
        this.displayName = label;
    }

    public FileSystemLocator(App app, String uid) throws Exception {
        this(app, parseUid(app, uid));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String[] getSchemes() {
            // Returns the shared array itself, so a write to it changes the list every later
            // caller sees.
            return FileSystemLocator.getSchemes();
        }

        public final boolean isNonLocalUid(String str) {
            Intrinsics.checkNotNullParameter(str, "uid");
            Uri uri = Uri.parse(str);
            Intrinsics.checkNotNullExpressionValue(uri, "Uri.parse(uid)");
            String str2 = uri.getScheme();
            return str2 != null && !str2.equals("file");
        }
    }

    public static final String[] getSchemes() {
        return SCHEMES;
    }
}
