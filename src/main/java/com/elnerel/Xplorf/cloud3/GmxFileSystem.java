/*
 * Provides a WebDAV file system for one cloud provider over https whose host depends on the
 * account's user name. The constructor fixes the scheme and a default host and then applies the
 * given Uri. Each path reset picks the host again from the current user. The static serverInfo
 * descriptor links the icon, the label and GmxFactory, which calls the marker constructor.
 */
package com.elnerel.Xplorf.cloud3;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry.ServerInfo;
import com.elnerel.Xplorf.R;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class GmxFileSystem extends BaseCloudFileSystem {
	private GmxFileSystem(CloudFileSystem fs, Uri uri) {
		super(fs);

		setIconRes(serverInfo.getCode());
		setScheme("https");
		setHost("webdav.mc.gmx.net");
		setRetried(true);
		applyUri(uri);
	}

	public GmxFileSystem(CloudFileSystem fs, Uri uri, DefaultConstructorMarker marker) {
		this(fs, uri);
	}

	@Override public ServerInfo getServerInfo() { return serverInfo; }
	@Override protected void onPathReset() {
		super.onPathReset();
		String usr = getUser();
		if (usr != null) {
			String host;
			// Accounts ending in .co.uk or .com are served by the EU storage host
			boolean isEU = StringsKt.endsWith(usr, ".co.uk", false) || StringsKt.endsWith(usr, ".com", false);
			// The test is case-sensitive: a user ending in ".co.uk" gets the EU host, while one
			// ending in ".de" or ".COM" keeps the default host.
			host = isEU ? "storage-file-eu.gmx.com" : "webdav.mc.gmx.net";
			setHost(host);
		}
	}

	@Override protected boolean isSslAllowed() { return false; }
	/**
	 * Returns true because onPathReset sets the host from the user name.
	 */
	public boolean isHostUserDependent() { return true; }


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
		// Pairs the icon, the label and the factory, so whoever holds this descriptor can build a
		// file system for a Uri; the constructor reads the icon code back from it.
		serverInfo = new ServerInfo(R.drawable.le_gmx, "GMX (webdav)", GmxFactory.INSTANCE);
	}
}
