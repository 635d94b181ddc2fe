/*
 * Immutable address, port and path of a remote server, where equality and hashing depend on the
 * address alone.
 */
package com.elnerel.Xplorf.FileSystem.lan;

import kotlin.jvm.internal.Intrinsics;

public class RemoteServer {
    private final String address;
    private final int port;
    private final String path;

    public RemoteServer(String str, int i, String str2) {
        this.address = str;
        this.port = i;
        this.path = str2;
    }

    public final String getAddress() { return address;}

    public final String getPath() { return this.path;}

    public final int getPort() {return this.port;}

    @Override
    public boolean equals(Object obj) {
        // A server with the same address but a different port or path compares equal, which agrees
        // with hashCode. A non-RemoteServer argument is compared as a null address.
        RemoteServer remoteServer = !(obj instanceof RemoteServer) ? null : (RemoteServer) obj;
        return Intrinsics.areEqual(remoteServer != null ? remoteServer.address : null, this.address);
    }

    @Override
    public int hashCode() { return this.address.hashCode();}
}
