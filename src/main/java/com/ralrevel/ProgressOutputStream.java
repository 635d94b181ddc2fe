/*
 * Abstract pass-through output stream. Its final array write sends the whole range to the wrapped
 * stream in one call, instead of FilterOutputStream's byte-by-byte loop.
 */
package com.ralrevel;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ProgressOutputStream extends FilterOutputStream {

   public ProgressOutputStream(OutputStream out) {
      super(out);
   }

   public final void write(byte[] b, int off, int len) throws IOException {
      this.out.write(b, off, len);
   }
}
