/*
 * Specializes the WebDAV file system for a self-hosted cloud server. It defaults to https, appends
 * the server's WebDAV endpoint to the base path and refuses to list without a host. It identifies
 * itself through a shared descriptor whose factory builds an instance with no logger and then
 * applies the URI.
 */
package com.elnerel.Xplorf.cloud;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.cloud3.WebDavFileSystem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.io.IOException;

public final class OwnCloudFileSystem extends WebDavFileSystem {
	public static final Companion Companion = new Companion(null);
	public static final HttpEntry.ServerInfo serverInfo = new HttpEntry.ServerInfo(R.drawable.le_owncloud, "ownCloud", Factory.creator);
	private final boolean enabled;

	/**
	 * The icon is taken from the descriptor's code, so the descriptor and instances show the same
	 * image.
	 */
	private OwnCloudFileSystem(BaseFileSystem fs, Function1<? super CharSequence, Unit> logger) {
		super(fs, logger);
		setIconRes(serverInfo.getCode());
		this.enabled = true;
	}

	/**
	 * Bit 2 of the mask replaces the logger with null; the factory always passes 2.
	 */
	OwnCloudFileSystem(BaseFileSystem fs, Function1 logger, int mask, DefaultConstructorMarker marker) {
		this(fs, (mask & 2) != 0 ? null : logger);
	}

	public static HttpEntry.ServerInfo getServerType() {
		return serverInfo;
	}

	@Override
	public HttpEntry.ServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public OwnCloudFileSystem withLogger(Function1<? super CharSequence, Unit> logger) {
		// Builds a new instance on the same parent file system with the given logger instead of
		// changing this one.
		return new OwnCloudFileSystem(getFileSystem(), logger);
	}

	@Override
	public void listFiles(BaseFileSystem.DirListing lister) throws IOException, BaseFileSystem.FileSystemException {
		Intrinsics.checkNotNullParameter(lister, "lister");
		Object host = getHost();
		boolean host1;
		if (host != null) {
			host1 = false;
			CharSequence hostText = (CharSequence) host;
			boolean isEmpty;
			if (hostText.length() == 0) isEmpty = true;
			else isEmpty = false;
			if (isEmpty) host1 = true;
			if (!host1) {
				super.listFiles(lister);
				return;
			}
		}
		throw new BaseFileSystem.InvalidNameException();
	}

	@Override
	protected boolean isExactClass() {
		return enabled;
	}

	@Override
	protected String getDefaultScheme() {
		return "https";
	}

	@Override
	public void applyUri(Uri uri) {
		super.applyUri(uri);
		// Appends "/remote.php/webdav" only when it is absent, so applying a URI again never
		// doubles it; a base path "/cloud" becomes "/cloud/remote.php/webdav".
		if (!StringsKt.endsWith(getBasePath(), "/remote.php/webdav", false))
			setBasePath(getBasePath() + "/remote.php/webdav");
	}

	static final class Factory extends Lambda<HttpEntry> implements Function2<CloudFileSystem, Uri, HttpEntry> {
		public static final Factory creator = new Factory();

		Factory() {
			super(2);
		}

		@Override
		public final HttpEntry invoke(CloudFileSystem fs, Uri uri) {
			Intrinsics.checkNotNullParameter(fs, "fs");
			Intrinsics.checkNotNullParameter(uri, "uri");
			OwnCloudFileSystem fs2 = new OwnCloudFileSystem(fs, null, 2, null);
			fs2.applyUri(uri);
			return fs2;
		}
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		public final HttpEntry.ServerInfo getType() {
			return OwnCloudFileSystem.getServerType();
		}
	}
}
