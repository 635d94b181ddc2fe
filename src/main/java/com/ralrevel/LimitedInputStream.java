/*
 * Caps how many bytes can be read or skipped from a wrapped stream. remaining starts at the limit,
 * and every read or skip subtracts what was consumed. Once it reaches zero, reads report end of
 * stream.
 */
package com.ralrevel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
   private long remaining;

   private final int clamp(long count) {
      // Example: with remaining at 10, a request of 4096 gives 10.
      return (int)Math.min(this.remaining, count);
   }

   public LimitedInputStream(InputStream s, long limit) {
      super(s);
      this.remaining = limit;
   }

   public int available() throws IOException {
      return this.clamp((long)super.available());
   }

   public int read() {
      try {
         int result;
         // At the limit, returns -1 without touching the wrapped stream.
         if (this.remaining == 0L) {
            result = -1;
         } else {
            result = super.read();
            if (result != -1) {
               --this.remaining;
            }
         }

         return result;
      } catch (IOException e) {
         // this override declares no exception, so I/O errors pass through unchecked
         throw LimitedInputStream.<RuntimeException>sneakyThrow(e);
      }
   }

   public int read(byte[] b, int off, int len) throws IOException {
      int count;
      if (this.remaining <= 0L) {
         count = -1;
      } else {
         count = super.read(b, off, this.clamp((long)len));
         // The wrapped stream ended early, so later reads return -1 without calling it.
         if (count == -1) {
            this.remaining = 0L;
         } else {
            this.remaining -= (long)count;
         }
      }

      return count;
   }

   public long skip(long n) throws IOException {
      n = super.skip((long)this.clamp(n));
      // remaining drops only by what the wrapped stream actually skipped.
      this.remaining -= n;
      return n;
   }

   /**
    * The cast targets the inferred unchecked type, so the checked exception is thrown unchanged;
    * the return type only lets callers write throw.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
