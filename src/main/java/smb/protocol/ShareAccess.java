package smb.protocol;

import java.util.Collection;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Share-access bits 1, 2 and 4, which can be ORed into one mask. Companion.getAll returns a list
 * of every constant in declaration order, built once when the enum class is initialized.
 */
public enum ShareAccess implements Flag {
    FILE_SHARE_READ(1),
    FILE_SHARE_WRITE(2),
    FILE_SHARE_DELETE(4);

    private final long value;
    /**
     * The enum constants are created first, then this instance, then the static block that fills
     * all.
     */
    public static final Companion Companion = new Companion(null);

    ShareAccess(long value) {
        this.value = value;
    }

    @Override
    public boolean isSet(long flags) {
        return Flag.Companion.isSet(this, flags);
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Collection<ShareAccess> getAll() {
            // Reads the enclosing enum's static list, so it reflects every constant.
            return all;
        }

    }

    @Override
    public long getValue() {
        return value;
    }

    private static final Collection<ShareAccess> all;

    static {
        // values() returns a new array each time; it is converted to a list only once here.
        all = kotlin.collections.ArraysKt.toList(values());
    }
}
