/*
 * Takes a photo with the system camera and saves it into a directory entry. runOnEntry creates an
 * output file named after the current time in the app's external cache directory, records it in
 * static pendingPhotoFile, and starts the capture activity with request code 15. onPhotoCaptured
 * later takes that file, clears the field and copies the file into the pane's current directory
 * with a CapturePhotoTask. Because the pending file is a single static field, only the latest
 * capture request is remembered. The operation is offered only on directory entries whose
 * isEnabled2 is true on devices with a camera, and never on a selection.
 */
package com.elnerel.Xplorf.ops.mkdir;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.ops.NamedOperation;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class NewPhotoOperation extends NamedOperation {
    public static final NewPhotoOperation INSTANCE = new NewPhotoOperation();

    private NewPhotoOperation() {
        super(R.drawable.op_debug, R.string.capture_photo, "NewPhotoOperation");
    }

    private static File pendingPhotoFile;
    /**
     * Cached result of the camera feature lookup. It is null until hasCamera first asks the
     * package manager, and every later call reuses it.
     */
    private static Boolean cameraAvailable;

    private boolean hasCamera(App app) {
        Boolean b = cameraAvailable;
        if (b != null) return b;
        boolean feat = app.getPackageManager().hasSystemFeature("android.hardware.camera.any");
        cameraAvailable = feat;
        return feat;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void runOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, boolean vl) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        // Entries that fail canRunOnEntry, such as non-directories, are ignored without a message.
        if (!canRunOnEntry(browser, srcPane, dstPane, le)) return;
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The pattern yields a name of year-month-day_hour-minute-second, to which ".jpg" is
        // appended.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        App app = browser.getApp();

        File photoFile = new File(app.getExternalCacheDir(), timeStamp + ".jpg");
        // Kept statically so that onPhotoCaptured, a separate later call, can find the file.
        pendingPhotoFile = photoFile;
        Uri fromFile = Uri.fromFile(photoFile);
        Intrinsics.checkExpressionValueIsNotNull(fromFile, "Uri.fromFile(this)");
        // "output" is the extra key the capture intent reads to learn where to write the image.
        intent.putExtra("output", fromFile);
        // If no installed activity handles the intent, nothing is launched.
        if (intent.resolveActivity(app.getPackageManager()) != null)
            browser.startActivityForResult(intent, 15);
    }

    public final void onPhotoCaptured(Browser browser, Pane pane) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(pane, "pane");
        File file = pendingPhotoFile;
        // Null when no capture is pending or it was already handled. Clearing the field first
        // means a repeated call does nothing.
        if (file != null) {
            pendingPhotoFile = null;
            DirEntry curr = pane.getCurrentDirectory();
            long lLen = file.length();
            // The file length is passed both as the write length and as the task size.
            CapturePhotoTask task = new CapturePhotoTask(file, curr, lLen, pane, browser, browser.getPaneManager(), lLen, true);
            // Registered on the directory before execute; CapturePhotoTask clears it from the
            // entry on success.
            curr.assignBackgroundTask(task, pane, false);
            task.execute(browser);
        }
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane appDir, ListEntry le, Operation.Range vl) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        return le.isEnabled2() && hasCamera(browser.getApp());
    }

    @Override
    public boolean canRunInDirectory(Browser browser, Pane srcPane, Pane dstPane, DirEntry currentDir) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        Intrinsics.checkNotNullParameter(currentDir, "currentDir");
        // The current directory is checked as if it were the clicked entry.
        return canDisplayContextMenuOnEntry(browser, srcPane, dstPane, currentDir, null);
    }

    @Override
    public boolean canRunOnSelectionInPane(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> entries) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        Intrinsics.checkNotNullParameter(entries, "selection");
        return false;
    }

    @Override
    public boolean canRunOnEntry(Browser browser, Pane srcPane, Pane pane, ListEntry le) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        if (le instanceof DirEntry) {
            // With no destination pane, the source pane stands in as the pane argument.
            if (canDisplayContextMenuOnEntry(browser, pane == null ? srcPane : pane, pane, le, null))
                return true;
        }
        return false;
    }
}
