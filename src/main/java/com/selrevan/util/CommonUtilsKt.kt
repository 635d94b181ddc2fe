/*
 * Shared top-level helpers for path and file-name parsing, ContentResolver lookups that return
 * null or a fallback instead of throwing, view visibility and text-span tweaks, size and duration
 * formatting, stream read and skip loops, and Base64, hex and JSON conversion. The shared state is
 * backgroundExecutor and mainHandler. postDelayedCancellable, postDelayedOnUi and
 * removeUiCallbacks all post to or remove from that single main-looper Handler, so a runnable
 * posted by one can be removed by another. The query helpers build on q, formatSize on
 * formatWithUnit, and openStreamFromPosition on skipFully. The JvmName annotation makes Java
 * callers see all of these as static methods of CommonUtilsKt.
 */
@file:JvmName("CommonUtilsKt")

package com.selrevan.util

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.OpenableColumns
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.ralrevel.MimeTypes
import com.elnerel.Xplorf.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import org.json.JSONArray
import org.json.JSONObject

import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Four core threads, at most ten, with idle extra threads ending after 30 seconds. Threads beyond
 * the core four start only once the 64-slot queue is full, and with ten threads busy and a full
 * queue the default policy throws RejectedExecutionException.
 */
val backgroundExecutor: AbstractExecutorService = ThreadPoolExecutor(4, 10, 30, TimeUnit.SECONDS,
    LinkedBlockingQueue<Runnable>(64), AsyncThreadFactory)

val mainHandler = Handler(Looper.getMainLooper())

/**
 * Locale.ROOT keeps case mapping independent of the device language, so results stay stable for
 * identifiers and extensions.
 */
fun String.toUpperCaseRoot(): String = toUpperCase(Locale.ROOT)

fun String.toLowerCaseRoot(): String = toLowerCase(Locale.ROOT)

fun beforeLastDot(fileName: String): String = fileName.substringBeforeLast('.')
fun afterLastSlash(fileName: String): String = fileName.substringAfterLast('/')

// Part of path before last '/', or null if there is none.
fun getParentPath(fileName: String): String? {
    val i = fileName.lastIndexOf('/')
    // For "a/b/c.txt" this gives "a/b". For "/c.txt" it gives an empty string, not null.
    return if (i == -1) null else fileName.substring(0, i)
}

// Extension after last '.' that is not followed by '/', or null.
fun fileExtension(fileName: String): String? {
    val dot = fileName.lastIndexOf('.')
    val slash = fileName.lastIndexOf('/')
    // The dot must come after the last slash, so "dir.v2/file" yields null and "a/b.TXT" yields
    // "TXT".
    return if (dot != -1 && dot > slash) fileName.substring(dot + 1) else null
}

fun fileExtensionLowerCase(name: String): String? = fileExtension(name)?.toLowerCaseRoot()

val Uri.hostNotNull: String get() = host ?: ""
val Uri.pathNotNull: String get() = path ?: ""
/**
 * A Uri with no scheme at all is also treated as a plain file path.
 */
val Uri.isFileScheme: Boolean get() = scheme == null || scheme == ContentResolver.SCHEME_FILE
val Uri.hostPort: String get() {
    val host = hostNotNull
    // Uri reports -1 when no port is present, so "host:8080" is produced only for an explicit
    // port.
    return if (port != -1) "$host:$port" else host
}
fun Uri.openConnection(): HttpURLConnection {
    val url = URL(toString())
    // The cast throws ClassCastException for URLs whose connection is not HTTP-based.
    return url.openConnection() as HttpURLConnection
}

fun File.openStreamFromPosition(pos: Long): FileInputStream {
    val s = FileInputStream(this)
    // If the file is shorter than pos, skipFully throws EOFException.
    s.skipFully(pos)
    return s
}

val View.isVisible get() = visibility == View.VISIBLE

fun getApplicationMime(ext: String?): String {
    val e = if (ext != null) ext.toLowerCaseRoot() else "*"
    return "application/$e"

}

fun View.setGone() { visibility = View.GONE }
fun View.setInvisible() { visibility = View.INVISIBLE }
fun View.setVisible() { visibility = View.VISIBLE }
/**
 * GONE frees the layout space, while setVisible(Boolean) below uses INVISIBLE, which keeps it.
 */
fun View.setVisibleNotGone(show: Boolean) { visibility = if (show) View.VISIBLE else View.GONE }
fun View.setVisible(show: Boolean) { visibility = if (show) View.VISIBLE else View.INVISIBLE }

fun TextView.setTextOrHideIfEmpty(s: CharSequence?) {
    text = s
    // Null and empty text both hide the view entirely.
    setVisibleNotGone(!s.isNullOrEmpty())
}

