/*
 * Remote server that also carries a secure flag; the third constructor argument becomes the
 * parent's path, not the flag.
 */
package com.elnerel.Xplorf.FileSystem.lan;

public final class SecureServer extends RemoteServer {
    public SecureServer(String ip, int ip2, String secure, boolean bool) {
        super(ip, ip2,secure);
        this.secure = bool;
    }

    private final boolean secure;

    public final boolean isSecure() {
        return this.secure;
    }
}
