/*
 * Adapts a cloud storage service's XML web API to the app's file-system model. Every operation
 * builds a URL from the server's base address plus an operation name. It appends the user name,
 * the secret and any parameters as query parameters, posts the request, and validates the XML
 * reply through the companion's response check. The base address is fetched once from a fixed
 * lookup endpoint and cached under a lock. Listing turns each returned item into a folder or file
 * entry, and uploads and downloads stream through multipart and URI helpers.
 */
package com.elnerel.Xplorf.cloud;

import android.net.Uri;

import com.ralrevel.GrowBuffer;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry;
import com.elnerel.Xplorf.FileSystem.net.ServerEntry;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ImageEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.utils.XmlDocument;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public final class IDriveFileSystem extends CredentialsFileSystem {
	public static final Companion Companion = new Companion(null);
	/**
	 * Shared descriptor returned by both the static getter and getServerInfo; its factory creates
	 * instances from a parent file system and a URI.
	 */
	private static final HttpEntry.ServerInfo type = new HttpEntry.ServerInfo(R.drawable.le_idrivesync, "IDrive", Factory.INSTANCE);

	/**
	 * Cached base API URL, filled lazily by getServerUrl and read or written only while
	 * synchronized on this.
	 */
	private String serverAddress;
	/**
	 * Set to true in the constructor and never changed, so isConnected reports true for every
	 * constructed instance.
	 */
	private final boolean enabled2;

	public static HttpEntry.ServerInfo getServerType() {
		return type;
	}

	@Override
	public HttpEntry.ServerInfo getServerInfo() {
		return type;
	}

	@Override
	public boolean supportsLogin() {
		return false;
	}

	@Override
	public boolean isConnected() {
		return enabled2;
	}

	@Override
	public void listFiles(BaseFileSystem.DirListing lister) throws IOException {
		super.listFiles(lister);

		String ps = pathOf(lister.getParentDir());
		List<XmlDocument.XmlElement> items = sendRequest("browseFolder", new HttpEntry.HeaderList("p", ps)).findAllByPath("item");
		if (items != null) {
			try {
				if (false) {
					throw (IOException) null;
				}
				for (XmlDocument.XmlElement item : items) {
					String tp = item.getAttributeOrThrow("restype");
					String name = item.getAttributeOrThrow("resname");
					ListEntry le;
					// Parsed with the shared date format, which expects year/month/day followed by
					// a 24-hour time whose hour runs 1 to 24.
					long time = HttpEntry.HttpUtil.parseDate(item.getAttributeOrThrow("lmd"), dateFormat, false);
					// Dispatches on hashCode, then confirms with equals: "0" hashes to 48 and
					// becomes a folder, "1" hashes to 49 and becomes a file sized from its size
					// attribute. Any other restype, including a string that only shares the hash,
					// leaves le null and the item is skipped.
					switch (tp.hashCode()) {
						case 48:
							if (tp.equals("0")) {
								le = new ServerEntry.ServerFolder(this, time);
								break;
							}
						default:
							le = null;
							break;
						case 49:
							if (tp.equals("1")) {
								long len = Long.parseLong(item.getAttributeOrThrow("size"));
								le = createListedFileEntry(lister, name, time, len, null, null);
								break;
							}
							le = null;
							break;
					}
					if (le != null) lister.addNamedEntry(le, name);
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(CommonUtilsKt.getMessageOrClassName(e));
			}
		}
	}

	@Override
	protected void invalidateCache() throws IOException, BaseFileSystem.InvalidNameException {
		// Only credentials are sent; totalquota becomes the length. A missing attribute or a
		// non-numeric value is reported with a "Can't get quota" prefix.
		XmlDocument.XmlElement el = sendRequest("getAccountQuota", null);
		try {
			setLength(Long.parseLong(el.getAttributeOrThrow("totalquota")));
			setLastModified(Long.parseLong(el.getAttributeOrThrow("usedquota")));
		} catch (Exception e) {
			throw new IOException("Can't get quota\n" + CommonUtilsKt.getMessageOrClassName(e));
		}
	}

	@Override
	protected HttpURLConnection openConnection(String method, String uri) {
		// Every connection, including the server-address lookup, gets uid and pwd query parameters
		// appended to the given URI.
		return super.openConnection(method, getUriBuilder2(uri).toString());
	}

	@Override
	public boolean rename(ListEntry le, String newName) throws IOException {
		// When super handles the rename, no request is sent. The new path is the parent path, a
		// slash and the new name, so the entry stays in its folder; if the parent of "/docs/a.txt"
		// is "/docs", renaming to "b.txt" gives "/docs/b.txt".
		if (super.rename(le, newName)) return true;
		String oldPath = pathOf(le);
		String newPath = CommonUtilsKt.getParentPath(oldPath) + "/" + newName;
		sendRequest("renameFileFolder", new HttpEntry.HeaderList("oldpath", oldPath, "newpath", newPath));
		return true;
	}

	@Override
	public boolean deleteEntry(ListEntry le) {
		// The response check has already thrown unless the root message is SUCCESS. This method
		// then returns true only when the first item child's result is also SUCCESS; a missing
		// item or attribute is rethrown unchecked.
		XmlDocument.XmlElement el = sendRequest("deleteFile", new HttpEntry.HeaderList("p", pathOf(le)));
		try {
			return Intrinsics.areEqual(el.getChildOrThrow("item").getAttributeOrThrow("result"), "SUCCESS");
		} catch (XmlDocument.XmlLookupException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public boolean isWritable() {
		return false;
	}

	@Override
	public DirEntry findChild(DirEntry parent, String childName) {
		String path = pathOf(parent);
		sendRequest("createFolder", new HttpEntry.HeaderList("p", path, "foldername", childName));
		return new ServerEntry.ServerFolder(this, 0L);
	}

	@Override
	public OutputStream openOutputStream(final ListEntry le, String newFileName, final long len, Long lastModified) {
		// A zero-length write never contacts the server and gets an in-memory buffer of capacity
		// 0.
		if (len == 0) return new GrowBuffer(0);

		String path = pathOf(le);
		// Without a new name, the target folder is the entry's parent path, or "/" when there is
		// none; the path is then forced to end in a slash.
		if (newFileName == null) {
			String pp = CommonUtilsKt.getParentPath(path);
			if (pp == null) pp = "/";
			path = pp;
		}
		if (!StringsKt.endsWith(path, "/", false)) path += "/";

		// The multipart form repeats the folder path and credentials as fields, while postRequest
		// also places the credentials in the URL.
		final HttpEntry.HeaderList params = new HttpEntry.HeaderList("p", path);
		String userName = getUserName2();
		Intrinsics.checkNotNull(userName);
		params.addHeader("uid", userName);
		String secret = getSecret();
		Intrinsics.checkNotNull(secret);
		params.addHeader("pwd", secret);

		try {
			// The connection is opened before the stream is returned. The file part is named
			// newFileName or the entry's own name, and its length is passed as -1, meaning
			// unknown.
			final HttpURLConnection conn = postRequest("uploadFile", null);
			final String newName = newFileName != null ? newFileName : le.getName2();
			if (true) {
				return new HttpEntry.MultipartUploadStream(conn, "definition", newName, params, -1L, "application/octet-stream", true, 2) {
					@Override
					protected void checkResponseCode(int responseCode) {
						super.checkResponseCode(responseCode);
						IDriveFileSystem.Companion.parseResponse(IDriveFileSystem.Companion, conn);
					}
				};
			} else throw (BaseFileSystem.FileSystemException) null;
		} catch (BaseFileSystem.FileSystemException e) {
			// The checked FileSystemException becomes an IOException with the same message and is
			// thrown unchecked, because this method declares no checked exceptions.
			throw sneakyThrow(new IOException(e.getMessage()));
		}
	}

	@Override
	public InputStream openInputStream(ListEntry le, int thumbSize, long start) {
		// For image entries, thumbnail sizes 1 and 2 both request thumbnail type "I". Other sizes,
		// or non-image entries, download the whole file, and the stream is opened from offset 0.
		HttpEntry.HeaderList params = new HttpEntry.HeaderList("p", pathOf(le));
		if (thumbSize != 0 && le instanceof ImageEntry) {
			String ts = null;
			if (thumbSize != 1) {
				if (thumbSize == 2) ts = "I";
			} else
				ts = "I";
			if (ts != null) params.addHeader("thumbnail_type", ts);
		}
		return openInputStreamFromUri(buildUrl("downloadFile", params), 0L, true);
	}

	/**
	 * The connected flag is set before applyUri runs, and the icon matches the descriptor's
	 * resource.
	 */
	private IDriveFileSystem(CloudFileSystem fs, Uri uri) {
		super(fs, R.drawable.le_idrivesync);
		enabled2 = true;
		applyUri(uri);
	}

	/**
	 * Public entry point used by the factory; the marker is ignored.
	 */
	public IDriveFileSystem(CloudFileSystem fs, Uri uri, DefaultConstructorMarker marker) {
		this(fs, uri);
	}

	public static final class Companion {

		/**
		 * Requires a root element named tree whose message attribute is SUCCESS. Otherwise it
		 * throws an IOException made of the message and the desc attribute joined by ": ". Lookup
		 * failures are also turned into IOException, and every exception here is thrown unchecked.
		 */
		private XmlDocument.XmlElement checkResponse(HttpURLConnection conn) {
			XmlDocument doc = HttpEntry.HttpUtil.openXml(conn);

			try {
				XmlDocument.XmlElement root = doc.getRoot();
				Intrinsics.checkNotNull(root);
				if (!Intrinsics.areEqual("tree", root.getName()))
					throw sneakyThrow(new IOException("XML tree tag not found"));
				String mes = root.getAttributeOrThrow("message");
				if (!Intrinsics.areEqual(mes, "SUCCESS")) {
					String desc = root.getAttribute("desc");
					throw sneakyThrow(new IOException(mes + ": " + desc));
				}
				return root;
			} catch (XmlDocument.XmlLookupException e) {
				throw sneakyThrow(new IOException(e.getMessage()));
			}
		}

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		public final HttpEntry.ServerInfo getType() {
			return IDriveFileSystem.getServerType();
		}

		/**
		 * Static bridge that lets the outer class and the upload stream reach the private check
		 * through the shared instance.
		 */
		public static XmlDocument.XmlElement parseResponse(Companion companion, HttpURLConnection conn) {
			return companion.checkResponse(conn);
		}
	}

	/**
	 * Two-argument creation function stored in the descriptor; it rejects null arguments and
	 * builds an instance through the marker constructor.
	 */
	static final class Factory extends Lambda<IDriveFileSystem> implements Function2<CloudFileSystem, Uri, IDriveFileSystem> {
		public static final Factory INSTANCE = new Factory();

		@Override
		public final IDriveFileSystem invoke(CloudFileSystem cloudFileSystem, Uri uri) {
			Intrinsics.checkNotNullParameter(cloudFileSystem, "p1");
			Intrinsics.checkNotNullParameter(uri, "p2");
			return new IDriveFileSystem(cloudFileSystem, uri, null);
		}

		Factory() {
			super(2);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged. The
		// RuntimeException return type lets callers write throw sneakyThrow(...), although the
		// method never returns.
		throw (T) thrown;
	}

	/**
	 * One formatter is shared by all instances; "kk" reads hours in the range 1 to 24.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss", Locale.US);


	private final String pathOf(ListEntry e) {
		// An HttpEntry, the file system's root, maps to "/"; any other entry's path is prefixed
		// with a slash.
		return (e instanceof HttpEntry) ? "/" : ServerEntry.Companion.prefixBySlash(e.getPath2());
	}


	private final Uri.Builder getUriBuilder2(String uri) {
		return Uri.parse(uri).buildUpon()
				.appendQueryParameter("uid", getUserName2())
				.appendQueryParameter("pwd", getSecret());
	}

	/**
	 * The URL is the cached base address plus the operation name, then uid and pwd, then each
	 * parameter in list order as a query parameter.
	 */
	private final String buildUrl(String subscript, HttpEntry.HeaderList params) {
		Uri.Builder ub = getUriBuilder2(getServerUrl() + subscript);
		if (params != null) {
			for (HttpEntry.HeaderPair hp : params) {
				ub.appendQueryParameter(hp.getName(), hp.getValue());
			}
		}

		String o = ub.toString();
		Intrinsics.checkNotNullExpressionValue(o, "ub.toString()");
		return o;
	}

	private final String getServerUrl() {
		String it;
		synchronized (this) {
			it = this.serverAddress;
			if (it == null) {
				if (getUserName2() == null)
					throw sneakyThrow(new BaseFileSystem.InvalidNameException());
				HttpURLConnection conn = openConnection("POST", "https://evs.idrivesync.com/evs/getServerAddress");
				XmlDocument.XmlElement root = Companion.parseResponse(Companion, conn);
				try {
					String it2 = "https://" + root.getAttributeOrThrow("webApiServer") + "/evs/";
					this.serverAddress = it2;
					it = it2;
				} catch (XmlDocument.XmlLookupException e) {
					throw sneakyThrow(new IOException("Can't determine server address"));
				}
			}
		}
		return it;
	}

	/**
	 * All parameters travel in the query string; nothing is written to the body here.
	 */
	private final HttpURLConnection postRequest(String subscript, HttpEntry.HeaderList requestBody) {
		return openConnection("POST", buildUrl(subscript, requestBody));
	}

	/**
	 * Posts the operation and returns the root element only if the reply's message is SUCCESS.
	 */
	private final XmlDocument.XmlElement sendRequest(String subscript, HttpEntry.HeaderList requestBody) {
		return Companion.parseResponse(Companion, postRequest(subscript, requestBody));
	}
}