@Suppress("UNCHECKED_CAST")
fun <T: View> View.find(res: Int): T = findViewById<View>(res) as T
fun View.findText(id: Int): TextView = find(id)
fun View.findView(res: Int): View = findViewById<View>(res)

inline fun Context.dpToPx(dp: Float): Int {
    // Scales by horizontal dpi over the 160 baseline: with xdpi 320, 8dp gives 16px, rounded to
    // the nearest integer.
    return (dp * (resources.displayMetrics.xdpi / 160)).roundToInt()
}

inline fun Context.dpToPxF(dp: Float): Float = dpToPx(dp).toFloat()
fun Context.dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // Only this callback is forwarded, receiving the whole current text as a String after
        // every edit.
        override fun afterTextChanged(s: Editable) {
            afterTextChanged.invoke(s.toString())
        }
    })
}

inline fun Closeable.closeSliently() {
    try {
        // Any Exception thrown by close is discarded.
        close()
    } catch (e: Exception) {
    }
}

fun ContentResolver.q(uri: Uri, projection: Array<String>? = null, selection: String? = null,
                      selectionArgs: Array<String>? = null): Cursor? =
    query(uri, projection, selection, selectionArgs, null)

fun ContentResolver.getDisplayName(uri: Uri): String? = try {
    // use closes the cursor even if reading throws. A null cursor or an empty result gives null.
    q(uri, arrayOf(OpenableColumns.DISPLAY_NAME))?.use { c ->
        if (c.moveToFirst()) c.getString(0) else null
    }
} catch (e: Exception) {
    null
}

fun querySize(cr: ContentResolver, uri: Uri): Long? = try {
    // Reads the "_size" column of the first row. A missing row, a null cursor or any exception
    // gives null.
    cr.q(uri, arrayOf("_size"))?.use { c ->
        if (c.moveToFirst()) c.getLong(0) else null
    }
} catch (e: Exception) {
    null
}

// Column holds seconds, result is in milliseconds.
fun queryModifiedTime(cr: ContentResolver, uri: Uri): Long? = try {
    cr.q(uri, arrayOf("date_modified"))?.use { c ->
        if (c.moveToFirst()) c.getLong(0) * 1000 else null
    }
} catch (e: Exception) {
    null
}

// Display name of content; falls back to last path segment, adding extension derived from mime type.
fun queryDisplayName(cr: ContentResolver, uri: Uri): String {
    var name: String? = try {
        cr.q(uri, arrayOf("_display_name"))?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }
    // When the query yields nothing usable, the last path segment is tried. If that segment lacks
    // an extension, one looked up from the content's MIME type is appended when the lookup returns
    // one.
    if (name.isNullOrEmpty()) {
        name = uri.lastPathSegment
        if (name == null || fileExtension(name) == null) {
            val ext = MimeTypes.INSTANCE.extensionForMime(cr.getType(uri))
            if (ext != null)
                name += ".$ext"
        }
    }
    return name ?: ""
}

