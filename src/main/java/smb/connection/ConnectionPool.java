/*
 * Caches one Connection per host and port, keyed as "host:port", e.g. "srv:445". The pool passes
 * itself to a shared notifier as the close listener. When a connection reports closing, its entry
 * is dropped and the next getConnection for that key builds a new one.
 */
package smb.connection;

import smb.protocol.connection.transport.Connection;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionPool implements ConnectionNotifier.ConnectionClosedListener {
    private final ConcurrentHashMap<String, Connection> connections;
    private final ConnectionNotifier notifier;
    private final ClientConfig config;

    public ConnectionPool(ClientConfig config) {
        super();
        Intrinsics.e(config, "config");
        this.config = config;
        this.connections = new ConcurrentHashMap<>();
        this.notifier = new ConnectionNotifier(this);
    }

    @Override
    public void onClosed(String hostName, int port) {
        Intrinsics.e(hostName, "hostName");
        synchronized (this) {
            this.connections.remove(hostName + ':' + port);
        }
    }

    public final Connection getConnection(String hostname, int port) throws IOException {
        Intrinsics.e(hostname, "hostname");
        // Holding the pool lock makes lookup and insert atomic, so two callers for the same key
        // get the same Connection; a constructor that throws leaves nothing cached.
        synchronized (this) {
            Connection connection = this.connections.get(hostname + ':' + port);
            if (connection == null) {
                connection = new Connection(this.config, this.notifier, hostname, port);
                this.connections.put(hostname + ':' + port, connection);
            }
            return connection;
        }
    }
}
