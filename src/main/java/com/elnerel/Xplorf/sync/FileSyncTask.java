/*
 * A sync job whose name, source, destination, mode and schedule live in a JSON object, read and
 * written through property stores keyed by the delegates array. One schedule integer encodes three
 * states: -1 for none, 0 or more for a time of day in minutes, and below -1 for a negated repeat
 * period in minutes; the setters write and the getters decode that form. enqueueWork turns it into
 * a WorkManager request for SyncWorker carrying the task id, or cancels the task's work. The
 * running flag and last result are kept in plain fields beside the property stores.
 */
package com.elnerel.Xplorf.sync;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.elnerel.Xplorf.FileSystem.FileSystemLocator;
import com.elnerel.Xplorf.R;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.TuplesKt;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileSyncTask extends SyncRecord {
    /**
     * Descriptors handed to each store, indexed 0 name, 1 source, 2 destination, 3 mode, 4
     * schedule; each getter and setter must pass the index that matches its own store.
     */
    static final kotlin.reflect.KProperty[] delegates = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(FileSyncTask.class, "name", "getName()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(FileSyncTask.class, "source", "getSource()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(FileSyncTask.class, "destination", "getDestination()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(FileSyncTask.class, "mode", "getMode()Lcom/elnerel/Xplorf/sync/FileSyncTask$Mode;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(FileSyncTask.class, "schedule", "getSchedule()I", 0))};
    private final EnumProperty<SyncMode> modeStore = new EnumProperty<>(null, SyncModeParser.INSTANCE);
    private final RequiredStringProperty nameStore = new RequiredStringProperty((String) null);
    private final StringProperty destinationStore = new StringProperty((String) null);
    /**
     * The -1 given here is the same value isScheduled treats as unscheduled.
     */
    private final IntProperty scheduleStore = new IntProperty(null, -1, false);
    private final StringProperty sourceStore = new StringProperty((String) null);
    private SyncResult lastResult;
    private boolean running;

    /**
     * Each mode carries string resource ids for its title and its description.
     */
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
        return ((Number) this.scheduleStore.getValue(this, delegates[4])).intValue();
    }

    private final void setScheduleValue(int value) {
        this.scheduleStore.setValue(this, delegates[4], Integer.valueOf(value));
    }

    /**
     * Turns the schedule into work for SyncWorker: a periodic request when a repeat period is
     * stored, else a one-time request delayed to the stored minute of the day, else the task's
     * unique work is cancelled. replace picks REPLACE over KEEP for existing work of the same name
     * and also lowers the minimum delay for the time-of-day form from 30 minutes to 1.
     */
    public final void enqueueWork(WorkManager workMgr, boolean replace) {
        WorkRequest.Builder builder;
        PeriodicWorkRequest.Builder periodicBuilder;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(workMgr, "workMgr");
        Number dailyMinutes = getDailyMinutes();
        if (dailyMinutes != null) {
            periodicBuilder = (PeriodicWorkRequest.Builder) new PeriodicWorkRequest.Builder(SyncWorker.class, (long) dailyMinutes.intValue(), TimeUnit.MINUTES).setInitialDelay(5L, TimeUnit.SECONDS);
        } else {
            periodicBuilder = null;
        }
        WorkRequest.Builder requestBuilder = periodicBuilder;
        if (requestBuilder == null) {
            Number periodMinutes = getPeriodMinutes();
            if (periodMinutes != null) {
                int intValue = periodMinutes.intValue();
                OneTimeWorkRequest.Builder oneTimeBuilder = new OneTimeWorkRequest.Builder(SyncWorker.class);
                Calendar instance = Calendar.getInstance();
                // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so nowMinutes counts
                // minutes since midnight, 0 to 1439.
                int nowMinutes = (instance.get(11) * 60) + instance.get(12);
                // Example: target 480 (08:00) at 07:50 gives 10; with replace that stays 10,
                // without it 10 is under 30 and becomes 1450.
                int delayMinutes = intValue - nowMinutes;
                // too close or already past: run at that time tomorrow
                if (delayMinutes < (replace ? 1 : 30)) {
                    delayMinutes += 1440;
                }
                oneTimeBuilder.setInitialDelay((long) delayMinutes, TimeUnit.MINUTES);
                builder = oneTimeBuilder;
            } else {
                builder = null;
            }
            requestBuilder = builder;
        }
        WorkRequest.Builder workBuilder = requestBuilder;
        if (workBuilder != null) {
            // The only input passed to the work is the task id, under the key id.
            kotlin.Pair[] pairs = {TuplesKt.to("id", Long.valueOf(getId()))};
            Data.Builder dataBuilder = new Data.Builder();
            for (int i = 0; i < 1; i++) {
                kotlin.Pair pair = pairs[i];
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data data = dataBuilder.build();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(data, "dataBuilder.build()");
            workBuilder.setInputData(data);
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            String source = getSource();
            String destination = getDestination();
            // Network is required when either end is a non-local uid; a task with both ends local
            // gets no constraint.
            if ((source != null && FileSystemLocator.Companion.isNonLocalUid(source)) || (destination != null && FileSystemLocator.Companion.isNonLocalUid(destination))) {
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            }
            workBuilder.setConstraints(constraintsBuilder.build());
            WorkRequest work = workBuilder.build();
            if (work instanceof PeriodicWorkRequest) {
                // Both kinds are enqueued under the unique name from getWorkName, which the cancel
                // below also uses.
                workMgr.enqueueUniquePeriodicWork(getWorkName(), !replace ? ExistingPeriodicWorkPolicy.KEEP : ExistingPeriodicWorkPolicy.REPLACE, (PeriodicWorkRequest) work);
            } else if (work instanceof OneTimeWorkRequest) {
                workMgr.enqueueUniqueWork(getWorkName(), replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, (OneTimeWorkRequest) work);
            }
        } else {
            // No usable schedule: any work already queued under this task's name is cancelled.
            workMgr.cancelUniqueWork(getWorkName());
        }
    }

    public final String getDestination() {
        return this.destinationStore.getValue(this, delegates[2]);
    }

    public final SyncResult getLastResult() {
        return this.lastResult;
    }

    public final SyncMode getMode() {
        return (SyncMode) this.modeStore.getValue(this, delegates[3]);
    }

    public final String getName() {
        return this.nameStore.getValue(this, delegates[0]);
    }

    /**
     * Returns the stored value when it is 0 or more, the time-of-day form, which enqueueWork uses
     * as the target minute. Example: 510 returns 510 (08:30), while -60 returns null.
     */
    public final Integer getPeriodMinutes() {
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
        return this.sourceStore.getValue(this, delegates[1]);
    }

    /**
     * Fixed per id, e.g. id 7 gives sync-7, so enqueueing and cancelling for the same task always
     * address the same unique work.
     */
    public final String getWorkName() {
        return "sync-" + getId();
    }

    public final boolean isRunning() {
        return this.running;
    }

    /** A task runs only with both ends set. */
    public final boolean canRun() {
        return getSource() != null && getDestination() != null;
    }

    public final boolean isScheduled() {
        return getScheduleValue() != -1;
    }

    public final void setDestination(String str) {
        this.destinationStore.setValue(this, delegates[2], str);
    }

    public final void setLastResult(SyncResult syncResult) {
        this.lastResult = syncResult;
    }

    public final void setMode(SyncMode syncMode) {
        this.modeStore.setValue(this, delegates[3], syncMode);
    }

    public final void setName(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.nameStore.setValue(this, delegates[0], str);
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Stores a time of day in minutes as given; null stores -1, which unschedules the task.
     */
    public final void setScheduleMinutes(Integer num) {
        setScheduleValue(num != null ? num.intValue() : -1);
    }

    /**
     * Stores the period negated, e.g. 60 becomes -60, which getDailyMinutes reads back as 60. Null
     * or 1 both store -1, which isScheduled reads as unscheduled.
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
        this.sourceStore.setValue(this, delegates[1], str);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Starts from an empty JSON object, so no property has been set yet.
     */
    public FileSyncTask(long id) {
        this(id, new JSONObject());
    }

    /**
     * Parses the text as JSON first, so malformed text throws JSONException.
     */
    public FileSyncTask(long id, String str) throws JSONException {
        this(id, new JSONObject(str));
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "s");
    }

    /**
     * Reverses the negation used for periods: stored -60 gives 60. Results of 1 or less, which
     * covers -1, 0 and every time of day, give null.
     */
    public final Integer getDailyMinutes() {
        Integer valueOf = Integer.valueOf(-getScheduleValue());
        if (valueOf.intValue() <= 1) {
            valueOf = null;
        }
        return valueOf;
    }
}
