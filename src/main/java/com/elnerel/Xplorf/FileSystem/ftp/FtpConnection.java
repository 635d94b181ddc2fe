/*
 * Wraps one Apache Commons Net FTPClient and tracks its working directory, data-connection mode
 * and file type, so repeated operations can skip server commands that would change nothing.
 * Listing and opening streams first go through changeDirectory, which remembers the last directory
 * it entered in currentPath. Rename and delete work from that same state or reset it. Listing
 * falls back once from passive to active mode when the data connection is refused, and it
 * remembers that switch. After changing the file type, updateTransferMode re-enters passive mode
 * if passive is still selected.
 */
package com.elnerel.Xplorf.FileSystem.ftp;

import android.text.format.DateFormat;

import com.selrevan.util.CommonUtilsKt;
import com.ralrevel.MimeTypes;
import com.elnerel.Xplorf.App;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public final class FtpConnection {
    private final FTPClient client;
    /**
     * When true, listings use MLSD (mlistDir) instead of LIST.
     */
    private final boolean extendedList;
    private final int retryCount;
    /**
     * This is the last directory successfully entered on the server. It is null before the first
     * change and after changeDirectory(null). changeDirectory compares against it to decide
     * whether to send a CWD.
     */
    private String currentPath;
    private boolean passiveMode;
    private boolean asciiMode;
    private boolean hiddenFiles;
    /**
     * Volatile, so a value set on one thread is visible to others. The class itself only stores
     * and returns it.
     */
    private volatile boolean inTransfer;

    public FtpConnection(FTPClient client, boolean passiveMode, boolean extendedList, int retryCount) {
        Intrinsics.checkNotNullParameter(client, "ftp");
        
        this.client = client;
        this.passiveMode = passiveMode;
        this.extendedList = extendedList;
        this.retryCount = retryCount;
    }

    public final FTPClient getClient() {
        return this.client;
    }

    public final boolean getHiddenFiles() {
        return this.hiddenFiles;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Enters path, then lists it. If the data connection is refused while in local passive mode,
     * it logs the failure, switches both the client and passiveMode to active, and lists once
     * more. A refusal in any other mode, or on the retry, propagates to the caller.
     */
    public final List<FTPFile> listDirectory(String path) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");
        changeDirectory(path);

        List<FTPFile> result;
        try {
            result = this.listFiles();
        } catch (ConnectException e) {
            if (this.client.getDataConnectionMode() != FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE)
                throw e;
            App.Companion.log("FTP passive mode failed, try active");
            this.passiveMode = false;
            this.client.enterLocalActiveMode();
            result = this.listFiles();
        }

        return result;
    }

    /**
     * When the server advertises MDTM, a null modification time means the path is absent.
     * Otherwise the path counts as present only if listing it returns at least one entry.
     */
    public final boolean exists(String path) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");
        if (this.client.hasFeature("MDTM")) {
            return this.client.getModificationTime(path) != null;
        } else
            return client.listFiles(path).length != 0;
    }

    /**
     * Changes into path, then starts a retrieve for name. A null stream means the server refused,
     * and throwFtpError turns the parsed reply into an IOException. The returned stream belongs to
     * the caller.
     */
    public final InputStream openInputStream(String path, String name) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(name, "name");
        changeDirectory(path);
        InputStream stream = this.client.retrieveFileStream(name);
        if (stream == null)
            throwFtpError();
        return stream;
    }

    /**
     * Works the same way as openInputStream, but starts a store for name and returns the upload
     * stream. A null result becomes an IOException carrying the server's reply.
     */
    public final OutputStream openOutputStream(String path, String name) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(name, "name");
        changeDirectory(path);
        OutputStream stream = this.client.storeFileStream(name);
        if (stream == null)
            throwFtpError();
        return stream;
    }

    /**
     * Normalises path before comparing it. A path longer than one character loses its trailing
     * slashes, so "/a/b/" becomes "/a/b". "/" stays as it is, and an empty string becomes "/". A
     * null path leaves newPath null; no CWD is sent and currentPath is cleared, so the next real
     * path always issues a CWD.
     */
    public final void changeDirectory(String path) throws IOException {
        String newPath = null;

        if (path != null) {
            if (path.length() > 1)
                newPath = StringsKt.trimEnd(path, '/');
            else {
                if (path.length() > 0)
                    newPath = path;

                // An empty path means the root directory
                if (newPath == null)
                    newPath = "/";
            }
        }

        // Switch only when the target differs from the current directory
        if (!Intrinsics.areEqual(newPath, this.currentPath)) {
            // If the CWD fails, currentPath is left unchanged and the server's reply text becomes
            // the exception message.
            if ((newPath != null) && !this.client.changeWorkingDirectory(newPath))
                throw new IOException(this.client.getReplyString());
            this.currentPath = newPath;
        }
    }

    /**
     * Looks up the MIME type for the file's lowercased, mapped extension. isAscii is true when the
     * part before the last slash is not "text", and in that case the client is set to BINARY;
     * otherwise it is set to ASCII. Example: a file whose type is text/plain gives isAscii false,
     * which selects the ASCII file type.
     */
    public final void updateTransferMode(App app, String fileName) throws IOException {
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(fileName, "fileName");

        String ext = app.mapExtension(CommonUtilsKt.fileExtensionLowerCase(fileName));
        MimeTypes mimeTypes = MimeTypes.INSTANCE;
        boolean isAscii = !Intrinsics.areEqual(mimeTypes.beforeLastSlash(mimeTypes.mimeForExtension(ext)), "text");

        // The type command is sent only when the flag actually changes.
        if (this.asciiMode != isAscii) {
            this.client.setFileType(isAscii ? FTPClient.BINARY_FILE_TYPE : FTPClient.ASCII_FILE_TYPE);
            this.asciiMode = isAscii;
            if (this.passiveMode)
                this.client.enterLocalPassiveMode();
        }
    }

    public final boolean getInTransfer() {
        return this.inTransfer;
    }

    public final void setInTransfer(boolean value) {
        this.inTransfer = value;
    }

    public final void setHiddenFiles(boolean value) {
        this.hiddenFiles = value;
    }

    /**
     * Both names are made relative to the root: the connection changes to "/" and leading slashes
     * are stripped, so "/a/b" is sent as "a/b".
     */
    public final boolean rename(String from, String to) throws IOException {
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        changeDirectory("/");
        return this.client.rename(StringsKt.trimStart(from, '/'), StringsKt.trimStart(to, '/'));
    }

    /**
     * Reports any failure as false instead of throwing. After a directory is removed,
     * changeDirectory(null) clears the cached path so the next path-based call sends a fresh CWD.
     */
    public final boolean delete(String fullPath, boolean isDir) {
        boolean result;
        Intrinsics.checkNotNullParameter(fullPath, "fullPath");

        try {
            if (isDir) {
                result = this.client.removeDirectory(fullPath);
                if (result)
                    changeDirectory(null);
            } else
                result = this.client.deleteFile(fullPath);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public final void disconnect() {
        try {
            this.client.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns normally. The message is the second element of the pair that
     * FtpRoot.Companion.parseReply builds from the client's last reply.
     */
    private Void throwFtpError() throws IOException {
        throw new IOException((String) FtpRoot.Companion.parseReply(this.client).getSecond());
    }

    /**
     * Lists whatever the server's current working directory is, so callers run changeDirectory
     * first.
     */
    private List<FTPFile> listFiles() throws IOException {
        List<FTPFile> list;
        if (this.extendedList)
            list = Arrays.asList(this.client.mlistDir());
        else
            list = Arrays.asList(this.client.listFiles());
        return list;
    }

    public final void setModifiedTime(String path, long time) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");

        // Formats the epoch milliseconds as yyyyMMddHHmmss. Android's DateFormat.format uses the
        // device's default time zone for this.
        String timeStr = DateFormat.format("yyyyMMddHHmmss", time).toString();
        this.client.setModificationTime(path, timeStr);
    }
}
