/*
 * What started a sync run; SyncResult reads it back from its constant name.
 */
package com.elnerel.Xplorf.sync;

public enum SyncTrigger {
    MANUAL,
    SCHEDULED,
    TEST
}
