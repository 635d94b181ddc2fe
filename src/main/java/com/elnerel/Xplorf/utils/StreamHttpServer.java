/*
 * Serves one file entry over a local HTTP server. The URL path is the entry's encoded name, and
 * requests for it stream the entry, from a requested position when its file system allows random
 * access; other absolute paths are opened relative to the entry's parent folder. The factory tries
 * preferred ports in order and falls back to port 0 when each one fails. Failures inside request
 * handling are rethrown unchecked through sneakyThrow.
 */
package com.elnerel.Xplorf.utils;

import android.net.Uri;

import com.ralrevel.MimeTypes;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamHttpServer extends HttpServer {
	public static final StreamHttpServerFactory Companion = new StreamHttpServerFactory(null);
	private final long fileSize;
	private final String path;
	private final ListEntry mainFile;
	private final boolean seekable;
	private static final int[] DEFAULT_PORTS = {22202, 49531, 9823};

	private static final class FileResponse extends HttpServer.HttpResponse {
		private final InputStream stream;
		private final long size;
		private final boolean seekable;
		private final String mimeType;

		public FileResponse(InputStream stream, long size, boolean seekable, String mimeType) {
			this.stream = stream;
			this.size = size;
			this.seekable = seekable;
			this.mimeType = mimeType;
		}

		@Override
		public long getLength() {
			return this.size;
		}

		@Override
		public String getContentType() {
			return this.mimeType;
		}

		@Override
		public void close() {
			try {
				this.stream.close();
			} catch (Throwable th) {
				throw sneakyThrow(th);
			}
		}

		@Override
		public boolean isSeekable() {
			return this.seekable;
		}

		@Override
		public InputStream openStream() {
			return this.stream;
		}
	}

	/**
	 * A null l takes the entry's own size and a null str its MIME type; the value kept in path
	 * becomes the content type of the main file's responses. Seekability is asked of the bound
	 * file system once, here.
	 */
	public StreamHttpServer(ListEntry mainFile, String str, Long l, int port) throws IOException {
		super("Stream over http", port, 10, true);

		this.fileSize = l != null ? l.longValue() : mainFile.getSize();
		this.path = str == null ? mainFile.getMimeType() : str;
		this.mainFile = mainFile;
		this.seekable = mainFile.onBind().supportsRandomAccess(mainFile);
	}

	/**
	 * A non-null position means a ranged request, which fails with StreamUnavailableException when
	 * the entry is not seekable; without a position the whole entry is opened through the file
	 * system.
	 */
	private final InputStream openStream(Long position) throws IOException {
		InputStream l;
		if (position != null) {
			if (!this.seekable) {
				throw new StreamUnavailableException();
			}
			l = this.mainFile.openStreamAt(position);
		} else {
			l = this.mainFile.onBind().openInputStreamAt(this.mainFile, 3);
		}
		return l;
	}

	private static final class StreamUnavailableException extends IOException {
		public StreamUnavailableException() {
		}
	}

	public static final int[] getDefaultPorts() {
		return DEFAULT_PORTS;
	}

	public final Uri getUri() {
		Uri parseUrl = Uri.parse(getUrl());
		return parseUrl;
	}

	@Override
	public String getUrl() {
		// The name is URI-encoded here and decoded in handleRequest before comparison, so names
		// with spaces or reserved characters still match.
		return "http://127.0.0.1:" + getPort() + '/' + Uri.encode(this.mainFile.getName2());
	}

	@Override
	protected HttpServer.HttpResponse handleRequest(String method, String encodedPath, Long position, HttpServer.Headers requestHeaders, InputStream stream) {
		try {
			// Only GET and HEAD pass; anything else becomes an IOException, which the outer catch
			// rethrows unchecked.
			if (!Intrinsics.areEqual(method, "GET")) {
				if (!Intrinsics.areEqual(method, "HEAD")) {
					throw new IOException("Invalid method: " + method);
				}
			}
			String escapedPath;
			try {
				escapedPath = Uri.decode(encodedPath);
			} catch (IllegalArgumentException e) {
				throw new IOException(CommonUtilsKt.getMessageOrClassName(e));
			}
			HttpServer.HttpResponse fileResponse;
			if (Intrinsics.areEqual(escapedPath, '/' + this.mainFile.getName2())) {
				fileResponse = new FileResponse(openStream(position), this.fileSize, this.seekable, this.path);
			} else {
				// other files are served relative to the main file's folder, without seeking
				boolean exists = escapedPath.length() > 0;
				// Relative files must start with a slash and carry no range and no .. segment, so
				// a request such as /../x is rejected; their length is passed as -1.
				if (exists && escapedPath.startsWith("/")) {
					if (position != null || hasParentSegment(escapedPath)) {
						throw new FileNotFoundException();
					}
					// The requested path is appended to the main file's prefix minus its trailing
					// slash, e.g. prefix /music/ and /a.srt give /music/a.srt.
					String fullPath = StringsKt.trimEnd(this.mainFile.getPathPrefix(), '/') + escapedPath;
					BaseFileSystem fileSystem = this.mainFile.onBind();
					DirEntry parent = this.mainFile.getParent();
					if (parent == null) {
						throw new FileNotFoundException();
					}
					fileResponse = new FileResponse(fileSystem.openInputStreamByPath(parent, fullPath), -1L, false, MimeTypes.INSTANCE.mimeForFileName(escapedPath));
				} else {
					throw new FileNotFoundException();
				}
			}
			return fileResponse;
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static boolean hasParentSegment(String path) {
		// Splits on both forward and back slashes, so a path like /a\..\b is caught too.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	public static final class StreamHttpServerFactory {
		private StreamHttpServerFactory() {}

		public StreamHttpServerFactory(DefaultConstructorMarker marker) {
			this();
		}

		public final StreamHttpServer create(ListEntry lister, String pathPrefix, Long l, int[] preferred_ports) throws IOException {
			// Each port is tried in order, and an IOException from the constructor moves on to the
			// next; only the final port-0 attempt can throw.
			for (int port : preferred_ports) {
				try {
					return new StreamHttpServer(lister, pathPrefix, l, port);
				} catch (IOException e) {
					// port not available, try the next one
				}
			}
			return new StreamHttpServer(lister, pathPrefix, l, 0);
		}


		public final int[] getPorts() {
			return StreamHttpServer.getDefaultPorts();
		}
	}
}
