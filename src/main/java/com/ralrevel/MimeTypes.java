/*
 * Maps file extensions to MIME types and back, using three sources in order: a primary table
 * filled here, the Android platform MimeTypeMap, then a fallback table. Primary entries override
 * the platform answer, while fallback entries fill in only what the platform lacks. Both tables
 * are filled once in the static block and only read afterwards. The slash helpers cut strings
 * around their last '/'.
 */
package com.ralrevel;

import android.os.Build;
import android.webkit.MimeTypeMap;

import com.selrevan.util.CommonUtilsKt;

import java.util.HashMap;
import java.util.Map;

public final class MimeTypes {

   /**
    * Created before the maps exist, which does no harm because the constructor does nothing.
    * Static initializers run in textual order, so the static block runs after both map
    * initializers and its puts see non-null maps.
    */
   public static final MimeTypes INSTANCE = new MimeTypes();
   /**
    * Platform singleton, consulted between the two local tables.
    */
   private static final MimeTypeMap systemMimeMap = MimeTypeMap.getSingleton();
   // consulted before the platform map
   private static final HashMap<String, String> extensionToMime = new HashMap<>();
   // consulted after the platform map
   private static final HashMap<String, String> fallbackExtensionToMime = new HashMap<>();

   static {
      INSTANCE.putPrimary("avi", "video/x-msvideo");
      INSTANCE.putPrimary("mp4", "video/mp4");
      INSTANCE.putPrimary("ts", "video/mp2t");
      INSTANCE.putPrimary("m2ts", "video/mp2t");
      INSTANCE.putPrimary("mts", "video/mp2t");
      INSTANCE.putPrimary("flac", "audio/flac");
      // flac is in both tables. mimeForExtension returns the primary value audio/flac, yet
      // audio/x-flac can still map back to flac through the fallback scan.
      INSTANCE.putFallback("flac", "audio/x-flac");
      INSTANCE.putPrimary("m4a", "audio/mp4");
      INSTANCE.putPrimary("mp3", "audio/mpeg");
      INSTANCE.putPrimary("aac", "audio/aac");
      INSTANCE.putPrimary("ogg", "audio/ogg");
      INSTANCE.putPrimary("opus", "audio/ogg");
      INSTANCE.putPrimary("ape", "audio/ape");
      INSTANCE.putFallback("wv", "audio/wavpack");
      INSTANCE.putFallback("m3u", "audio/mpegurl");
      INSTANCE.putFallback("m3u8", "audio/mpegurl");
      INSTANCE.putFallback("pls", "audio/x-scpls");
      INSTANCE.putFallback("url", "application/internet-shortcut");
      INSTANCE.putFallback("epub", "application/epub+zip");
      INSTANCE.putFallback("json", "application/json");
      INSTANCE.putFallback("dwg", "application/dwg");
      INSTANCE.putFallback("p12", "application/x-pkcs12");
      INSTANCE.putFallback("pfx", "application/x-pkcs12");
      INSTANCE.putFallback("cer", "application/x-x509-user-cert");
      INSTANCE.putFallback("crt", "application/x-x509-user-cert");
      INSTANCE.putPrimary("ttf", "application/x-font-truetype");
      INSTANCE.putPrimary("ttc", "application/x-font-truetype");
      INSTANCE.putFallback("db", "application/x-sqlite3");
      INSTANCE.putFallback("db3", "application/x-sqlite3");
      INSTANCE.putFallback("divx", "video/divx");
      INSTANCE.putFallback("flv", "video/x-flv");
      INSTANCE.putFallback("mkv", "video/x-matroska");
      INSTANCE.putFallback("webm", "video/webm");
      INSTANCE.putFallback("3gp", "video/3gpp");
      INSTANCE.putFallback("webp", "image/webp");
      // heic enters the fallback table only on API level 28 or later; on older releases only the
      // other two sources are consulted for it.
      if (Build.VERSION.SDK_INT >= 28) {
         INSTANCE.putFallback("heic", "image/heic");
      }
      INSTANCE.putFallback("prop", "text/plain");
      INSTANCE.putFallback("smali", "text/plain");
      INSTANCE.putFallback("rc", "text/plain");
      INSTANCE.putFallback("conf", "text/plain");
      INSTANCE.putFallback("ini", "text/plain");
      INSTANCE.putFallback("log", "text/plain");
      INSTANCE.putFallback("php", "text/x-php");
      INSTANCE.putPrimary("sh", "text/x-sh");
      INSTANCE.putFallback("md", "text/markdown");
      INSTANCE.putFallback("rmvb", "video/mpeg");
      INSTANCE.putFallback("eml", "message/rfc822");
      INSTANCE.putFallback("rar", "application/x-rar-compressed");
      INSTANCE.putFallback("cbr", "application/x-rar-compressed");
      INSTANCE.putFallback("cbz", "application/zip");
      INSTANCE.putFallback("7z", "application/x-7z-compressed");
      INSTANCE.putFallback("tar", "application/x-tar");
      INSTANCE.putPrimary("gz", "application/gzip");
      INSTANCE.putPrimary("tgz", "application/x-gtar-compressed");
      INSTANCE.putFallback("ppk", "application/x-ppk");
      INSTANCE.putFallback("jar", "application/java-archive");
      INSTANCE.putFallback("xapk", "application/x-xapk");
   }


