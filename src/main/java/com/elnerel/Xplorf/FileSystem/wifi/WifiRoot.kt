/*
 * Root list entry for WiFi sharing that shows whether the local share server is running, offers
 * start, stop and config operations, and holds an add-device entry that launches an IP scan. Found
 * servers go into the entries list, which every IpScanner receives and which is cleared whenever
 * the root is added to a pane. startScan dismisses any previous connection, stores the new scanner
 * as the connection and inserts it into the pane below the add entry.
 */
package com.elnerel.Xplorf.FileSystem.wifi

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.ralrevel.PopupMenu
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.lan.RemoteRoot
import com.elnerel.Xplorf.FileSystem.lan.RemoteServer
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.HelpDialog
import com.elnerel.Xplorf.utils.NetworkAddress

class WifiRoot(fs: WifiFileSystem) : RemoteRoot(fs, R.drawable.le_wifi) {
    companion object {
        val startOp: Operation = object: Operation(R.drawable.le_wifi_but_on, R.string.start, "WiFi Start") {
            override fun runOnBrowser(browser: Browser, selectFocus: Boolean) {
                browser.app.startWifiServer(false)
            }
        }

        val stopOp: Operation = object: Operation(R.drawable.le_wifi_but_off, R.string.stop, "WiFi Stop") {
            override fun runOnBrowser(browser: Browser, selectFocus: Boolean) {
                browser.app.stopWifiServer()
            }
        }

        val configOp: Operation = object: Operation(R.drawable.op_settings, R.string.wifi_share_options, "WiFi Config") {
            override fun runOnBrowser(browser: Browser, selectFocus: Boolean) {
                // Opens the WiFi share preferences screen as an activity for result.
                browser.startActivityForResult(Intent(browser, WifiSharePrefs::class.java), 4)
            }
        }

        val helpOp: Operation = object: Operation(R.drawable.help, R.string.help, "Help") {
            override fun runOnBrowser(browser: Browser, selectFocus: Boolean) {
                val title = browser.getString(R.string.wifi_sharing)
                HelpDialog(browser, title, R.drawable.op_wifi, "wifi-share")
            }
        }
    }

    /**
     * Shared with each IpScanner as its server list, and emptied in onPaneAdded.
     */
    val entries = ArrayList<RemoteServer>()

    private inner class AddDeviceEntry(fs: BaseFileSystem) : ActionEntry(fs, R.drawable.le_add, fs.app.getString(R.string.add_device)) {
        override fun onClick(pane: Pane, view: View?) {
            // The popup menu must be anchored to a view, so without one the click does nothing.
            if (view == null) return
            // Looked up once before the menu appears and captured by both branches below; null
            // means no local network address was found.
            val n = NetworkAddress.findLocalAddress(app)
            val browser = pane.browser
            // Only the item with order 0, the single Scan item, is handled; when the callback's
            // third argument is true a dialog asks for a base IP, otherwise the detected local
            // network is scanned directly. The callback returns true in every case.
            PopupMenu(browser) { _, itm, popup ->
                if (itm.order == 0) {
                    if (popup) {
                        // Fixed count of 256 addresses, passed to the scan range and shown in the
                        // dialog subtitle.
                        val numHosts = 256
                        val d = BaseDialog(browser, 0, 0)
                        d.setTitle("Enter base IP")
                        d.setSubtitle2("$numHosts addresses will be scanned")
                        val v = d.layoutInflater.inflate(R.layout.ask_text, null)
                        val tv = v.findViewById<EditText>(R.id.edit)!!
                        if (n != null)
                            // Prefills the field with the detected local address when there is
                            // one.
                            tv.setText(n.toString())
                        d.setView(v)
                        d.setPositiveButton(R.string.ok) {
                            try {
                                // An unparsable address throws; the catch shows its message, or
                                // the exception class name, as a toast and no scan starts.
                                val addr = NetworkAddress.parseIpv4(tv.text.toString())
                                startScan(pane, this@AddDeviceEntry, NetworkAddress(addr, numHosts, "", 0))
                            } catch (e: Exception) {
                                browser.showToast(e.messageOrClassName)
                            }
                        }
                        d.setNegativeButton(R.string.cancel, null)
                        d.show()
                        // Done after show so the prefilled text is selected and typing replaces
                        // it.
                        tv.selectAll()
                        d.adjustForKeyboard()
                    } else {
                        if (n != null)
                            startScan(pane, this@AddDeviceEntry, n)
                        else
                            browser.showToast("Not connected to LAN!")
                    }
                }
                true
            }.also {
                it.addIconItem(R.drawable.le_device_new, R.string.scan, 0)
                it.showAt(view)
            }
        }
    }

    val addEntry: ListEntry = AddDeviceEntry(fs)

    init {
        // Sets the text and icon to the current server state as soon as the root is built.
        updateState()
    }

    override fun setText2(s: String?) {}

    private fun startScan(pane: Pane, m: ListEntry, n: NetworkAddress) {
        // Only one scan runs at a time: the previous connection is dismissed first.
        connection?.dismiss()
        val h = fileSystem as WifiFileSystem
        val skip = h.savedServers
        val tf = LevelItem.Anchor(m, true)
        val scanner = IpScanner(this, skip, pane, tf, n)
        connection = scanner
        pane.insertLevelItem(scanner)
    }

    fun updateState() {
        // Stopped shows the "disabled" text with the plain WiFi icon; running shows the server
        // URL, which may be null, with the "on" icon.
        if (!app.isWifiShareRunning) {
            setText2(app.getString(R.string.disabled))
            setIconRes(R.drawable.le_wifi)
        } else {
            val url = app.wifiShareServer
            setText2(url?.serverUrl)
            setIconRes(R.drawable.le_wifi_on)
        }
    }


    override val operations: Array<Operation>? get() {
        // Running offers only Stop; stopped offers Start and the config screen.
        return if (app.isWifiShareRunning) arrayOf(stopOp) else arrayOf(startOp, configOp)
    }

    override fun onPaneAdded(pane: Pane) {
        super.onPaneAdded(pane)
        // Each time the root is added to a pane its device list starts out empty.
        entries.clear()
    }
}
