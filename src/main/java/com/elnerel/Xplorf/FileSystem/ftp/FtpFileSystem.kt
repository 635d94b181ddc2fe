/*
 * Lists saved FTP and FTPS servers at the root and browses the folders inside each one. At the
 * root, each saved server URI becomes an FtpRoot, followed by an action that adds a server. Deeper
 * down, an entry's server comes from requireServer and its remote path from pathOf. Listing,
 * mkdir, exists, delete, rename and move run as named commands through runInSession, which hands
 * them the connection. Reads and writes go through the server's own stream methods instead. The
 * companion builds the client for a mode letter and converts times for MFMT.
 */
package com.elnerel.Xplorf.FileSystem.ftp

import android.net.Uri
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.MessageEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerChildEntry
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystemWithSavedServers
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.selrevan.util.getParentPath
import com.selrevan.util.messageOrClassName
import org.apache.commons.net.ProtocolCommandEvent
import org.apache.commons.net.ProtocolCommandListener
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPSClient
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.TimeZone

/**
 * Saved FTP and FTPS servers. The user info of a saved server may start with mode letters
 * ("E" explicit FTPS, "I" implicit FTPS, "a" active mode) before ';'.
 */
class FtpFileSystem(app: App) : ServerFileSystemWithSavedServers<FtpRoot>(app, "FtpServers") {
	override val scheme = "ftp"
	override val displayName: String = "FTP"
	override val isRemote: Boolean get() = true

	fun createRootEntry(): DirEntry = FtpRootEntry(this)

	override fun createServerEntryFromUri(uri: Uri): ServerEntry = FtpRoot(this, uri)

	fun getEditOperation(): Operation = ServerEditOperation(false)

	override fun canList(de: DirEntry) = true
	/**
	 * The list root and a saved server itself can't be deleted or renamed; only items inside a
	 * server can, though a folder can still be created at a server's top.
	 */
	override fun canDelete(de: DirEntry) = de !is FtpRootEntry && de !is FtpRoot
	override fun canCreateDir(de: DirEntry) = de !is FtpRootEntry
	override fun canRename(le: ListEntry) = le !is FtpRootEntry && le !is FtpRoot
	/**
	 * A move is carried out as a remote rename in moveTo, so it is allowed exactly where renaming
	 * is.
	 */
	override fun canMove(le: ListEntry) = canRename(le)
	override fun isWritable() = true

	override fun listDirectory(lister: DirListing) {
		val parent = lister.parentDir
		try {
			if (parent is FtpRootEntry) {
				// The root first clears its message text; after that, each saved server and then
				// the add action are listed.
				parent.resetText()
				for (uri in getServers()) lister.addEntry(FtpRoot(this, uri))
				lister.addEntry(AddServerOperation(this) { pane, p -> ServerEditOperation(true).applyToServer(pane, null, p as MessageEntry) })
				return
			}
			val server = requireServer(parent)
			// The listing runs with the lister's cancel status, so cancelling the pane can stop
			// the remote command.
			val files = server.runInSession("list", lister.cancelStatus) { con -> con.listDirectory(server.pathOf(parent)) }
			for (f in files) {
				val name = f.name ?: continue
				// Servers may list these two names; they are skipped so they don't show as folders
				// pointing back at the same or the parent folder.
				if (name == "." || name == "..") continue
				// A file with no timestamp gets time 0.
				val time = f.timestamp?.timeInMillis ?: 0L
				val le: ListEntry = if (f.isDirectory) ServerChildEntry(server, time)
				else server.createListedFileEntry(lister, name, time, f.size)
				lister.addNamedEntry(le, name)
			}
			server.addArchiveEntries(lister)
			// A successful listing clears any error text left on the parent by an earlier failure.
			if (parent is MessageEntry) parent.setText2(null)
		} catch (e: IOException) {
			// The error is shown on the parent only when the listing wasn't cancelled, and it is
			// rethrown in both cases.
			if (parent is MessageEntry && !lister.isCancelled) parent.setText2(e.messageOrClassName)
			throw e
		}
	}

	private fun fullPath(le: ListEntry) = requireServer(le).pathOf(le)

	/**
	 * The offset argument is not used: the stream always starts at byte 0.
	 */
	override fun openInputStreamAt(le: ListEntry, offset: Int): InputStream = openStreamFromPosition(le, 0L)

	override fun openStreamFromPosition(le: ListEntry, position: Long): InputStream =
		requireServer(le).openInputStream(fullPath(le), position)

	override fun createNewOutputStream(le: ListEntry, newName: String?, length: Long, lastModified: Long?): OutputStream {
		val path = fullPath(le)
		val server = requireServer(le)
		// With newName, le is the target folder and the file is created inside it. Without it, le
		// itself is overwritten by its parent path (or "/" when the path has no parent) and its
		// own name.
		return if (newName != null) server.createOutputStream(path, newName, lastModified)
		else server.createOutputStream(getParentPath(path) ?: "/", le.name, lastModified)
	}