   private MimeTypes() {}

   private final void putPrimary(String ext, String mime) {
      extensionToMime.put(ext, mime);
   }

   private final void putFallback(String ext, String mime) {
      fallbackExtensionToMime.put(ext, mime);
   }

   /**
    * Linear scan by value. When several extensions share a MIME type, as ts, m2ts and mts do,
    * which one is returned depends on HashMap iteration order.
    */
   private final String findKey(Map<String, String> map, String mime) {
      for (Map.Entry<String, String> entry : map.entrySet()) {
         if (entry.getValue().equals(mime)) {
            return entry.getKey();
         }
      }
      return null;
   }

   /**
    * Null gives null. Otherwise the primary table is tried, then the platform, then the fallback:
    * video/x-matroska is absent from the primary table, so the platform answers, and only if it
    * has nothing does the fallback give mkv.
    */
   public final String extensionForMime(String mime) {
      String ext;
      if (mime != null) {
         MimeTypes mimeTypes = INSTANCE;
         ext = mimeTypes.findKey(extensionToMime, mime);
         if (ext == null) {
            ext = systemMimeMap.getExtensionFromMimeType(mime);
         }

         if (ext == null) {
            ext = mimeTypes.findKey(fallbackExtensionToMime, mime);
         }
      } else {
         ext = null;
      }

      return ext;
   }

   /**
    * Returns everything before the last '/', or the whole string when there is none: a/b/c gives
    * a/b, and abc gives abc.
    */
   public final String beforeLastSlash(String s) {
      return s != null ? kotlin.text.StringsKt.substringBeforeLast(s, '/', s) : null;
   }

   /**
    * Table lookups are exact-key, so MP4 does not hit the primary entry stored under mp4.
    */
   public final String mimeForExtension(String ext) {
      if (ext == null) {
         return null;
      }
      String mime = extensionToMime.get(ext);
      if (mime == null) {
         mime = systemMimeMap.getMimeTypeFromExtension(ext);
      }
      return mime == null ? fallbackExtensionToMime.get(ext) : mime;
   }

   /**
    * Returns everything after the last '/', or the whole string when there is none: a/b/c gives c.
    */
   public final String afterLastSlash(String s) {
      return s != null ? kotlin.text.StringsKt.substringAfterLast(s, '/', s) : null;
   }

   /**
    * The extension comes from CommonUtilsKt.fileExtension and goes through the same three-step
    * lookup.
    */
   public final String mimeForFileName(String fn) {
      return mimeForExtension(CommonUtilsKt.fileExtension(fn));
   }
}
