package com.elnerel.Xplorf.cloud;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry;

public abstract class CredentialsFileSystem extends HttpEntry {
	private String secret;
	private String userName;

	public CredentialsFileSystem(BaseFileSystem fileSystem, int i) {
		super(fileSystem, i, (String) null, 4, (g.g0.d.g_2) null);
		g.g0.d.k.e(fileSystem, "fs");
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
		String[] parts = splitUserInfo();
		// Only user info that splits into exactly two parts replaces the stored name and secret;
		// otherwise the old values stay.
		if (parts != null && parts.length == 2) {
			this.userName = parts[0];
			this.secret = parts[1];
		}
	}

	@Override
	public void setCredentials(String user, String password) {
		g.g0.d.k.e(user, "user");
		// stores the credentials in the base entry and keeps a local copy of them
		final class SetCredentialsAction extends g.g0.d.l implements g.g0.c.a {
			SetCredentialsAction() {
				super(0);
			}

			public final void apply() {
				CredentialsFileSystem.super.setCredentials(user, password);
				setUserName(CredentialsFileSystem.this, user);
				setSecret(CredentialsFileSystem.this, password);
			}

			@Override
			public Object d() {
				apply();
				return g.y.a;
			}
		}
		runLocked(new SetCredentialsAction());
	}
}
