/*
 * Base for JSON-backed sync records that also carry a numeric id held outside the JSON. Equality
 * and hash code rest on that id alone, and -1 marks a record without one.
 */
package com.elnerel.Xplorf.sync;

import org.json.JSONObject;

import com.elnerel.Xplorf.utils.JsonBacked;

public abstract class SyncRecord extends JsonBacked {
    private long taskId;

    public SyncRecord(long id, JSONObject js) {
        super(js);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(js, "js");
        this.taskId = id;
    }

    @Override
    public boolean equals(Object obj) {
        SyncRecord syncRecord = null;
        if (!(obj instanceof SyncRecord)) {
            obj = null;
        }
        SyncRecord syncRecord2 = (SyncRecord) obj;
        if (syncRecord2 != null) {
            syncRecord = syncRecord2;
        }
        // Null or a non-SyncRecord gives false; otherwise only the ids are compared, never the
        // JSON contents.
        if (syncRecord == null || syncRecord.taskId != this.taskId) {
            return false;
        }
        return true;
    }

    public final long getId() {
        return this.taskId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.taskId);
    }

    public final boolean hasId() {
        return this.taskId != -1;
    }

    /**
     * Changing the id also changes equals and hashCode, so a record held as a key in a hash set or
     * map must not be given a new id there.
     */
    public final void setId(long id) {
        this.taskId = id;
    }
}
