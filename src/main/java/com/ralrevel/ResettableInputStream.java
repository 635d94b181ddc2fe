package com.ralrevel;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffers the wrapped stream and is marked at its start, so reset() goes back to the start while
 * no more than limit bytes were read.
 */
public final class ResettableInputStream extends BufferedInputStream {
   public ResettableInputStream(InputStream s, int limit) {
      super(s, limit);
      mark(limit);
   }
}
