/*
 * Holds security object identifiers and exposes the spnego identifier through the single shared
 * instance, since the getter is an instance method and the constructor is private.
 */
package app.smb.oids;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers, such as spnego (1.3.6.1.5.5.2).
 */
@SuppressWarnings("unused")
public final class SecurityOids {

    private SecurityOids() {
    }

    private static final ASN1ObjectIdentifier internet = new ASN1ObjectIdentifier("1.3.6.1");
    private static final ASN1ObjectIdentifier security = internet.branch("5");
    private static final ASN1ObjectIdentifier mechanisms = security.branch("5");
    private static final ASN1ObjectIdentifier spnego = mechanisms.branch("2");

    public ASN1ObjectIdentifier getSpnego() {
        return spnego;
    }

    public static final SecurityOids instance = new SecurityOids();
}
