package com.elnerel.Xplorf.sync;

import androidx.work.v;
import androidx.work.w;

import com.elnerel.Xplorf.FileSystem.FileSystemLocator;
import com.elnerel.Xplorf.R;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import g.u;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persisted sync task. The schedule is a single int with -1 meaning unscheduled (see
 * getScheduleValue).
 */
public final class FileSyncTask extends SyncRecord {
    static final kotlin.reflect.KProperty[] delegates = {c0.e(new p(FileSyncTask.class, "name", "getName()Ljava/lang/String;", 0)), c0.e(new p(FileSyncTask.class, "source", "getSource()Ljava/lang/String;", 0)), c0.e(new p(FileSyncTask.class, "destination", "getDestination()Ljava/lang/String;", 0)), c0.e(new p(FileSyncTask.class, "mode", "getMode()Lcom/elnerel/Xplorf/sync/FileSyncTask$Mode;", 0)), c0.e(new p(FileSyncTask.class, "schedule", "getSchedule()I", 0))};
    private final EnumProperty<SyncMode> modeStore = new EnumProperty<>(null, SyncModeParser.INSTANCE, 1, null);
    private final RequiredStringProperty nameStore = new RequiredStringProperty(null, 1, null);
    private final StringProperty destinationStore = new StringProperty(null, 1, null);
    /**
     * The schedule defaults to -1, which means unscheduled.
     */
    private final IntProperty scheduleStore = new IntProperty(null, -1, false, 5, null);
    private final StringProperty sourceStore = new StringProperty(null, 1, null);
    /**
     * Runtime state only; it is not written to the JSON.
     */
    private SyncResult lastResult;
    private boolean running;

    public enum SyncMode {
        SRC_TO_DST(R.string.sync_mode_src_to_dst, R.string.sync_mode_src_to_dst_desc),
        SRC_TO_DST_FULL_SYNC(R.string.sync_mode_src_to_dst_full, R.string.sync_mode_src_to_dst_full_desc),
        BIDIRECTIONAL(R.string.sync_mode_bidirectional, R.string.sync_mode_bidirectional_desc);
        
        private final int descriptionResStore;
        private final int titleResStore;

        private SyncMode(int titleRes, int descriptionRes) {
            this.titleResStore = titleRes;
            this.descriptionResStore = descriptionRes;
        }

        public final int getDescriptionRes() {
            return this.descriptionResStore;
        }

        public final int getTitleRes() {
            return this.titleResStore;
        }
    }

    public FileSyncTask(long id, JSONObject js) {
        super(id, js);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(js, "js");
    }

    /** Values >= 0 hold a time of day in minutes, values below -1 a negated period in minutes, -1 means unscheduled. */
    private final int getScheduleValue() {
        return ((Number) this.scheduleStore.b(this, delegates[4])).intValue();
    }

    private final void setScheduleValue(int value) {
        this.scheduleStore.e(this, delegates[4], Integer.valueOf(value));
    }

