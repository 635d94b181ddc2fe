/*
 * File entry backed by a jcifs SmbFile. Input is a jcifs file input stream, and output is a
 * random-access file emptied on open; each stream reports a block size taken from the jcifs client
 * buffer settings. The handle comes from HandleEntry.openFile, so a null file passed here is built
 * lazily from the session URL and the path.
 */
package com.ralrevel;

import jcifs.Config;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbRandomAccessFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class HandleFile extends HandleEntry implements FileEntry {

   public HandleFile(SmbSession ctx, String path, SmbFile file) {
      super(ctx, path, file);
   }

   public OutputStream openOutput() throws IOException {
      return new HandleFile.HandleWriteStream(this.openFile());
   }

   public InputStream openInput() throws IOException {
      return new HandleFile.HandleReadStream(this.openFile());
   }

   public long getAllocationSize() throws IOException {
      // jcifs 1.3.17 does not expose the allocation size of a file.
      throw new IOException("Allocation size is not available over SMB1");
   }

   private static final class HandleReadStream extends SmbFileInputStream implements FileEntry.BlockSized {

      private final int size;


      public HandleReadStream(SmbFile file) throws IOException {
         super(file);
         // jcifs reads at most its receive buffer less the 64-byte response header.
         this.size = Config.getInt("jcifs.smb.client.rcv_buf_size", 60416) - 64;
      }

      /**
       * With the default receive buffer of 60416 bytes, this yields 60352.
       */
      public int blockSize() {
         return this.size;
      }
   }

   private static final class HandleWriteStream extends OutputStream implements FileEntry.Seekable {

      private final int size;
      private final SmbRandomAccessFile raf;


      public HandleWriteStream(SmbFile file) throws IOException {
         // Opened for writing from offset 0 with any old contents dropped.
         this.raf = new SmbRandomAccessFile(file, "rw");
         this.raf.setLength(0L);
         // jcifs writes at most its send buffer less the 70-byte request header.
         this.size = Config.getInt("jcifs.smb.client.snd_buf_size", 16644) - 70;
      }

      public void write(int b) throws IOException {
         // Bytes go out at the random-access file's pointer, which starts at 0 and moves with each
         // write and each seek.
         this.raf.write(b);
      }

      public void write(byte[] b, int off, int len) throws IOException {
         this.raf.write(b, off, len);
      }

      public void close() throws IOException {
         // Closes the random-access file opened in the constructor.
         this.raf.close();
      }

      /**
       * Seekable.seek declares no checked exception, so a jcifs seek failure is rethrown as
       * UncheckedIOException.
       */
      public void seek(long pos) {
         try {
            this.raf.seek(pos);
         } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
         }
      }

      /**
       * With the default send buffer of 16644 bytes, this yields 16574.
       */
      public int blockSize() {
         return this.size;
      }
   }
}