inline fun Context.getColorCompat(@ColorRes id: Int) = ContextCompat.getColor(this, id)
inline fun Context.getDrawableCompat(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

fun CharSequence.setErrorColor(ctx: Context): SpannableString = colorize(ctx, R.color.error)

fun CharSequence.colorize(ctx: Context, @ColorRes color: Int): SpannableString {
    val ss = SpannableString(this)
    val colorSpan = ForegroundColorSpan(ctx.getColorCompat(color))
    // The span covers the whole text with flags 0.
    ss.setSpan(colorSpan, 0, ss.length, 0)
    return ss
}

fun SpannableStringBuilder.appendWithSpan(text: CharSequence, spanCreator: () -> Any) {
    // Start is captured before appending, so the span covers only the newly added text and not
    // earlier content.
    val start = length
    append(text)
    setSpan(spanCreator(), start, length, 0)
}

fun SpannableStringBuilder.appendWithBold(text: CharSequence) {
    appendWithSpan(text, BoldSpanCreator)
}

fun withRelativeSize(text: CharSequence, size: Float): CharSequence {
    // An existing SpannableString is modified in place and returned. Any other CharSequence is
    // copied first.
    return (text as? SpannableString ?: SpannableString(text)).apply {
        setSpan(AlphaSpan(size), 0, text.length, 0)
    }
}

/**
 * Negative values print in 64-bit two's complement, so -1 gives sixteen 'f' digits.
 */
fun Number.toHex(): String = java.lang.Long.toHexString(toLong())

fun ByteArray.toHexString(upperCase: Boolean = false): String {
    val sb = StringBuilder(size * 2)
    val format = "%02${if (upperCase) 'X' else 'x'}"
    for (b in this)
        // Masking with 0xff makes negative bytes print as two digits, so -1 gives "ff" rather than
        // a sign-extended value.
        sb.append(String.format(Locale.US, format, b.toInt() and 0xff))
    return sb.toString()
}

@Suppress("UNCHECKED_CAST")
fun <T> JSONArray.toList(): List<T> {
    val result = ArrayList<T>(length())
    for (i in 0 until length())
        // Elements are cast without conversion, so JSONObject.NULL entries stay as that object.
        result.add(get(i) as T)
    return result
}

/**
 * There is no synchronization, so only use this where a single thread reads the value.
 */
inline fun <T> lazyNone(noinline initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

private val SIZE_UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

private inline fun Float.divBy1024(): Float = this / 1024f

private fun formatWithUnit(format: String, value: Float, unit: String): String {
    var s = String.format(Locale.US, format, value)
    val dp = s.indexOf('.')
    if (dp != -1) {
        // Output longer than five characters is cut to five, or to just past the dot when the
        // integer part is longer. A short result whose decimals are all zeros loses them, so "1.0"
        // becomes "1".
        if (s.length > 5) {
            val max = max(5, dp + 1)
            s = s.substring(0, max)
        } else if (s.subSequence(dp + 1, s.length).all { it == '0' }) {
            s = s.substring(0, dp)
        }
    }
    return "$s$unit"
}

fun Long.formatSize(compact: Boolean): String {
    if (this == 0L) return "0B"
    var fValue = toFloat()
    var unitIndex = 0
    // Division is by 1024 but the step-up threshold is 1000, so values never show four integer
    // digits unless the unit is already TB. For example, 1000 gives 0.9765625 KB, which formats as
    // "0.98KB", or as "1KB" when compact.
    while (fValue >= 1000 && unitIndex != SIZE_UNITS.lastIndex) {
        fValue = fValue.divBy1024()
        unitIndex++
    }
    val format = when {
        // Whole bytes get no decimals, values under 10 get one or two decimals, and larger values
        // get zero or one. For example, 1536000 divides twice to 1.4648 and gives "1.46MB".
        unitIndex == 0 -> "%.0f"
        fValue < 10f -> if (compact) "%.1f" else "%.2f"
        compact -> "%.0f"
        else ->
            "%.1f"
    }
    return formatWithUnit(format, fValue, SIZE_UNITS[unitIndex])
}

// Formats milliseconds as h:mm:ss, or m:ss if there are no hours and omitHours is set.
fun formatTimeLength(ms: Int, omitHours: Boolean = true): String {
    val totalSec = ms / 1000
    val sec = totalSec % 60
    val totalMin = totalSec / 60
    val min = totalMin % 60
    // 3725000 ms gives 3725 s, then 5 s, 62 min, 2 min and 1 h, which formats as "1:02:05".
    val hours = totalMin / 60
    return if (hours == 0 && omitHours)
        String.format(Locale.US, "%d:%02d", min, sec)
    else
        String.format(Locale.US, "%d:%02d:%02d", hours, min, sec)
}

// Scales size down to fit into given bounds, keeping aspect ratio.
fun fitToSize(w: Int, h: Int, maxW: Int, maxH: Int): Pair<Int, Int> {
    if (w <= maxW && h <= maxH)
        return w to h
    val ratio = h.toFloat() / w
    var rw = maxW
    var rh = maxH
    // The bound whose ratio is tighter decides which side is reduced. For example, 400x200 into
    // 100x100 has ratio 0.5, which is not above 1, so the height becomes 100*0.5 and the result is
    // 100x50. max(1, ...) stops a side from reaching 0.
    if (maxH.toFloat() / maxW < ratio)
        rw = max(1, (maxH / ratio).toInt())
    else
        rh = max(1, (maxW * ratio).toInt())
    return rw to rh
}

fun JSONObject.getStringOrNull(key: String): String? = when (val v = opt(key)) {
    is String -> v
    // JSON null maps to Kotlin null, while numbers and booleans are returned in their toString
    // form.
    JSONObject.NULL -> null
    null -> null
    else -> v.toString()
}

inline fun jsonObjectOf(vararg params: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    // In org.json, putting a null value removes the key, so null pairs leave no entry.
    params.forEach { o.put(it.first, it.second) }
    return o
}

inline fun jsonArrayOf(vararg params: Any?): JSONArray {
    val a = JSONArray()
    params.forEach { a.put(it) }
    return a
}

/**
 * The infix and binds tighter than !=, so this is true when any bit of flag is set.
 */
inline fun Int.hasFlag(flag: Int) = this and flag != 0

fun postDelayedCancellable(delay: Int = 0, body: () -> Unit): Cancelable {
    class CancellableRunnable : Runnable, Cancelable {
        /**
         * Read by isCancelled. cancel also removes the runnable from mainHandler, so it does not
         * fire if it has not run yet.
         */
        private var cancelled = false
        override fun isCancelled() = cancelled
        override fun cancel() {
            cancelled = true
            removeUiCallbacks(this)
        }

        override fun run() = body()
    }
    return CancellableRunnable().also {
        // A delay of 0 still runs later on the main looper, never synchronously.
        mainHandler.postDelayed(it, delay.toLong())
    }
}

fun postDelayedOnUi(delay: Int, runnable: Runnable) {
    mainHandler.postDelayed(runnable, delay.toLong())
}

fun removeUiCallbacks(runnable: Runnable) {
    mainHandler.removeCallbacks(runnable)
}

/**
 * A null or empty message falls back to the simple class name, such as "IOException".
 */
val Throwable.messageOrClassName: String get() = message?.takeIf { it.isNotEmpty() } ?: javaClass.simpleName

@Throws(IOException::class)
fun InputStream.readAsString(charset: String? = null): String = use {
    // A null charset means UTF-8, and an unknown name throws from Charset.forName. use closes this
    // stream after reading.
    val cs = Charset.forName(charset ?: "UTF-8")
    InputStreamReader(this, cs).readText()
}

fun OutputStream.writeAndClose(s: String) {
    writeAndClose(s.toByteArray())
}

fun OutputStream.writeAndClose(buf: ByteArray) {
    // use closes the stream even when write throws.
    use { it.write(buf) }
}

fun InputStream.readFully(dst: ByteArray) {
    readFully(dst, 0, dst.size)
}

fun InputStream.readFully(dst: ByteArray, offset: Int, length: Int) {
    var off = offset
    var len = length
    while (len > 0) {
        val read = read(dst, off, len)
        if (read < 0)
            // A negative read means the stream ended before length bytes arrived.
            throw EOFException()
        off += read
        len -= read
    }
}

@Throws(IOException::class)
fun InputStream.skipFully(n: Int) {
    skipFully(n.toLong())
}

@Throws(IOException::class)
fun InputStream.skipFully(n: Long) {
    var left = n
    while (left > 0L) {
        val skip = skip(left)
        // skip can return 0 without reaching the end, but this treats 0 as end of stream and
        // throws EOFException.
        if (skip <= 0L)
            throw EOFException()
        left -= skip
    }
}

@Throws(OutOfMemoryError::class)
fun rotateBitmap(bm: Bitmap, degrees: Int): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(degrees.toFloat())
    val bm1 = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, false)
    // createBitmap can return the source itself, for example for a 0 degree rotation, so recycling
    // only a replaced source keeps the result usable. Callers must not use bm afterwards unless it
    // was returned.
    if (bm1 !== bm)
        bm.recycle()
    return bm1
}

