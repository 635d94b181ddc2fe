/*
 * Provides a WebDAV file system for a second provider over https with one fixed default host. The
 * constructor sets the icon from the static descriptor, then the scheme and host, and only then
 * applies the Uri. Unlike the user-dependent variant, it does not override onPathReset, so the
 * host is never changed by user name.
 */
package com.elnerel.Xplorf.cloud3;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry.ServerInfo;
import com.elnerel.Xplorf.R;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MagentaFileSystem extends BaseCloudFileSystem {
	private MagentaFileSystem(CloudFileSystem fs, Uri uri) {
		super(fs);

		setIconRes(serverInfo.getCode());
		setScheme("https");
		setHost("webdav.magentacloud.de");
		applyUri(uri);
	}

	public MagentaFileSystem(CloudFileSystem fs, Uri uri, DefaultConstructorMarker marker) {
		this(fs, uri);
	}

	@Override public ServerInfo getServerInfo() { return serverInfo; }
	@Override protected boolean isSslAllowed() { return false; }



	public static final class Companion {
		public final ServerInfo getInfo() { return serverInfo; }

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

	}

	public static final ServerInfo serverInfo;

	public static final ServerInfo getDavType() { return serverInfo; }

	public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

	static {
		// This descriptor links the icon, the label and MagentaFactory, which builds new instances
		// from a Uri.
		serverInfo = new ServerInfo(R.drawable.le_magenta, "MagentaCLOUD (webdav)", MagentaFactory.INSTANCE);
	}
}
