/*
 * Shows one file sync task as a row in a pane, with its name, its schedule, a running or failure
 * status, the last sync time with an icon, and a sync-now button. The static block registers the
 * row layout as a pane view type and builds the shared remove and stop operations.
 * ViewHolderFactory creates a ViewHolder for each inflated row, and bindViewHolder fills it from
 * the task's state at bind time. The row therefore shows whatever the task held at its last bind,
 * and getOperations offers stop while the task runs and remove otherwise.
 */
package com.elnerel.Xplorf.sync;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.BaseDialog;
import com.elnerel.Xplorf.context.ContextPageDonations;
import com.elnerel.Xplorf.context.ContextTabs;
import com.elnerel.Xplorf.context.PageDescriptor;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.ListEntryActions;
import com.elnerel.Xplorf.entry.LevelStyle;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.pane.ListItemFactory;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneItemHolder;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public final class SyncTaskListEntry extends ListEntry implements ListEntryActions {
    /**
     * Shared formatter that buildStatusLabel uses to turn sync timestamps into display text.
     */
    public static final TimeFormatter Companion = new TimeFormatter();
    private final FileSyncTask task;
    /**
     * Returned by getSortIndex, so every sync task entry has the same sort index of 10.
     */
    private final int sizeUnits = 10;
    /**
     * Copies the static layoutId, which the static block has set before any instance can be built.
     */
    private final int viewType = layoutId;
    private static final int layoutId;
    private static final Operation removeOperation;
    private static final Operation stopOperation;

    public static final class TimeFormatter {
        private TimeFormatter() {}

        public final String formatTime(Context context, long when) {
            // Uses a fixed flag set; DateUtils takes the context's locale and time-format settings
            // into account.
            String formatDateTime = DateUtils.formatDateTime(context, when, 65553);
            return formatDateTime;
        }
    }

    static final class ViewHolder extends PaneItemHolder {
        private final View progressView;
        private final TextView syncTimeView;
        private final TextView scheduleView;
        private final View syncNowButton;

        /**
         * Looks up the row's child views once per inflated row; a non-null status view gets
         * LinkMovementMethod so links inside the status text can be tapped.
         */
        public ViewHolder(LevelStyle dh, ViewGroup root, boolean isGrid) {
            super(dh, root, isGrid);
            progressView = CommonUtilsKt.findView(root, R.id.progress);
            syncTimeView = CommonUtilsKt.findText(root, R.id.sync_time);
            scheduleView = CommonUtilsKt.findText(root, R.id.sync_schedule);
            syncNowButton = CommonUtilsKt.findView(root, R.id.sync_now);
            TextView infoView = getStatusView();
            if (infoView != null) {
                infoView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        public final View getProgressView() {
            return progressView;
        }

        public final View getSyncNowButton() {
            return syncNowButton;
        }

        public final TextView getScheduleView() {
            return scheduleView;
        }

        public final TextView getSyncTimeView() {
            return syncTimeView;
        }
    }

    public SyncTaskListEntry(BaseFileSystem fs, FileSyncTask task) {
        super(fs);
        this.task = task;
        setName(task.getName());
    }

    @Override
    public int getSortIndex() {
        return this.sizeUnits;
    }

    @Override
    public String getDisplayName() {
        return this.task.getName();
    }

    @Override
    public int getViewType() {
        return this.viewType;
    }

    public final FileSyncTask getSyncTask() {
        return this.task;
    }

    @Override
    public void bindViewHolder(PaneItemHolder vh) {
        TextView nameView = vh.getFileNameView();
        if (nameView != null) {
            nameView.setText(getDisplayName());
        }
        ViewHolder viewHolder = (ViewHolder) vh;
        TextView scheduleView = viewHolder.getScheduleView();
        TextView statusView = vh.getStatusView();
        CharSequence statusText;
        if (statusView != null) {
            boolean p = this.task.isRunning();
            if (p) {
                // While running, the schedule label and its icon are cleared and the status reads
                // the running string.
                setLabel(scheduleView, (String) null, (Integer) 0);
                statusText = getApp().getString(R.string.running);
            } else {
                Number num = this.task.getPeriodMinutes();
                Unit unit;
                if (num != null) {
                    int mins = num.intValue();
                    SyncResult lr = this.task.getLastResult();
                    // Time left until the next periodic run
                    int sleep = lr != null ? (int) (lr.getStartTime() + mins * 60000 - System.currentTimeMillis()) : 0;
                    setLabel(scheduleView, ContextPageTaskInfo.Companion.formatNextRun(sleep), Integer.valueOf(R.drawable.file_sync_periodic));
                    unit = Unit.INSTANCE;
                } else {
                    // A daily time is only used when no period is set; its value is a minute of
                    // the day passed to formatTimeOfDay.
                    num = this.task.getDailyMinutes();
                    if (num != null) {
                        int dayMinute = num.intValue();
                        setLabel(scheduleView, ContextPageTaskInfo.Companion.formatTimeOfDay(dayMinute), Integer.valueOf(R.drawable.file_sync_daily));
                        unit = Unit.INSTANCE;
                    } else {
                        unit = null;
                    }
                }
                // Null means neither a period nor a daily time is set, so the schedule label is
                // emptied.
                if (unit == null) {
                    setLabel(scheduleView, (String) null, (Integer) 0);
                }
                SyncResult lr2 = this.task.getLastResult();
                String error = lr2 != null ? lr2.getFailure() : null;
                // A failure message is shown in the error color; no failure yields null, which
                // clears the status line.
                statusText = error != null ? CommonUtilsKt.setErrorColor(error, getApp()) : null;
            }
            statusView.setText(statusText);
        }
        CommonUtilsKt.setVisible(viewHolder.getProgressView(), this.task.isRunning());
        Pair<String, Integer> status = buildStatusLabel();
        String text = status.component1();
        Integer num2 = status.component2();
        setLabel(viewHolder.getSyncTimeView(), text, num2);
        View it = viewHolder.getSyncNowButton();
        // The button is hidden while running or when canRun is false, and its listener is set
        // again on every bind.
        CommonUtilsKt.setVisible(it, !this.task.isRunning() && this.task.canRun());
        it.setOnClickListener(view -> onSyncNowClicked(this));
    }

    public static final void onSyncNowClicked(SyncTaskListEntry entry) {
        entry.startSync();
    }

    @Override
    public Operation[] getOperations() {
        // Holds exactly one operation, chosen from the running state at the time of the call.
        return new Operation[]{this.task.isRunning() ? stopOperation : removeOperation};
    }

    @Override
    public List<PageDescriptor> getContextPages() {
        return CollectionsKt.listOf(ContextPageTaskInfo.Companion.getPageTemplate(), ContextPageTaskLogs.Companion.getPageTemplate(), new ContextPageDonations.Descriptor("donations"));
    }

    @Override
    public void showActions(Pane pane, View view) {
        // Acts as a toggle: closes the context if it is open for this entry, otherwise opens the
        // task's tabs.
        if (!pane.closeContextIfOpen(this)) {
            pane.openContext(new ContextTabs(pane, this));
        }
    }

    /**
     * Running: the last result's start time with the progress icon. Idle with a result: its end
     * time with the error or success icon. No result: null text and null icon. A null end time
     * gives no text but keeps the icon.
     */
    private final Pair<String, Integer> buildStatusLabel() {
        Long time;
        Integer icon;
        if (this.task.isRunning()) {
            SyncResult lr = this.task.getLastResult();
            time = lr != null ? Long.valueOf(lr.getStartTime()) : null;
            icon = R.drawable.file_sync_progress;
        } else {
            SyncResult lr2 = this.task.getLastResult();
            if (lr2 != null) {
                time = lr2.getEndTime();
                icon = lr2.isFailed() ? R.drawable.file_sync_error : R.drawable.file_sync_success;
            } else {
                time = null;
                icon = null;
            }
        }
        return TuplesKt.to(time != null ? Companion.formatTime(getApp(), time.longValue()) : null, icon);
    }

    /**
     * A null icon, like 0, removes any left drawable from the label.
     */
    private final void setLabel(TextView view, String str, Integer icon) {
        view.setText(str);
        view.setCompoundDrawablesWithIntrinsicBounds(icon != null ? icon.intValue() : 0, 0, 0, 0);
    }

    private final void startSync() {
        // Marks the run as manually triggered.
        getApp().getFileSyncManager().startTaskWithMode(this.task, SyncTrigger.MANUAL);
    }

    static {
        Pane.Companion companion = Pane.Companion;
        // The returned id becomes layoutId and is shared by every entry.
        ListItemFactory listItemFactory = new ListItemFactory(R.layout.le_file_sync_task, ViewHolderFactory.INSTANCE);
        layoutId = companion.registerViewType(listItemFactory);
        // Asks for confirmation with the task's name; only OK removes the task through the sync
        // manager, and cancel just closes the dialog.
        Operation operation = new Operation(R.drawable.le_remove, R.string.remove, "") {
            @Override
            public void runOnEntry(Browser browser, Pane p, Pane p2, ListEntry le, boolean allowConfirmation) {
                final com.elnerel.Xplorf.sync.FileSyncTask fst = ((SyncTaskListEntry) le).getSyncTask();
                BaseDialog dlg = new BaseDialog(browser, R.drawable.op_delete, getFallbackPriority());
                dlg.setMessage(fst.getName());
                dlg.setPositiveButton(R.string.ok, () -> {
                    browser.getApp().getFileSyncManager().removeTask(fst);
                    return Unit.INSTANCE;
                });
                dlg.setNegativeButton(R.string.cancel, null);
                dlg.show();
            }
        };
        removeOperation = operation;
        // Cancels the running task at once, with no confirmation dialog.
        operation = new Operation(17301560, R.string.stop, "") {
            @Override
            public void runOnEntry(Browser browser, Pane p, Pane p2, ListEntry le, boolean allowConfirmation) {
                browser.getApp().getFileSyncManager().cancelTask(((SyncTaskListEntry) le).getSyncTask());
            }
        };
        stopOperation = operation;
    }
}