fun String.decodeBase64(urlSafe: Boolean = false): ByteArray =
    Base64.decode(this, if (urlSafe) Base64.URL_SAFE else 0)

fun String.toBase64(pad: Boolean = false, wrap: Boolean = false, urlSafe: Boolean = false): String =
    toByteArray().toBase64(pad, wrap, urlSafe)

fun ByteArray.toBase64(pad: Boolean = false, wrap: Boolean = false, urlSafe: Boolean = false): String {
    // The defaults set NO_PADDING and NO_WRAP, giving one unpadded line, while decodeBase64 uses
    // flags 0 and accepts padded input.
    val flags = (if (pad) 0 else Base64.NO_PADDING) or
            (if (wrap) 0 else Base64.NO_WRAP) or
            (if (urlSafe) Base64.URL_SAFE else 0)
    return Base64.encodeToString(this, flags)
}

// XORs each character with given value.
fun String.simpleTransform(mask: Int): String {
    val cs = toCharArray()
    for (i in cs.indices)
        // Applying the same mask a second time restores the original string. Each result is
        // truncated to a 16-bit char.
        cs[i] = (cs[i].toInt() xor mask).toChar()
    return String(cs)
}

fun CoroutineContext.asCancelStatus(): CancelStatus {
    val context = this
    return object : CancelStatus {
        /**
         * Reports cancellation whenever the context's Job is no longer active.
         */
        override fun isCancelled() = !context.isActive
    }
}

fun CoroutineScope.asCancelStatus(): CancelStatus = coroutineContext.asCancelStatus()

inline fun <T> createAsyncTask(
        noinline doInBackground: (CancelStatus) -> T,
        noinline onCancelled: (() -> Unit)? = null,
        noinline onError: ((Exception) -> Unit)? = null,
        noinline onDone: ((CancelStatus) -> Unit)? = null,
        notifyOnUi: Boolean = true,
        threadName: String? = null,
        service: AbstractExecutorService? = null,
        noinline onPostExecute: (T) -> Unit
): BackgroundTask<T> = BackgroundTask(doInBackground, onCancelled, onError, onDone, notifyOnUi, threadName, service,
        onPostExecute)
