package com.selrevan.unrar;

final class FileTimeConverter {
    public static final FileTimeConverter instance = new FileTimeConverter();

    FileTimeConverter() {
    }

    // Windows file time (100 ns units since 1601) to Unix milliseconds
    public final long windowsToUnixMillis(long windowsTime) {
        // Divide 100 ns ticks by 10000 for milliseconds, then subtract the 1601-to-1970 offset of
        // 11644473600000 ms.
        return windowsTime / (long)10000 - 11644473600000L;
    }
}
