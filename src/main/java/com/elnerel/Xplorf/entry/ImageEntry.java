/*
 * Image file entry that reads only the image bounds to get its width and height, and opens the
 * image viewer over the images at the same pane level.
 */
package com.elnerel.Xplorf.entry;

import android.graphics.BitmapFactory;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneImageSource;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class ImageEntry extends MediaEntry<MediaEntry.MediaInfo> {
    private String resourcePath;

    public String getResourcePath() {
        return this.resourcePath;
    }

    public ImageEntry(BaseFileSystem fs) {
        super(fs);
    }

    @Override
    protected MediaInfo createInfo(JSONObject js) {
        return new MediaInfo(js);
    }

    /**
     * inJustDecodeBounds makes BitmapFactory parse only the header, so no pixels are decoded;
     * try-with-resources closes the stream.
     */
    @Override
    protected void decodeDimensions(MediaInfo m) throws IOException {
        try (InputStream in = openStream()) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opt);
            m.setWidth(opt.outWidth);
            m.setHeight(opt.outHeight);
        }
    }

    /**
     * Collects the unbroken run of entries at this depth around this one and keeps only the
     * ImageEntry items, in pane order. For [folder, A.jpg, notes.txt, B.jpg] with B as this entry,
     * the viewer gets [A, B] with current index 1, because the index is set to the item count just
     * before this entry is added. If this entry is not in the list, i stays -1 and the viewer
     * opens with no items.
     */
    public final void openGallery(Pane pane) {
        int n = pane.getEntries().size();
        int i = pane.getEntries().indexOf(this);
        // go back to the first entry of the same level
        while (i > 0 && pane.getEntries().get(i - 1).getDepth() == getDepth()) {
            i--;
        }
        // Keeps the pane scrolled to whichever image the viewer moves to.
        PaneImageSource iw = new PaneImageSource(getApp(), pane) {
            @Override
            public void onIndexChanged(int index) {
                super.onIndexChanged(index);
                pane.scrollToIndex(pane.getEntries().indexOf(getItem(index)));
            }
        };
        if (i >= 0) {
            while (i < n) {
                Object obj = pane.getEntries().get(i);
                ListEntry le = (ListEntry) obj;
                if (le.getDepth() != getDepth()) {
                    break;
                }
                if (le instanceof ImageEntry) {
                    if (le == this) {
                        iw.setCurrentIndex(iw.getItems().size());
                    }
                    iw.getItems().add(le);
                }
                i++;
            }
        }
        getApp().openImageViewer(iw);
    }
}
