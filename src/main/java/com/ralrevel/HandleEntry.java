package com.ralrevel;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import java.io.IOException;

/**
 * Entry reached through one SmbFile handle. When null is passed in, the handle is created on first use.
 */
public class HandleEntry extends AbstractSmbFile {

   private SmbFile handle;


   public void cancelDelete() throws IOException {
      // jcifs 1.3.17 deletes at once and has no call to clear a pending delete.
      throw new IOException("Can't cancel a pending delete over SMB1");
   }

   public HandleEntry(SmbSession ctx, String path, SmbFile handle) {
      super(ctx, path);
      this.handle = handle;
   }

   public long getLength() throws IOException {
      return this.openFile().length();
   }

   public boolean isDirectory() throws IOException {
      return this.openFile().isDirectory();
   }

   public boolean exists() throws IOException {
      return this.openFile().exists();
   }

   public void rename(String newPath) throws IOException {
      this.ensureSameShare(newPath);
      // ensureSameShare runs before the target handle is built. The target uses the same session
      // URL and credentials as the source.
      this.openFile().renameTo(new SmbFile(this.getContext().getUrl() + newPath, this.getContext().getAuth()));
   }

   public void setLength(long endPos) throws IOException {
      SmbRandomAccessFile raf = new SmbRandomAccessFile(this.openFile(), "rw");
      try {
         raf.setLength(endPos);
      } finally {
         raf.close();
      }
   }

   public long getLastModified() throws IOException {
      return this.openFile().lastModified();
   }

   public void setLastModified(long time) throws IOException {
      this.openFile().setLastModified(time);
   }

   public boolean isHidden() throws IOException {
      return this.openFile().isHidden();
   }

   public void delete() throws IOException {
      this.openFile().delete();
   }

   public String getFullPath() {
      // The path is appended to the session URL with no separator added.
      StringBuilder builder = (new StringBuilder()).append(this.getContext().getUrl());
      String path = this.getPath();
      return builder.append(path).toString();
   }

   /**
    * Creates the handle on first call and caches it, so later calls reuse it.
    */
   public final SmbFile openFile() throws IOException {
      SmbFile file = this.handle;
      if (file == null) {
         // jcifs 1.3.17 takes its timeouts from its global configuration, not per handle.
         SmbFile created = new SmbFile(this.getFullPath(), this.getContext().getAuth());
         this.handle = created;
         file = created;
      }

      return file;
   }
}
