package com.elnerel.Xplorf.ops;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.ralrevel.MimeTypes;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.MimeTyped;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.pane.Pane;

import java.util.ArrayList;
import java.util.List;

public final class ShareOperation extends Operation.IntentOperation {
    public static final ShareOperation INSTANCE = new ShareOperation();

    private ShareOperation() {
        super(R.drawable.op_share, R.string.share, "ShareOperation");
    }

    private final String getShareType(ListEntry le) {
        String type = getMimeType(le);
        MimeTypes mimeTypes = MimeTypes.INSTANCE;
        String mainType = mimeTypes.beforeLastSlash(type);
        if (mainType != null) {
            switch (mainType.hashCode()) {
                case 3556653:
                    if (!mainType.equals("text")) {
                        break;
                    }
                    return type;
                case 93166550:
                    if (!mainType.equals("audio")) {
                        break;
                    }
                    return type;
                case 100313435:
                    if (!mainType.equals("image")) {
                        break;
                    }
                    return type;
                case 112202875:
                    if (!mainType.equals("video")) {
                        break;
                    }
                    return type;
                case 1554253136:
                    if (mainType.equals("application") && kotlin.jvm.internal.Intrinsics.areEqual(mimeTypes.afterLastSlash(type), "zip"))
                        return type;
            }
        }
        return "*/*";
    }

    private final String getMimeType(ListEntry le) {
        String mime = le.getMimeType();
        return mime == null ? "*/*" : mime;
    }

    private final Uri getShareUri(ListEntry le) {
        // From API 24 on, the entry's file system supplies the URI. Below that, getContentUri()
        // is used.
        return Build.VERSION.SDK_INT >= 24 ? le.resolveFileSystem().getShareUri(le) : le.getContentUri();
    }

    private final void removeOwnApps(List<ResolveInfo> list) {
        // Removes, in place, every element that LocalAppFilter matches, so this app's own
        // activities do not count in the comparison in runOnEntry.
        kotlin.collections.CollectionsKt.removeAll(list, LocalAppFilter.INSTANCE);
    }

    private final void startShare(Activity activity, Intent intent) {
        Operation.IntentOperation.Companion.startChooser(activity, intent, R.string.share);
    }

    @Override
    public void runOnEntry(Browser browser, Pane pane, Pane otherPane, ListEntry le, boolean calledFromContextMenu) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        // STREAM carries the URI from getShareUri, which depends on the API level, unlike the
        // content URIs used for several entries.
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.STREAM", getShareUri(le));
        String type = getShareType(le);
        intent.setType(type);
        String mType = getMimeType(le);
        // The two types differ only when getShareType widened the type. Then both intents are
        // resolved and this app's activities are removed. The exact-type intent wins only if
        // strictly more activities remain, e.g. 5 against 3; a tie keeps the generic intent.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(type, mType)) {
            // use the exact mime type if more apps handle it
            try {
                Intent in1 = new Intent(intent);
                in1.setType(mType);
                PackageManager pm = browser.getPackageManager();
                List<ResolveInfo> ls = pm.queryIntentActivities(intent, 0);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ls, "pm.queryIntentActivities(int, 0)");
                List<ResolveInfo> typedList = pm.queryIntentActivities(in1, 0);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(typedList, "pm.queryIntentActivities(in1, 0)");
                removeOwnApps(ls);
                removeOwnApps(typedList);
                if (typedList.size() > ls.size())
                    intent = in1;
            } catch (Exception e) {
                // Any failure while querying is only logged, and the generic intent is shared
                // unchanged.
                e.printStackTrace();
            }
        }
        startShare(browser, intent);
    }

    @Override
    protected void runOnSelection(Browser browser, Pane srcPane, Pane otherPane, List<? extends Selectable> selection,
            boolean calledFromContextMenu) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selection, "selection");

        // A single selection goes through runOnEntry, so it also gets the API-dependent URI and
        // the exact-type retry.
        if (selection.size() == 1) {
            runOnEntry(
                browser,
                srcPane,
                otherPane,
                selection.get(0).asEntry(),
                calledFromContextMenu
            );
            return;
        }
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        ArrayList<Uri> streams = new ArrayList<>();
        String type = null;

        for (Selectable se : selection) {
            ListEntry le = se.asEntry();
            if (streams.isEmpty()) {
                type = getShareType(le);
            } else if (type != null && !kotlin.jvm.internal.Intrinsics.areEqual(type, getShareType(le))) {
                type = null;
            }
            Uri pv = le.getContentUri();
            // Each entry must supply a content URI. A null one aborts the whole share with
            // IllegalArgumentException before any intent is started.
            if (pv == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            streams.add(pv);
        }
        if (kotlin.jvm.internal.Intrinsics.areEqual(MimeTypes.INSTANCE.beforeLastSlash(type), "audio")) {
            type = null;
        }

        intent.setType(type == null ? "*/*" : type);
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", streams);
        this.startShare(browser, intent);
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(
        Browser browser,
        Pane srcPane,
        Pane otherPane,
        ListEntry le,
        Operation.Range range
    ) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        // Only MimeTyped entries offer Share, and range is not changed.
        return le instanceof MimeTyped;
    }

    @Override
    public boolean canDisplayContextMenuOnMarked(
        Browser browser,
        Pane srcPane,
        Pane otherPane,
        List<? extends Selectable> selection,
        Operation.Range range
    ) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selection, "selection");

        // Fails on the first entry that is not MimeTyped; an empty selection passes.
        for (Selectable se : selection) {
            ListEntry entry = se.asEntry();
            if (!(entry instanceof MimeTyped)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean canRunOnEntry(
        Browser browser,
        Pane srcPane,
        Pane otherPane,
        ListEntry le
    ) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        // A non-Selectable entry is refused without being checked. clearCache runs in finally, so
        // it happens whether the marked-selection check returns or throws.
        if (le instanceof Selectable) {
            try {
                return this.canDisplayContextMenuOnMarked(
                    browser,
                    srcPane,
                    otherPane,
                    selectSingle((Selectable) le),
                    null
                );
            } finally {
                this.clearCache();
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean canRunOnSelection(
        Browser browser,
        Pane srcPane,
        Pane dstPane,
        List<? extends Selectable> selection
    ) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selection, "selection");
        // Applies the same all-MimeTyped rule as the context menu; the pane arguments do not
        // change the outcome.
        return this.canDisplayContextMenuOnMarked(
            browser,
            dstPane,
            dstPane,
            selection,
            null
        );
    }

    @Override
    public boolean canRunInDirectory(
        Browser browser,
        Pane srcPane,
        Pane dstPane,
        DirEntry currentDir
    ) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(currentDir, "currentDir");
        // Share needs entries, so it is never offered for a directory as a whole.
        return false;
    }

    @Override
    public boolean canRunOnSelectionInPane(
        Browser browser,
        Pane srcPane,
        Pane dstPane,
        List<? extends Selectable> selection
    ) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selection, "selection");
        // Applies the same all-MimeTyped rule as canRunOnSelection.
        return this.canDisplayContextMenuOnMarked(
            browser,
            dstPane,
            dstPane,
            selection,
            null
        );
    }
}
