/*
 * Parses a stored name back into a SyncTrigger for SyncResult: null gives null, and an unknown
 * name makes valueOf throw IllegalArgumentException.
 */
package com.elnerel.Xplorf.sync;

final class SyncTriggerParser extends kotlin.jvm.internal.Lambda<SyncTrigger> implements kotlin.jvm.functions.Function1<String, SyncTrigger> {
    public static final SyncTriggerParser INSTANCE = new SyncTriggerParser();

    SyncTriggerParser() {
        super(1);
    }

    @Override
    public final SyncTrigger invoke(String str) {
        if (str != null) {
            return SyncTrigger.valueOf(str);
        }
        return null;
    }
}
