/*
 * Each authenticate call turns the server's security blob into the next outgoing token; supports
 * filters contexts.
 */
package smb.auth;

import smb.protocol.connection.signing.SigningSession;

import java.io.IOException;

public interface Authenticator {
    byte[] authenticate(AuthContext context, byte[] securityBlob, SigningSession session) throws IOException;

    boolean supports(AuthContext context);
}
