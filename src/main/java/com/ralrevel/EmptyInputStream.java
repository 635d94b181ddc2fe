/*
 * Reads report end of stream at once, yet a zero-length read returns 0.
 */
package com.ralrevel;

import java.io.InputStream;

/**
 * Stream with no data.
 */
public class EmptyInputStream extends InputStream {

   @Override
   public int read() {
      return -1;
   }

   @Override
   public int read(byte[] b, int off, int len) {
      return len == 0 ? 0 : -1;
   }
}
