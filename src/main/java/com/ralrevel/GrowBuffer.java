/*
 * Growable in-memory byte sink. Writes append to a private array that expands on demand, and the
 * bytes written so far can be read back through toInputStream, or through getBuffer together with
 * size.
 */
package com.ralrevel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class GrowBuffer extends OutputStream {

   private byte[] buf;
   private int count;


   public GrowBuffer() {
      this(0);
   }

   public GrowBuffer(int capacity) {
      // Capacity is at least 1024, even for smaller or negative requests.
      this.buf = new byte[Math.max(1024, capacity)];
   }

   private final void ensureCapacity(int extra) {
      int capacity = this.buf.length;
      if (this.count + extra > capacity) {
         // New capacity is twice the needed size: 1000 bytes held plus 100 more, against a
         // capacity of 1024, gives 2200.
         byte[] newBuffer = new byte[(extra + this.count) * 2];
         System.arraycopy(this.buf, 0, newBuffer, 0, this.count);
         this.buf = newBuffer;
      }

   }

   /**
    * Returns the live backing array. It may be longer than size(), and it is replaced whenever the
    * buffer grows.
    */
   public final byte[] getBuffer() {
      return this.buf;
   }

   public final InputStream toInputStream() {
      return new ByteArrayInputStream(this.buf, 0, this.count);
   }

   public final int size() {
      return this.count;
   }

   /**
    * Only rewinds the count; old bytes stay in the array until later writes overwrite them.
    */
   public final void reset() {
      this.count = 0;
   }

   public void write(int b) {
      if (this.count == this.buf.length) {
         this.ensureCapacity(1);
      }

      byte[] buffer = this.buf;
      int index = this.count++;
      buffer[index] = (byte)b;
   }

   public void write(byte[] buffer, int offset, int length) {
      if (length != 0) {
         this.ensureCapacity(length);
         System.arraycopy(buffer, offset, this.buf, this.count, length);
         this.count += length;
      }
   }

}
