/*
 * The record of one sync run, kept in a JSON object: start and end times, copied size, a failure
 * message, the trigger that started the run, and a list of per-file outcomes. Each FileResult is
 * itself JSON-backed and built from its JSON object by FileResultFactory, with its action stored
 * as an ordinal code. The failed flag is a cached field that updateFailedState computes in the
 * constructor, and getText renders the run as text from the same data.
 */
package com.elnerel.Xplorf.sync;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.MutablePropertyReference1Impl;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.elnerel.Xplorf.utils.JsonBacked;

public final class SyncResult extends SyncRecord {
    /**
     * Indexes: 0 start time, 1 end time, 2 copy size, 3 files, 4 failure, 5 trigger; each accessor
     * must use the index of its own store.
     */
    static final kotlin.reflect.KProperty[] delegates = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(SyncResult.class, "startTime", "getStartTime()J", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SyncResult.class, "endTime", "getEndTime()J", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SyncResult.class, "copySize", "getCopySize()J", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SyncResult.class, "files", "getFiles()Ljava/util/List;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SyncResult.class, "failure", "getFailure()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SyncResult.class, "syncMode", "getSyncMode()Lcom/elnerel/Xplorf/sync/FileSyncMode;", 0))};
    /**
     * Cached result of updateFailedState; setFailure and setFiles do not refresh it, so call
     * updateFailedState after changing either.
     */
    private boolean hasFailures;
    private final LongProperty copySizeStore = new LongProperty((String) null);
    private final LongProperty endTimeStore = new LongProperty((String) null);
    private final LongProperty startTimeStore = new LongProperty((String) null);
    private final ListProperty<FileResult> filesStore = new ListProperty<>(null, FileResultFactory.INSTANCE);
    private final StringProperty failureStore = new StringProperty((String) null);
    /**
     * Named syncMode, but it holds a SyncTrigger, parsed from its stored name by
     * SyncTriggerParser.
     */
    private final EnumProperty<SyncTrigger> syncModeStore = new EnumProperty<>(null, SyncTriggerParser.INSTANCE);

    public static final class FileResult extends JsonBacked {
        static final kotlin.reflect.KProperty[] delegates = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(FileResult.class, "statusCode", "getStatusCode()I", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(FileResult.class, "file", "getFile()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(FileResult.class, "message", "getMessage()Ljava/lang/String;", 0))};
        /**
         * Each store is given a short name, f, m or s, for the path, the message and the status
         * code.
         */
        private final RequiredStringProperty fileStore = new RequiredStringProperty("f");
        private final StringProperty messageStore = new StringProperty("m");
        private final IntProperty statusStore = new IntProperty("s", 0, false);

        public FileResult(JSONObject js) {
            super(js);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(js, "js");
        }

        private final void setFile(String str) {
            this.fileStore.setValue(this, delegates[1], str);
        }

        private final void setMessage(String str) {
            this.messageStore.setValue(this, delegates[2], str);
        }

        public final String getFile() {
            return this.fileStore.getValue(this, delegates[1]);
        }

        public final String getMessage() {
            return this.messageStore.getValue(this, delegates[2]);
        }

        /** Stored status code as action; out-of-range codes map to ERROR. */
        public final FileAction getStatus() {
            FileAction[] values = FileAction.values();
            int statusCode = getStatusCode();
            // Example: code 2 gives CREATE, while 9 or -1 give ERROR.
            return (statusCode >= 0 && statusCode <= kotlin.collections.ArraysKt.getLastIndex(values)) ? values[statusCode] : FileAction.ERROR;
        }

        public final int getStatusCode() {
            return ((Number) this.statusStore.getValue(this, delegates[0])).intValue();
        }

        public final boolean isDir() {
            // True when the stored path ends with '/', which marks a folder.
            return getFile().endsWith("/");
        }

        public final boolean isError() {
            return getStatus() == FileAction.ERROR;
        }

        public final void setStatusCode(int statusCode) {
            this.statusStore.setValue(this, delegates[0], Integer.valueOf(statusCode));
        }

        /**
         * Stores the action as its ordinal, so reordering or inserting FileAction constants would
         * change what already stored codes mean; the message may be null.
         */
        public FileResult(String str, FileAction fileAction, String str2) {
            this(new JSONObject());
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "file");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileAction, "status");
            setFile(str);
            setStatusCode(fileAction.ordinal());
            setMessage(str2);
        }
    }

    /**
     * Order matters: FileResult stores and reads these by ordinal, 0 SKIP through 5 ERROR.
     */
    public enum FileAction {
        SKIP,
        COPY,
        CREATE,
        SYNC,
        DELETE,
        ERROR
    }

    public SyncResult(long id, JSONObject js) {
        super(id, js);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(js, "js");
        // Computes the cached failed flag from whatever the JSON already holds.
        updateFailedState();
    }

    public final long getCopySize() {
        return ((Number) this.copySizeStore.getValue(this, delegates[2])).longValue();
    }

    /**
     * End minus start, in whatever unit the two times were stored with.
     */
    public final long getDuration() {
        return getEndTime() - getStartTime();
    }

    public final long getEndTime() {
        return ((Number) this.endTimeStore.getValue(this, delegates[1])).longValue();
    }

    public final String getFailure() {
        return this.failureStore.getValue(this, delegates[4]);
    }

    public final List<FileResult> getFiles() {
        return (List) this.filesStore.getValue(this, delegates[3]);
    }

    public final long getStartTime() {
        return ((Number) this.startTimeStore.getValue(this, delegates[0])).longValue();
    }

    public final SyncTrigger getSyncMode() {
        return (SyncTrigger) this.syncModeStore.getValue(this, delegates[5]);
    }

    /** The run as plain text: the failure, if any, then one line per file. */
    public final CharSequence getText() {
        StringBuilder sb = new StringBuilder();
        if (getFailure() != null) {
            sb.append(getFailure()).append('\n');
        }
        for (FileResult f : getFiles()) {
            // Each file line is the action name, a space and the path, plus a colon and the
            // message when there is one, e.g. COPY docs/a.txt.
            sb.append(f.getStatus().name()).append(' ').append(f.getFile());
            if (f.getMessage() != null) {
                sb.append(": ").append(f.getMessage());
            }
            sb.append('\n');
        }
        // The builder itself is returned, not a String copy.
        return sb;
    }

    public final boolean isFailed() {
        return this.hasFailures;
    }

    public final void setCopySize(long size) {
        this.copySizeStore.setValue(this, delegates[2], Long.valueOf(size));
    }

    public final void setEndTime(long time) {
        this.endTimeStore.setValue(this, delegates[1], Long.valueOf(time));
    }

    public final void setFailure(String str) {
        this.failureStore.setValue(this, delegates[4], str);
    }

    public final void setFiles(List<FileResult> list) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.filesStore.setValue(this, delegates[3], list);
    }

    public final void setStartTime(long time) {
        this.startTimeStore.setValue(this, delegates[0], Long.valueOf(time));
    }

    public final void setSyncMode(SyncTrigger syncTrigger) {
        this.syncModeStore.setValue(this, delegates[5], syncTrigger);
    }

    /** Failed if there is a failure message or any file ended with an error. */
    public final void updateFailedState() {
        boolean failed = false;
        // A failure message alone marks the run failed, without looking at the files.
        if (getFailure() != null) {
            failed = true;
        } else {
            List<FileResult> files = getFiles();
            // An empty list leaves failed false; otherwise the scan stops at the first file whose
            // status is ERROR.
            if (!(files instanceof Collection) || !files.isEmpty()) {
                Iterator<FileResult> it = files.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (((FileResult) it.next()).isError()) {
                        failed = true;
                        break;
                    }
                }
            } else {
                failed = false;
            }
        }
        this.hasFailures = failed;
    }
}
