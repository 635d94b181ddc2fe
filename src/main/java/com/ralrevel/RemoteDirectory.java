/*
 * Directory entry on an smbj DiskShare. An empty path means the server root: listing it asks the
 * server service over DCE/RPC for its shares and returns one directory per disk share, while
 * probing it always reports children. Other paths are opened on the share by getBaseName and
 * enumerated, and each child is built as a RemoteDirectory or RemoteFile and given the stats from
 * the listing. try-with-resources closes the directory handle after each pass.
 */
package com.ralrevel;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class RemoteDirectory extends AbstractRemoteEntry implements DirectoryEntry {

   public RemoteDirectory(SmbSession ctx, String path) {
      super(ctx, path);
   }

   public void delete() throws IOException {
      // Non-recursive removal, so it fails while the directory still has children.
      this.getShare().rmdir(this.getBaseName(), false);
   }

   public void mkdir() throws IOException {
      this.getShare().mkdir(this.getBaseName());
   }

   /**
    * Returns 1 when a visible child exists or the directory can't be read,
    * 2 when all children are hidden and 0 when the directory is empty.
    */
   public int probeChildren() {
      int length = this.getPath().length();
      int result = 0;
      if (length > 0) {
         // FILE_OPEN fails instead of creating when the directory is absent, and ALL share access
         // lets other clients keep it open meanwhile.
         try (Directory dir = this.getShare().openDirectory(this.getBaseName(), SetsKt.setOf(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
            boolean hasHidden = false;
            for (FileIdBothDirectoryInformation info : dir) {
               // Self and parent entries are skipped, so they never count as children.
               if (".".equals(info.getFileName()) || "..".equals(info.getFileName())) {
                  continue;
               }
               boolean hidden;
               if (EnumWithValue.EnumUtils.isSet(info.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_HIDDEN)) {
                  hidden = true;
               } else {
                  // An entry is hidden if it has the hidden attribute, or if its name ends with "$".
                  hidden = StringsKt.endsWith(info.getFileName(), "$", false);
               }
               if (!hidden) {
                  // The first visible child ends the scan early.
                  return 1;
               }
               hasHidden = true;
            }
            if (hasHidden) {
               result = 2;
            }
            return result;
         } catch (IOException e) {
            // an unreadable directory is reported as having children
         }
      }

      // Reached for the root path, and when opening or reading the directory throws IOException.
      return 1;
   }

   public List<Entry> listChildren() throws IOException {
      List<Entry> list;

      // Empty path: list the server's shares rather than a directory.
      if (this.getPath().length() == 0) {
         Session tree = this.getContext().getTree();
         List<com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1> netShares = new com.rapid7.client.dcerpc.mssrvs.ServerService(com.rapid7.client.dcerpc.transport.SMBTransportFactories.SRVSVC.getTransport(tree)).getShares1();
         // Sized for every share, even though non-disk shares are dropped.
         list = new ArrayList<>(netShares.size());
         for (com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1 share : netShares) {
            // disk shares only, ignoring the special-share flag
            if ((share.getType() & 0x7fffffff) == 0) {
               // The share name alone becomes the child's path.
               list.add(new RemoteDirectory(this.getContext(), share.getNetName()));
            }
         }
      } else {
         DiskShare share = this.getShare();
         // Child paths join with '/': path share/docs and name a.txt give share/docs/a.txt.
         String prefix = this.getPath() + "/";
         list = new ArrayList<>();
         try (Directory dir = share.openDirectory(this.getBaseName(), SetsKt.setOf(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
            for (FileIdBothDirectoryInformation info : dir) {
               String target = prefix + info.getFileName();
               AbstractRemoteEntry entry;
               if (EnumWithValue.EnumUtils.isSet(info.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                  // Self and parent entries are dropped here; unlike in probeChildren, this check
                  // runs only for records carrying the directory attribute.
                  if (".".equals(info.getFileName()) || "..".equals(info.getFileName())) {
                     continue;
                  }

                  entry = new RemoteDirectory(this.getContext(), target);
               } else {
                  entry = new RemoteFile(this.getContext(), target);
               }

               // Stats come straight from the listing record: last-write time in epoch
               // milliseconds, end-of-file size, allocation size and attribute bits.
               entry.setStats(info.getLastWriteTime().toEpochMillis(), info.getEndOfFile(), info.getAllocationSize(), info.getFileAttributes());
               list.add(entry);
            }
         }
      }

      return list;
   }
}