	override fun createDirectory(parentDir: DirEntry, name: String): DirEntry {
		val server = requireServer(parentDir)
		val path = BaseFileSystem.joinPath(fullPath(parentDir), name)
		server.runInSession("mkdir") { con ->
			con.changeDirectory(null)
			// A false result turns the server's last reply text into the exception message.
			if (!con.client.makeDirectory(path)) throw IOException(con.client.replyString)
		}
		return ServerChildEntry(server)
	}

	/**
	 * Any IOException, including a failed connection, is reported as "doesn't exist".
	 */
	override fun exists2(parentDir: DirEntry, name: String): Boolean = try {
		val server = requireServer(parentDir)
		server.runInSession("exists") { it.exists(BaseFileSystem.joinPath(fullPath(parentDir), name)) }
	} catch (e: IOException) {
		false
	}

	override fun delete2(le: ListEntry, apply: Boolean): Boolean {
		val path = fullPath(le)
		return requireServer(le).runInSession("delete") { it.delete(path, le is DirEntry) }
	}

	override fun renameEntry(le: ListEntry, newName: String): Boolean {
		val path = fullPath(le)
		// The item stays in its folder: for /a/b.txt renamed to c.txt, the target is /a/c.txt. The
		// local entry's name changes only when the server accepted the rename.
		val to = BaseFileSystem.joinPath(getParentPath(path) ?: "/", newName)
		val ok = requireServer(le).runInSession("rename") { it.rename(path, to) }
		if (ok) le.name = newName
		return ok
	}

	override fun moveTo(le: ListEntry, newParent: DirEntry, rename: String?): Boolean {
		val path = fullPath(le)
		// For /a/b.txt moved into /d with no rename, the target is /d/b.txt; the entry itself is
		// not updated here.
		val to = BaseFileSystem.joinPath(fullPath(newParent), rename ?: le.name)
		return requireServer(le).runInSession("move") { it.rename(path, to) }
	}

	inner class ServerEditOperation(add: Boolean) : ServerFileSystemWithSavedServers.ServerAction(if (add) R.string.add_server else R.string.edit_server, "ServerEditOperation") {

		override fun applyToServer(pane: Pane, server: ServerEntry?, message: MessageEntry?) {
			ServerEditDialog(pane, server, message)
		}

		inner class ServerEditDialog(pane: Pane, server: ServerEntry?, message: MessageEntry?) : EditServerDialog(pane, server, message, this@ServerEditOperation) {
			// Mode letters of the saved server, kept when it is edited
			private var modes: String? = null

			override fun applyFragment(fragment: String?) {
				// The saved server's mode letters are kept and handed back as the extra path, so
				// they survive an edit.
				modes = fragment
			}

			override fun getExtraPath(): String? = modes

			override fun testConnection() {
				// A throwaway FtpRoot is built from the dialog's current values and lists "/" as
				// the test; the finally block disconnects it even when the listing throws.
				val se = FtpRoot(this@FtpFileSystem, Uri.parse("://" + getUri()))
				try {
					se.runInSession("test") { it.listDirectory("/") }
				} finally {
					se.setConnected(false)
				}
			}
		}
	}

	private class FtpRootEntry(fs: BaseFileSystem) : MessageEntry(fs) {
		init {
			setIconRes(R.drawable.le_server_saved)
		}
	}

	companion object {
		/**
		 * A client for the mode letter: 'E' explicit FTPS, 'I' implicit FTPS, otherwise plain FTP.
		 * onLogin gets the user name the client logs in with.
		 */
		fun createClient(app: App, modeChar: Char?, onLogin: ((String) -> Unit)?): FTPClient {
			// 'E' gives explicit FTPS, 'I' implicit FTPS, and any other letter or null gives plain
			// FTP.
			val client = when (modeChar) {
				'E' -> FTPSClient(false)
				'I' -> FTPSClient(true)
				else -> FTPClient()
			}
			client.controlEncoding = "UTF-8"
			// The connect timeout is 15000 ms, that is 15 seconds.
			client.connectTimeout = 15000
			if (onLogin != null) {
				client.addProtocolCommandListener(object : ProtocolCommandListener {
					override fun protocolCommandSent(event: ProtocolCommandEvent) {
						if (event.command.equals("USER", true))
							// The USER command's text is the word USER, a space and the name, so
							// "USER anonymous" passes "anonymous" after trimming.
							onLogin(event.message.substringAfter(' ').trim())
					}

					override fun protocolReplyReceived(event: ProtocolCommandEvent) {
					}
				})
			}
			return client
		}

		/**
		 * Shifts a time by the local zone offset, so that formatting it in local time gives the
		 * UTC digits that MFMT expects.
		 */
		fun convertModTime(modTime: Long): Long = modTime - TimeZone.getDefault().getOffset(modTime)
	}
}
