package com.elnerel.Xplorf.cloud3;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Shared base for the fixed-host WebDAV services; subclasses only set their own scheme, host and
 * server info.
 */
public abstract class BaseCloudFileSystem extends WebDavFileSystem {
	public BaseCloudFileSystem(CloudFileSystem fs) {
		super(fs, null);
		Intrinsics.checkNotNullParameter(fs, "fs");
	}

	@Override
	public void setCredentials(String usr, String pwd) {
		Intrinsics.checkNotNullParameter(usr, "user");
		setUser(usr);
		setPassword(pwd);
		// Applies the credentials and, when the uri has no fragment, labels the entry with the user name
		withSavedServers(() -> {
			BaseCloudFileSystem.super.setCredentials(usr, pwd);
			Uri u = getUri();
			if (u!= null && u.getFragment() == null)
				setName(usr);
			return Unit.INSTANCE;
		});
		// The digest header is cleared after the credentials change, and onPathReset is then
		// called so subclasses can pick a host that depends on the user.
		setAuthHeader(null);
		onPathReset();
	}
}
