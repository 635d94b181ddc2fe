/*
 * Base for media file entries whose width and height live in a JSON object and appear in the row
 * beside the file date. loadMetadata has the subclass decode dimensions into a fresh MediaInfo,
 * then stores its JSON. getInfo rebuilds the MediaInfo lazily from that JSON whenever fromJson has
 * cleared the cache. getDimensions packs both values into one int, which onViewAttached turns into
 * a WxH label. A bind that updates the icon also asks the thumbnail loader for a thumbnail, shown
 * by MediaViewHolder through its own registered layout and grid rule.
 */
package com.elnerel.Xplorf.entry;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.util.CommonUtilsKt;
import com.selrevan.util.OutOfMemoryIOException;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.Settings2;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.ThumbnailLoader;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneItemHolder;
import com.elnerel.Xplorf.utils.JsonBacked;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.io.IOException;

import org.json.JSONObject;

public abstract class MediaEntry<T extends MediaEntry.MediaInfo> extends FileEntry {
    /**
     * Grid is chosen from GRID_FOR_MEDIA onward whatever the layout resource, and the default
     * layout resource is the media grid one.
     */
    private static final int LAYOUT = Pane.Companion.registerViewType(new FileEntry.FileLayout(R.layout.le_media,
            (dh, root, grid) -> new MediaViewHolder(dh, root, grid)) {
        private final int gridLayout = R.layout.le_media_grid;

        @Override
        protected int defaultLayoutRes() {
            return this.gridLayout;
        }

        @Override
        public boolean usesGridLayout(Settings2.DisplayMode displayMode) {
            return displayMode.ordinal() >= Settings2.DisplayMode.GRID_FOR_MEDIA.ordinal();
        }
    });
    /**
     * Left at its default false, so isSelectable returns false for media entries.
     */
    private boolean selectable;
    private JSONObject json;
    private T info;
    private final int layoutId = LAYOUT;
    private final boolean readOnly = true;

    public MediaEntry(BaseFileSystem fs) {
        super(fs);
    }

    protected abstract void decodeDimensions(T t) throws Throwable;

    protected abstract T createInfo(JSONObject jSONObject);

    @Override
    public int getViewType() {
        return this.layoutId;
    }

    @Override
    public void onViewAttached(PaneItemHolder vh) {
        super.onViewAttached(vh);
        MediaViewHolder mvh = (MediaViewHolder) vh;
        // Example: a 1920 by 1080 image packs to (1920 << 16) | 1080, and the unsigned shift and
        // mask unpack it to "1920x1080"; 0, meaning no info, leaves the resolution text empty.
        int dim = getDimensions();
        String res = dim > 0 ? (dim >>> 16) + "x" + (dim & 65535) : null;
        TextView timeView = mvh.getTimeView();
        if (timeView != null) {
            timeView.setText(getFileTimeText());
        }
        mvh.getResolutionView().setText(res);
        mvh.getDurationView().setText(null);
    }

    @Override
    public void bindViewHolder(PaneItemHolder vh) {
        bindViewHolder(vh, true);
    }

    @Override
    public void refreshViewHolder(PaneItemHolder vh) {
        bindViewHolder(vh, false);
    }

