/*
 * File entries add byte streams and an allocation size. Streams may also implement BlockSized to
 * report a preferred chunk size, and Seekable to move their position.
 */
package com.ralrevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileEntry extends Entry {

   OutputStream openOutput() throws IOException;

   InputStream openInput() throws IOException;

   long getAllocationSize() throws IOException;

   public interface Seekable extends FileEntry.BlockSized {

      void seek(long pos);
   }

   public interface BlockSized {

      int blockSize();
   }
}
