/*
 * Preconfigures the base cloud file system for one fixed WebDAV host. The constructor sets the
 * icon, the https scheme and the host before applying the caller's URI. A shared descriptor and
 * its factory let the app create instances from a parent file system and a URI.
 */
package com.elnerel.Xplorf.cloud;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.cloud3.BaseCloudFileSystem;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

public final class WebDeFileSystem extends BaseCloudFileSystem {
	public static final Companion Companion = new Companion(null);
	public static final HttpEntry.ServerInfo serverInfo = new HttpEntry.ServerInfo(R.drawable.le_web_de, "Web.de (webdav)", Factory.creator);

	public static HttpEntry.ServerInfo getServerType() {
		return serverInfo;
	}

	@Override
	public HttpEntry.ServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * Returns false regardless of the https scheme set in the constructor.
	 */
	@Override
	protected boolean isSslAllowed() {
		return false;
	}

	/**
	 * applyUri runs last, after the fixed scheme and host are in place, so it works on top of
	 * those defaults.
	 */
	private WebDeFileSystem(CloudFileSystem fs, Uri uri) {
		super(fs);
		setIconRes(serverInfo.getCode());
		setScheme("https");
		setHost("webdav.smartdrive.web.de");
		applyUri(uri);
	}

	public WebDeFileSystem(CloudFileSystem fs, Uri uri, DefaultConstructorMarker marker) {
		this(fs, uri);
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		public final HttpEntry.ServerInfo getType() {
			return WebDeFileSystem.getServerType();
		}
	}

	/**
	 * Stored in the descriptor; it rejects null arguments and constructs through the marker
	 * constructor.
	 */
	static final class Factory extends Lambda<WebDeFileSystem> implements Function2<CloudFileSystem, Uri, WebDeFileSystem> {
		public static final Factory creator = new Factory();

		@Override
		public final WebDeFileSystem invoke(CloudFileSystem cloudFileSystem, Uri uri) {
			Intrinsics.checkNotNullParameter(cloudFileSystem, "p1");
			Intrinsics.checkNotNullParameter(uri, "p2");
			return new WebDeFileSystem(cloudFileSystem, uri, null);
		}

		Factory() {
			super(2);
		}
	}
}
