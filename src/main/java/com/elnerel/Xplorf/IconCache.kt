/*
 * Supplies icons for file entries and for the apps that would open a given file type, scaling each
 * one to the icon_max_size dimension through scaleIcon. getFileIcon caches per path, holding at
 * most 40 entries and evicting the least recently touched one. Its icons come from an xapk
 * manifest, from APK or installed-package info, or from a generic drawable. getActivityIcon caches
 * per MIME type: it resolves a VIEW intent for a placeholder file and takes the default or
 * best-scored handler's icon. The per-path map is guarded by its own monitor, while the per-type
 * map is guarded by this object.
 */
package com.elnerel.Xplorf

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.graphics.drawable.toBitmap
import com.selrevan.util.getDrawableCompat
import com.selrevan.util.getStringOrNull
import com.selrevan.util.readAsString
import com.elnerel.Xplorf.FileSystem.AppFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.DirListing
import com.elnerel.Xplorf.FileSystem.LocalFileSystem
import com.elnerel.Xplorf.FileSystem.ZipFileSystem
import com.elnerel.Xplorf.entry.ListEntry
import org.json.JSONObject

open class IconCache(private val app: App) {
    private val resources = app.resources
    private val drawables = HashMap<String, Drawable>()
    private val cacheEntries = HashMap<String, CacheEntry>()

    /**
     * timestamp is refreshed on every getFileIcon hit or insert, and evictOldest reads it to
     * choose the victim.
     */
    protected class CacheEntry(val icon: Drawable) {
        var timestamp = 0L
    }

    companion object {
        // halves the bitmap while it stays at least twice the target size, then scales to exact size
        private fun scaleBitmap(maxSize: Int, bitmap0: Bitmap): Bitmap {
            var bitmap = bitmap0
            // recycle stays false until the first halving, so only intermediate copies are
            // recycled and never the caller's bitmap.
            var recycle = false
            var width = bitmap.width
            var height = bitmap.height
            if (width > maxSize || height > maxSize) {
                try {
                    while (true) {
                        val doubleSize = maxSize * 2
                        // With maxSize 48 and a 200x200 bitmap, halving gives 100x100 and then
                        // 50x50; it stops at 50 because 50 < 96. The final scale then takes 50
                        // down to 48. An odd width or height stops halving at once.
                        if (!(width >= doubleSize && height >= doubleSize && (width and 1) == 0 && (height and 1) == 0)) break
                        width /= 2
                        height /= 2
                        val s = Bitmap.createScaledBitmap(bitmap, width, height, true)
                        if (recycle) {
                            bitmap.recycle()
                        } else {
                            recycle = true
                        }
                        bitmap = s
                    }
                    return if (bitmap.width == maxSize && bitmap.height == maxSize) bitmap else Bitmap.createScaledBitmap(bitmap, maxSize, maxSize, true).also {
                        if (recycle) bitmap.recycle()
                    }
                } catch (e: OutOfMemoryError) {
                    // On out-of-memory the bitmap reached so far is returned, which may still be
                    // larger than maxSize.
                    return bitmap
                }
            }
            return bitmap
        }
    }

    @SuppressLint("SdCardPath")
    private fun createIntentForFile(ext: String?, mime: String, useInternalViewer: Boolean = true): Intent {
        val intent = Intent("android.intent.action.VIEW")
        if (useInternalViewer && intent.getPackage() == null) {
            app.findViewerActivity(mime)?.let {  intent.setClass(app, it) }
        }
        // A dummy name "a" plus the extension lets activity matching consider both the extension
        // and the MIME type.
        val sb = StringBuilder()
        sb.append("a")
        if (ext != null) {
            sb.append(".").append(ext)
        }
        val sb2 = sb.toString()
        // useContentUri selects between a provider URI and a plain file URI under /sdcard.
        val data = if (app.useContentUri()) FileContentProvider.getFileUri(sb2) else Uri.parse("file:///sdcard/$sb2")
        intent.setDataAndType(data, mime)
        return intent
    }

