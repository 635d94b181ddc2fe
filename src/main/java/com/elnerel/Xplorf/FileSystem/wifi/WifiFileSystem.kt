/*
 * Browses other devices running the Wi-Fi share. At the root, each saved URI becomes a WifiDevice,
 * and the root's add entry comes after them. Below a device, listing, reading, writing, deleting
 * and renaming are handed to the WifiDevice that requireServer finds for the entry. WifiServer
 * holds what a scan found about one device. WifiShareOperation either saves a device or opens the
 * dialog that edits it.
 */
package com.elnerel.Xplorf.FileSystem.wifi

import android.net.Uri
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.FileSystem.MessageEntry
import com.elnerel.Xplorf.FileSystem.lan.RemoteServer
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystemWithSavedServers
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.Pane
import java.io.InputStream
import java.io.OutputStream

/**
 * Other devices running the Wi-Fi share: devices found by a scan and saved ones, browsed over
 * HTTP (WifiDevice).
 */
class WifiFileSystem(app: App) : ServerFileSystemWithSavedServers<WifiDevice>(app, "WifiServers") {
	override val scheme = "wifi"
	override val displayName: String = "WiFi"
	override val isRemote: Boolean get() = true

	/** A device found by the scan at ipAddr; the status code is its place in the scan. */
	class WifiServer(ipAddr: String, val scanStatusCode: Int, val name: String, port: Int, val deviceUuid: Long) :
		RemoteServer(ipAddr, port, name) {
		val ipAddress: String get() = address
		/**
		 * SSID returns the same value as name; no separate network name is stored.
		 */
		val SSID: String get() = name
	}

	val savedServers: List<Uri> get() = getServers()

	fun createRootEntry(): DirEntry = WifiRoot(this)

	override fun createServerEntryFromUri(uri: Uri): ServerEntry = WifiDevice(this, uri)

	override fun canList(de: DirEntry) = true
	/**
	 * The root can't be deleted, and no folder can be created in it; everything below it can.
	 */
	override fun canDelete(de: DirEntry) = de !is WifiRoot
	override fun canCreateDir(de: DirEntry) = de !is WifiRoot
	override fun isWritable() = true

	override fun listDirectory(lister: DirListing) {
		when (val parent = lister.parentDir) {
			is WifiRoot -> {
				for (uri in getServers()) lister.addEntry(WifiDevice(this, uri))
				lister.addEntry(parent.addEntry)
			}
			else -> requireServer(parent).listFiles(lister)
		}
	}

	/**
	 * The offset goes to the device as the read mode with position 0; openStreamFromPosition
	 * instead passes mode 0 with the position.
	 */
	override fun openInputStreamAt(le: ListEntry, offset: Int): InputStream = requireServer(le).openInputStream(le, offset, 0L)

	override fun openStreamFromPosition(le: ListEntry, position: Long): InputStream = requireServer(le).openInputStream(le, 0, position)

	override fun createNewOutputStream(le: ListEntry, newName: String?, length: Long, lastModified: Long?): OutputStream =
		requireServer(le).openOutputStream(le, newName, length, lastModified)

	/**
	 * The returned entry is whatever the device's findChild gives for the name.
	 */
	override fun createDirectory(parentDir: DirEntry, name: String): DirEntry = requireServer(parentDir).findChild(parentDir, name)

	override fun exists2(parentDir: DirEntry, name: String): Boolean = requireServer(parentDir).hasChild(parentDir, name)

	/**
	 * Both delete paths end in deleteEntry with the parent and the name; an entry with no parent
	 * can't be deleted and gives false.
	 */
	override fun deleteFile(parent: DirEntry, name: String, apply: Boolean): Boolean = requireServer(parent).deleteEntry(parent, name)

	override fun delete2(le: ListEntry, apply: Boolean): Boolean {
		val parent = le.parent ?: return false
		return requireServer(le).deleteEntry(parent, le.name)
	}

	override fun renameEntry(le: ListEntry, newName: String): Boolean {
		// The local name changes only when the device reports success.
		val ok = requireServer(le).rename(le, newName)
		if (ok) le.name = newName
		return ok
	}

	/** Saves a found device (add), or edits a saved one. */
	inner class WifiShareOperation(private val add: Boolean) : ServerFileSystemWithSavedServers.ServerAction(if (add) R.string.add_server else R.string.edit_server, "WifiShareOperation") {
		override fun applyToServer(pane: Pane, server: ServerEntry?, message: MessageEntry?) {
			val d = server as? WifiDevice ?: return
			// Adding stores the device's URI when it has one, writes the saved list, marks the
			// device saved and asks the pane to redraw it.
			if (add) {
				d.uri?.let { addUrl(it) }
				savePrefs()
				d.saved = true
				pane.notifyEntry(d, null)
			} else
				EditDialog(pane, d, this)
		}
	}

	private inner class EditDialog(pane: Pane, d: WifiDevice, op: WifiShareOperation) : EditServerDialog(pane, d, null, op) {
		override fun testConnection() {
			// The test builds a throwaway device from the dialog's URI and lists its top with a
			// fresh listing; any error it throws reaches the dialog.
			val d = WifiDevice(this@WifiFileSystem, Uri.parse("://" + getUri()))
			d.listFiles(DirListing(d))
		}
	}
}
