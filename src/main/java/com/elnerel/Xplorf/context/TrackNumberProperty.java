/*
 * Readable and writable property reference named trackNumberOnAlbum over a TagInfo's track, kept
 * as a String: get calls getTrack, and set casts the value to String for setTrack.
 */
package com.elnerel.Xplorf.context;

import com.selrevan.id3v2.TagInfo;

final class TrackNumberProperty extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final kotlin.reflect.KMutableProperty1 INSTANCE = new TrackNumberProperty();

    TrackNumberProperty() {
        super(TagInfo.class, "trackNumberOnAlbum", "getTrack()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TagInfo) obj).getTrack();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((TagInfo) obj).setTrack((String) obj2);
    }
}
