/*
 * Adds a user name and secret to an HTTP entry. They are filled either from the uri's user info in
 * applyUri or through setCredentials, and subclasses read them through the protected getters.
 */
package com.elnerel.Xplorf.cloud;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry;

public abstract class CredentialsFileSystem extends HttpEntry {
	private String secret;
	private String userName;

	public CredentialsFileSystem(BaseFileSystem fileSystem, int i) {
		super(fileSystem, i, null);
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileSystem, "fs");
	}

	public static final void setSecret(CredentialsFileSystem fileSystem, String secret) {
		fileSystem.secret = secret;
	}

	public static final void setUserName(CredentialsFileSystem fileSystem, String userName) {
		fileSystem.userName = userName;
	}

	protected final String getSecret() {
		return this.secret;
	}

	protected final String getUserName2() {
		return this.userName;
	}

	@Override
	public void applyUri(Uri uri) {
		super.applyUri(uri);
		// The stored values are replaced only when the user info splits into exactly two parts;
		// any other result leaves the earlier values in place.
		String[] parts = splitUserInfo();
		if (parts != null && parts.length == 2) {
			this.userName = parts[0];
			this.secret = parts[1];
		}
	}

	@Override
	public void setCredentials(String user, String password) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(user, "user");
		// stores the credentials in the base entry and keeps a local copy of them
		final class SetCredentialsAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
			SetCredentialsAction() {
				super(0);
			}

			public final void apply() {
				// The inherited setCredentials runs before the local copies are written, so the
				// base entry receives the values first.
				CredentialsFileSystem.super.setCredentials(user, password);
				setUserName(CredentialsFileSystem.this, user);
				setSecret(CredentialsFileSystem.this, password);
			}

			@Override
			public Object invoke() {
				apply();
				return kotlin.Unit.INSTANCE;
			}
		}
		// The update is wrapped in a Function0 and handed to withSavedServers instead of running
		// directly here.
		withSavedServers(new SetCredentialsAction());
	}
}
