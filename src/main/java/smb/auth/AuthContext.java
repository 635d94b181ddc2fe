/*
 * Immutable holder of the user name, domain and workstation that an authenticator reads. Only the
 * user name is checked for null, so domain and workstation may be null.
 */
package smb.auth;

import kotlin.jvm.internal.Intrinsics;

public final class AuthContext {
    private final String domain;
    private final String username;
    private final String workstation;

    public AuthContext(String username, String domain, String workstation) {
        super();
        Intrinsics.checkNotNullParameter(username, "username");
        this.username = username;
        this.domain = domain;
        this.workstation = workstation;
    }

    public final String getWorkstation() {
        return this.workstation;
    }

    public final String getDomain() {
        return this.domain;
    }

    public final String getUsername() {
        return this.username;
    }

    @Override
    public String toString() {
        // The domain is left out, e.g. user u1 on workstation WS1 prints
        // AuthenticationContext[u1@WS1].
        return "AuthenticationContext[" + this.username + '@' + this.workstation + ']';
    }
}
