/*
 * Tag fields exposed as string properties, plus one raw TagEntry frame.
 */
package com.selrevan.id3v2;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public interface TagInfo {

    void setAlbum(String str);

    void setArtist(String str);

    void setComment(String str);

    void setFrame(TagEntry tagEntry);

    void setGenre(String str);

    void setTrack(String str);

    void setVersion(String str);

    void setYear(String str);

    void setTitle(String str);

    String getYear();

    String getVersion();

    String getTitle();

    String getTrack();

    String getGenre();

    String getComment();

    TagEntry getFrame();

    String getArtist();

    String getAlbum();

    /**
     * One named tag frame: a string value, a type byte and raw bytes. Equality and hashing use all
     * four fields. data is stored by reference, so changing the array after setData changes the
     * hash.
     */
    public static final class TagEntry {
        private byte[] data;
        private String name;
        private byte type;
        private String value;

        public final String getValue() {
            return this.value;
        }

        public final void setValue(String str) {
            this.value = str;
        }

        public final byte[] getData() {
            return this.data;
        }

        public final void setData(byte[] bArr) {
            this.data = bArr;
        }

        public final String getName() {
            return this.name;
        }

        public final void setName(String str) {
            this.name = str;
        }

        public final byte getType() {
            return this.type;
        }

        public final void setType(byte b) {
            this.type = b;
        }

        /**
         * Mixes name, value, type and the data contents, in that order, with factor 31; each null
         * counts as 0. This agrees with equals, which compares the same fields.
         */
        @Override
        public int hashCode() {
            String str = this.name;
            int i = 0;
            int hashCode = (str != null ? str.hashCode() : 0) * 31;
            String str2 = this.value;
            hashCode = (((hashCode + (str2 != null ? str2.hashCode() : 0)) * 31) + this.type) * 31;
            byte[] bArr = this.data;
            if (bArr != null) {
                i = Arrays.hashCode(bArr);
            }
            return hashCode + i;
        }

        /**
         * False for null or any non-TagEntry. Two null names or values count as equal, and data is
         * compared by content.
         */
        @Override
        public boolean equals(Object obj) {
            Object obj2 = !(obj instanceof TagEntry) ? null : obj;
            TagEntry tagEntry = (TagEntry) obj2;
            if (tagEntry != null && Intrinsics.areEqual(this.name, tagEntry.name) && Intrinsics.areEqual(this.value, tagEntry.value)) {
                if (!(this.type == tagEntry.type) || !Arrays.equals(this.data, tagEntry.data)) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }
}
