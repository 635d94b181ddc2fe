/*
 * Maps a OneDrive account onto the app's file-system model by calling Microsoft Graph REST
 * endpoints over HttpURLConnection. Each entry stores its identity as an ItemId string, and
 * Companion.buildEntryUrl turns any entry back into a Graph item URL, so listing, reading, moving,
 * renaming, deleting and uploading all share that one mapping. listFiles walks @odata.nextLink
 * pages and hands each JSON item to parseItem, which builds folder or file entries, while shared
 * items appear under a SharedWithMeFolder at the root. Uploads of positive size go through a
 * chunked upload session and others through one PUT. Many overridden methods rethrow failures
 * unchecked through sneakyThrow.
 */
package com.elnerel.Xplorf.http;

import android.net.Uri;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.PaneManager;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry;
import com.elnerel.Xplorf.FileSystem.net.ServerEntry;
import com.elnerel.Xplorf.cloud.OAuthFileSystem;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ImageEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.PaneItemHolder;

import com.ralrevel.ProgressOutputStream;
import com.selrevan.util.CommonUtilsKt;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OneDriveFileSystem extends OAuthFileSystem {
    public static final Companion Companion = new Companion(null);

    /**
     * Icon, label and OneDriveFactory bundle, returned both by getServerInfo() and by
     * Companion.getServerInfo().
     */
    public static final HttpEntry.ServerInfo serverInfo;
    /**
     * OAuth permission scopes for the account, exposed through defaultScopes() and
     * Companion.getScopes(); the same array instance is handed out each time, so callers must not
     * modify it.
     */
    private static final String[] SCOPES = new String[] { "User.Read", "Files.ReadWrite.All", };
    /**
     * Reads lastModifiedDateTime values in parseItem; the single-letter fields also accept numbers
     * that are not zero-padded.
     */
    private static final SimpleDateFormat parseFormat;
    /**
     * Formats an upload's modification time as zero-padded date and time fields with a literal Z
     * suffix, for fileSystemInfo.lastModifiedDateTime.
     */
    private static final SimpleDateFormat writeFormat;

    /**
     * Identifies a Graph drive item by its id plus an optional drive id; a null driveId makes
     * getUrl address the item through /me/drive, and toString together with ItemId(String) carries
     * both parts inside an entry's id string.
     */
    private static final class ItemId {
        private final String driveId;
        private final String id;

        public ItemId(String id, String driveId) {
            this.id = id;
            this.driveId = driveId;
        }

        /**
         * Requires id, so getString throws JSONException when it is absent; a missing
         * parentReference, or an empty or missing driveId, leaves driveId null so that URLs fall
         * back to /me/drive.
         */
        public ItemId(JSONObject js) throws JSONException {
            String id = js.getString("id");
            this.id = id;
            JSONObject parentReference = js.optJSONObject("parentReference");
            String driveId = parentReference != null ? parentReference.optString("driveId") : null;
            this.driveId = driveId == null || driveId.length() <= 0 ? null : driveId;
        }

        /** Parses the "id\ndriveId" form produced by {@link #toString()}. */
        public ItemId(String s) {
            // Splits at the first newline only: "a\nb" gives id "a" and driveId "b", and a string
            // without a newline becomes the whole id; text after the newline is kept even when it
            // is empty.
            int separator = s.indexOf('\n');
            if (separator != -1) {
                String id = s.substring(0, separator);
                this.id = id;
                String driveId = s.substring(separator + 1);
                this.driveId = driveId;
                return;
            }
            this.id = s;
            this.driveId = null;
        }

        public final String getId() {
            return this.id;
        }

        /**
         * For example, id "X" with driveId "D" gives .../drives/D/items/X, while id "X" alone
         * gives .../me/drive/items/X.
         */
        public final String getUrl() {
            if (this.driveId != null) {
                return "https://graph.microsoft.com/v1.0/drives/" + this.driveId + "/items/" + this.id;
            }
            return "https://graph.microsoft.com/v1.0/me/drive/items/" + this.id;
        }

        public String toString() {
            if (this.driveId != null) {
                return this.id + '\n' + this.driveId;
            }
            return this.id;
        }
    }

    /** Uploads a file through an upload session, in chunks of at most 60 MB. */
    private final class UploadStream extends OutputStream {
        /**
         * Bytes still allowed in the current chunk; write() counts it down and moves on to a new
         * chunk once it is used up.
         */
        private int cnt;
        /**
         * Connection and request body stream for the chunk in progress; each openChunk replaces
         * both.
         */
        private HttpURLConnection con;
        /**
         * Offset of the first byte not yet assigned to any chunk; openChunk advances it by the new
         * chunk's length before any of that chunk's data is written.
         */
        private long pos;
        private OutputStream os;
        /**
         * Total byte count declared up front; every Content-Range header ends with it, so the
         * bytes written have to match it.
         */
        private final long size;
        private final String uploadUrl;

        /**
         * Creates the upload session before any data is sent: it POSTs the name, conflict
         * behaviour and optional fileSystemInfo to fileUrl/createUploadSession, keeps the returned
         * uploadUrl, and opens the first chunk so write() can start at once.
         */
        public UploadStream(String fileUrl, String fileName, long size, JSONObject fileSystemInfo) throws BaseFileSystem.InvalidNameException, IOException, JSONException {
            this.size = size;
            // With conflictBehavior "replace", an existing item of the same name is overwritten
            // instead of the session failing.
            JSONObject item = CommonUtilsKt.jsonObjectOf(TuplesKt.to("@microsoft.graph.conflictBehavior", "replace"));
            if (fileSystemInfo != null) {
                item.put("fileSystemInfo", fileSystemInfo);
            }
            item.put("name", fileName);
            // requestWithJson already throws on a status of 300 or more, so a rejected session
            // fails here before any data is sent.
            JSONObject session = HttpEntry.HttpUtil.parseJson(OneDriveFileSystem.this.requestWithJson("POST", fileUrl + "/createUploadSession", CommonUtilsKt.jsonObjectOf(TuplesKt.to("item", item))));
            String uploadUrl = session.getString("uploadUrl");
            this.uploadUrl = uploadUrl;
            openChunk();
        }

        /**
         * Closing the body stream completes the chunk's PUT, and the response code is read only
         * after that; a status of 300 or more becomes an IOException with the server's error text,
         * which sneakyThrow lets escape even though close() declares no exceptions.
         */
        private final void finishChunk() {
            try {
                OutputStream outputStream = this.os;
                outputStream.close();
                Companion companion = OneDriveFileSystem.Companion;
                HttpURLConnection connection = this.con;
                if (!companion.isSuccess(connection)) {
                    OneDriveFileSystem fileSystem = OneDriveFileSystem.this;
                    HttpURLConnection failedConnection = this.con;
                    throw new IOException(fileSystem.readErrorMessage(failedConnection, failedConnection.getResponseCode()));
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Opens a PUT to the session URL for the next min(60 MB, remaining) bytes. Example with
         * size 100000000: the first chunk is bytes 0-62914559/100000000, the second is
         * 62914560-99999999/100000000 with 37085440 bytes. Fixed-length streaming mode sends the
         * body as it is written rather than buffering the whole chunk.
         */
        private final void openChunk() {
            try {
                HttpURLConnection connection = OneDriveFileSystem.this.openConnection("PUT", this.uploadUrl);
                // The value is at most 62914560, so it fits in an int.
                int min = (int) Math.min(62914560L, this.size - this.pos);
                this.cnt = min;
                App.Companion.log("OneDrive start write chunk from " + this.pos + " (" + min + ')');
                connection.setRequestProperty("Content-Length", String.valueOf(this.cnt));
                connection.setRequestProperty("Content-Range", "bytes " + this.pos + '-' + ((this.pos + this.cnt) - 1) + '/' + this.size);
                connection.setFixedLengthStreamingMode(this.cnt);
                // pos moves past this chunk now, so the next openChunk starts right after it.
                this.pos += this.cnt;
                this.con = connection;
                OutputStream outputStream = connection.getOutputStream();
                this.os = outputStream;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void close() {
            finishChunk();
        }

        @Override
        public void write(int b) {
            unsupportedWrite(b);
            throw null;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            try {
                int min = Math.min(this.cnt, length);
                if (min > 0) {
                    this.cnt -= min;
                    OutputStream outputStream = this.os;
                    outputStream.write(buffer, offset, min);
                }
                int remaining = length - min;
                // Returns when the data fit, including when it filled the chunk exactly; a new
                // chunk is then opened only if more data arrives, and close() finishes the full
                // one.
                if (remaining <= 0) {
                    return;
                }
                finishChunk();
                openChunk();
                write(buffer, offset + min, remaining);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        public Void unsupportedWrite(int b) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Root-level pseudo folder whose listing comes from /me/drive/sharedWithMe instead of an
     * item's children; its id is empty, isEntryVisible reports it as hidden, and canCopyTo refuses
     * it.
     */
    private static final class SharedWithMeFolder extends ServerEntry.ServerParamFolder {
        public SharedWithMeFolder(HttpEntry httpEntry, String name) {
            super(httpEntry, "", 0L, null);
            setIconRes(R.drawable.le_folder_public);
            setName(name);
        }

        /**
         * Two less than the inherited sort index, which sets it apart from ordinary folders when
         * sorting.
         */
        private final int sortIndex = super.getSortIndex() - 2;

        @Override
        public int getSortIndex() {
            return this.sortIndex;
        }
    }

    /**
     * Folder taken from a remoteItem in a listing, shown with a user icon and with its owner's
     * display name as subtitle.
     */
    private static final class RemoteFolder extends ServerEntry.ServerParamFolder {
        private final String ownerName;

        public RemoteFolder(HttpEntry httpEntry, String id, long time, String ownerName) {
            super(httpEntry, id, time, null);
            this.ownerName = ownerName;
            setIconRes(R.drawable.le_folder_user);
        }

        @Override
        public void clearSubtitle(PaneItemHolder paneItemHolder) {
            super.setSubtitle(paneItemHolder, this.ownerName);
        }
    }

    static {
        // OneDriveFactory.INSTANCE lets shared code create this file system from a CloudFileSystem
        // and a Uri.
        serverInfo = new HttpEntry.ServerInfo(R.drawable.le_onedrive, "OneDrive", OneDriveFactory.INSTANCE);
        parseFormat = new SimpleDateFormat("y-M-d'T'H:m:s", Locale.US);
        writeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    }

    private OneDriveFileSystem(CloudFileSystem cloudFileSystem, Uri uri) {
        super(cloudFileSystem, uri, R.drawable.le_onedrive);
        applyUri(uri);
    }

    /**
     * Constructor called by OneDriveFactory; the marker argument is ignored.
     */
    public OneDriveFileSystem(CloudFileSystem cloudFileSystem, Uri uri, DefaultConstructorMarker marker) {
        this(cloudFileSystem, uri);
    }

    public static final String[] defaultScopes() {
        return SCOPES;
    }

    public static final HttpEntry.ServerInfo defaultServerInfo() {
        return serverInfo;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write "throw sneakyThrow(t)" so the statement ends
        // the method; the method itself never returns normally.
        throw (T) thrown;
    }

    /**
     * Turns one Graph item into a listing entry. For a shared item, the owner's display name comes
     * from remoteItem.shared.owner.user, and then remoteItem replaces the item, so id, driveId,
     * facets and time come from the target while the name stays the outer item's. Folders become
     * RemoteFolder (shared) or ServerParamFolder, and files go through createListedFileEntry; an
     * item with neither a folder nor a file facet is skipped.
     */
    private final void parseItem(BaseFileSystem.DirListing dirListing, JSONObject item) throws JSONException {
        JSONObject user;
        boolean isRemote;
        String name = item.getString("name");
        JSONObject remoteItem = item.optJSONObject("remoteItem");
        String ownerName = null;
        if (remoteItem != null) {
            JSONObject shared = remoteItem.optJSONObject("shared");
            JSONObject owner = shared != null ? shared.optJSONObject("owner") : null;
            user = owner != null ? owner.optJSONObject("user") : null;
            if (user != null) {
                // A user object without displayName makes getString throw JSONException, which
                // propagates out of listFiles.
                ownerName = user.getString("displayName");
            }
            isRemote = true;
            if (remoteItem != null) {
                item = remoteItem;
            }
        } else {
            isRemote = false;
        }
        String itemId = new ItemId(item).toString();
        JSONObject fileSystemInfo = item.optJSONObject("fileSystemInfo");
        long time = 0;
        if (fileSystemInfo != null) {
            // optString returns "" for a missing key, so the emptiness check below is what skips
            // absent timestamps and leaves time at 0.
            String modified = fileSystemInfo.optString("lastModifiedDateTime");
            if (modified != null) {
                if (!(modified.length() > 0)) {
                    modified = null;
                }
                if (modified != null) {
                    HttpEntry.HttpUtil companion = HttpEntry.HttpUtil;
                    SimpleDateFormat simpleDateFormat = parseFormat;
                    time = companion.parseDate(modified, simpleDateFormat, true);
                }
            }
        }
        ListEntry entry = null;
        JSONObject folder = item.optJSONObject("folder");
        if (folder != null) {
            if (isRemote) {
                entry = new RemoteFolder(this, itemId, time, ownerName);
            } else {
                ServerEntry.ServerParamFolder folderEntry = new ServerEntry.ServerParamFolder(this, itemId, time, null);
                entry = folderEntry;
                // childCount 0, or a missing childCount since optInt defaults to 0, marks the
                // folder as having nothing to expand.
                if (folder.optInt("childCount") == 0) {
                    folderEntry.setExpandable(false);
                }
            }
        } else if (item.optJSONObject("file") != null) {
            // optLong yields 0 when size is absent.
            entry = createListedFileEntry(dirListing, name, time, item.optLong("size"), itemId, null);
        }
        if (entry != null) {
            dirListing.addNamedEntry(entry, name);
        }
    }

    /**
     * Sends js as the JSON body with the given method. It returns the connection with a status
     * below 300, ready for the caller to read the response; any status of 300 or more becomes an
     * IOException built from the server's error message.
     */
    private final HttpURLConnection requestWithJson(String method, String url, JSONObject js) throws BaseFileSystem.InvalidNameException, IOException {
        HttpURLConnection connection = openConnection(method, url);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream outputStream = connection.getOutputStream();
        String json = js.toString();
        CommonUtilsKt.writeAndClose(outputStream, json);
        int responseCode = connection.getResponseCode();
        if (responseCode >= 300) {
            throw new IOException(readErrorMessage(connection, responseCode));
        }
        return connection;
    }

    @Override
    public boolean isEntryVisible(DirEntry dirEntry) {
        return !(dirEntry instanceof SharedWithMeFolder);
    }

    @Override
    public boolean canCopyTo(ListEntry listEntry) {
        return !(listEntry instanceof SharedWithMeFolder);
    }

    @Override
    public DirEntry findChild(DirEntry parent, String name) throws BaseFileSystem.InvalidNameException, IOException, JSONException {
        JSONObject js = HttpEntry.HttpUtil.parseJson(requestWithJson("POST", Companion.buildEntryUrl(parent) + "/children", CommonUtilsKt.jsonObjectOf(TuplesKt.to("name", name), TuplesKt.to("folder", new JSONObject()))));
        return new ServerEntry.ServerParamFolder(this, new ItemId(js).toString(), 0L, null);
    }

    @Override
    public boolean deleteEntry(ListEntry listEntry) throws BaseFileSystem.InvalidNameException, IOException {
        // Deletes the entry on the server; failures surface as exceptions.
        createAndRunHttpConnection("DELETE", Companion.buildEntryUrl(listEntry), null);
        return true;
    }

    @Override
    public HttpEntry.ServerInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public OutputStream openOutputStream(ListEntry listEntry, String fileName, long size, Long time) {
        try {
            try {
                String fileUrl;
                JSONObject fileSystemInfo;
                String entryUrl = Companion.buildEntryUrl(listEntry);
                if (fileName == null) {
                    fileUrl = entryUrl;
                } else {
                    // Example: "a b.txt" under a folder with id ID gives .../items/ID:/a%20b.txt:,
                    // the path-relative item address.
                    fileUrl = entryUrl + ":/" + Uri.encode(fileName) + ':';
                }
                if (time == null) {
                    fileSystemInfo = null;
                } else {
                    HttpEntry.HttpUtil companion = HttpEntry.HttpUtil;
                    SimpleDateFormat simpleDateFormat = writeFormat;
                    fileSystemInfo = CommonUtilsKt.jsonObjectOf(TuplesKt.to("lastModifiedDateTime", companion.formatDate(time.longValue(), simpleDateFormat, true)));
                }
                if (size > 0) {
                    if (fileName == null) {
                        // The session item needs a name, so an overwrite without fileName reuses
                        // the entry's own name.
                        fileName = listEntry.getName();
                    }
                    return new UploadStream(fileUrl, fileName, size, fileSystemInfo);
                }
                // Single-request path: the body streams straight into the PUT and carries no
                // modification time.
                final HttpURLConnection connection = openConnection("PUT", fileUrl + "/content");
                OutputStream outputStream = connection.getOutputStream();
                return new ProgressOutputStream(outputStream) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        // Reading the response code after the body is closed completes the
                        // request.
                        if (!OneDriveFileSystem.Companion.isSuccess(connection)) {
                            OneDriveFileSystem fileSystem = OneDriveFileSystem.this;
                            HttpURLConnection failedConnection = connection;
                            throw new IOException(fileSystem.readErrorMessage(failedConnection, failedConnection.getResponseCode()));
                        } else if (fileSystemInfo != null) {
                            JSONObject uploaded = HttpEntry.HttpUtil.parseJson(connection);
                            try {
                                OneDriveFileSystem.this.requestWithJson("PATCH", new ItemId(uploaded).getUrl(), CommonUtilsKt.jsonObjectOf(TuplesKt.to("fileSystemInfo", fileSystemInfo)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        OneDriveFileSystem.this.setCached(true);
                    }
                };
            } catch (BaseFileSystem.InvalidNameException e) {
                String message = e.getMessage();
                throw new IOException(message);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected String decodeIfHtml(String content, String contentType) {
        try {
            if (contentType != null && contentType.startsWith("application/json")) {
                JSONObject error = new JSONObject(content).getJSONObject("error");
                String message = error.getString("message");
                content = message;
            }
            return super.decodeIfHtml(content, contentType);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean canMoveTo(ListEntry listEntry, DirEntry newParent, String newName) throws BaseFileSystem.InvalidNameException, IOException, JSONException {
        String parentId;
        if (newParent instanceof OneDriveFileSystem) {
            parentId = fetchJson(Companion.buildEntryUrl(newParent) + "?$select=id").getString("id");
        } else {
            ItemId itemId = Companion.parseItemId(newParent);
            parentId = itemId != null ? itemId.getId() : null;
        }
        JSONObject js = CommonUtilsKt.jsonObjectOf(TuplesKt.to("parentReference", CommonUtilsKt.jsonObjectOf(TuplesKt.to("id", parentId))));
        if (newName != null) {
            js.put("name", newName);
        }
        Companion companion = Companion;
        return companion.isSuccess(requestWithJson("PATCH", companion.buildEntryUrl(listEntry), js));
    }

    @Override
    public boolean rename(ListEntry listEntry, String newName) throws BaseFileSystem.InvalidNameException, IOException {
        try {
            boolean renamed = super.rename(listEntry, newName);
            if (!renamed) {
                Companion companion = Companion;
                if (!companion.isSuccess(requestWithJson("PATCH", companion.buildEntryUrl(listEntry), CommonUtilsKt.jsonObjectOf(TuplesKt.to("name", newName))))) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void invalidateCache() throws BaseFileSystem.InvalidNameException, IOException {
        String name;
        JSONObject drive = fetchJson("https://graph.microsoft.com/v1.0/me/drive");
        JSONObject quota = drive.optJSONObject("quota");
        if (quota != null) {
            setLength(quota.optLong("total"));
            setLastModified(quota.optLong("used"));
        }
        Uri uri = getUri();
        String principalName = null;
        // A Uri with a fragment stops here, so the profile request is skipped and the current name
        // is kept.
        if ((uri != null ? uri.getFragment() : null) != null) {
            return;
        }
        JSONObject me = fetchJson("https://graph.microsoft.com/v1.0/me");
        String displayName = me.optString("displayName");
        if (displayName.length() <= 0) {
            displayName = null;
        }
        if (displayName == null) {
            String userPrincipalName = me.optString("userPrincipalName");
            if (userPrincipalName.length() > 0) {
                principalName = userPrincipalName;
            }
            name = principalName;
        } else {
            name = displayName;
        }
        if (name != null) {
            rename(this, name);
        }
    }

    @Override
    public Pair<String, String> refreshAccessToken(String refreshToken) throws BaseFileSystem.InvalidNameException {
        OAuthResult result = new OAuthHelper("https://login.microsoftonline.com/common/oauth2/nativeclient", "YOUR_CLIENT_ID").refreshToken(refreshToken);
        if (!(result instanceof OAuthError)) {
            if (result instanceof OAuthToken) {
                OAuthToken token = (OAuthToken) result;
                return TuplesKt.to(token.getAccessToken(), token.getRefreshToken());
            }
            throw new NoWhenBranchMatchedException();
        }
        throw new BaseFileSystem.InvalidNameException(CommonUtilsKt.getMessageOrClassName(((OAuthError) result).getError()));
    }

    @Override
    public void listFiles(BaseFileSystem.DirListing dirListing) {
        try {
            String nextLink;
            super.listFiles(dirListing);
            String url = (dirListing.getParentDir() instanceof SharedWithMeFolder ? "https://graph.microsoft.com/v1.0/me/drive/sharedWithMe" : Companion.buildEntryUrl(dirListing.getParentDir()) + "/children") + "?$select=id,name,size,folder,file,photo,fileSystemInfo,remoteItem,parentReference";
            while (true) {
                JSONObject js = fetchJson(url);
                JSONArray items = js.getJSONArray("value");
                int length = items.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = (JSONObject) items.get(i);
                    if (!dirListing.isCancelled()) {
                        parseItem(dirListing, item);
                    }
                }
                String link = js.optString("@odata.nextLink");
                // optString gives "" when there is no next page, which ends the loop.
                if (link.length() > 0) {
                    nextLink = link;
                } else {
                    nextLink = null;
                }
                if (nextLink == null) {
                    if ((dirListing.getParentDir() instanceof OneDriveFileSystem) && fetchJson("https://graph.microsoft.com/v1.0/me/drive/sharedWithMe?$select=id,name,size,folder,file,photo,fileSystemInfo,remoteItem,parentReference").getJSONArray("value").length() > 0) {
                        String string = getApp().getString(R.string.folderSharedWithMe);
                        dirListing.addNamedEntry(new SharedWithMeFolder(this, string), string);
                        return;
                    }
                    return;
                }
                url = nextLink;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public InputStream openInputStream(ListEntry listEntry, int mode, long offset) throws IOException {
        // For images in mode 1 or 2, asks Graph for a square thumbnail at the pane's maximum
        // thumbnail width or layout size hint. For example, a size of 256 gives the size name
        // c256x256, and its url is opened from offset 0. A failure there is printed and, like a
        // missing thumbnail or any other mode, falls back to the item's /content from the
        // requested offset.
        String entryUrl = Companion.buildEntryUrl(listEntry);
        if (listEntry instanceof ImageEntry) {
            try {
                int thumbnailSize = 0;
                if (mode == 1) {
                    thumbnailSize = PaneManager.getThumbnailMaxWidth();
                } else if (mode == 2) {
                    thumbnailSize = PaneManager.getLayoutSizeHint();
                }
                if (thumbnailSize > 0) {
                    String sizeName = "c" + thumbnailSize + 'x' + thumbnailSize;
                    JSONArray thumbnails = fetchJson(entryUrl + "/thumbnails?select=" + sizeName).getJSONArray("value");
                    if (thumbnails.length() > 0) {
                        return openInputStreamFromUri(thumbnails.getJSONObject(0).getJSONObject(sizeName).getString("url"), 0L, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return openInputStreamFromUri(entryUrl + "/content", offset, true);
    }

    @Override
    public DirEntry getServerInfo(ListEntry listEntry) throws IOException {
        try {
            JSONObject parentReference = fetchJson(Companion.buildEntryUrl(listEntry) + "?select=parentReference").getJSONObject("parentReference");
            String id = parentReference.getString("id");
            return new ServerEntry.ServerParamFolder(this, new ItemId(id, parentReference.optString("driveId")).toString(), 0L, null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Static helpers that map entries to Graph URLs or ItemIds and check response status.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Entries with server params are parsed back into an ItemId to get their URL, and the file
         * system itself stands for the drive root; any other entry type throws
         * IllegalStateException.
         */
        private final String buildEntryUrl(ListEntry listEntry) {
            if (listEntry instanceof ServerEntry.ServerParams) {
                return new ItemId(((ServerEntry.ServerParams) listEntry).getId()).getUrl();
            }
            if (listEntry instanceof OneDriveFileSystem) {
                return "https://graph.microsoft.com/v1.0/me/drive/root";
            }
            throw new IllegalStateException(("Unknow entry: " + listEntry).toString());
        }

        /**
         * Returns null for the root, which stores no id; any other entry without server params
         * throws IllegalStateException.
         */
        private final ItemId parseItemId(ListEntry listEntry) {
            if (listEntry instanceof ServerEntry.ServerParams) {
                return new ItemId(((ServerEntry.ServerParams) listEntry).getId());
            }
            if (listEntry instanceof OneDriveFileSystem) {
                return null;
            }
            throw new IllegalStateException("Check failed.".toString());
        }

        /**
         * A status below 300 counts as success; reading it waits for the response if it has not
         * arrived yet.
         */
        private final boolean isSuccess(HttpURLConnection connection) throws IOException {
            return connection.getResponseCode() < 300;
        }

        public final String[] getScopes() {
            return OneDriveFileSystem.defaultScopes();
        }

        public final HttpEntry.ServerInfo getServerInfo() {
            return OneDriveFileSystem.defaultServerInfo();
        }
    }
}
