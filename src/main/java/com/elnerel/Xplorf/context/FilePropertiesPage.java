/*
 * Builds the file details page as rows for the entry from getFile(): a path row that copies the
 * path, then MIME type, size and modify time for typed entries, the target for symbolic links, the
 * default opening app, and a compatible-apps category. Labels and icons come from one
 * PackageManager held per page. loadAppLabel turns a package name into an app label or null.
 */
package com.elnerel.Xplorf.context;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.MimeTyped;
import com.elnerel.Xplorf.entry.SymbolicLinkFile;
import com.elnerel.Xplorf.utils.MediaUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class FilePropertiesPage extends ContextList {
    public static final Companion Companion = new Companion(null);
    @SuppressLint({"SimpleDateFormat"})
    public static final DateFormat dateFormat;
    public static final PageDescriptor descriptor = new PageDescriptor(R.layout.context_page_recycler_view, R.drawable.le_file, R.string.TXT_FILE, FilePropertiesPageFactory.INSTANCE);
    /**
     * Read once per page and shared with CompatibleAppsFactory through getPackageManager.
     */
    private final PackageManager packageManager = getApp().getPackageManager();

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final DateFormat getDateFormat() {
            return FilePropertiesPage.dateFormat;
        }

        public final PageDescriptor getPageTemplate() {
            return FilePropertiesPage.descriptor;
        }
    }

    static {
        // Style value 2 is DateFormat.MEDIUM for both date and time; the default locale is read
        // once, at class load.
        DateFormat dateTimeInstance = SimpleDateFormat.getDateTimeInstance(2, 2);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dateTimeInstance, "SimpleDateFormat.getDate\u2026 SimpleDateFormat.MEDIUM)");
        dateFormat = dateTimeInstance;
    }

    /**
     * Static bridge that lets CompatibleAppsFactory reach the private loadAppLabel.
     */
    public static final CharSequence getAppLabel(FilePropertiesPage page, String packageName) {
        return page.loadAppLabel(packageName);
    }

    public static final PackageManager getPackageManager(FilePropertiesPage page) {
        return page.packageManager;
    }

    /**
     * Returns null for a null package name, and also for a package that is not installed (after
     * printing the stack trace), so callers must handle a missing label.
     */
    private final CharSequence loadAppLabel(String str) {
        if (str == null) {
            return null;
        }
        try {
            return this.packageManager.getApplicationInfo(str, 0).loadLabel(this.packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private FilePropertiesPage(PageDescriptor.PageCreateParams pageCreateParams) {
        super(pageCreateParams);
        ListEntry file = getFile();
        // Captured by CopyPathAction, so the clipboard receives the path as it was when the page
        // was built.
        final String path = file.getPath();

        // Copies the path to the clipboard when the item is clicked.
        final class CopyPathAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
            CopyPathAction() {
                super(1);
            }

            public final void onItemClick(ContextList.IconButtonItem item) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(item, "$receiver");
                FilePropertiesPage.this.getApp().copyToClipboard(path, null);
            }

            @Override
            public Object invoke(Object obj) {
                onItemClick((ContextList.IconButtonItem) obj);
                return kotlin.Unit.INSTANCE;
            }
        }
        // Added to the list before every other row of this constructor; the value is the path, and
        // the copy icon runs CopyPathAction.
        getItems().add(new IconButtonItem(getString(R.string.path), path, null, null, R.drawable.ctx_copy, R.string.copy_to_clipboard, R.layout.ctx_name_icon_value_button, true, new CopyPathAction()));
        if (file instanceof MimeTyped) {
            String mimeType = file.getMimeType();
            if (mimeType == null) {
                mimeType = "?";
            }
            addNameValue("Mime type", mimeType, -1);
            long size = file.getSize();
            // A size of -1 means unknown and shows "?". Otherwise 2048 becomes the formatted size,
            // then "(2048", then the bytes text and ")". Locale.US keeps the digits ASCII.
            String str = size == -1 ? "?" : String.format(Locale.US, "%s (%d %s)", Arrays.copyOf(new Object[]{MediaUtils.INSTANCE.formatFileSize(getApp(), size), Long.valueOf(size), getApp().getText(R.string.TXT_BYTES)}, 3));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(str, "java.lang.String.format(locale, this, *args)");
            addNameValue(R.string.TXT_SIZE, str, -1);
            // A zero timestamp counts as unknown, and the row is left out.
            if (file.getLastModified() != 0) {
                addNameValue(R.string.modify_time, dateFormat.format(Long.valueOf(file.getLastModified())), -1);
            }
        }
        if (file instanceof SymbolicLinkFile) {
            addNameValue("Symbolic link", ((SymbolicLinkFile) file).getTarget(), -1);
        }
        // With no default activity, the labels and icon below are null, and the row shows the
        // not_set text.
        ActivityInfo activityInfo = file.getDefaultActivity(true);
        CharSequence activityLabel = activityInfo != null ? activityInfo.loadLabel(this.packageManager) : null;
        CharSequence appLabel = loadAppLabel(activityInfo != null ? activityInfo.packageName : null);
        String opensBy = getString(R.string.opens_by);
        CharSequence charSequence = appLabel != null ? appLabel : getString(R.string.not_set);
        // As in the compatible-app rows, the activity label is kept only when it differs from the
        // app label.
        CharSequence extraLabel = !kotlin.jvm.internal.Intrinsics.areEqual(activityLabel, appLabel) ? activityLabel : null;
        Drawable icon = activityInfo != null ? activityInfo.loadIcon(this.packageManager) : null;
        addItem(new IconButtonItem(opensBy, charSequence, extraLabel, icon, 0, 0, R.layout.ctx_name_icon_value_button, true, null), -1);
        List<ActivityInfo> queryActivities = file.queryActivities(false);
        if (!queryActivities.isEmpty()) {
            // The category is inserted at the current end of the list, and its rows come from
            // CompatibleAppsFactory over the same activity list.
            addCategoryItem(getItems(), "Compatible apps", null, getItems().size(), null, new CompatibleAppsFactory(queryActivities, this));
        }
    }

    /**
     * Reached by FilePropertiesPageFactory to call the private constructor; the marker argument is
     * ignored.
     */
    public FilePropertiesPage(PageDescriptor.PageCreateParams pageCreateParams, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(pageCreateParams);
    }
}
