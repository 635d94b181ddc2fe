/*
 * Represents a plain file in a pane listing and binds it to a row or grid cell. Size, time, MIME
 * type and selection are plain fields, set by callers or copied from another ListEntry.
 * bindViewHolder writes name, size, date and icon into a FileViewHolder; every holder passed in
 * must be one, since it is cast without a check. The view type comes from a FileLayout registered
 * with Pane when the class loads. showOpenMenu either opens the file at once or asks for a type,
 * and FileStreamSource and getStreamSource give readers byte access from an offset through the
 * file system.
 */
package com.elnerel.Xplorf.entry;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.id3v2.StreamSource;
import com.ralrevel.MimeUtils;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.Settings2;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.ThumbnailLoader;
import com.elnerel.Xplorf.BaseDialog;
import com.elnerel.Xplorf.ZipArchive;
import com.elnerel.Xplorf.context.PageDescriptor;
import com.elnerel.Xplorf.ops.find.FindOperation.SearchMarker;
import com.elnerel.Xplorf.pane.ListItemFactory;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneItemHolder;
import com.elnerel.Xplorf.utils.MediaUtils;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileEntry extends ListEntry implements MimeTyped, Selectable, BaseEntry {
    /**
     * Registered once per class load; MediaEntry registers its own layout and returns that from
     * getViewType instead.
     */
    private static final int LAYOUT = Pane.Companion.registerViewType(new FileLayout(R.layout.le_file,
            (dh, root, grid) -> new FileViewHolder(dh, root, grid)));
    private final int layoutId = LAYOUT;
    /**
     * -1 means unknown until setSize is called, and getStreamSource and FileStreamSource then
     * report -1 as the length.
     */
    private long size = -1L;
    private final boolean selectable = true;
    private boolean selected;
    private String mimeType;
    private long time;

    public FileEntry(BaseFileSystem fs) {
        super(fs);
    }

    /**
     * Copies MIME type, size and time, but copies the selection flag only when the source is
     * Selectable; otherwise the copy starts unselected.
     */
    public FileEntry(ListEntry le) {
        super(le);
        setMimeType(le.getMimeType());
        setSize(le.getSize());
        setTime(le.getTime());
        if (le instanceof Selectable) {
            setSelected(((Selectable) le).isSelected());
        }
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public int getViewType() {
        return this.layoutId;
    }

    /**
     * Shared by full binding and refresh: with updateIcon false the icon and any thumbnail request
     * are left alone and only the texts are rewritten. Views missing from the layout are skipped.
     * onViewAttached runs last, so subclasses such as MediaEntry fill their extra fields after the
     * common ones.
     */
    protected void bindViewHolder(PaneItemHolder vh, boolean updateIcon) {
        TextView nameView = vh.getFileNameView();
        if (nameView != null) {
            // A busy entry shows its display name dimmed, without the extension styling.
            nameView.setText(getBusy() ? Labels.dimLabel(getDisplayName()) : getStyledLabel());
        }
        if (vh.getFileSizeView() != null) {
            vh.getFileSizeView().setText(MediaUtils.INSTANCE.formatFileSize(vh.getApp(), getSize()));
        }
        FileViewHolder fileVH = (FileViewHolder) vh;
        if (updateIcon && vh.getIconView() != null) {
            fileVH.bindEntry(this);
        }
        TextView timeView = fileVH.getTimeView();
        if (timeView != null) {
            timeView.setText(getFileTimeText());
        }
        clearSubtitle(vh);
        onViewAttached(vh);
    }

    @Override
    public void bindViewHolder(PaneItemHolder vh) {
        bindViewHolder(vh, true);
    }

    @Override
    public void refreshViewHolder(PaneItemHolder vh) {
        bindViewHolder(vh, false);
    }

    @Override
    public void clearSubtitle(PaneItemHolder vh) {
        // Inside search results the subtitle is the path prefix; everywhere else it is cleared.
        if (getParent() instanceof SearchMarker) {
            setSubtitle(vh, getPathPrefix());
        } else {
            setSubtitle(vh, null);
        }
    }

    @Override
    public List<PageDescriptor> getContextPages() {
        return getContextActions();
    }

    /**
     * True when the activity icon's drawable state holds at least three values and the third is
     * positive; showOpenMenu uses this to decide whether to open without asking.
     */
    public final boolean hasActiveIconState(App app) {
        int[] state = app.getFileIcons().getActivityIcon(this).getState();
        return state.length >= 3 && state[2] > 0;
    }

    @Override
    public ListEntry asEntry() {
        asFileEntry();
        return this;
    }

    public FileEntry asFileEntry() {
        return this;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    public CharSequence getStyledLabel() {
        return Labels.styleFileExtension(getDisplayName());
    }

    public void showOpenMenu(Pane pane) {
        Browser browser = pane.getBrowser();
        App app = pane.getApp();
        if ((getExtension() != null || getMimeType() != null) && hasActiveIconState(app)) {
            browser.openEntry(pane, createIntent(true, false, (String) null), this);
            return;
        }
        BaseDialog dlg = new BaseDialog(browser, R.drawable.op_open_by_system, R.string.open_as);
        List<Pair<Integer, String>> types = Browser.Companion.getOpenAsTypes();
        List<String> names = new ArrayList<>(types.size());
        for (Pair<Integer, String> p : types) {
            names.add(app.getString(p.getFirst()));
        }
        dlg.setNegativeButton(R.string.cancel, null);
        dlg.createList(names, index -> {
            String mime = Browser.Companion.getOpenAsTypes().get(index).getSecond() + "/*";
            browser.openEntry(pane, createIntent(true, false, mime), this);
            return Unit.INSTANCE;
        });
        dlg.show();
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * With no extension the current MIME type is kept; otherwise the app's lookup result is
     * normalized and stored, and isApk compares against it.
     */
    public final void resolveMimeType() {
        String extension = getExtension();
        if (extension != null) {
            String mime = getApp().mimeTypeOf(extension);
            setMimeType(MimeUtils.normalize(mime));
        }
    }

    @Override
    public boolean isSelectable() {
        return this.selectable;
    }

    /**
     * Unlike FileStreamSource, openAt always asks the file system to open at the offset; size is
     * the stored size, which is -1 when unknown.
     */
    public final ZipArchive.DataSource getStreamSource() {
        return new ZipArchive.DataSource() {
            @Override
            public InputStream openAt(long offset) throws IOException {
                return FileEntry.this.getFileSystem().openStreamFromPosition(FileEntry.this, offset);
            }

            @Override
            public long size() {
                return FileEntry.this.getSize();
            }
        };
    }

    @Override
    public boolean isApk() {
        // Exact, case-sensitive match; bindEntry uses it to request a thumbnail instead of keeping
        // the static icon.
        return "application/vnd.android.package-archive".equals(getMimeType());
    }

    @Override
    public boolean hasContent() {
        // Entries at depth 0 report no content, which through Selectable.isMarkable makes them
        // unmarkable.
        return getDepth() > 0;
    }

    @Override
    public void setSelected(boolean newSelected) {
        this.selected = newSelected;
    }

    @Override
    public long getTime() {
        return this.time;
    }

    // Sorting, thumbnails and providers read a file's date as its length, as they do for folders.
    @Override
    public long getLength() {
        return this.time;
    }

    /**
     * Picks grid or list from the DisplayMode enum position, so the order of the DisplayMode
     * constants matters.
     */
    public static class FileLayout extends ListItemFactory {
        public FileLayout(int layout,
                Function3<? super LevelStyle, ? super ViewGroup, ? super Boolean, ? extends PaneItemHolder> creator) {
            super(layout, creator);
        }

        @Override
        public boolean usesGridLayout(Settings2.DisplayMode displayMode) {
            // Grid only for modes at or after GRID_FOR_FILES, and only when the factory's default
            // layout differs from its current one.
            return displayMode.ordinal() >= Settings2.DisplayMode.GRID_FOR_FILES.ordinal()
                    && defaultLayoutRes() != getLayoutRes();
        }
    }

    /**
     * Holds the views of a file row; timeView is null when the layout has no file_time view.
     */
    public static class FileViewHolder extends PaneItemHolder implements ThumbView {
        private final TextView timeView;

        public FileViewHolder(LevelStyle dh, ViewGroup root, boolean grid) {
            super(dh, root, grid);
            timeView = (TextView) root.findViewById(R.id.file_time);
            // When the layout has an expanded view, it becomes the icon target that bindEntry
            // shows, hides or collapses.
            View expanded = root.findViewById(R.id.expanded);
            if (expanded != null) {
                setIconTarget(expanded);
            }
            addContextButton();
        }

        @Override
        public void showThumbnail(BaseEntry le, Drawable icon, String verbose, boolean inProgress, boolean isPlaceholder,
                int width, int height) {
            // In-progress icons are ignored here, so a plain file row keeps its current icon until
            // the final one arrives.
            if (!inProgress) {
                ImageView iconView = getIconView();
                if (iconView != null) {
                    iconView.setImageDrawable(icon);
                }
            }
        }

        /**
         * Sets the activity icon, then shows the icon target only when the icon's state has at
         * least two values and the first is 0. For APK files the target is collapsed afterwards,
         * which overrides that visibility, and the thumbnail loader, when the draw helper has one,
         * is asked to fill this holder through showThumbnail.
         */
        public void bindEntry(FileEntry fe) {
            Drawable icon = getDrawHelper().getApp().getFileIcons().getActivityIcon(fe);
            ImageView iconView = getIconView();
            if (iconView != null) {
                iconView.setImageDrawable(icon);
            }
            int[] state = icon.getState();
            boolean visible = false;
            if (state.length >= 2 && state[0] == 0) {
                visible = true;
            }
            View target = getIconTarget();
            if (target != null) {
                CommonUtilsKt.setVisible(target, visible);
            }
            if (fe.isApk()) {
                View apkTarget = getIconTarget();
                if (apkTarget != null) {
                    CommonUtilsKt.setGone(apkTarget);
                }
                ThumbnailLoader owner = getDrawHelper().getOwner();
                if (owner != null) {
                    owner.request(fe, this);
                }
            }
        }

        public final TextView getTimeView() {
            return timeView;
        }
    }

    /**
     * Inner class, so each instance reads through the enclosing entry's file system and reports
     * its size.
     */
    public final class FileStreamSource implements StreamSource {
        @Override
        public InputStream openStream(long pos) throws IOException {
            ListEntry le = FileEntry.this;
            InputStream stream;
            // Seeking is tried only for a positive position on a file system that supports random
            // access; position 0 always takes the plain path, where skipping 0 bytes changes
            // nothing.
            if (pos > 0L && le.getFileSystem().supportsRandomAccess(le)) {
                stream = FileEntry.this.getFileSystem().openStreamFromPosition(le, pos);
            } else {
                // no seeking available: open from the start and skip to the position
                stream = FileEntry.this.getFileSystem().openInputStream(le, 0);
                CommonUtilsKt.skipFully(stream, pos);
            }
            return stream;
        }

        @Override
        public long length() {
            return FileEntry.this.getSize();
        }
    }
}