    private fun scaleIcon(drawable: Drawable): Drawable {
        val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.icon_max_size)
        return if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            val bitmap2 = scaleBitmap(dimensionPixelSize, bitmap)
            // The original drawable is kept when scaleBitmap returned the same bitmap, meaning no
            // scaling was needed.
            if (bitmap2 != bitmap) BitmapDrawable(resources, bitmap2) else drawable
        } else { // Scale other types drawables to bitmap
            // Non-bitmap drawables are rendered into a square bitmap of the maximum size.
            val d = drawable.toBitmap(dimensionPixelSize, dimensionPixelSize)
            BitmapDrawable(resources, d)
        }
    }

    /**
     * Only the per-MIME map is cleared; per-path entries remain.
     */
    open fun clear() = synchronized(this) { drawables.clear() }

    fun getFileIcon(le: ListEntry): Drawable? {
        val path = le.path2
        return synchronized(cacheEntries) {
            // A null icon is not cached, so a path that fails is loaded again on every call.
            val entry = cacheEntries[path] ?: run {
                val icon = loadFileIcon(le, path)
                if (icon != null) {
                    // One entry is evicted before the insert so the map stays near 40.
                    if (cacheEntries.size >= 40) evictOldest()
                    CacheEntry(scaleIcon(icon)).also { cacheEntries[path] = it }
                } else null
            }
            entry?.timestamp = System.currentTimeMillis()
            entry?.icon
        }
    }

    private fun loadFileIcon(le: ListEntry, path: String): Drawable? {
        val fs = le.resolveFileSystem()
        return when {
            // The xapk check comes before the filesystem check; if onBind is not a ZipFileSystem,
            // the result is null.
            le.mimeType == "application/x-xapk" -> xapkIcon(le.onBind() as? ZipFileSystem)
            fs !is LocalFileSystem -> app.getDrawableCompat(R.drawable.le_apps)
            else -> packageIcon(le, path, fs is AppFileSystem)
        }
    }

    private fun xapkIcon(zip: ZipFileSystem?): Drawable? {
        if (zip == null) return null
        return try {
            // The icon name comes from manifest.json's "icon" key, with icon.png as the default;
            // both names are matched case-insensitively against the root listing.
            val entries = zip.listChildren(DirListing(zip.createRootEntry(0)))
            val iconName = entries.firstOrNull { it.name2.equals("manifest.json", true) }
                ?.let { JSONObject(zip.openInputStreamAt(it, 0).readAsString()).getStringOrNull("icon") }
                ?: "icon.png"
            entries.firstOrNull { it.name2.equals(iconName, true) }?.let {
                zip.openInputStreamAt(it, 0).use { ins -> BitmapDrawable(app.resources, BitmapFactory.decodeStream(ins)) }
            }
        } catch (e: Exception) { null }
    }

    private fun packageIcon(le: ListEntry, path: String, isApp: Boolean): Drawable? {
        val pm = app.packageManager
        val pi = (if (isApp) AppFileSystem.companion.getPackageInfo(le) else pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES))
            ?: return null
        val appInfo = pi.applicationInfo
        // For an archive file, the source dirs are pointed at the file so that loadIcon can read
        // its resources.
        if (!isApp) {
            appInfo.sourceDir = path
            appInfo.publicSourceDir = path
        }
        return try { appInfo.loadIcon(pm) } catch (e: Throwable) { e.printStackTrace(); null }
    }

    private fun evictOldest() {
        val now = System.currentTimeMillis()
        var oldestKey: String? = null
        var maxAge = 0L
        for ((key, entry) in cacheEntries) {
            val age = now - entry.timestamp
            // The comparison is strict, so on ties the first entry found stays the candidate; if
            // every age is 0, nothing is removed.
            if (age > maxAge) {
                maxAge = age
                oldestKey = key
            }
        }
        if (oldestKey != null) cacheEntries.remove(oldestKey)
    }
    @Synchronized
    fun getActivityIcon(fe: ListEntry): Drawable {
        val type = fe.mimeTypeOrDefault ?: "application/octet-stream"

        // Results are keyed by MIME type, so every file of that type shares one icon.
        var res: Drawable? = drawables[type]
        if (res != null) return res

        var intent = createIntentForFile(fe.extensionLowerCase, type)

        // For example, com.android.foo scores 30, this app's own package 20, other com.elnerel.*
        // packages 10, and anything else 0.
        fun scoreOf(pkg: String, packageName: String): Int {
            if (pkg.startsWith("com.google.") || pkg.startsWith("com.android.")) return 30
            if (pkg == packageName) return 20
            if (pkg.startsWith("com.elnerel.")) return 10
            return 0
        }

        val pm = app.packageManager
        var rr: List<ResolveInfo>

        try {
            rr = pm.queryIntentActivities(intent, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            rr = emptyList()
        }
        val initialCount = rr.size

        // true while the file type has its own handlers and the default one is among them
        var direct: Boolean
        // With no handlers, the intent is wrapped in a chooser and queried again; direct becomes
        // false unless that query throws.
        if (initialCount == 0) {
            intent = Intent.createChooser(intent, null)
            direct = try {
                rr = pm.queryIntentActivities(intent, 0)
                false
            } catch (e: Exception) {
                e.printStackTrace()
                true
            }
        } else {
            direct = true
        }

        if (rr.isNotEmpty()) {
            var r: ResolveInfo? = try {
                // The default activity is used only if its class name appears in rr; otherwise
                // direct becomes false.
                pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.let { resInfo ->
                    val found = rr.any { it.activityInfo.name == resInfo.activityInfo.name }
                    direct = direct && found
                    if (found) resInfo else null
                }
            } catch (e: Exception) {
                null
            }

            if (r == null) {
                val current = app.packageName
                // maxByOrNull returns the first entry with the top score.
                r = rr.maxByOrNull { scoreOf(it.activityInfo.packageName, current) } ?: rr.first()
            }

            try {
                val d = r.loadIcon(pm)
                if (d != null) {
                    // The state array carries the direct flag, the final handler count and the
                    // initial count for code that reads the drawable's state.
                    res = scaleIcon(d).apply { setState(intArrayOf(if (direct) 1 else 0, rr.size, initialCount)) }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        // The le_unknown fallback is cached too, so a failed type is not retried until clear.
        val result = res ?: app.getDrawableCompat(R.drawable.le_unknown)!!
        drawables[type] = result
        return result
    }
}
