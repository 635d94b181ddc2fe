package com.ralrevel;

import util.v;
import util.w;
import util.x;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File entry backed by the single lazily created handle from HandleEntry. Both streams and the
 * allocation size go through that one handle.
 */
public final class HandleFile extends HandleEntry implements FileEntry {

   public HandleFile(SmbSession ctx, String path, v file) {
      super(ctx, path, file);
   }

   public OutputStream openOutput() throws IOException {
      return new HandleFile.HandleWriteStream(this.openFile());
   }

   public InputStream openInput() throws IOException {
      return new HandleFile.HandleReadStream(this.openFile());
   }

   public long getAllocationSize() throws IOException {
      return this.openFile().I();
   }

   private static final class HandleReadStream extends w implements FileEntry.BlockSized {

      private final int size;


      /**
       * The block size is read once at construction and cached for blockSize().
       */
      public HandleReadStream(v file) throws IOException {
         super(file);
         this.size = this.d();
      }

      public int blockSize() {
         return this.size;
      }
   }

   private static final class HandleWriteStream extends x implements FileEntry.Seekable {

      private final int size;


      public HandleWriteStream(v file) throws IOException {
         super(file);
         this.size = this.d();
      }

      /**
       * The new position is passed straight to the wrapped writer.
       */
      public void seek(long pos) {
         this.f(pos);
      }

      public int blockSize() {
         return this.size;
      }
   }
}
