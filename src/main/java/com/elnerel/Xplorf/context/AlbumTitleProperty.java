/*
 * Exposes the album field of a TagInfo as a readable and writable property reference, with one
 * shared INSTANCE for code that gets or sets tag fields generically.
 */
package com.elnerel.Xplorf.context;

import com.selrevan.id3v2.TagInfo;

final class AlbumTitleProperty extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final kotlin.reflect.KMutableProperty1 INSTANCE = new AlbumTitleProperty();

    AlbumTitleProperty() {
        // The property is named albumTitle, but both accessors go to getAlbum and setAlbum.
        super(TagInfo.class, "albumTitle", "getAlbum()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TagInfo) obj).getAlbum();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((TagInfo) obj).setAlbum((String) obj2);
    }
}
