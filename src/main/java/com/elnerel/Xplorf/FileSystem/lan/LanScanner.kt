/*
 * Probes one LAN address for an SMB host, logging in as guest, and when the probe answers, pairs a
 * SecureServer carrying the host's NetBIOS name with an SmbServer entry on the LAN file system.
 * scanAddress runs the probe first, then looks up the name, then builds both entries.
 */
package com.elnerel.Xplorf.FileSystem.lan

import android.net.Uri
import com.ralrevel.ArchiveException
import com.ralrevel.SmbSession
import com.elnerel.Xplorf.FileSystem.net.ServerScanUtilEntry
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.pane.Pane
import jcifs.smb.NtlmPasswordAuthentication as Auth
import jcifs.netbios.NbtAddress
import java.io.IOException
import java.net.MalformedURLException

internal class LanScanner(
    re: RemoteRoot,
    savedServers: List<Uri>,
    scannedDevices: MutableList<RemoteServer>,
    pane: Pane,
    anchor: LevelItem.Anchor
) : ServerScanUtilEntry(re, savedServers, scannedDevices, pane, anchor) {
    private val titleResId: Int get() = R.string.scanning_lan
    var title: String = "Scanning LAN"
    private val credentials = Auth(null)
    private val guest = true

    /**
     * Returns one of three results: the session's isConnected value when the session opens, guest
     * (true) when an ArchiveException is thrown, and null for a malformed address or any other
     * exception.
     */
    private fun probeHost(host: String): Boolean? {
        return try {
            SmbSession(host, credentials, guest, 2, 1).run {
                close()
                isConnected
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            null
        } catch (e: ArchiveException) {
            // An ArchiveException still counts as an answering host, so the result is the guest
            // flag rather than null.
            guest
        } catch (e: Exception) {
            null
        }
    }

    override fun getTitle(): Int = titleResId

    override fun scanAddress(ip: String, mask: Int): Pair<SecureServer, SmbServer>? {
        // A null probe result gives null and skips the name lookup. Otherwise avail is stored in
        // the SecureServer, so an ArchiveException yields a device marked available.
        return probeHost(ip)?.let { avail ->
            val name = resolveName(ip)
            val device = SecureServer(ip, mask, name, avail)
            val server = SmbServer(rootEntry.fileSystem as LanFileSystem).apply {
                setDevice(device)
            }
            device to server
        }
    }

    companion object {
        // NetBIOS name of the first address record, or null if there is none
        @Throws(IOException::class)
        private fun lookupNetbiosName(ip: String): String? {
            val addresses = NbtAddress.getAllByAddress(ip)
            return if (addresses.isNotEmpty()) {
                val name = addresses[0].hostName
                // An empty host name is treated the same as having no record.
                if (name.isNotEmpty()) name else null
            } else null
        }

        /**
         * Lookup failures are printed and become a null name, so scanAddress still builds a
         * device, just without a name.
         */
        private fun resolveName(ip: String) = try {
            lookupNetbiosName(ip)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
