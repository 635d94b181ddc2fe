/*
 * Serves files and browser entries to other apps as content URIs under one authority, in three
 * forms: file/<path> for local files on a non-root volume, uid/<uid> with size and time as query
 * parameters, and le/<uid> for entries that createUri registered in an in-memory link table.
 * findEntry resolves a URI to a MetadataCursor, and getType, query and openFile build on it.
 * openFile chooses between a direct file descriptor, a pipe fed by ContentPipeWriter and a proxy
 * descriptor. Every access to the links map locks it, and idle links older than five minutes are
 * pruned when a link is added or cleanupLinks runs.
 */
package com.elnerel.Xplorf;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;

import androidx.core.content.ContextCompat;

import com.ralrevel.MimeTypes;
import com.elnerel.Xplorf.FileSystem.FileSystemLocator;
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.storage.MountPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FileContentProvider extends BaseFileProvider {
    public static final Companion Companion = new Companion(null);
    /**
     * These columns are returned when query gets no projection; the cursors built with a null
     * projection and a mask bit use them too.
     */
    private static final String[] DEFAULT_PROJECTION = {"_display_name", "_size", "mime_type", "_data"};

    /** The columns a query without projection gets (for Kotlin callers, which can't reach the Companion field). */
    public static String[] defaultProjection() {
        return DEFAULT_PROJECTION;
    }

    /** The entry uri stands for (for Kotlin callers, which can't reach the Companion field). */
    public static ListEntry getEntryFromUri(ContentResolver cr, Uri uri) {
        return Companion.getEntryFromUri(cr, uri);
    }

    /** The content URI of a file path (for Kotlin callers, which can't reach the Companion field). */
    public static Uri getFileUri(String path) {
        return Companion.getFileUri(path);
    }
    /**
     * Maps a uid string to the cursor of an le link. It is guarded by synchronizing on the map
     * itself, and entries stay until removeExpiredLinks drops them.
     */
    private final HashMap<String, TrackedEntryCursor> links = new HashMap<>();


    /**
     * Metadata for a plain local file, read from the File on each call, so size and date follow
     * later changes to the file.
     */
    private static final class FileCursor extends MetadataCursor {
        private final File file;

        public FileCursor(File file, String[] projection) {
            super(projection);
            this.file = file;
        }

        /**
         * When bit 2 of mask is set, the projection argument is ignored and the default columns
         * are used. findFileEntry passes null with mask 2, so its cursors get the default columns.
         */
        public FileCursor(File file, String[] projection, int mask, DefaultConstructorMarker marker) {
            this(file, (mask & 2) != 0 ? FileContentProvider.Companion.defaultProjection() : projection);
        }

        public final File getFile() {
            return this.file;
        }

        @Override
        public long getSize() {
            return this.file.length();
        }

        @Override
        public long getDateModified() {
            return this.file.lastModified();
        }

        @Override
        public String getPath() {
            return this.file.getAbsolutePath();
        }

        @Override
        public String getMimeType() {
            // The MIME type is derived from the file name alone, not from the contents.
            return MimeTypes.INSTANCE.mimeForFileName(getDisplayName());
        }

        @Override
        public String getDisplayName() {
            String name = this.file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "file.name");
            return name;
        }
    }

    /**
     * Metadata fixed at construction, either parsed from URI query parameters or copied from
     * another cursor, and never read back from the entry.
     */
    private static final class UriCursor extends EntryCursor {
        private final long size;
        private final long time;
        private final String mimeType;

        public UriCursor(ListEntry le, long size, long time, String mimeType, String[] projection) {
            super(le, projection);
            this.size = size;
            this.time = time;
            this.mimeType = mimeType;
        }

        /**
         * Bit 16 of mask swaps in the default columns; findUidEntry passes null with mask 16.
         */
        public UriCursor(ListEntry le, long size, long time, String mimeType, String[] projection, int mask, DefaultConstructorMarker marker) {
            this(le, size, time, mimeType, (mask & 16) != 0 ? FileContentProvider.Companion.defaultProjection() : projection);
        }

        @Override
        public long getSize() {
            return this.size;
        }

        @Override
        public long getDateModified() {
            return this.time;
        }

        @Override
        public String getMimeType() {
            return this.mimeType;
        }
    }

    /**
     * Drops links that no pipe is reading (open count zero) and whose opened-at time is more than
     * 300000 ms, five minutes, in the past. Keys are gathered first and removed in a second pass,
     * because removing from the map while iterating its entry set would throw
     * ConcurrentModificationException. Example: a link opened six minutes ago with count 0 is
     * removed, while one with count 1 stays however old it is.
     */
    private final void removeExpiredLinks() {
        HashMap<String, TrackedEntryCursor> links = this.links;
        synchronized (links) {
            long now = System.currentTimeMillis();
            Map map = new LinkedHashMap();
            for (Map.Entry<String, TrackedEntryCursor> entry : links.entrySet()) {
                TrackedEntryCursor c = entry.getValue();
                if (c.getOpenCount() == 0 && now - c.getOpenedAt() > 300000) {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry e = (Map.Entry) iterator.next();
                links.remove((String) e.getKey());
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    /**
     * A uid or le URI wins; the file/<path> form is tried only when that lookup gives nothing.
     */
    private final MetadataCursor findEntry(Uri uri) {
        EntryCursor entryCursor = findUidEntry(uri);
        return entryCursor == null ? findFileEntry(uri) : entryCursor;
    }

    /**
     * Only uid and le URIs yield an entry here, so a file URI returns null even when findFileEntry
     * would resolve it. An le lookup also touches the stored link.
     */
    public final ListEntry getEntryForUri(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        EntryCursor entryCursor = findUidEntry(uri);
        if (entryCursor != null) {
            return entryCursor.getEntry();
        }
        return null;
    }

    /**
     * Accepts only file/<path> with exactly two segments; getFileUri encodes the path as one
     * segment, so the whole path arrives as the second. The path is made canonical before
     * volumeForPath checks it, so symbolic links and '..' are resolved first. Paths that can't be
     * made canonical, lie on no known volume or sit on a root mount point are logged and refused
     * with null.
     */
    private final FileCursor findFileEntry(Uri uri) {
        if (Intrinsics.areEqual(uri.getAuthority(), "com.selrevan.Xplore.FileContenu")) {
            List pathSegments = uri.getPathSegments();
            if (pathSegments.size() == 2 && Intrinsics.areEqual((String) pathSegments.get(0), "file")) {
                String srcPath = (String) pathSegments.get(1);
                String canonicalPath;
                try {
                    canonicalPath = new File(srcPath).getCanonicalPath();
                } catch (IOException e) {
                    canonicalPath = null;
                }
                if (canonicalPath != null) {
                    MountPoint mountPoint = getApp().volumeForPath(canonicalPath);
                    if (mountPoint != null) {
                        if (!mountPoint.isRoot()) {
                            return new FileCursor(new File(canonicalPath), null, 2, null);
                        }
                    }
                }
                App.log("Not serving content for file " + srcPath);
            }
        }
        return null;
    }

    /**
     * Dispatches on the first segment. Each hashCode case is confirmed by equals, so any other
     * name falls through to null.
     */
    private final EntryCursor findUidEntry(Uri uri) {
        if (Intrinsics.areEqual(uri.getAuthority(), "com.selrevan.Xplore.FileContenu")) {
            List pathSegments = uri.getPathSegments();
            if (pathSegments.size() == 2) {
                String str = (String) pathSegments.get(0);
                if (str != null) {
                    switch (str.hashCode()) {
                        case 3449:
                            if (str.equals("le")) {
                                // An le link resolves only while its uid is still in links, and a
                                // hit is touched before it is returned. A miss gives null, which
                                // openFile reports as expired content.
                                final String uid = (String) pathSegments.get(1);
                                HashMap<String, TrackedEntryCursor> hashMap = this.links;
                                synchronized (hashMap) {
                                    final TrackedEntryCursor found = hashMap.get(uid);
                                    if (found != null) {
                                        found.touch();
                                        return found;
                                    }
                                    return null;
                                }
                            }
                            break;
                        case 115792:
                            if (str.equals("uid")) {
                                try {
                                    // A uid URI needs no table entry, because the entry is rebuilt
                                    // from the uid by FileSystemLocator. Any failure there, or in
                                    // parsing the numbers, yields null instead of an error.
                                    final String uid2 = (String) pathSegments.get(1);
                                    App app = getApp();
                                    Intrinsics.checkNotNullExpressionValue(uid2, "uid");
                                    ListEntry entry = new FileSystemLocator(app, uid2).getEntry();
                                    String queryParameter = uri.getQueryParameter("size");
                                    // A missing size means -1 and a missing time means 0, the same
                                    // values getUidUri leaves out, so a round trip restores them.
                                    // Example: uid/<x>?size=42 gives size 42 and time 0.
                                    long size = queryParameter != null ? Long.parseLong(queryParameter) : -1L;
                                    String queryParameter2 = uri.getQueryParameter("time");
                                    long tm = queryParameter2 != null ? Long.parseLong(queryParameter2) : 0L;
                                    if (entry instanceof FileEntry) {
                                        ((FileEntry) entry).setSize(size);
                                        ((FileEntry) entry).setTime(tm);
                                    } else if (entry instanceof DirEntry) {
                                        ((DirEntry) entry).setLength(tm);
                                    }
                                    // The entry's own MIME type is preferred, with the file name
                                    // as the fallback.
                                    String mimeType = entry.getMimeType() != null ? entry.getMimeType() : MimeTypes.INSTANCE.mimeForFileName(entry.getName());
                                    return new UriCursor(entry, size, tm, mimeType, null, 16, null);
                                } catch (Exception unused) {
                                    return null;
                                }
                            }
                            break;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Returns null for any URI that findEntry can't resolve.
        MetadataCursor found = findEntry(uri);
        if (found != null) {
            return found.getMimeType();
        }
        return null;
    }

    /**
     * Registers le under its uid string and returns an le URI for it; a later call with the same
     * uid replaces the stored cursor. Expired links are pruned first, under the same lock.
     */
    public final Uri createUri(final ListEntry le) {
        Intrinsics.checkNotNullParameter(le, "le");
        String id = le.getUidString();
        Uri uri = new Uri.Builder().scheme("content").authority("com.selrevan.Xplore.FileContenu").appendPath("le").appendPath(id).build();
        HashMap<String, TrackedEntryCursor> hashMap = this.links;
        synchronized (hashMap) {
            removeExpiredLinks();
            hashMap.put(id, new TrackedEntryCursor(le));
            Unit unit = Unit.INSTANCE;
        }
        Intrinsics.checkNotNullExpressionValue(uri, "uri");
        return uri;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(mode, "mode");
        try {
            // An unknown mode string makes parseMode throw IllegalArgumentException, which passes
            // through unchanged.
            int mm = ParcelFileDescriptor.parseMode(mode);
            // 0x10000000 is ParcelFileDescriptor.MODE_READ_ONLY
            boolean readOnly = mm == 268435456;
            // Both resolvers run on the same URI. At most one can succeed, since file URIs and uid
            // or le URIs need different first segments.
            FileCursor fc = findFileEntry(uri);
            EntryCursor uc = findUidEntry(uri);
            // A read-only request for a MediaStore entry is served straight from the entry's full
            // path when that file is readable.
            if (fc == null && uc != null && readOnly && (uc.getEntry().getFileSystem() instanceof MediaStoreFileSystem)) {
                File file = new File(uc.getEntry().getFullPath());
                fc = file.canRead() ? new FileCursor(file, null, 2, null) : null;
            }
            // Write modes never get a descriptor for a file URI: uc is null then, so the request
            // ends in the expired error below.
            if (fc != null && readOnly) {
                return ParcelFileDescriptor.open(fc.getFile(), mm);
            }
            if (uc != null) {
                String path = uc.getPath();
                // Next, a uid or le entry with a readable local path is opened directly, again
                // only in read-only mode.
                if (path != null && readOnly) {
                    File file2 = new File(path);
                    if (file2.canRead()) {
                        return ParcelFileDescriptor.open(file2, mm);
                    }
                }
                // Otherwise the bytes come from the entry itself. A pipe fed by ContentPipeWriter
                // is used when the platform lacks proxy descriptors or the size is unknown
                // (negative); otherwise openProxyFileDescriptor is used. Example: a uid URI
                // without a size parameter has size -1 and goes through the pipe.
                if (!androidx.core.os.BuildCompat.isAtLeastO() || Build.VERSION.SDK_INT < 26 || uc.getSize() < 0) {
                    String type = uc.getMimeType();
                    if (type == null) {
                        // A null type falls back to the wildcard type.
                        type = "*/*";
                    }
                    return openPipeHelper(uri, type, null, uc, new ContentPipeWriter<>(uc));
                }
                Object storageManager = ContextCompat.getSystemService(getApp(), StorageManager.class);
                Intrinsics.checkNotNull(storageManager);
                StorageManager storageManager2 = (StorageManager) storageManager;
                // The callback's own thread supplies the Looper, so the proxy's callbacks run on
                // that thread and not on the caller's.
                ProxyFileCallback callback = new ProxyFileCallback(uc, mm);
                return storageManager2.openProxyFileDescriptor(mm, callback, new Handler(callback.getThread().getLooper()));
            }
            // Reached when nothing resolved, for example an le uid that has already been pruned.
            throw new FileNotFoundException("Content expired: " + uri);
        } catch (IOException e) {
            // An IOException from open or from the proxy call becomes FileNotFoundException, the
            // only checked exception openFile declares.
            throw new FileNotFoundException("Unable to open " + uri);
        }
    }

    /**
     * Resolves the URI and returns a new cursor with the caller's projection, or the default
     * columns; selection, its arguments and sort order are ignored. The found cursor is rebuilt
     * because it was made with the default projection. For an EntryCursor, size, date and type are
     * copied into a UriCursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] defaultProjection;
        MetadataCursor cursor;
        Intrinsics.checkNotNullParameter(uri, "uri");
        MetadataCursor mdc = findEntry(uri);
        if (mdc == null) {
            return null;
        }
        if (projection == null) {
            defaultProjection = DEFAULT_PROJECTION;
        } else {
            defaultProjection = projection;
        }
        if (mdc instanceof EntryCursor) {
            cursor = new UriCursor(((EntryCursor) mdc).getEntry(), mdc.getSize(), mdc.getDateModified(), mdc.getMimeType(), defaultProjection);
        } else if (mdc instanceof FileCursor) {
            cursor = new FileCursor(((FileCursor) mdc).getFile(), defaultProjection);
        } else {
            // Any other MetadataCursor subtype yields no result.
            return null;
        }
        return cursor;
    }

    /**
     * Static entry points that need no provider instance, plus withProvider for reaching the
     * instance running in this process.
     */
    public static final class Companion {


        /**
         * Prunes expired links in this process's provider, and does nothing when that provider
         * can't be reached.
         */
        public final void runCleanup(Context ctx) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            withProvider(ctx, CleanupContentLinksFunction.INSTANCE);
        }

        public final Uri getFileUri(String path) {
            Intrinsics.checkNotNullParameter(path, "path");
            Uri build = new Uri.Builder().scheme("content").authority("com.selrevan.Xplore.FileContenu").appendPath("file").appendPath(path).build();
            Intrinsics.checkNotNullExpressionValue(build, "Uri.Builder()\n          …\n                .build()");
            return build;
        }

        /**
         * Size -1 and time 0 are left out, matching the defaults findUidEntry applies. Example:
         * size 42 and time 0 give uid/<uid>?size=42.
         */
        public final Uri getUidUri(ListEntry le) {
            Intrinsics.checkNotNullParameter(le, "le");
            Uri.Builder ub = new Uri.Builder().scheme("content").authority("com.selrevan.Xplore.FileContenu").appendPath("uid").appendPath(le.getUid().toString());
            long size = le.getSize();
            if (size != -1) {
                ub.appendQueryParameter("size", String.valueOf(size));
            }
            long tm = le.getTime();
            if (tm != 0) {
                ub.appendQueryParameter("time", String.valueOf(tm));
            }
            Uri build = ub.build();
            Intrinsics.checkNotNullExpressionValue(build, "ub.build()");
            return build;
        }

        public final String[] defaultProjection() {
            return FileContentProvider.getDefaultProjection();
        }

        /**
         * Returns an entry only for a content: URI whose provider runs in this process as a
         * FileContentProvider; getLocalContentProvider gives null for a provider in another
         * process. A SecurityException while acquiring is printed and treated as no entry. An
         * acquired client is released on every path.
         */
        public final ListEntry getEntryFromUri(ContentResolver cr, Uri uri) {
            ListEntry p;
            Intrinsics.checkNotNullParameter(cr, "cr");
            Intrinsics.checkNotNullParameter(uri, "uri");
            ListEntry it = null;
            if (Intrinsics.areEqual(uri.getScheme(), "content")) {
                try {
                    ContentProviderClient cp = cr.acquireContentProviderClient(uri);
                    if (cp != null) {
                        try {
                            Intrinsics.checkNotNullExpressionValue(cp, "cp");
                            ContentProvider localContentProvider = cp.getLocalContentProvider();
                            FileContentProvider fileContentProvider = (FileContentProvider) (!(localContentProvider instanceof FileContentProvider) ? null : localContentProvider);
                            if (fileContentProvider != null) {
                                p = fileContentProvider.getEntryForUri(uri);
                            } else {
                                p = null;
                            }
                            return p;
                        } finally {
                            cp.release();
                        }
                    } else {
                        return null;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                    return it;
                }
            } else {
                return null;
            }
        }

        /**
         * Runs block on the local provider and returns its result. It returns null when the
         * authority has no provider or the provider isn't a local FileContentProvider. The client
         * is released even if block throws.
         */
        public final <T> T withProvider(final Context ctx, final Function1<? super FileContentProvider, ? extends T> block) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(block, "block");
            ContentProviderClient cp = ctx.getContentResolver().acquireContentProviderClient("com.selrevan.Xplore.FileContenu");
            T it = null;
            if (cp != null) {
                try {
                    ContentProvider localContentProvider = cp.getLocalContentProvider();
                    FileContentProvider fileContentProvider = (FileContentProvider) (!(localContentProvider instanceof FileContentProvider) ? null : localContentProvider);
                    if (fileContentProvider != null) {
                        it = block.invoke(fileContentProvider);
                    }
                } finally {
                    cp.release();
                }
            }
            return it;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Gives CleanupContentLinksFunction access to the private pruning method.
     */
    public static final void cleanupLinks(FileContentProvider fcp) {
        fcp.removeExpiredLinks();
    }

    public static final String[] getDefaultProjection() {
        return DEFAULT_PROJECTION;
    }
}
