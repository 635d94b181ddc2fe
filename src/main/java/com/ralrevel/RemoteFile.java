/*
 * File entry on an smbj DiskShare. Its streams read and write through a File handle at an explicit
 * offset kept by the stream. Each block size is the smaller of the server's negotiated maximum
 * read or write size and the session buffer size. Opening for input turns a missing-name status
 * into FileNotFoundException, opening for output replaces the file, and closing either stream
 * closes its handle.
 */
package com.ralrevel;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import kotlin.collections.SetsKt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class RemoteFile extends AbstractRemoteEntry implements FileEntry {

   public RemoteFile(SmbSession ctx, String path) {
      super(ctx, path);
   }

   public OutputStream openOutput() throws IOException {
      DiskShare share = this.getShare();
      // FILE_SUPERSEDE creates the file or replaces an existing one, so old content is gone before
      // any write; other opens may share it only for writing.
      File handle = share.openFile(getBaseName(), SetsKt.setOf(AccessMask.GENERIC_WRITE), SetsKt.setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL), SetsKt.setOf(SMB2ShareAccess.FILE_SHARE_WRITE), SMB2CreateDisposition.FILE_SUPERSEDE, null);
      // Example: a negotiated maximum of 65536 and a buffer size of 1048576 give blocks of 65536.
      return new RemoteWriteStream(handle, Math.min(share.getTreeConnect().getNegotiatedProtocol().getMaxWriteSize(), getContext().getBufferSize()));
   }

   public InputStream openInput() throws IOException {
      DiskShare share = this.getShare();

      try {
         // FILE_OPEN requires the file to exist, which is what produces the not-found status
         // handled below.
         File handle = share.openFile(getBaseName(), SetsKt.setOf(AccessMask.GENERIC_READ), SetsKt.setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL), SetsKt.setOf(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null);
         RemoteReadStream is = new RemoteReadStream(handle, Math.min(share.getTreeConnect().getNegotiatedProtocol().getMaxReadSize(), getContext().getBufferSize()));
         return is;
      } catch (SMBApiException e) {
         if (e.getStatus() == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND) {
            // Only this status becomes FileNotFoundException carrying the base name; every other
            // SMB error is rethrown unchanged.
            throw new FileNotFoundException(getBaseName());
         }
         throw e;
      }
   }

   public long getAllocationSize() throws IOException {
      this.refresh();
      return this.computeAllocationSize();
   }

   private static final class RemoteReadStream extends InputStream implements FileEntry.BlockSized {

      private final int blockSize;
      private final File file;
      /**
       * Read offset. It starts at 0 and advances by each read's length.
       */
      private long position;


      public RemoteReadStream(File file, int blockSize) {
         this.file = file;
         this.blockSize = blockSize;
      }

      public void close() throws IOException {
         this.file.close();
      }

      public int read() throws IOException {
         byte[] b = new byte[1];
         // Masks with 0xff, so a byte of 0xFF comes back as 255 and cannot be taken for end of
         // stream.
         return this.read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
      }

      /**
       * Each read asks the server for at most one block.
       */
      public int read(byte[] b, int off, int len) throws IOException {
         // Reads at the stream's own offset. A request of 1 MiB with a 65536-byte block fetches at
         // most 65536 bytes, so callers must loop for more.
         int read = this.file.read(b, this.position, off, Math.min(len, this.blockSize));
         // Zero or negative results leave the offset where it was.
         if (read > 0) {
            this.position += (long)read;
         }
         return read;
      }

      /**
       * Only moves the offset; nothing is read from the server.
       */
      public long skip(long n) {
         // No end-of-file check is made, so skipping past the end places later reads beyond the
         // file.
         this.position += n;
         return n;
      }

      public int blockSize() {
         return this.blockSize;
      }
   }

   private final class RemoteWriteStream extends OutputStream implements FileEntry.Seekable {

      private final int blockSize;
      private final File file;
      /**
       * Next write offset; it starts at 0 and is moved by writes and by seek.
       */
      private long position;


      public RemoteWriteStream(File file, int blockSize) {
         this.file = file;
         this.blockSize = blockSize;
      }

      public void close() throws IOException {
         this.file.close();
      }

      public void write(int b) throws IOException {
         // Each single byte goes out as its own one-byte write call.
         this.write(new byte[]{(byte)b});
      }

      public void write(byte[] b, int off, int len) throws IOException {
         // The whole range is sent at the current offset in one File.write call, and then the
         // offset advances by len.
         this.file.write(b, this.position, off, len);
         this.position += (long)len;
      }

      public void seek(long pos) {
         // Example: seek(100) followed by a 10-byte write fills offsets 100 to 109 and leaves the
         // offset at 110.
         this.position = pos;
      }

      public int blockSize() {
         return this.blockSize;
      }
   }
}
