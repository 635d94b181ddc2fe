package com.ralrevel;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileDispositionInformation;
import com.hierynomus.msfscc.fileinformation.FileEndOfFileInformation;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import kotlin.collections.SetsKt;

import java.io.IOException;

/**
 * Entry on an SMB2 share, reached by path through the session's tree. The path's first segment is
 * the share; an empty path stands for the server root. Stats are read from the server on first use,
 * or taken from a directory listing.
 */
public class AbstractRemoteEntry implements Entry {

   private final SmbSession context;
   private final String path;
   private boolean hasStats;
   private long lastModified;
   private long length;
   private long allocationSize;
   private long attributes;


   public AbstractRemoteEntry(SmbSession ctx, String path) {
      this.context = ctx;
      this.path = path;
   }

   public final SmbSession getContext() {
      return this.context;
   }

   public final String getPath() {
      return this.path;
   }

   /**
    * A path with no '/' is a share itself (or the server root), not a file inside a share.
    */
   protected final boolean isTopLevel() {
      return this.path.indexOf('/') == -1;
   }

   public String getName() {
      return this.path.substring(this.path.lastIndexOf('/') + 1);
   }

   /**
    * Path inside the share, with '\' as separator; empty for the share itself.
    */
   public final String getBaseName() {
      int index = this.path.indexOf('/');
      return index == -1 ? "" : this.path.substring(index + 1).replace('/', '\\');
   }

   public final DiskShare getShare() throws IOException {
      int index = this.path.indexOf('/');
      return (DiskShare)this.context.getTree().connectShare(index == -1 ? this.path : this.path.substring(0, index));
   }

   public final void setStats(long lastModified, long length, long allocationSize, long attributes) {
      this.lastModified = lastModified;
      this.length = length;
      this.allocationSize = allocationSize;
      this.attributes = attributes;
      this.hasStats = true;
   }

   /**
    * Reads the stats from the server.
    */
   public final void refresh() throws IOException {
      FileAllInformation info = this.getShare().getFileInformation(this.getBaseName());
      this.setStats(info.getBasicInformation().getLastWriteTime().toEpochMillis(), info.getStandardInformation().getEndOfFile(), info.getStandardInformation().getAllocationSize(), info.getBasicInformation().getFileAttributes());
   }

   private void ensureStats() throws IOException {
      if (!this.hasStats) {
         this.refresh();
      }
   }

   public final long computeAllocationSize() throws IOException {
      this.ensureStats();
      return this.allocationSize;
   }

   private DiskEntry open(AccessMask access) throws IOException {
      return this.getShare().open(this.getBaseName(), SetsKt.setOf(access), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
   }

   public long getLength() throws IOException {
      if (this.isTopLevel()) {
         return 0L;
      }
      this.ensureStats();
      return this.length;
   }

   public boolean isDirectory() throws IOException {
      // Shares and the server root are directories.
      if (this.isTopLevel()) {
         return true;
      }
      this.ensureStats();
      return EnumWithValue.EnumUtils.isSet(this.attributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
   }

   public boolean exists() throws IOException {
      if (this.path.length() == 0) {
         return true;
      }
      try {
         if (this.isTopLevel()) {
            this.getShare();
         } else {
            this.refresh();
         }
         return true;
      } catch (SMBApiException e) {
         NtStatus status = e.getStatus();
         if (status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND || status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND || status == NtStatus.STATUS_BAD_NETWORK_NAME) {
            return false;
         }
         throw e;
      }
   }

   /**
    * newPath is relative to the session URL; it must stay within this entry's share.
    */
   public void rename(String newPath) throws IOException {
      int index = newPath.indexOf('/');
      int shareEnd = this.path.indexOf('/');
      if (index == -1 || shareEnd == -1 || !newPath.substring(0, index).equals(this.path.substring(0, shareEnd))) {
         throw new IOException("Can't move file to different share");
      }
      try (DiskEntry entry = this.open(AccessMask.DELETE)) {
         entry.rename(newPath.substring(index + 1).replace('/', '\\'));
      }
      this.hasStats = false;
   }

   public void cancelDelete() throws IOException {
      try (DiskEntry entry = this.open(AccessMask.DELETE)) {
         entry.setFileInformation(new FileDispositionInformation(false));
      }
   }

   public void setLength(long length) throws IOException {
      try (DiskEntry entry = this.open(AccessMask.GENERIC_WRITE)) {
         entry.setFileInformation(new FileEndOfFileInformation(length));
      }
      this.hasStats = false;
   }

   public long getLastModified() throws IOException {
      // Like SMB1, shares and the server root carry no time.
      if (this.isTopLevel()) {
         return 0L;
      }
      this.ensureStats();
      return this.lastModified;
   }

   public void setLastModified(long time) throws IOException {
      try (DiskEntry entry = this.open(AccessMask.FILE_WRITE_ATTRIBUTES)) {
         // Only the write time is set; attributes 0 leaves them unchanged.
         entry.setFileInformation(new FileBasicInformation(FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET, FileTime.ofEpochMillis(time), FileBasicInformation.DONT_SET, 0L));
      }
      this.lastModified = time;
   }

   public boolean isHidden() throws IOException {
      // Shares are hidden by a trailing '$'; other entries by their attribute.
      if (this.isTopLevel()) {
         return this.path.endsWith("$");
      }
      this.ensureStats();
      return EnumWithValue.EnumUtils.isSet(this.attributes, FileAttributes.FILE_ATTRIBUTE_HIDDEN);
   }

   public void delete() throws IOException {
      if (this.isDirectory()) {
         this.getShare().rmdir(this.getBaseName(), false);
      } else {
         this.getShare().rm(this.getBaseName());
      }
   }
}
