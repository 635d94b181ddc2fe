package com.ralrevel;

import smb.protocol.g0;
import smb.protocol.i0;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class RemoteFile extends AbstractRemoteEntry implements FileEntry {

   public RemoteFile(SmbSession ctx, String path) {
      super(ctx, path);
   }

   /**
    * FILE_SUPERSEDE replaces any existing file, so opening for output discards its old contents.
    * While the handle is open, other clients may only write.
    */
   public OutputStream openOutput() throws IOException {
      d.b.m0.h.c_2 share = this.getShare();
      d.b.m0.h.d_2 handle = share.C0(getBaseName(), g.a0.n.b(d.b.a.GENERIC_WRITE), g.a0.n.b(d.b.g_2.FILE_ATTRIBUTE_NORMAL), g.a0.n.b(g0.FILE_SHARE_WRITE), d.b.v.FILE_SUPERSEDE, null);
      // The block size is capped by the session buffer size.
      return new RemoteWriteStream(handle, Math.min(share.B(), getContext().getBufferSize()));
   }

   public InputStream openInput() throws IOException {
      d.b.m0.h.c_2 share = this.getShare();

      try {
         d.b.m0.h.d_2 handle = share.C0(getBaseName(), g.a0.n.b(d.b.a.GENERIC_READ), g.a0.n.b(d.b.g_2.FILE_ATTRIBUTE_NORMAL), g.a0.n.b(g0.FILE_SHARE_READ), d.b.v.FILE_OPEN, null);
         RemoteReadStream is = new RemoteReadStream(handle, Math.min(share.d(), getContext().getBufferSize()));
         return is;
      } catch (i0 e) {
         // Only a missing name becomes FileNotFoundException; any other status is rethrown
         // unchanged.
         if (e.a() == d.b.u.STATUS_OBJECT_NAME_NOT_FOUND) {
            throw new FileNotFoundException(getBaseName());
         }
         throw e;
      }
   }

   public long getAllocationSize() throws IOException {
      // Refreshes the stats first, so the size reflects the server's current state.
      this.refresh();
      return this.computeAllocationSize();
   }

   private static final class RemoteReadStream extends d.b.m0.h.e_2 implements FileEntry.BlockSized {

      private final int blockSize;
      private final d.b.m0.h.d_2 file;


      public RemoteReadStream(d.b.m0.h.d_2 file, int blockSize) {
         super(file, blockSize);
         this.file = file;
         this.blockSize = blockSize;
      }

      /**
       * Closing the stream also closes the file handle it was given.
       */
      public void close() throws IOException {
         super.close();
         this.file.close();
      }

      public int blockSize() {
         return this.blockSize;
      }
   }

   private final class RemoteWriteStream extends OutputStream implements FileEntry.Seekable {

      private final int blockSize;
      private final d.b.m0.h.d_2 file;
      /**
       * Write offset. It starts at 0 and advances by each write's length.
       */
      private long position;


      public RemoteWriteStream(d.b.m0.h.d_2 file, int blockSize) {
         this.file = file;
         this.blockSize = blockSize;
      }

      public void close() throws IOException {
         this.file.close();
      }

      public void write(int b) throws IOException {
         // Each single byte goes out as its own one-byte f0 call.
         this.write(new byte[]{(byte)b});
      }

      public void write(byte[] b, int off, int len) throws IOException {
         this.file.f0(b, this.position, off, len);
         this.position += (long)len;
      }

      /**
       * Only moves the offset; nothing reaches the server until the next write.
       */
      public void seek(long pos) {
         this.position = pos;
      }

      public int blockSize() {
         return this.blockSize;
      }
   }
}
