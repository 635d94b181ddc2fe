/*
 * Base class that holds a non-null header for subclasses. The companion hands out one shared
 * zero-length byte array, which can be shared because it has no elements to change.
 */
package smb.protocol.smb2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class Smb2Frame {
    public static final Companion COMPANION = new Companion(null);
    private static final byte[] EMPTY = new byte[0];
    private final SmbHeader header;

    public Smb2Frame(SmbHeader header) {
        Intrinsics.checkNotNullParameter(header, "header");
        this.header = header;
    }

    public final SmbHeader getHeader() {
        return this.header;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(final g_2 defaultConstructorMarker) {
            this();
        }

        public final byte[] getEmpty() {
            return EMPTY;
        }
    }
}
