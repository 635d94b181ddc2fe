/*
 * Common contract for a file-system entry: name, length, timestamps, hidden flag, existence,
 * rename, delete and cancelling a delete. Every member except getName may throw IOException.
 */
package com.ralrevel;

import java.io.IOException;

public interface Entry {

   String getName();

   long getLength() throws IOException;

   boolean isDirectory() throws IOException;

   boolean exists() throws IOException;

   void rename(String newPath) throws IOException;

   void cancelDelete() throws IOException;

   void setLength(long length) throws IOException;

   long getLastModified() throws IOException;

   void setLastModified(long time) throws IOException;

   boolean isHidden() throws IOException;

   void delete() throws IOException;
}
