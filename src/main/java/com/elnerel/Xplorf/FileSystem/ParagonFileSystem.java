/*
 * Exposes an external document provider, reached through the Storage Access Framework under a
 * fixed tree URI, as a browsable and writable file system. Each entry type here except
 * FileSystemLink carries the provider's document id through DocumentHolder. UriBuilder turns that
 * id, or a parent id plus a child name, into a document URI under the tree root, so reads, writes,
 * renames, moves and deletes all go through ContentResolver and DocumentsContract. listDirectory
 * builds entries from child-document queries and makes top-level directories into volumes with
 * free and total space. Access needs a persisted grant on the tree: a SecurityException while
 * listing leads to onInvalidName, which offers launchTreePicker, and onTreePicked accepts only the
 * provider's root and persists the grant.
 */
package com.elnerel.Xplorf.FileSystem;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.ralrevel.MimeTypes;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.BaseDialog;
import com.elnerel.Xplorf.entry.AudioEntry;
import com.elnerel.Xplorf.entry.VideoEntry;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ImageEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.ListItems;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneItemHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;

public final class ParagonFileSystem extends BaseFileSystem {
    /**
     * getScheme returns this lowercase value, while getTypeName returns displayName.
     */
    private final String typeName;
    private final String displayName;

    /**
     * Shared builder instance used by the static UriBuilder helpers and by PluginInstallException;
     * its constructor is private, and this is the only instance created in this code.
     */
    public static final UriBuilder uris = new UriBuilder();

    /**
     * Tree URI for the provider's root document. Every document and child URI is built relative to
     * it, so they all depend on the persisted grant taken in onTreePicked.
     */
    private static final Uri treeRootUri = DocumentsContract.buildTreeDocumentUri(
            "com.paragon_software.documentproviderserver.documents", "root");

    /**
     * Projection for listing any directory below the root; listDirectory switches to volumeColumns
     * only for the root.
     */
    private static final String[] documentColumns = {"document_id", "mime_type", "_display_name", "last_modified",
            "_size"};

    // document columns followed by the volume info columns
    private static final String[] volumeColumns = {"document_id", "mime_type", "_display_name", "last_modified",
            "_size", "volume_filesystem", "volume_free_size", "volume_used_size"};

    /**
     * Marks entries that know their provider document id. UriBuilder builds URIs only from this
     * id, so an entry without it cannot be listed, created in, or addressed.
     */
    private interface DocumentHolder {
        String getDocumentId();
    }

    public ParagonFileSystem(App app) {
        super(app);
        this.displayName = "Paragon";
        this.typeName = "paragon";
    }

    public static final Uri getTreeRootUri() {
        return treeRootUri;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast never fails and any Throwable is rethrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * Requests the byte range from offset to the end of the resource; for offset 1024 the Range
     * header becomes bytes=1024-. It must run before the connection is opened, since request
     * properties cannot be set once connected.
     */
    private final void setRangeHeaders(URLConnection connection, long offset) {
        connection.setRequestProperty("Accept-Ranges", "bytes");
        connection.setRequestProperty("Range", "bytes=" + offset + '-');
    }

    /**
     * Opens the system folder-tree picker and routes its result to onTreePicked, turning the
     * boolean outcome into -1 for success and 0 otherwise, which are the codes onTreePicked tests.
     */
    private final void launchTreePicker(Browser browser) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        // The initial-location extra exists only from API 26, so older versions open the picker at
        // its default location.
        if (Build.VERSION.SDK_INT >= 26) {
            intent.putExtra("android.provider.extra.INITIAL_URI",
                    DocumentsContract.buildDocumentUri("com.paragon_software.documentproviderserver.documents", "root"));
        }
        intent.putExtra("android.provider.extra.PROMPT", "Select Paragon File System");
        browser.launchActivityForResult(intent, (ok, data) -> { onTreePicked(browser, ok ? -1 : 0, data); return Unit.INSTANCE; });
    }

