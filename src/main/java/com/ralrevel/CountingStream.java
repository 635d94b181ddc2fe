package com.ralrevel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes taken from the wrapped stream; reset goes back to the count kept at mark.
 */
public final class CountingStream extends FilterInputStream {
   private long position;
   private long markPosition;

   public CountingStream(InputStream s) {
      super(s);
   }

   public final long getPosition() {
      return this.position;
   }

   public int read() throws IOException {
      int result = super.read();
      if (result != -1) {
         ++this.position;
      }

      return result;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      int count = super.read(b, off, len);
      if (count != -1) {
         this.position += (long)count;
      }

      return count;
   }

   public long skip(long n) throws IOException {
      n = super.skip(n);
      this.position += n;
      return n;
   }

   public synchronized void mark(int readlimit) {
      super.mark(readlimit);
      this.markPosition = this.position;
   }

   public synchronized void reset() throws IOException {
      super.reset();
      this.position = this.markPosition;
   }
}
