/*
 * Holds per-client settings: read and write timeouts that start at 30 and can be changed, plus a
 * dialect list that every instance shares through the static Companion.
 */
package smb.connection;

import com.hierynomus.mssmb2.SMB2Dialect;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

public final class ClientConfig {
    public static final class Companion {
        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final List<SMB2Dialect> getDialects() {
            return ClientConfig.access$getDialects$cp();
        }
    }

    public static final Companion Companion;
    private static final List<SMB2Dialect> dialects;
    private int readTimeout;
    private int writeTimeout;

    static {
        Companion = new ClientConfig.Companion(null);
        // The dialects are listed newest first, SMB 2.1 before SMB 2.0.2. The list is built once
        // and the same instance is returned on every call.
        SMB2Dialect[] defaultDialects = new SMB2Dialect[]{SMB2Dialect.SMB_2_1, SMB2Dialect.SMB_2_0_2};
        dialects = CollectionsKt.listOf(defaultDialects);
    }

    public ClientConfig() {
        super();
        this.readTimeout = 30;
        this.writeTimeout = 30;
    }

    public static final List access$getDialects$cp() {
        return ClientConfig.dialects;
    }

    public final int getWriteTimeout() {
        return this.writeTimeout;
    }

    public final int getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * Neither setter checks its value, so zero or negative timeouts are stored as given.
     */
    public final void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public final void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
