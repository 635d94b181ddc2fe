/*
 * Readable and writable property reference named songTitle for a TagInfo's title: get returns
 * getTitle, and set casts the value to String and passes it to setTitle.
 */
package com.elnerel.Xplorf.context;

import com.selrevan.id3v2.TagInfo;

final class SongTitleProperty extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final kotlin.reflect.KMutableProperty1 INSTANCE = new SongTitleProperty();

    SongTitleProperty() {
        super(TagInfo.class, "songTitle", "getTitle()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TagInfo) obj).getTitle();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((TagInfo) obj).setTitle((String) obj2);
    }
}
