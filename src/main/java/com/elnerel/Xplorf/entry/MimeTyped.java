/*
 * Single accessor for an entry's MIME type; FileEntry may return null.
 */
package com.elnerel.Xplorf.entry;

public interface MimeTyped {
    String getMimeType();
}
