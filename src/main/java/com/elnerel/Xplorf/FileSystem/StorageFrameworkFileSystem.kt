/*
 * Keeps one instance per granted folder in a shared list: initVolume opens one for each persisted
 * tree grant of a volume, and forVolume or findFileSystem return the instance whose root covers a
 * path. Every operation maps an entry's device path to a document uri with docUri, then calls the
 * documents provider through the content resolver. An instance is made only after a persisted read
 * grant for its exact tree uri is found.
 */
package com.elnerel.Xplorf.FileSystem

import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.storage.MountPoint
import com.ralrevel.MimeTypes
import com.selrevan.util.skipFully
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * A folder of a removable volume that the app can reach only through the Storage Access Framework
 * (Android/data and Android/obb since Android 11): once the user granted the folder, its files are
 * listed, read and written through the external storage documents provider. Entries keep their
 * device paths; document ids are made from the volume's uuid and the path inside the volume.
 */
class StorageFrameworkFileSystem private constructor(
	app: App,
	private val mountPath: String,
	private val uuid: String,
	sub: String,
) : BaseFileSystem(app) {

	private val rootPath = "$mountPath/$sub"
	private val treeUri: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "$uuid:$sub")

	override val typeName: String get() = "StorageFramework"

	override val scheme: String get() = "file"

	private val resolver get() = app.contentResolver

	/**
	 * Drops the mount prefix so the document id is relative to the volume: with mountPath
	 * "/storage/ABCD-1234" and uuid "ABCD-1234", "/storage/ABCD-1234/Android/data/x" becomes
	 * "ABCD-1234:Android/data/x".
	 */
	private fun docUri(path: String): Uri =
		DocumentsContract.buildDocumentUriUsingTree(treeUri, uuid + ':' + path.removePrefix("$mountPath/"))

	override fun isWritable(): Boolean = true
	override fun canList(de: DirEntry): Boolean = true
	override fun canDelete(de: DirEntry): Boolean = true
	override fun canCreateDir(de: DirEntry): Boolean = true
	override fun canRename(de: DirEntry): Boolean = true
	override fun canPaste(de: DirEntry): Boolean = true
	/**
	 * Only entries of this same instance, compared by identity, count as movable.
	 */
	override fun canMove(le: ListEntry): Boolean = le.fileSystem === this

	override fun getContentUri(le: ListEntry): Uri = docUri(le.path)

	override fun listDirectory(lister: DirListing) {
		val dir = lister.parentDir.path
		val uri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(docUri(dir)))
		val cols = arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED)
		// The column order fixes the indexes read below: 0 name, 1 mime type, 2 size, 3 last
		// modified. A null cursor lists nothing.
		resolver.query(uri, cols, null, null, null)?.use { c ->
			lister.ensureCapacity(c.count)
			while (c.moveToNext() && !lister.isCancelled) {
				// Rows without a display name are skipped.
				val name = c.getString(0) ?: continue
				val time = c.getLong(3)
				// Only the provider's folder mime type makes a DirEntry; a file's mime type comes
				// from its name, not from column 1.
				val le = if (c.getString(1) == Document.MIME_TYPE_DIR)
					DirEntry(this, time)
				else FileEntry(this).apply {
					setSize(c.getLong(2))
					setTime(time)
					setMimeType(MimeTypes.INSTANCE.mimeForFileName(name))
				}
				lister.addNamedEntry(le, name)
			}
		}
	}

	override fun openInputStreamAt(le: ListEntry, offset: Int): InputStream =
		(resolver.openInputStream(docUri(le.path)) ?: throw FileNotFoundException(le.path)).also {
			it.skipFully(offset.toLong())
		}

	override fun createNewOutputStream(le: ListEntry, newName: String?, length: Long, lastModified: Long?): OutputStream {
		// With no newName, le itself is overwritten. Otherwise an existing child of that name is
		// reused rather than creating a second document, and a missing one is created in le. Mode
		// "wt" truncates old content.
		val uri = if (newName == null) docUri(le.path) else {
			val path = le.childPath(newName)
			if (exists(path)) docUri(path)
			else DocumentsContract.createDocument(resolver, docUri(le.path), MimeTypes.INSTANCE.mimeForFileName(newName) ?: "application/octet-stream", newName)
				?: throw IOException("Can't create $newName")
		}
		return resolver.openOutputStream(uri, "wt") ?: throw IOException("Can't write to ${le.path}")
	}

	override fun createDirectory(parentDir: DirEntry, name: String): DirEntry {
		DocumentsContract.createDocument(resolver, docUri(parentDir.path), Document.MIME_TYPE_DIR, name)
			?: throw IOException("Can't create folder $name")
		// The uri returned by the provider is only checked for null; the entry's path is built
		// from name.
		return DirEntry(this, System.currentTimeMillis()).also { it.setPath(parentDir.childPath(name)) }
	}

	/**
	 * Any failure of the query counts as not existing.
	 */
	private fun exists(path: String): Boolean = try {
		resolver.query(docUri(path), arrayOf(Document.COLUMN_DOCUMENT_ID), null, null, null)?.use { it.count > 0 } ?: false
	} catch (e: Exception) {
		false
	}

	override fun exists2(parentDir: DirEntry, name: String): Boolean = exists(parentDir.childPath(name))

	/**
	 * apply plays no part; the document is removed through the provider.
	 */
	override fun delete2(le: ListEntry, apply: Boolean): Boolean = DocumentsContract.deleteDocument(resolver, docUri(le.path))

	override fun renameEntry(le: ListEntry, newName: String): Boolean {
		// A null uri from the provider means the rename failed; le.name changes only on success.
		DocumentsContract.renameDocument(resolver, docUri(le.path), newName) ?: return false
		le.name = newName
		return true
	}

	companion object {
		private const val AUTHORITY = "com.android.externalstorage.documents"

		private val fileSystems = ArrayList<StorageFrameworkFileSystem>()

		/** The file system of the granted folder that holds path, if any. */
		@JvmStatic
		fun findFileSystem(path: String): StorageFrameworkFileSystem? = synchronized(fileSystems) {
			// Matching on rootPath plus '/' keeps ".../Android/database" from matching the root
			// ".../Android/data".
			fileSystems.firstOrNull { path == it.rootPath || path.startsWith(it.rootPath + "/") }
		}

		/** The file system for folder sub of the volume mounted at mount, when the user has granted it. */
		@JvmStatic
		fun forVolume(app: App, mount: String, sub: String): StorageFrameworkFileSystem? {
			findFileSystem("$mount/$sub")?.let { return it }
			val uuid = app.findMountPoint(mount)?.uuid ?: return null
			return open(app, mount, uuid, sub)
		}

		private fun open(app: App, mount: String, uuid: String, sub: String): StorageFrameworkFileSystem? {
			findFileSystem("$mount/$sub")?.let { return it }
			val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "$uuid:$sub")
			// Without a persisted read grant on this exact tree uri, no instance is made.
			if (app.contentResolver.persistedUriPermissions.none { it.uri == tree && it.isReadPermission })
				return null
			return StorageFrameworkFileSystem(app, mount, uuid, sub).also {
				synchronized(fileSystems) { fileSystems += it }
			}
		}

		/** Sets up the file systems of the folders of volume mp that the user granted earlier. */
		@JvmStatic
		fun initVolume(app: App, mp: MountPoint) {
			val uuid = mp.uuid ?: return
			for (p in app.contentResolver.persistedUriPermissions) {
				if (p.uri.authority != AUTHORITY || !DocumentsContract.isTreeUri(p.uri)) continue
				val id = DocumentsContract.getTreeDocumentId(p.uri)
				// Takes only ids of this volume with a non-empty folder after "uuid:";
				// "ABCD-1234:Android/obb" gives sub "Android/obb".
				if (id.length > uuid.length + 1 && id.startsWith("$uuid:"))
					open(app, mp.mountPath, uuid, id.substring(uuid.length + 1))
			}
		}
	}
}