    /**
     * Schedules the task with WorkManager under the name "sync-<id>". A periodic schedule wins
     * over a one-time one, and an unscheduled task has its work cancelled.
     */
    public final void enqueueWork(v workMgr, boolean replace) {
        w.a builder;
        androidx.work.p.a periodicBuilder;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(workMgr, "workMgr");
        Number dailyMinutes = getDailyMinutes();
        if (dailyMinutes != null) {
            // Repeats every getDailyMinutes() minutes, with an initial delay of 5 seconds.
            periodicBuilder = (androidx.work.p.a) new androidx.work.p.a(SyncWorker.class, (long) dailyMinutes.intValue(), TimeUnit.MINUTES).f(5L, TimeUnit.SECONDS);
        } else {
            periodicBuilder = null;
        }
        w.a requestBuilder = periodicBuilder;
        if (requestBuilder == null) {
            // getPeriodMinutes here is a minute of the day. Example: 480 at 07:50 gives a
            // 10-minute delay, which becomes 1450 if not replacing.
            Number periodMinutes = getPeriodMinutes();
            if (periodMinutes != null) {
                int intValue = periodMinutes.intValue();
                androidx.work.n.a oneTimeBuilder = new androidx.work.n.a(SyncWorker.class);
                Calendar instance = Calendar.getInstance();
                // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE.
                int nowMinutes = (instance.get(11) * 60) + instance.get(12);
                int delayMinutes = intValue - nowMinutes;
                // too close or already past: run at that time tomorrow
                if (delayMinutes < (replace ? 1 : 30)) {
                    // 1440 is the number of minutes in one day.
                    delayMinutes += 1440;
                }
                oneTimeBuilder.f((long) delayMinutes, TimeUnit.MINUTES);
                builder = oneTimeBuilder;
            } else {
                builder = null;
            }
            requestBuilder = builder;
        }
        w.a workBuilder = requestBuilder;
        if (workBuilder != null) {
            // The worker receives the task id under the key "id".
            kotlin.Pair[] pairs = {u.a("id", Long.valueOf(getId()))};
            androidx.work.e_2.a dataBuilder = new androidx.work.e_2.a();
            for (int i = 0; i < 1; i++) {
                kotlin.Pair pair = pairs[i];
                dataBuilder.b((String) pair.c(), pair.d());
            }
            androidx.work.e_2 data = dataBuilder.a();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(data, "dataBuilder.build()");
            workBuilder.g(data);
            androidx.work.c_2.a constraintsBuilder = new androidx.work.c_2.a();
            String source = getSource();
            String destination = getDestination();
            // Work needs a network connection only when either end is a network path. Null paths
            // add no constraint.
            if ((source != null && FileSystemLocator.Companion.isNetworkPath(source)) || (destination != null && FileSystemLocator.Companion.isNetworkPath(destination))) {
                constraintsBuilder.b(androidx.work.m.CONNECTED);
            }
            workBuilder.e(constraintsBuilder.a());
            w work = workBuilder.b();
            if (work instanceof androidx.work.p) {
                // With replace false, existing work of the same name is kept unchanged.
                workMgr.f(getWorkName(), !replace ? androidx.work.f_2.KEEP : androidx.work.f_2.REPLACE, (androidx.work.p) work);
            } else if (work instanceof androidx.work.n) {
                workMgr.g(getWorkName(), replace ? androidx.work.g_2.REPLACE : androidx.work.g_2.KEEP, (androidx.work.n) work);
            }
        } else {
            workMgr.a(getWorkName());
        }
    }

    public final String getDestination() {
        return this.destinationStore.b(this, delegates[2]);
    }

    public final SyncResult getLastResult() {
        return this.lastResult;
    }

    public final SyncMode getMode() {
        return (SyncMode) this.modeStore.b(this, delegates[3]);
    }

    public final String getName() {
        return this.nameStore.b(this, delegates[0]);
    }

    public final Integer getPeriodMinutes() {
        // Any non-negative stored value is returned as is; negative values give null.
        Integer valueOf = Integer.valueOf(getScheduleValue());
        boolean nonNegative = true;
        if (valueOf.intValue() < 0) {
            nonNegative = false;
        }
        if (nonNegative) {
            return valueOf;
        }
        return null;
    }

    public final String getSource() {
        return this.sourceStore.b(this, delegates[1]);
    }

    public final String getWorkName() {
        return "sync-" + getId();
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final boolean isScheduled() {
        // Any value other than -1, either positive or below -1, counts as scheduled.
        return getScheduleValue() != -1;
    }

    public final void setDestination(String str) {
        this.destinationStore.e(this, delegates[2], str);
    }

    public final void setLastResult(SyncResult syncResult) {
        this.lastResult = syncResult;
    }

    public final void setMode(SyncMode syncMode) {
        this.modeStore.e(this, delegates[3], syncMode);
    }

    public final void setName(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.nameStore.e(this, delegates[0], str);
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final void setScheduleMinutes(Integer num) {
        // Null clears the schedule.
        setScheduleValue(num != null ? num.intValue() : -1);
    }

    /**
     * The value is stored negated. Null or 1 both store -1, which means unscheduled, so the
     * smallest usable interval is 2 minutes.
     */
    public final void setScheduleOffset(Integer num) {
        int value;
        if (num != null) {
            value = num.intValue();
        } else {
            value = 1;
        }
        setScheduleValue(-value);
    }

    public final void setSource(String str) {
        this.sourceStore.e(this, delegates[1], str);
    }

    @Override
    public String toString() {
        return getName();
    }

    public FileSyncTask(long id) {
        this(id, new JSONObject());
    }

    public FileSyncTask(long id, String str) throws JSONException {
        this(id, new JSONObject(str));
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "s");
    }

    public final Integer getDailyMinutes() {
        // Undoes the negation. Stored values of -1 or higher give null; for example, -60 gives 60.
        Integer valueOf = Integer.valueOf(-getScheduleValue());
        if (valueOf.intValue() <= 1) {
            valueOf = null;
        }
        return valueOf;
    }
}
