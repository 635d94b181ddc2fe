package com.elnerel.Xplorf.context;

import com.selrevan.id3v2.TagInfo;

/**
 * Read/write property reference for a tag's song title field.
 */
final class SongTitleProperty extends g.g0.d.p {
    public static final g.k0.f_2 INSTANCE = new SongTitleProperty();

    SongTitleProperty() {
        super(TagInfo.class, "songTitle", "getSongTitle()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TagInfo) obj).getSongTitle();
    }

    @Override
    public void i(Object obj, Object obj2) {
        ((TagInfo) obj).setSongTitle((String) obj2);
    }
}