    /**
     * Decodes into a MediaInfo built over an empty JSON object. An IOException passes through, an
     * OutOfMemoryError is wrapped as an OutOfMemoryIOException, and any other failure is only
     * printed, so the info is still stored with whatever fields were set before it.
     */
    @Override
    public void loadMetadata() {
        try {
            T mi = createInfo(new JSONObject());
            try {
                decodeDimensions(mi);
            } catch (IOException e) {
                throw e;
            } catch (OutOfMemoryError e2) {
                throw new OutOfMemoryIOException(e2);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // fromJson clears the cached info, so the assignment has to come after it.
            fromJson(mi.getJson());
            this.info = mi;
        } catch (Throwable t) {
            // Lets a checked IOException escape even though loadMetadata declares no throws
            // clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void copyFrom(ListEntry leOld) {
        // The JSON is copied first. Because fromJson clears info, the typed info is reused
        // afterwards only when the old entry is also a MediaEntry; otherwise getInfo rebuilds it
        // from the JSON later. The cast to T is unchecked.
        super.copyFrom(leOld);
        fromJson(leOld.toJson());
        MediaEntry<?> me = leOld instanceof MediaEntry ? (MediaEntry<?>) leOld : null;
        this.info = me != null ? (T) me.getInfo() : null;
    }

    @Override
    public void fromJson(JSONObject js) {
        // Dropping the cached info makes getInfo rebuild it from this JSON on its next call.
        this.json = js;
        this.info = null;
    }

    /**
     * Requests a thumbnail on every full bind, while a refresh keeps the current one. The holder
     * must be a ThumbView, which MediaViewHolder is through FileViewHolder.
     */
    @Override
    protected void bindViewHolder(PaneItemHolder vh, boolean updateIcon) {
        super.bindViewHolder(vh, updateIcon);
        MediaViewHolder mvh = (MediaViewHolder) vh;
        if (updateIcon) {
            ThumbnailLoader owner = vh.getDrawHelper().getOwner();
            if (owner != null) {
                owner.request(this, (ThumbView) vh);
            }
        }
    }

    @Override
    public boolean getSupportsMetadata() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return this.selectable;
    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }

    /**
     * Returns null while there is no JSON, for example before loadMetadata or copyFrom; otherwise
     * it creates the info from the JSON once and caches it.
     */
    protected final T getInfo() {
        T info2 = this.info;
        if (info2 == null) {
            JSONObject js = toJson();
            if (js == null) {
                return null;
            }
            T mi = createInfo(js);
            this.info = mi;
            info2 = mi;
        }
        return info2;
    }

    // width in the upper 16 bits, height in the lower 16 bits; 0 if unknown
    public final int getDimensions() {
        T mi = getInfo();
        int dim;
        if (mi != null) {
            // Each value must fit in 16 bits to unpack correctly; a width of 32768 or more sets
            // the sign bit, so the packed result is negative and onViewAttached shows no
            // resolution.
            int width = mi.getWidth() << 16;
            dim = mi.getHeight() | width;
        } else {
            dim = 0;
        }
        return dim;
    }

    @Override
    public boolean isReadOnly() {
        return this.readOnly;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Width and height are stored through JsonBacked integer properties addressed by the Kotlin
     * property references in PROPERTIES. Index 0 is width and index 1 is height, and the getters
     * and setters depend on that order.
     */
    public static class MediaInfo extends JsonBacked {
        static final KProperty[] PROPERTIES;
        private final JsonBacked.IntProperty widthProp = new JsonBacked.IntProperty(null, 0, false, 7, null);
        private final JsonBacked.IntProperty heightProp = new JsonBacked.IntProperty(null, 0, false, 7, null);

        static {
            KProperty[] properties = new KProperty[2];
            MutablePropertyReference1Impl width = new MutablePropertyReference1Impl(MediaInfo.class, "width", "getWidth()I", 0);
            Reflection.mutableProperty1(width);
            properties[0] = width;
            MutablePropertyReference1Impl height = new MutablePropertyReference1Impl(MediaInfo.class, "height", "getHeight()I", 0);
            Reflection.mutableProperty1(height);
            properties[1] = height;
            PROPERTIES = properties;
        }

        public MediaInfo(JSONObject js) {
            super(js);
        }

        public final int getHeight() {
            return ((Number) this.heightProp.getValue(this, PROPERTIES[1])).intValue();
        }

        public final int getWidth() {
            return ((Number) this.widthProp.getValue(this, PROPERTIES[0])).intValue();
        }

        public final void setHeight(int y) {
            this.heightProp.setValue(this, PROPERTIES[1], y);
        }

        public final void setWidth(int x) {
            this.widthProp.setValue(this, PROPERTIES[0], x);
        }
    }

    /**
     * Media row holder; the time text is cleared when it is created and onViewAttached fills it in
     * on each bind.
     */
    public static class MediaViewHolder extends FileViewHolder {
        private final TextView resolutionView;
        private final TextView durationView;
        private final ImageView thumbnail;

        public MediaViewHolder(LevelStyle b, ViewGroup root, boolean grid) {
            super(b, root, grid);
            this.resolutionView = CommonUtilsKt.findText(root, R.id.resolution);
            this.durationView = CommonUtilsKt.findText(root, R.id.duration);
            View findViewById = root.findViewById(R.id.thumbnail);
            this.thumbnail = (ImageView) findViewById;
            // The layout must contain a thumbnail view; it gets the media outline as its
            // background.
            this.thumbnail.setBackground(getDrawHelper().getMediaOutline());
            TextView timeView = getTimeView();
            if (timeView != null) {
                timeView.setText(null);
            }
            // Replaces any expanded view chosen by FileViewHolder's constructor, so bindEntry's
            // show and collapse logic applies to the thumbnail.
            setIconTarget(this.thumbnail);
        }

        public final TextView getResolutionView() {
            return this.resolutionView;
        }

        public final TextView getDurationView() {
            return this.durationView;
        }

        /**
         * Unlike FileViewHolder, in-progress and placeholder icons are shown as well.
         */
        @Override
        public void showThumbnail(BaseEntry le, Drawable icon, String verbose, boolean inProgress, boolean isPlaceholder,
                int width, int height) {
            this.thumbnail.setImageDrawable(icon);
            // The progress and placeholder icons are centered without upscaling; thumbnails are
            // scaled to fit.
            this.thumbnail.setScaleType((inProgress || isPlaceholder) ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_CENTER);
        }
    }
}
