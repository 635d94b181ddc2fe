package com.ralrevel;

import util.v;

import java.io.IOException;

/**
 * Entry reached through one v handle. When null is passed in, the handle is created on first use.
 */
public class HandleEntry extends AbstractSmbFile {

   private v handle;


   public void cancelDelete() throws IOException {
      this.openFile().f(false);
   }

   public HandleEntry(SmbSession ctx, String path, v handle) {
      super(ctx, path);
      this.handle = handle;
   }

   public long getLength() throws IOException {
      return this.openFile().H();
   }

   public boolean isDirectory() throws IOException {
      return this.openFile().D();
   }

   public boolean exists() throws IOException {
      return this.openFile().o();
   }

   public void rename(String newPath) throws IOException {
      this.ensureSameShare(newPath);
      // ensureSameShare runs before the target handle is built. The target uses the same session
      // URL, credentials and timeouts as the source.
      this.openFile().R(new v(this.getContext().getUrl() + newPath, this.getContext().getAuth(), this.getContext().getConnectTimeout(), this.getContext().getReadTimeout()));
   }

   public void setLength(long endPos) throws IOException {
      this.openFile().V(endPos);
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
   public final v openFile() throws IOException {
      v file = this.handle;
      if (file == null) {
         v created = new v(this.getFullPath(), this.getContext().getAuth(), this.getContext().getConnectTimeout(), this.getContext().getReadTimeout());
         this.handle = created;
         file = created;
      }

      return file;
   }
}
