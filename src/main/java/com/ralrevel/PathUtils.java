/*
 * Static path helpers that split at the last '/', plus a MimeLookup that turns a MIME type into an
 * extension through MimeTypes.
 */
package com.ralrevel;

public final class PathUtils {

   public static final PathUtils.MimeLookup mime = new PathUtils.MimeLookup();


   public static final String afterLastSlash(String path) {
      return kotlin.text.StringsKt.substringAfterLast(path, '/', path);
   }

   public static final String beforeLastSlash(String path) {
      return kotlin.text.StringsKt.substringBeforeLast(path, '/', path);
   }

   /**
    * Returns its input unchanged.
    */
   public static String normalizeType(String type) {
      return type;
   }

   public static final class MimeLookup {

      private MimeLookup() {}

      public final String extensionForMime(String mimeType) {
         String ext = MimeTypes.INSTANCE.extensionForMime(mimeType);
         if (ext != null) {
            // Because normalizeType returns its input, ext is returned just as MimeTypes gave it,
            // and null stays null.
            PathUtils.normalizeType(ext);
         } else {
            ext = null;
         }
         return ext;
      }
   }
}
