package com.ralrevel;

import smb.protocol.g0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Directory on an SMB share. An empty path stands for the server root, whose children are the
 * shares.
 */
public final class RemoteDirectory extends AbstractRemoteEntry implements DirectoryEntry {

   public RemoteDirectory(SmbSession ctx, String path) {
      super(ctx, path);
   }

   public void delete() throws IOException {
      this.getShare().o0(this.getBaseName());
   }

   /**
    * Returns 1 when a visible child exists or the directory can't be read,
    * 2 when all children are hidden and 0 when the directory is empty.
    */
   public int probeChildren() {
      // At the server root (empty path), the probe is skipped and 1 is returned.
      int length = this.getPath().length();
      int result = 0;
      if (length > 0) {
         try (d.b.m0.h.a dir = this.getShare().B0(this.getBaseName(), g.a0.n.b(d.b.a.GENERIC_READ), null, g0.f.a(), d.b.v.FILE_OPEN, null)) {
            boolean hasHidden = false;
            for (d.b.k info : dir) {
               // Dot entries never count as children.
               if (".".equals(info.b()) || "..".equals(info.b())) {
                  continue;
               }
               boolean hidden;
               if (d.b.g_2.FILE_ATTRIBUTE_HIDDEN.a(info.e())) {
                  hidden = true;
               } else {
                  // An entry is hidden if it has the hidden attribute, or if the k test on "$"
                  // holds for its name.
                  hidden = g.m0.k.k(info.b(), "$", false, 2, null);
               }
               if (!hidden) {
                  // Stops at the first visible child; try-with-resources still closes the
                  // directory handle.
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

      return 1;
   }

   public List<Entry> listChildren() throws IOException {
      List<Entry> list;

      if (this.getPath().length() == 0) {
         d.b.m0.g.b_2 tree = this.getContext().getTree();
         // At the root, shares are enumerated over the session tree rather than a share.
         List<d.d.a.a.j_2.a> netShares = new d.d.a.a.j_2(tree).a();
         list = new ArrayList<>(netShares.size());
         for (d.d.a.a.j_2.a share : netShares) {
            // disk shares only, ignoring the special-share flag
            if ((share.b() & 0x7fffffff) == 0) {
               list.add(new RemoteDirectory(this.getContext(), share.a()));
            }
         }
      } else {
         d.b.m0.h.c_2 share = this.getShare();
         // Child paths are this path, then "/", then the name the server reports.
         String prefix = this.getPath() + "/";
         list = new ArrayList<>();
         try (d.b.m0.h.a dir = share.B0(this.getBaseName(), g.a0.n.b(d.b.a.GENERIC_READ), null, g0.f.a(), d.b.v.FILE_OPEN, null)) {
            for (d.b.k info : dir) {
               String target = prefix + info.b();
               AbstractRemoteEntry entry;
               if (d.b.g_2.FILE_ATTRIBUTE_DIRECTORY.a(info.e())) {
                  // Dot entries are dropped only when they carry the directory attribute.
                  if (".".equals(info.b()) || "..".equals(info.b())) {
                     continue;
                  }

                  entry = new RemoteDirectory(this.getContext(), target);
               } else {
                  entry = new RemoteFile(this.getContext(), target);
               }

               // Stats from the listing are stored on each child entry.
               entry.setStats(info.f(), info.e(), info.d());
               list.add(entry);
            }
         }
      }

      return list;
   }
}
