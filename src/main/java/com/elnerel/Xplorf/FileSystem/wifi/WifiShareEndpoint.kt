/*
 * Each constant overrides only the handlers for the HTTP methods it serves, and the base handlers
 * return null for the rest. GET handlers receive the server and reach the app through it, while
 * PUT, POST and DELETE handlers receive the app directly. The file or folder path is always the
 * URI path, and query parameters carry any other arguments. Replies are a JSONObject, or a stream
 * wrapped in a ResponseBody, which gets extra headers through WifiResponses.WithHeaders for icons
 * and APKs. Missing input is reported by throwing IOException or FileNotFoundException, not by an
 * error reply.
 */
package com.elnerel.Xplorf.FileSystem.wifi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.AppFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import com.elnerel.Xplorf.entry.ApkFile
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.VolumeEntry
import com.elnerel.Xplorf.utils.HttpServer.Headers
import com.selrevan.util.pathNotNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Commands of the Wi-Fi share server, named by the "cmd" query parameter; PLAIN (no command)
 * reads and writes files by their path. Commands declared before PLAIN need the share password.
 * Listings are JSON objects with a "files" array, each item tagged with its kind (0 volume,
 * 1 folder, 2 file, 3 apps folder, 4 app) and written by the entry serializers.
 */
enum class WifiShareEndpoint(val path: String?) {
	/**
	 * The reply is true for a file or a folder at the URI path.
	 */
	EXISTS("exists") {
		override fun handleGet(server: WifiShareServer, uri: Uri, headers: Headers?): Any =
			JSONObject().put("exists", File(uri.pathNotNull).exists())
	},
	NEW_DIR("new_dir") {
		// mkdir creates only the last path element, so the result is false when the parent is
		// missing or the folder already exists.
		override fun handlePut(app: App, uri: Uri): Any = result(File(uri.pathNotNull).mkdir())
	},
	LIST_ROOT("list_root") {
		// Each volume is written as kind 0, then one kind-3 item with no other fields is appended
		// as the apps folder.
		override fun handleGet(server: WifiShareServer, uri: Uri, headers: Headers?): Any {
			val files = JSONArray()
			val fs = server.app.localFileSystem
			for (v in LocalFileSystem2.volumes) {
				val js = JSONObject().put(KIND, 0)
				WifiVolume.serializer.writeJson(VolumeEntry(fs, v, 0L), js, false)
				files.put(js)
			}
			files.put(JSONObject().put(KIND, 3))
			return JSONObject().put("files", files)
		}
	},
	LIST("list") {
		override fun handleGet(server: WifiShareServer, uri: Uri, headers: Headers?): Any {
			val path = uri.pathNotNull
			// The file system is chosen by the path, and a DirEntry set to that path is the parent
			// whose children are listed.
			val fs = LocalFileSystem2.fileSystemFor(path)
			val de = DirEntry(fs)
			de.setPath(path)
			val files = JSONArray()
			for (le in fs.listChildren(BaseFileSystem.DirListing(de))) {
				val js = JSONObject()
				// Every child that isn't a DirEntry is written as a file, kind 2.
				if (le is DirEntry) {
					js.put(KIND, 1)
					WifiDirectory.serializer.writeJson(le, js, false)
				} else {
					js.put(KIND, 2)
					WifiFile.serializer.writeJson(le, js, false)
				}
				files.put(js)
			}
			return JSONObject().put("files", files)
		}
	},
	RENAME("rename") {
		// The new name is the first parameter under the key the client sends it with
		override fun handlePut(app: App, uri: Uri): Any {
			// When several values are given, only the first is used; with none, the request fails
			// with IOException.
			val newName = uri.getQueryParameters(NAME_KEY).firstOrNull() ?: throw IOException("No name")
			val f = File(uri.pathNotNull)
			// The new name is resolved in the same parent folder, so only the name changes; a
			// failed renameTo gives false, not an exception.
			return result(f.renameTo(File(f.parentFile, newName)))
		}
	},
	DELETE("delete") {
		// deleteRecursively removes a folder with its content; it gives false if any part could
		// not be deleted, and the parts already removed stay removed.
		override fun handleDelete(app: App, uri: Uri): Any = result(File(uri.pathNotNull).deleteRecursively())
	},
	LIST_APPS("list_apps") {
		override fun handleGet(server: WifiShareServer, uri: Uri, headers: Headers?): Any {
			val fs = AppFileSystem(server.app)
			val files = JSONArray()
			for (le in fs.listChildren(BaseFileSystem.DirListing(DirEntry(fs)))) {
				// Entries that aren't ApkFile are left out of the listing.
				if (le !is ApkFile) continue
				val js = JSONObject().put(KIND, 4)
				AppPackageEntry.serializer.writeJson(le, js, false)
				files.put(js)
			}
			return JSONObject().put("files", files)
		}
	},
	APP_ICON("app_icon") {
		override fun handleGet(server: WifiShareServer, uri: Uri, headers: Headers?): Any {
			val d = server.app.packageManager.getApplicationIcon(packageOf(uri))
			// Drawables without an intrinsic size report -1; for example, -1 by -1 becomes a 1 by
			// 1 bitmap, so createBitmap always gets positive sizes.
			val w = d.intrinsicWidth.coerceAtLeast(1)
			val h = d.intrinsicHeight.coerceAtLeast(1)
			val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
			d.setBounds(0, 0, w, h)
			d.draw(Canvas(bm))
			// PNG is lossless, so the quality value has no effect; the whole image is encoded in
			// memory and then served from the byte array.
			val bytes = ByteArrayOutputStream().also { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
			return WifiResponses.WithHeaders(bytes.inputStream(), Headers("Content-Type", "image/png"))
		}
	},
	GET_APK("get_apk") {
		override fun handleGet(server: WifiShareServer, uri: Uri, headers: Headers?): Any {
			// The reply streams the app's base APK, found at sourceDir.
			val ai = server.app.packageManager.getApplicationInfo(packageOf(uri), 0)
			return WifiResponses.WithHeaders(FileInputStream(ai.sourceDir), Headers("Content-Type", "application/vnd.android.package-archive"))
		}
	},
	PLAIN(null) {
		// File content, from the "offs" parameter on
		override fun handleGet(server: WifiShareServer, uri: Uri, headers: Headers?): Any {
			val f = File(uri.pathNotNull)
			// isFile is false both for folders and for missing paths, and both give
			// FileNotFoundException.
			if (!f.isFile) throw FileNotFoundException(f.path)
			val s: InputStream = FileInputStream(f)
			// A missing or non-numeric offs reads from the start; offs=1024 starts the reply at
			// byte 1024.
			uri.getQueryParameter("offs")?.toLongOrNull()?.let { s.skip(it) }
			return WifiShareServer.ResponseBody(s)
		}

		// Uploads the body into the file; "file_date" sets its time
		override fun handlePost(app: App, uri: Uri, body: InputStream, headers: Headers?): Any {
			val f = File(uri.pathNotNull)
			// FileOutputStream creates or truncates the file, and copyTo returns the number of
			// bytes written, which is sent back as the length.
			val len = FileOutputStream(f).use { body.copyTo(it) }
			// The time is set only after use has closed the stream, because writing would change
			// it again; setLastModified takes milliseconds.
			uri.getQueryParameter("file_date")?.toLongOrNull()?.let { f.setLastModified(it) }
			return JSONObject().put("length", len)
		}
	},
	PING("ping") {
		// Lets a client identify the device and the API it speaks.
		override fun handleGet(server: WifiShareServer, uri: Uri, headers: Headers?): Any =
			JSONObject()
				.put("api_version", 1)
				.put("device_uuid", server.app.deviceUuid)
				.put("device_name", WifiShareServer.deviceName)
	};

	/**
	 * The defaults return null for methods that a command doesn't serve.
	 */
	open fun handleGet(server: WifiShareServer, uri: Uri, headers: Headers?): Any? = null

	open fun handlePut(app: App, uri: Uri): Any? = null

	open fun handlePost(app: App, uri: Uri, body: InputStream, headers: Headers?): Any? = null

	open fun handleDelete(app: App, uri: Uri): Any? = null

	companion object {
		// Keys the client reads the kind of an item, a result and a new name under
		private const val KIND = ""
		private const val NAME_KEY = ""

		private fun result(ok: Boolean) = JSONObject().put(KIND, ok)

		/**
		 * A request without the package parameter fails with FileNotFoundException.
		 */
		private fun packageOf(uri: Uri) = uri.getQueryParameter("package") ?: throw FileNotFoundException("No package")
	}
}
