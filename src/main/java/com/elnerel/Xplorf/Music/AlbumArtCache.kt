/*
 * Fetches album cover bitmaps for a track and keeps downloaded images as files named by row id
 * under the app data directory, indexed in a small SQLite table keyed by album and artist.
 * getAlbumArt first checks that table and returns the cached file unless it is at least a week old
 * and downloading is permitted. Otherwise it asks a remote JSON service for an image URL through
 * fetchArtUrl, trying looser queries in turn. The downloaded bytes are saved, the row is inserted
 * or its timestamp refreshed, and the bitmap is decoded. Each time the helper opens the database
 * it prunes stale rows and stray files.
 */
package com.elnerel.Xplorf.Music

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import androidx.core.content.contentValuesOf
import com.elnerel.Xplorf.App
import com.selrevan.util.Cancelable
import com.selrevan.util.createAsyncTask
import com.selrevan.util.getParentPath
import com.selrevan.util.readAsString
import com.selrevan.util.toLowerCaseRoot
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object AlbumArtCache {
    /**
     * Created lazily inside openDatabase while holding the App lock, then shared by every later
     * call.
     */
    private var dbHelper: CoverDbHelper? = null

    private fun coverPath(app: App, id: Long): String = app.dataPath() + "AlbumArt/$id"
    private fun artDirectory(app: App): File = File(app.dataPath() + "AlbumArt")

    /**
     * Returns a writable database, or null. If the first open throws (the !! turns a null into a
     * throw too), the helper wipes the database file and the whole art directory and tries exactly
     * once more.
     */
    private fun openDatabase(app: App): SQLiteDatabase? {
        synchronized(app) {
            if (dbHelper == null) dbHelper = CoverDbHelper(app, app.dataPath() + "album_art.db")
            return dbHelper!!.run {
                try { return writableDatabase!! } catch (e: Throwable) {}
                resetDatabase()
                try { return writableDatabase!! } catch (e: Throwable) { e.printStackTrace() }
                null
            }
        }
    }

    /**
     * Both the stored row and the lookup use this, so a track with no album matches rows saved
     * with an empty album.
     */
    private fun nullToEmpty(s: String?) = s ?: ""

    fun getAlbumArt(app: App, md: MusicPlaybackController.TrackInfo, download: Boolean, scaleToScreen: Boolean): Bitmap? {
        // Downloading is allowed unless background data is restricted on a metered network
        var allowDownload = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && download) {
            val notAllowedInBackground = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
                isActiveNetworkMetered && restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
            }
            if (notAllowedInBackground) allowDownload = false
        }

        // coverId remembers a usable cached row to fall back on. refreshCoverId is the row a new
        // download should overwrite; zero means a new row is inserted.
        val db = openDatabase(app)
        val now = System.currentTimeMillis()
        var coverId = 0L
        var refreshCoverId = 0L
        if (db != null && download) {
            val where = "album=? AND artist=?"
            val whereArgs = arrayOf(nullToEmpty(md.album), nullToEmpty(md.artist))
            val c = db.query("covers", arrayOf("_id", "added", "_id"), where, whereArgs,
                null, null, null
            )
            try {
                if (c.moveToFirst()) {
                    coverId = c.getLong(0)
                    // A cover older than a week gets refreshed when downloading is allowed
                    if (now - c.getLong(1) >= 7*24*60*60*1000L && allowDownload) {
                        refreshCoverId = c.getLong(2)
                    } else {
                        loadCachedBitmap(app, coverId)?.let { return it }

                        // The row exists but its file is missing or could not be decoded, so the
                        // row is dropped and the code goes on to download.
                        coverId = 0
                        db.delete("covers", where, whereArgs)
                    }
                }
            } catch (e: SQLException) {
                e.printStackTrace()
                coverId = 0
            } finally { c.close() }
        }

        if (allowDownload && !md.skipArtDownload && md.artist != null) {
            // The first query uses the album when known. The second drops the album, which
            // switches fetchArtUrl to an album search on artist plus title. The last searches for
            // the artist alone.
            var url = fetchArtUrl(md.album, md.artist!!, md.title)
            if (url == null && md.album != null)
                url = fetchArtUrl(null, md.artist!!, md.title)

            if (url == null && md.title != null)
                url = fetchArtUrl(null, md.artist!!, null)

            if (url != null) {
                // The whole image is buffered in memory. On an I/O error or out of memory the
                // method returns null at once, without falling back to an older cached file.
                val coverData = try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.inputStream.use {
                        val buf = ByteArrayOutputStream(3 * 1024 * 1024)
                        it.copyTo(buf)
                        buf.toByteArray()
                    }
                } catch (e: OutOfMemoryError) { return null }
                catch (e: IOException) { e.printStackTrace(); return null }

                if (db != null) {
                    val cv = contentValuesOf(
                        "album" to nullToEmpty(md.album),
                        "artist" to nullToEmpty(md.artist),
                        "added" to now
                    )
                    // insert returns the new row id, and the file below is named after it. For a
                    // refresh, the existing id keeps its file name and only the timestamp changes.
                    if (refreshCoverId == 0L)
                        refreshCoverId = db.insert("covers", null, cv)
                    else
                        db.update("covers", cv, "_id=${refreshCoverId}", null)
                    try {
                        val path = coverPath(app, refreshCoverId)
                        // Creates the art directory on first use or after resetDatabase removed
                        // it.
                        getParentPath(path)?.let { File(it).mkdirs() }
                        FileOutputStream(path).use { it.write(coverData) }
                    } catch (e: IOException) { e.printStackTrace() }
                }

                try {
                    return decodeBitmap(coverData).run {
                        // Only the freshly downloaded image honours scaleToScreen; cached images
                        // are always scaled in loadCachedBitmap.
                        if (scaleToScreen) scaleToScreen(app, this) else this
                    }
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }
                return null
            }
        }

        // Reached when no download happened or no URL was found, so a stale cover is still better
        // than nothing.
        if (coverId != 0L)
            return loadCachedBitmap(app, coverId)

        return null
    }

    /**
     * Runs getAlbumArt on a background task named "Download album art" and passes its result to
     * onResult. The returned Cancelable lets the caller abandon the request.
     */
    fun downloadAlbumArt(app: App, md: MusicPlaybackController.TrackInfo, download: Boolean, scaleToScreen: Boolean,
                         onResult: (Bitmap?) -> Unit) : Cancelable =
        createAsyncTask({
            getAlbumArt(app, md, download, scaleToScreen)
        }, threadName = "Download album art", onPostExecute = onResult)

    private fun loadCachedBitmap(app: App, coverId: Long) : Bitmap? {
        try {
            // decodeFile gives null for a missing or unreadable file, and scaleToScreen passes
            // that null straight through.
            return scaleToScreen(app, BitmapFactory.decodeFile(coverPath(app, coverId)))
        } catch (e: OutOfMemoryError) { e.printStackTrace() }
        return null
    }

    /**
     * Halves the bitmap while both sides are at least twice the screen's short side. Example: with
     * a short side of 1080, a 4000x3000 image becomes 2000x1500 and then stops, because 1500 <
     * 2160. Each replaced bitmap is recycled, including the caller's input, so the caller must use
     * only the returned one.
     */
    fun scaleToScreen(ctx: Context, bmp: Bitmap?): Bitmap? {
        if (bmp == null) return bmp
        var result = bmp
        val dm = ctx.resources.displayMetrics
        val shortSide = minOf(dm.widthPixels, dm.heightPixels)
        while (true) {
            if (result!!.width >= shortSide * 2 && result.height >= shortSide * 2) {
                result = try {
                    val scaled = Bitmap.createScaledBitmap(result, result.width / 2, result.height / 2, true)
                    result.recycle()
                    scaled ?: return null
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    result.recycle()
                    return null
                }
            } else
                break
        }
        return result
    }

    private fun decodeBitmap(coverData: ByteArray): Bitmap =
        BitmapFactory.decodeByteArray(coverData, 0, coverData.size)

    /**
     * Schema version 2. The database lives in album_art.db under the app data path.
     */
    private class CoverDbHelper(private val app: App, name: String) :
        SQLiteOpenHelper(app, name, null, 2) {

        override fun onCreate(db: SQLiteDatabase) {
            val sql = "CREATE TABLE covers(_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, added INTEGER)"
            try {
                db.execSQL(sql)
            } catch (e: SQLException) { e.printStackTrace() }
        }

        override fun onOpen(db: SQLiteDatabase) {
            // 70*24*60*60*1000 = 6,048,000,000 ms. Rows added before that cutoff lose both their
            // file and their row.
            val deleteTime = System.currentTimeMillis() - 70*24*60*60*1000L

            val storedIDs = mutableSetOf<String>()
            db.query("covers", arrayOf("_id", "added"),
                null, null, null, null, null).use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val date = c.getLong(1)
                    if (date < deleteTime) {
                        File(coverPath(app, id)).delete()
                        db.delete("covers", "_id=$id", null)
                    } else
                        storedIDs.add("$id")
                }
            }

            // Any file in the art directory whose name is not a surviving row id is removed. This
            // catches files left by rows deleted elsewhere.
            artDirectory(app).listFiles()?.forEach {
                if (it.name in storedIDs) return@forEach
                it.delete()
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any upgrade to version 2 discards all cached rows; their files are then removed as
            // orphans by onOpen.
            if (newVersion == 2) {
                db.execSQL("DROP TABLE IF EXISTS covers")
                onCreate(db)
            }
        }

        // Closes the helper before deleting the database file so it can reopen from scratch, and
        // clears the image directory to match the now-empty table.
        fun resetDatabase() {
            close()
            try {
                SQLiteDatabase.deleteDatabase(File(app.dataPath() + "album_art.db"))
            } catch (e: NullPointerException) { e.printStackTrace() }
            artDirectory(app).deleteRecursively()
        }
    }

    /**
     * A higher index means a larger image. Sizes not listed get -1, which still beats the starting
     * bestSize of -2.
     */
    private val imageSizes = arrayOf("medium", "large", "extralarge", "mega")

    private fun fetchArtUrl(album: String?, artist: String, title: String?): String? {
        // Cuts the artist name at the first "featuring", or else at the first "ft.", searching the
        // toLowerCaseRoot form. Text before the marker is kept as is, including any trailing
        // space.
        val artistName = artist.toLowerCaseRoot().indexOf("featuring").let {
            if (it == -1) artist.toLowerCaseRoot().indexOf("ft.") else it
        }.let { featuredIndex ->
            if (featuredIndex == -1)
                artist
            else
                artist.substring(0, featuredIndex)
        }
        // HTTPS only from API 24 (N) upward; older versions query over plain HTTP.
        var proto = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "https" else "http"
        val url = buildString {
            append("$proto://ws.audioscrobbler.com/2.0/?api_key=")
            append("YOUR_LASTFM_API_KEY")
            append("&format=json")
            append("&method=")
            // An album gives an exact album lookup. Without one, a title gives an album search on
            // "artist title". With neither, an artist search is limited to one result.
            when {
                album != null -> {
                    append("album.getinfo")
                    append("&album=")
                    append(Uri.encode(album))
                    append("&artist=")
                    append(Uri.encode(artistName))
                }
                title != null -> {
                    append("album.search")
                    append("&album=")
                    append(Uri.encode("$artistName $title"))
                }
                else -> {
                    append("artist.search")
                    append("&limit=1")
                    append("&artist=")
                    append(Uri.encode(artistName))
                }
            }
        }

        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            val json = conn.inputStream.use {
                it.readAsString()
            }
            val root = JSONObject(json)
            // Whichever branch runs, entry must hold an "image" array. A missing key throws, which
            // is caught below and yields null.
            val entry = when {
                album != null -> root.optJSONObject("album") ?: run {
                    App.log("No album found")
                    return null
                }
                title != null -> {
                    val res = root.getJSONObject("results")
                    val matches = res.optFirstObject("albummatches") ?: run {
                        App.log("No artist matches")
                        return null
                    }
                    matches.optFirstObject("album") ?: run {
                        App.log("No artist found")
                        return null
                    }
                }
                else -> {
                    val res = root.getJSONObject("results")
                    val matches = res.optFirstObject("artistmatches") ?: run {
                        App.log("No artist matches")
                        return null
                    }
                    matches.optFirstObject("artist") ?: run {
                        App.log("No artist found")
                        return null
                    }
                }
            }

            val imgs = entry.getJSONArray("image")
            var bestSize = -2
            var result : String? = null
            // Walks the images from last to first and keeps only strictly larger sizes, so of two
            // equal sizes the later one wins. Example: medium, large, large picks the last large.
            for (i in imgs.length() - 1 downTo 0) {
                val v = imgs.getJSONObject(i)
                val size = imageSizes.indexOf(v.optString("size"))
                if (size > bestSize) {
                    val imgUrl = v.optString("#text")?.takeIf {
                        // Skip the placeholder image
                        "2a96cbd8b46e442fc41c2b86b821562f.png" !in it
                    }
                    if (!imgUrl.isNullOrEmpty()) {
                        bestSize = size
                        result = imgUrl
                    }
                }
            }
            return result
        } catch (e: Exception) { e.printStackTrace() }
        return null
    }

    /**
     * Results may hold a single object or an array of them. This returns the first object either
     * way, and null for a missing key, an empty array or a null receiver.
     */
    private fun JSONObject?.optFirstObject(name: String) : JSONObject? {
        val v = this?.opt(name)
        if (v is JSONArray) {
            if (v.length() > 0)
                return v.optJSONObject(0)
        } else
            return v as? JSONObject

        return null
    }
}
