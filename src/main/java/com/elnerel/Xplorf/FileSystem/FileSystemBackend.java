/*
 * Declares the operations a file-system backend provides: listing roots and files as indexed
 * names, checking whether a ListEntry exists, and reading owner, group and permission mode
 * attributes. It also holds the small value types these operations use. IndexedName pairs a name
 * with an index, FileAttributes holds mutable attribute fields that are passed to fillAttributes
 * or returned by getAttributes, and ModeFormatter turns a mode's low nine bits into three octal
 * digits. Loading the interface also initializes the nested Bootstrap class through the begin
 * constant.
 */
package com.elnerel.Xplorf.FileSystem;

import com.elnerel.Xplorf.entry.ListEntry;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public interface FileSystemBackend {
    // Ensure bootstrap code will be called
    boolean begin = begin();
    /**
     * Reading Bootstrap.INSTANCE forces Bootstrap to initialize; isInstance(null) is false for
     * every class, so this returns true.
     */
    static boolean begin() {
        return !Bootstrap.INSTANCE.getClass().isInstance(null);
    }

    List<IndexedName> listRoots();
    List<IndexedName> listFiles();
    boolean exists(ListEntry le);
    void fillAttributes(ListEntry le, FileAttributes attrs, boolean followLinks) throws IOException;
    FileAttributes getAttributes(ListEntry le) throws IOException;

    final class IndexedName {
        private final int index;
        private final String name;

        public IndexedName(int index, String name) {
            // Throws if name is null.
            Intrinsics.checkNotNullParameter(name, "name");
            this.index = index;
            this.name = name;
        }

        public final int getIndex() {
            return this.index;
        }

        public final String getName() {
            return this.name;
        }

        @Override public String toString() {
            // An index of -1 prints only the name; index 2 with name docs prints docs (2).
            return index == -1 ? name : name + " (" + index + ")";
        }
    }

    final class Bootstrap {private Bootstrap() {}
        final static Bootstrap INSTANCE = new Bootstrap();
    }

    final class ModeFormatter {
        public static final Companion Companion = new Companion(null);

        public static final class Companion {
            private Companion() {}

            /**
             * Delegates to the private constructor; the marker is ignored.
             */
            public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
                this();
            }

            // Formats the permission bits as three octal digits (owner, group, other)
            public final String formatOctal(int mode) {
                // Example: mode 0755 (493) gives 7, 5 and 5, so "755"; bits above the low nine are
                // dropped, and the unset value -1 gives "777".
                int ownerMask = (mode >> 6) & 0x7;
                int groupMask = (mode >> 3) & 0x7;
                int otherMask = mode & 0x7;

                StringCompanionObject companion = StringCompanionObject.INSTANCE;
                String format = "%c%c%c";
                Locale locale = Locale.US;
                // Adding 0x30 maps each value from 0 to 7 onto the digit characters '0' to '7'.
                Object[] args = new Object[]{Character.valueOf((char) (ownerMask + 0x30)),
                        Character.valueOf((char) (groupMask + 0x30)), Character.valueOf((char) (otherMask + 0x30)), };
                String result = String.format(locale, format, Arrays.copyOf(args, args.length));
                Intrinsics.checkNotNullExpressionValue(result, "java.lang.String.format(locale, format, *args)");
                return result;
            }
        }
    }

    final class FileAttributes {
        private int mode = -1;  // -1 when not set
        private String owner;
        private String group;

        public final String getGroup() {
            return this.group;
        }

        public final int getMode() {
            return this.mode;
        }

        public final String getOwner() {
            return this.owner;
        }

        public final void setGroup(String arg) {
            this.group = arg;
        }

        public final void setMode(int arg) {
            this.mode = arg;
        }

        public final void setOwner(String arg) {
            this.owner = arg;
        }

        @Override public String toString() {
            StringCompanionObject companion = StringCompanionObject.INSTANCE;
            // %o prints the mode in octal, such as 493 as 755, while the unset -1 prints as
            // 37777777777; a null owner or group prints as null.
            String format = "Mode: %o, owner: %s, group: %s";
            Object[] args = new Object[]{Integer.valueOf(mode), owner, group, };
            String result = String.format(format, Arrays.copyOf(args, args.length));
            Intrinsics.checkNotNullExpressionValue(result, "java.lang.String.format(format, *args)");
            return result;
        }
    }
}
