/*
 * Converts between a count of 100 ns ticks and Java epoch milliseconds. The companion builds
 * instances from the clock or from milliseconds, and the instance converts back. Both directions
 * use the same epoch offset, so milliseconds in give the same milliseconds out.
 */
package smb.protocol;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * FILETIME value: a count of 100ns ticks since 1601-01-01.
 */
public final class FileTime {
    public static final Companion COMPANION = new Companion(null);

    private final long ticks;

    public FileTime(long ticks) {
        this.ticks = ticks;
    }

    public final long getTicks() {
        return ticks;
    }

    /**
     * Subtracts the offset and scales to nanoseconds first: ticks of 116444736010000000 leave
     * 10000000 ticks, which is 1000000000 ns, which is 1000 ms.
     */
    public final long toEpochMillis() {
        // 116444736000000000 is the number of 100ns ticks between 1601-01-01 and 1970-01-01
        long delta = (ticks - 116444736000000000L) * 100L;
        return TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FileTime)) {
            return false;
        }
        return ticks == ((FileTime) other).ticks;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(ticks);
    }

    /**
     * Date.toString renders in the JVM's default time zone, so the same ticks can print
     * differently on different hosts.
     */
    @Override
    public String toString() {
        Date date = new Date(toEpochMillis());
        String dateString = date.toString();
        Intrinsics.checkNotNullExpressionValue(dateString, "Date(toEpochMillis()).toString()");
        return dateString;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * TimeUnit.convert saturates at Long.MAX_VALUE or MIN_VALUE instead of wrapping. For
         * example, 1000 ms becomes 1000000000 ns and then 10000000 ticks before the offset is
         * added.
         */
        private FileTime fromTimeUnit(long time, TimeUnit time_unit) {
            long convertTime = TimeUnit.NANOSECONDS.convert(time, time_unit);
            return new FileTime(convertTime / 100L + 116444736000000000L);
        }

        public final FileTime now() {
            return fromEpochMillis(System.currentTimeMillis());
        }

        public final FileTime fromEpochMillis(long timeInMillisSince1970) {
            return fromTimeUnit(timeInMillisSince1970, TimeUnit.MILLISECONDS);
        }
    }
}
