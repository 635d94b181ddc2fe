/*
 * Base for cloud entries that authenticate with OAuth bearer tokens. Token state lives in a
 * Credentials object fetched from the CloudFileSystem for the entry's uri, with CredentialsFactory
 * supplying a new one when needed. applyUri parses the uri's user info into that object.
 * configureConnection calls obtainAccessToken, which returns the cached access token or, when it
 * is missing, calls refreshAccessToken and persists the result through saveTokens. clearUserInfo
 * drops only the access token.
 */
package com.elnerel.Xplorf.cloud;

import android.net.Uri;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry;
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystem;
import com.elnerel.Xplorf.FileSystem.web.oauth.OAuthPane;
import com.elnerel.Xplorf.pane.Pane;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;

public abstract class OAuthFileSystem extends HttpEntry {
	/**
	 * Reads in obtainAccessToken and writes in Credentials.accept both synchronize on this object.
	 */
	private final Credentials tokens;

	public OAuthFileSystem(CloudFileSystem fileSystem, Uri uri, int i) {
		super(fileSystem, i, null);
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileSystem, "fs");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uri, "uri");
		this.tokens = (Credentials) fileSystem.getOrCreateCallback(uri, CredentialsFactory.INSTANCE);
	}

	/**
	 * Kotlin default-argument bridge: bit 2 of mask means the refresh token was omitted, so mask 2
	 * saves only the access token. A non-null marker throws.
	 */
	public static void saveTokensDefaults(OAuthFileSystem fileSystem, String accessToken, String refreshToken, int mask, Object marker) {
		if (marker != null) {
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: saveTokens");
		} else {
			fileSystem.saveTokens(accessToken, (mask & 2) != 0 ? null : refreshToken);
		}
	}

	@Override
	protected void configureConnection(HttpURLConnection connection) throws BaseFileSystem.InvalidNameException {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(connection, "con");
		connection.setRequestProperty("Authorization", "Bearer " + obtainAccessToken());
	}

	@Override
	protected void clearUserInfo() {
		this.tokens.setAccessToken((String) null);
	}

	@Override
	public boolean sameServer(HttpEntry other) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(other, "other");
		return (other instanceof OAuthFileSystem) && kotlin.jvm.internal.Intrinsics.areEqual(this.tokens, ((OAuthFileSystem) other).tokens);
	}

	/**
	 * Returns the new access token as the first value and the new refresh token as the second,
	 * which is how obtainAccessToken uses the pair. This default throws NotImplementedError.
	 */
	public kotlin.Pair<String, String> refreshAccessToken(String refreshToken) throws BaseFileSystem.InvalidNameException, IOException {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(refreshToken, "refreshToken");
		throw new kotlin.NotImplementedError();
	}

	public final void saveTokens(String accessToken, String refreshToken) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(accessToken, "accessToken");
		// stored as "<server uuid> <access token>[ <refresh token>]"
		StringBuilder sb = new StringBuilder();
		Object[] parts = new Object[3];
		String serverId = this.tokens.getServerId();
		// A random UUID string has exactly four dashes, so it passes the check in
		// Credentials.accept. The tokens object itself is not updated here.
		if (serverId == null) {
			serverId = UUID.randomUUID().toString();
			kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(serverId, "UUID.randomUUID().toString()");
		}
		parts[0] = serverId;
		parts[1] = ' ';
		parts[2] = accessToken;
		kotlin.text.StringsKt.append(sb, parts);
		// With no refresh token the string ends after the access token: "id tok" instead of "id
		// tok ref".
		if (refreshToken != null) {
			kotlin.text.StringsKt.append(sb, ' ', refreshToken);
		}
		String sb2 = sb.toString();
		kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(sb2, "StringBuilder().run {\n  \u2026     toString()\n        }");
		// URI-encoding keeps the separating spaces intact inside user info. The current uri
		// fragment, if there is one, is passed as the second argument.
		saveUserInfoAndName(Uri.encode(sb2), getUri() != null ? getUri().getFragment() : null);
	}

	/** Opens the provider's login dialog; the dialog saves the tokens and refreshes the pane. */
	public final void showLoginDialog(OAuthPane<?> dialog, Pane pane, boolean flag) {
		dialog.show();
	}

	/**
	 * The whole check-and-refresh runs under the Credentials lock, so refreshes on one Credentials
	 * object happen one at a time. A cached token is returned as is. Otherwise the refresh token
	 * is exchanged and the new pair saved. An IOException becomes InvalidNameException carrying
	 * its message, and a missing refresh token gives InvalidNameException with no message.
	 */
	protected final String obtainAccessToken() throws BaseFileSystem.InvalidNameException {
		String accessToken;
		Credentials credentials = this.tokens;
		synchronized (credentials) {
			accessToken = credentials.getAccessToken();
			if (accessToken == null) {
				String refreshToken = credentials.getRefreshToken();
				if (refreshToken != null) {
					try {
						kotlin.Pair refreshAccessToken = refreshAccessToken(refreshToken);
						accessToken = (String) refreshAccessToken.getFirst();
						saveTokens(accessToken, (String) refreshAccessToken.getSecond());
					} catch (IOException e) {
						throw new BaseFileSystem.InvalidNameException(CommonUtilsKt.getMessageOrClassName(e));
					}
				} else {
					throw new BaseFileSystem.InvalidNameException();
				}
			}
		}
		return accessToken;
	}

	@Override
	public void applyUri(Uri uri) {
		// The superclass applies the uri first. When the uri is null the old tokens are kept, but
		// setServerId is still called with the existing id.
		super.applyUri(uri);
		if (uri != null) {
			this.tokens.accept(uri);
		}
		setServerId(this.tokens.getServerId());
	}

	/**
	 * Equality and hash use only serverId, so two instances holding the same id match in
	 * sameServer.
	 */
	private static final class Credentials implements ServerFileSystem.Callback {
		private String accessToken;
		private String refreshToken;
		private String serverId;

		public Credentials() {
		}

		public final String getAccessToken() {
			return this.accessToken;
		}

		public final String getRefreshToken() {
			return this.refreshToken;
		}

		public final String getServerId() {
			return this.serverId;
		}

		@Override
		public int hashCode() {
			String str = this.serverId;
			return str != null ? str.hashCode() : 0;
		}

		public final void setAccessToken(String str) {
			this.accessToken = str;
		}

		@Override
		public void accept(Uri uri) {
			synchronized (this) {
				kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uri, "uri");
				this.serverId = null;
				this.refreshToken = null;
				this.accessToken = null;
				String userInfo = uri.getUserInfo();
				if (userInfo != null) {
					String ui = userInfo;
					kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ui, "ui");
					// The user info is split on spaces and needs at least a server id and an
					// access token. For example, "1-2-3-4-5 tokA tokB" gives access tokA and
					// refresh tokB, while only two parts leave refresh null.
					List parts = kotlin.text.StringsKt.split(ui, new char[]{' '}, false, 0);
					if (parts.size() >= 2) {
						String uuid = (String) parts.get(0);
						// a valid UUID contains exactly four dashes
						int dashes = 0;
						for (int i2 = 0; i2 < uuid.length(); i2++) {
							if (uuid.charAt(i2) == '-') {
								dashes++;
							}
						}
						if (dashes == 4) {
							this.serverId = uuid;
							this.accessToken = (String) parts.get(1);
							this.refreshToken = (String) kotlin.collections.CollectionsKt.getOrNull(parts, 2);
							return;
						}
						// An id that fails the dash check is only logged, and the fields stay
						// null.
						App.Companion.log("Invalid server UUID: " + uuid);
					}
				}
			}
		}

		@Override
		public boolean equals(Object obj) {
			Credentials other = obj instanceof Credentials ? (Credentials) obj : null;
			return kotlin.jvm.internal.Intrinsics.areEqual(this.serverId, other != null ? other.serverId : null);
		}
	}

	/**
	 * Supplier given to getOrCreateCallback to build an empty Credentials.
	 */
	static final class CredentialsFactory extends kotlin.jvm.internal.Lambda<Credentials> implements kotlin.jvm.functions.Function0<Credentials> {
		public static final CredentialsFactory INSTANCE = new CredentialsFactory();

		CredentialsFactory() {
			super(0);
		}

		@Override
		public final Credentials invoke() {
			return new Credentials();
		}
	}
}
