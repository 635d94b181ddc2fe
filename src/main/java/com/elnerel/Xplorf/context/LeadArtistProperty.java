/*
 * Readable and writable property reference named leadArtist for a TagInfo's artist: get calls
 * getArtist, and set casts the value to String and calls setArtist.
 */
package com.elnerel.Xplorf.context;

import com.selrevan.id3v2.TagInfo;

final class LeadArtistProperty extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final kotlin.reflect.KMutableProperty1 INSTANCE = new LeadArtistProperty();

    LeadArtistProperty() {
        super(TagInfo.class, "leadArtist", "getArtist()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TagInfo) obj).getArtist();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((TagInfo) obj).setArtist((String) obj2);
    }
}