    // Asks the provider for a streamable url of the document.
    private final Uri getMediaUrl(Uri uri) {
        Uri result;
        ContentResolver cr = getApp().getContentResolver();
        String str = uri.toString();
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        // The provider's custom call method gets the document URI both as the string argument and
        // inside the extras. A null reply, or one without a url entry, yields null, and
        // openStreamFromPosition then falls back to the content stream.
        Bundle reply = cr.call(uri, "getMediaUrl", str, bundle);
        if (reply != null) {
            result = (Uri) reply.getParcelable("url");
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public boolean exists2(DirEntry parentDir, String name) {
        // Probes the child URI (parent id, a slash, then name) and counts a hit only when the
        // query returns exactly one row. A parent that is not a DocumentHolder, or a null cursor,
        // gives false.
        if (parentDir instanceof DocumentHolder) {
            Uri uri = UriBuilder.childUri(uris, (DocumentHolder) parentDir, name);
            ContentResolver cr = getApp().getContentResolver();
            // try-with-resources accepts a null cursor and simply skips closing it.
            try (Cursor cursor = CommonUtilsKt.q(cr, uri, null, null, null)) {
                if (cursor != null) {
                    return cursor.getCount() == 1;
                }
            }
        }
        return false;
    }

    @Override
    public DirEntry createDirectory(DirEntry parentDir, String name) throws IOException {
        String docId;
        // If a child with this name already answers the query, it is returned instead of creating
        // a duplicate; its time is 0 because no modification time is read on this path.
        if (parentDir instanceof DocumentHolder) {
            Uri uri = UriBuilder.childUri(uris, (DocumentHolder) parentDir, name);
            ContentResolver cr = getApp().getContentResolver();
            try (Cursor cursor = CommonUtilsKt.q(cr, uri, null, null, null)) {
                if (cursor != null && cursor.getCount() == 1) {
                    String documentId = DocumentsContract.getDocumentId(uri);
                    return new DirectoryEntry(this, documentId, 0L);
                }
            }
        }
        // Otherwise the provider creates the directory; entryUri throws an unchecked IOException
        // when parentDir has no document id.
        Uri docUri = DocumentsContract.createDocument(getApp().getContentResolver(), UriBuilder.entryUri(uris, parentDir), "vnd.android.document/directory", name);
        if (docUri != null) {
            try {
                // A returned URI that is not a document URI makes getDocumentId throw
                // IllegalArgumentException, which is rethrown as IOException so callers see one
                // failure type.
                String documentId2 = DocumentsContract.getDocumentId(docUri);
                docId = documentId2;
            } catch (IllegalArgumentException e) {
                String messageOrClassName = CommonUtilsKt.getMessageOrClassName(e);
                throw new IOException(messageOrClassName);
            }
        } else {
            throw new IOException("Can't create dir");
        }
        // The new directory's time comes from the local clock, not from the provider.
        return new DirectoryEntry(this, docId, System.currentTimeMillis());
    }

    @Override
    public boolean canDelete(DirEntry listEntry) {
        return true;
    }

    @Override
    public OutputStream createNewOutputStream(ListEntry listEntry, String name, long size, Long modified) throws IOException {
        Uri docUri;
        // With a name, listEntry is the parent directory and the file is created or reused inside
        // it. Without a name, listEntry is itself the file to overwrite, and its own name picks
        // the MIME type.
        String effectiveName = name != null ? name : listEntry.getName2();
        String mimeType = MimeTypes.INSTANCE.mimeForFileName(effectiveName);
        // Unknown extensions fall back to the generic binary type, so createDocument always
        // receives a MIME type.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        if (name != null) {
            DirEntry parentDir = (DirEntry) listEntry;
            // An existing file is opened in place through its child URI. exists2 returns true only
            // for DocumentHolder parents, so the cast in that branch holds.
            if (!exists2(parentDir, effectiveName)) {
                Uri created = DocumentsContract.createDocument(getApp().getContentResolver(), UriBuilder.entryUri(uris, parentDir), mimeType, effectiveName);
                if (created != null) {
                    docUri = created;
                } else {
                    throw new FileNotFoundException();
                }
            } else {
                docUri = UriBuilder.childUri(uris, (DocumentHolder) parentDir, effectiveName);
            }
        } else {
            docUri = UriBuilder.entryUri(uris, listEntry);
        }
        try {
            OutputStream stream = getApp().getContentResolver().openOutputStream(docUri);
            if (stream != null) {
                return stream;
            }
            throw new FileNotFoundException();
        } catch (IllegalArgumentException e) {
            throw new IOException(CommonUtilsKt.getMessageOrClassName(e));
        }
    }

    @Override
    public boolean delete2(ListEntry le, boolean recursive) throws FileNotFoundException {
        // Deletes by document URI alone, so the provider decides what happens to a directory's
        // contents; the recursive flag is not passed on.
        Uri uri = UriBuilder.entryUri(uris, le);
        return DocumentsContract.deleteDocument(getApp().getContentResolver(), uri);
    }

    /**
     * Returns the file-system name for volume entries and null for any other entry.
     */
    public final String getVolumeFsName(ListEntry le) {
        VolumeEntry volumeEntry;
        if (le instanceof VolumeEntry) {
            volumeEntry = (VolumeEntry) le;
        } else {
            volumeEntry = null;
        }
        if (volumeEntry != null) {
            return volumeEntry.getFileSystemName();
        }
        return null;
    }

    @Override
    public boolean deleteFile(DirEntry parent, String name, boolean recursiveCall) {
        return false;
    }

    /**
     * Handles the tree-picker result, where -1 means the user picked something. A cancel ends
     * silently. A pick outside the provider, or of any tree but its root, relaunches the picker
     * and shows a toast explaining why, so the user is asked again until a valid pick or a cancel.
     */
    public final void onTreePicked(Browser browser, int result, Intent intent) {
        String err;
        Uri uri;
        String message;
        if (result != -1) {
            err = null;
        } else if (intent != null && (uri = intent.getData()) != null) {
            if (!"com.paragon_software.documentproviderserver.documents".equals(uri.getAuthority())) {
                launchTreePicker(browser);
                err = "You should choose 'Paragon file system' entry";
            } else {
                if (!"root".equals(DocumentsContract.getTreeDocumentId(uri))) {
                    launchTreePicker(browser);
                    message = "You should choose top level entry";
                } else {
                    ContentResolver cr = browser.getContentResolver();
                    // Flags value 3 combines the read and write grant flags; persisting both lets
                    // later sessions list and modify the tree without asking again.
                    cr.takePersistableUriPermission(uri, 3);
                    message = null;
                }
                err = message;
            }
        } else {
            err = "No uri returned";
        }
        if (err != null) {
            getApp().showToast(err, false);
        }
    }

    @Override
    public String getTypeName() {
        return this.displayName;
    }

    @Override
    public String getScheme() {
        return this.typeName;
    }

    @Override
    public boolean hasDirectFileAccess(ListEntry le) {
        return true;
    }

    @Override
    public boolean isValidName(DirEntry parentDir, String name) {
        // Besides the base checks, a name already present in parentDir is rejected, because
        // createNewOutputStream and createDirectory would otherwise reuse the existing document.
        return super.isValidName(parentDir, name) && !exists2(parentDir, name);
    }

    @Override
    protected void listDirectory(BaseFileSystem.DirListing lister) throws BaseFileSystem.FileSystemException {
        // A parent without a document id, or with a null id, is treated as the root. Only the root
        // query asks for the volume columns, so only top-level directories become volume entries.
        ContentResolver cr = getApp().getContentResolver();
        DirEntry parentDir = lister.getParentDir();
        DocumentHolder holder = parentDir instanceof DocumentHolder ? (DocumentHolder) parentDir : null;
        String parentId;
        if (holder == null || (parentId = holder.getDocumentId()) == null) {
            parentId = "root";
        }
        Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(getTreeRootUri(), parentId);
        try {
            boolean withVolume = parentId.equals("root");
            try (Cursor cursor = CommonUtilsKt.q(cr, u, withVolume ? volumeColumns : documentColumns, null, null)) {
                // A null cursor means the query failed. If the provider is not even installed this
                // is reported as a missing plugin; otherwise the listing stays empty and the root
                // check after the loop applies.
                if (cursor == null) {
                    if (!uris.isPluginInstalled(getApp())) {
                        throw new BaseFileSystem.FileSystemException("Plugin not found");
                    }
                } else {
                    while (cursor.moveToNext()) {
                        String id = UriBuilder.readString(uris, cursor, "document_id");
                        // Rows without an id could not be addressed later, so they are dropped.
                        if (id == null) {
                            continue;
                        }
                        String name = UriBuilder.readString(uris, cursor, "_display_name");
                        if (name == null) {
                            // Without a display name, the name is derived from the id itself.
                            name = CommonUtilsKt.afterLastSlash(id);
                        }
                        String mime = UriBuilder.readString(uris, cursor, "mime_type");
                        Long lastModified = (Long) UriBuilder.readValue(uris, cursor, "last_modified", new LastModifiedColumnReader(cursor));
                        // A missing last-modified column gives time 0.
                        long time = lastModified != null ? lastModified : 0L;
                        ListEntry entry;
                        if (!"vnd.android.document/directory".equals(mime)) {
                            String ext = getApp().normalizeExtension(CommonUtilsKt.fileExtensionLowerCase(name));
                            String mimeType = MimeTypes.INSTANCE.mimeForExtension(ext);
                            FileEntry file = null;
                            // Typed entries are made only when the extension maps to a MIME type
                            // and the lister has a filter. The checks run image, then video, then
                            // audio, so the first match wins and anything else becomes a
                            // GenericFile.
                            if (mimeType != null && lister.getHasFilter()) {
                                String typeName = MimeTypes.INSTANCE.beforeLastSlash(mimeType);
                                if (lister.isImageSupported(mimeType)) {
                                    file = new ArchiveFile(this, id);
                                } else if (lister.isVideoSupported(typeName, ext)) {
                                    file = new VideoFile(this, id);
                                } else if (lister.isAudioSupported(typeName, ext)) {
                                    file = new AudioFile(this, id);
                                }
                            }
                            if (file == null) {
                                file = new GenericFile(this, id);
                            }
                            file.setMimeType(mimeType);
                            Long size = (Long) UriBuilder.readValue(uris, cursor, "_size", new SizeColumnReader(cursor));
                            // -1 marks an unknown size when the cursor has no size column.
                            file.setSize(size != null ? size : -1L);
                            file.setTime(time);
                            entry = file;
                        } else {
                            DirEntry dir;
                            if (withVolume) {
                                // At the root each directory is a volume. A missing file-system
                                // name becomes empty, missing sizes become -1, and the total
                                // passed on is free plus used; for example, 2,000 free and 8,000
                                // used give a total of 10,000, reported by getTotalSpace.
                                String fsName = UriBuilder.readString(uris, cursor, "volume_filesystem");
                                Long freeValue = (Long) UriBuilder.readValue(uris, cursor, "volume_free_size", new FreeSizeColumnReader(cursor));
                                long free = freeValue != null ? freeValue : -1L;
                                Long usedValue = (Long) UriBuilder.readValue(uris, cursor, "volume_used_size", new UsedSizeColumnReader(cursor));
                                long used = usedValue != null ? usedValue : -1L;
                                dir = new VolumeEntry(this, id, fsName != null ? fsName : "", free, free + used, time);
                            } else {
                                dir = new DirectoryEntry(this, id, time);
                            }
                            // directory without children can't be expanded
                            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(getTreeRootUri(), id);
                            // This costs one extra child query per directory. Only a cursor with
                            // zero rows marks the entry non-expandable; a null cursor leaves
                            // setExpandable uncalled.
                            try (Cursor children = CommonUtilsKt.q(cr, childrenUri, null, null, null)) {
                                if (children != null && children.getCount() == 0) {
                                    dir.setExpandable(false);
                                }
                            }
                            if (withVolume) {
                                dir.setIconRes(R.drawable.le_usb);
                            }
                            entry = dir;
                        }
                        lister.addNamedEntry(entry, name);
                    }
                }
            }
            // An empty root is reported as PluginInstallException, whether the query failed with
            // the plugin present or the provider lists no volumes; the exception carries
            // launchPlugin for the caller.
            if (lister.getEntries().isEmpty() && parentId.equals("root")) {
                throw new PluginInstallException();
            }
        } catch (SecurityException e) {
            // A missing grant becomes InvalidNameException, which leads to onInvalidName so the
            // user can pick the tree again.
            throw sneakyThrow(new BaseFileSystem.InvalidNameException("Access not granted"));
        }
    }

    @Override
    public void onInvalidName(BaseFileSystem.InvalidNameException e, Pane pane, DirEntry de) {
        // Shows an info dialog with a help link. Its continue button reopens the tree picker so
        // the user can grant access again, and onTreePicked then validates the choice.
        BaseDialog tbd = new BaseDialog(pane.getBrowser(), 0, 0, 6, null);
        tbd.setTitle("Paragon plugin");
        tbd.showHelp(pane.getBrowser(), "Paragon plugin", 0, "usb-otg/paragon-file-system-link");
        tbd.setPositiveButton(R.string.continue_, () -> {
            launchTreePicker(pane.getBrowser());
            return Unit.INSTANCE;
        });
        BaseDialog.setNegativeButtonDefault(tbd, 0, null, 3, null);
        tbd.setView(tbd.getLayoutInflater().inflate(R.layout.paragon_plugin_info, null));
        tbd.show();
    }

    @Override
    @TargetApi(24)
    public boolean moveTo(ListEntry le, DirEntry newParent, String newName) {
        boolean moved;
        // Needs API 24, where DocumentsContract.moveDocument first appears, and a target that
        // carries a document id.
        if (Build.VERSION.SDK_INT >= 24 && (newParent instanceof DocumentHolder)) {
            try {
                // Any document already at the target name is deleted first, so the moved one can
                // take its name; this runs before moveDocument is tried. A FileNotFoundException
                // here only means there was nothing to replace.
                Uri targetUri = UriBuilder.childUri(uris, (DocumentHolder) newParent, newName != null ? newName : le.getName2());
                DocumentsContract.deleteDocument(getApp().getContentResolver(), targetUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            UriBuilder uriBuilder = uris;
            Uri srcUri = UriBuilder.entryUri(uriBuilder, le);
            DirEntry parent = le.getParent();
            // moveDocument needs the source parent's URI, so an entry without a parent fails here
            // with a NullPointerException.
            Objects.requireNonNull(parent);
            Uri parentUri = UriBuilder.entryUri(uriBuilder, parent);
            Uri dstUri = UriBuilder.entryUri(uriBuilder, newParent);
            try {
                // moveDocument takes no name, so newName only selects which existing target is
                // cleared above.
                Uri movedTo = DocumentsContract.moveDocument(getApp().getContentResolver(), srcUri, parentUri, dstUri);
                if (movedTo != null) {
                    // After a successful move newParent has at least one child, so it becomes
                    // expandable.
                    newParent.setExpandable(true);
                    moved = true;
                } else {
                    moved = false;
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                moved = false;
            }
        } else {
            moved = false;
        }
        return moved;
    }

    @Override
    public boolean canList(DirEntry de) {
        // Only entries carrying a document id can be listed or receive new directories.
        return de instanceof DocumentHolder;
    }

    @Override
    public boolean canCreateDir(DirEntry parent) {
        return parent instanceof DocumentHolder;
    }

    public boolean allowsRemove(DirEntry de, boolean recursive) {
        return false;
    }

    @Override
    public boolean canMove(ListEntry le) {
        // isFileOrDirectory excludes volumes and entries without an id.
        return isFileOrDirectory(le);
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public InputStream openInputStreamAt(ListEntry listEntry, int position) throws FileNotFoundException {
        // Opens the document's content through the resolver; a null stream is reported as
        // FileNotFoundException.
        Uri uri = UriBuilder.entryUri(uris, listEntry);
        InputStream stream = getApp().getContentResolver().openInputStream(uri);
        if (stream != null) {
            return stream;
        }
        throw new FileNotFoundException();
    }

    @Override
    public InputStream openStreamFromPosition(ListEntry listEntry, long position) throws IOException {
        // For a non-zero offset, tries the provider's plain-http media URL with a Range request,
        // so the server starts at the offset instead of sending and discarding the leading bytes.
        // Any other scheme, a null URL, or an IOException falls through to the content stream.
        if (position > 0) {
            Uri mediaUri = getMediaUrl(UriBuilder.entryUri(uris, listEntry));
            if (mediaUri != null && "http".equals(mediaUri.getScheme())) {
                try {
                    URL url = new URL(mediaUri.toString());
                    URLConnection con = url.openConnection();
                    setRangeHeaders(con, position);
                    InputStream inputStream = con.getInputStream();
                    return inputStream;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Fallback path: opens the entry at 0 and then skips position bytes. Position 0 always
        // takes this path.
        InputStream stream = openInputStream(listEntry, 0);
        stream.skip(position);
        return stream;
    }

    @Override
    public boolean isSupported(ListEntry de) {
        // Requires API 24 in addition to the base checks, the same level moveTo checks for.
        return Build.VERSION.SDK_INT >= 24 && super.isSupported(de);
    }

    @Override
    public boolean canRename(ListEntry listEntry) {
        return true;
    }

    @Override
    public boolean renameEntry(ListEntry listEntry, String newName) throws FileNotFoundException {
        Uri uri = UriBuilder.entryUri(uris, listEntry);
        // Only a non-null result from renameDocument updates the entry's name; otherwise false is
        // returned and the entry is left as it was.
        if (DocumentsContract.renameDocument(getApp().getContentResolver(), uri, newName) != null) {
            listEntry.setName(newName);
            return true;
        }
        return false;
    }

    @Override
    public boolean isFileOrDirectory(ListEntry le) {
        // Volumes are excluded here, so they cannot be moved.
        return super.isFileOrDirectory(le) && (le instanceof DocumentHolder) && !(le instanceof VolumeEntry);
    }

    /**
     * Builds tree document URIs from document ids and reads cursor columns by name. The static
     * helpers take the builder as an explicit argument and forward to its private methods.
     */
    public static final class UriBuilder {
        private UriBuilder() {
        }

        public static final Uri entryUri(UriBuilder builder, ListEntry le) {
            try {
                return builder.buildEntryUri(le);
            } catch (IOException e) {
                // An IOException for an id-less entry is rethrown unchecked, so callers that
                // declare no IOException still receive it.
                throw sneakyThrow(e);
            }
        }

        public static final Uri childUri(UriBuilder builder, DocumentHolder parent, String child) {
            return builder.buildChildUri(parent, child);
        }

        public static final String readString(UriBuilder builder, Cursor cursor, String column) {
            return builder.readStringColumn(cursor, column);
        }

        public static final Object readValue(UriBuilder builder, Cursor cursor, String column, Function2<? super Cursor, ? super Integer, ? extends Object> reader) {
            return builder.readColumn(cursor, column, reader);
        }

        public final boolean isPluginInstalled(Context ctx) {
            // True when the package manager resolves the provider's authority; listDirectory and
            // launchPlugin use this to detect the plugin.
            return resolveProvider(ctx) != null;
        }

        private final ProviderInfo resolveProvider(Context ctx) {
            return ctx.getPackageManager().resolveContentProvider("com.paragon_software.documentproviderserver.documents", 0);
        }

        private final String readStringColumn(Cursor cursor, String column) {
            return readColumn(cursor, column, new StringColumnReader(cursor));
        }

        private final Uri buildTreeDocUri(String docId) {
            Uri uriBuildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(ParagonFileSystem.getTreeRootUri(), docId);
            return uriBuildDocumentUriUsingTree;
        }

        private final Uri buildEntryUri(ListEntry le) throws IOException {
            // Volumes, directories and files all resolve through their document id; FileSystemLink
            // and entries from other file systems get an IOException.
            if (le instanceof DocumentHolder) {
                return buildTreeDocUri(((DocumentHolder) le).getDocumentId());
            }
            throw new IOException("Entry has not ID");
        }

        private final Uri buildChildUri(DocumentHolder parent, String name) {
            // Child ids are formed by appending a slash and the name to the parent id; for
            // example, parent root and name Docs give root/Docs.
            return buildTreeDocUri(parent.getDocumentId() + '/' + name);
        }

        private final <T> T readColumn(Cursor cursor, String column, Function2<? super Cursor, ? super Integer, ? extends T> reader) {
            int idx = cursor.getColumnIndex(column);
            // A column absent from the cursor yields null instead of an exception, which is why
            // callers supply defaults such as -1 for sizes and 0 for time.
            if (idx == -1) {
                return null;
            }
            return reader.invoke(cursor, idx);
        }
    }

    /**
     * Entry that stands for the provider as a whole, with its own icon and an empty path. It
     * carries no document id, so canList and canCreateDir reject it.
     */
    public static final class FileSystemLink extends DirEntry {
        private final String label = "Paragon File System Link";
        private boolean expandable;
        private boolean selectable;

        public FileSystemLink(ParagonFileSystem fs) {
            super(fs);
            setIconRes(R.drawable.le_paragon);
            setPath("");
        }

        @Override
        public String getDisplayName() {
            return this.label;
        }

        @Override
        public void setSubtitle(PaneItemHolder vh, CharSequence cs) {
            // A null subtitle is replaced by the supported-formats line.
            if (cs == null) {
                cs = "USB OTG (NTFS/exFAT/FAT32/HFS+)";
            }
            super.setSubtitle(vh, cs);
        }

        @Override
        public boolean isExpandable() {
            return this.expandable;
        }

        @Override
        public boolean hasContent() {
            return this.selectable;
        }
    }

    /**
     * Signals that the root listing came back empty. launchPlugin lets the caller open the
     * plugin's main screen, or shows an install hint when the provider does not resolve.
     */
    public static final class PluginInstallException extends BaseFileSystem.FileSystemException {
        public PluginInstallException() {
            super("");
        }

        public final void launchPlugin(Context ctx) {
            try {
                // Plugin presence is judged by the provider authority, while the activity started
                // is named separately; if that activity is missing, the ActivityNotFoundException
                // is only logged.
                if (ParagonFileSystem.uris.isPluginInstalled(ctx)) {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setClassName("com.paragon.tcplugins_ntfs_ro", "com.paragon.tcplugins_ntfs_ro.RootActivity");
                    ctx.startActivity(intent);
                    return;
                }
                App.Companion.showToast(ctx, "Please install the Paragon plugin.", false);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Top-level volume of the provider, holding the sizes read at the root. The usedSize field
     * receives free plus used from listDirectory, so getTotalSpace reports the total rather than
     * the used part.
     */
    private static final class VolumeEntry extends ListItems implements DocumentHolder {
        private final String documentId;
        private final String fileSystemName;
        private final long freeSize;
        private final String fileSystemType;
        private final long usedSize;

        public VolumeEntry(BaseFileSystem fs, String id, String fileSystemName, long freeSize, long usedSize, long time) {
            super(fs, time);
            this.documentId = id;
            this.fileSystemName = fileSystemName;
            this.freeSize = freeSize;
            this.usedSize = usedSize;
            // The type name is the same string as the file-system name.
            this.fileSystemType = fileSystemName;
        }

        @Override
        protected long getFreeSpace() {
            return this.freeSize;
        }

        @Override
        protected long getTotalSpace() {
            return this.usedSize;
        }

        protected String getFsTypeName() {
            return this.fileSystemType;
        }

        @Override
        public String getDocumentId() {
            return this.documentId;
        }

        public final String getFileSystemName() {
            return this.fileSystemName;
        }
    }

    /**
     * Plain directory below the root; createDirectory also returns this type.
     */
    private static final class DirectoryEntry extends DirEntry implements DocumentHolder {
        private final String documentId;

        public DirectoryEntry(BaseFileSystem fs, String id, long time) {
            super(fs, time);
            this.documentId = id;
        }

        @Override
        public String getDocumentId() {
            return this.documentId;
        }
    }

    /**
     * Fallback file type for anything not matched as image, video or audio.
     */
    private static final class GenericFile extends FileEntry implements DocumentHolder {
        private final String documentId;

        public GenericFile(BaseFileSystem fs, String id) {
            super(fs);
            this.documentId = id;
        }

        @Override
        public String getDocumentId() {
            return this.documentId;
        }
    }

    /**
     * Chosen when the lister supports the file's MIME type as an image.
     */
    private static final class ArchiveFile extends ImageEntry implements DocumentHolder {
        private final String documentId;

        public ArchiveFile(BaseFileSystem fs, String id) {
            super(fs);
            this.documentId = id;
        }

        @Override
        public String getDocumentId() {
            return this.documentId;
        }
    }

    /**
     * Chosen when the lister accepts the file's type and extension as video.
     */
    private static final class VideoFile extends VideoEntry implements DocumentHolder {
        private final String documentId;

        public VideoFile(BaseFileSystem fs, String id) {
            super(fs);
            this.documentId = id;
        }

        @Override
        public String getDocumentId() {
            return this.documentId;
        }
    }

    /**
     * Chosen when the lister accepts the file's type and extension as audio.
     */
    private static final class AudioFile extends AudioEntry implements DocumentHolder {
        private final String documentId;

        public AudioFile(BaseFileSystem fs, String id) {
            super(fs);
            this.documentId = id;
        }

        @Override
        public String getDocumentId() {
            return this.documentId;
        }
    }
}
