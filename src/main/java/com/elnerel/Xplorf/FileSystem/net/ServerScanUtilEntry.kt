/*
 * Shows a list row that probes a block of local network addresses for servers, shows percent
 * progress and inserts each server it finds into the pane just above itself. The scan starts as
 * soon as the object is built: a coroutine computes the range, drops hosts already saved or
 * scanned, and runs one subclass probe per host on a thread pool. Found servers and progress
 * changes go to the main thread. Detaching cancels the scan, stops the pool and clears the root's
 * connection if it still points here.
 */
package com.elnerel.Xplorf.FileSystem.net

import android.net.Uri
import android.view.ViewGroup
import android.widget.ProgressBar
import com.selrevan.util.findText
import com.selrevan.util.findView
import com.selrevan.util.hostNotNull
import com.selrevan.util.setGone
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.lan.RemoteRoot
import com.elnerel.Xplorf.FileSystem.lan.RemoteServer
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.entry.LevelStyle
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.NetworkAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.elnerel.Xplorf.entry.EntryList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class ServerScanUtilEntry(
    protected val rootEntry: RemoteRoot,
    savedServers: List<Uri>,
    private val scannedDevices: MutableList<RemoteServer>,
    pane: Pane,
    anchor: Anchor
) : LevelItem(pane, anchor) {

    /**
     * Backs the dispatcher every probe runs on. onDetach shuts it down.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(100)
    protected var progress: Int = 0
    private var scannedCount: Int = 0
    protected var statusText: String? = null

    abstract fun getTitle(): Int

    protected open fun createScanRange(): NetworkAddress? = NetworkAddress.findLocalAddress(app)

    protected abstract fun scanAddress(host: String, index: Int): Pair<RemoteServer, ServerEntry>?

    protected fun addScannedDevice(addr: RemoteServer, se: ServerEntry) {
        val insertAt = pane.entries.indexOf(this)
        if (insertAt != -1) {
            scannedDevices.add(addr)
            scannedDevices.sortBy { it.port }
            // Found entries sit directly above this row, ordered by port. For example, with this
            // row at 10 and a third server that sorts to slot 1: 10 - 2 + 1 = 9, between the two
            // older entries.
            val idx = insertAt - (scannedDevices.size - 1) + scannedDevices.indexOf(addr)
            se.name = addr.address
            pane.addEntries(rootEntry, EntryList().apply { add(se) }, idx)
        }
        App.log("Scanned: $addr")
    }

    override val viewType: Int = layoutType

    private val job = pane.browser.launch {
        val range = createScanRange()
            ?: return@launch dismiss()
        val t1 = System.currentTimeMillis()

        // The scan is capped at 1024 hosts. For example, with size 256, the mask clears the low 8
        // bits, so an address ending .37 gives a base ending .0.
        val size = range.size.coerceAtMost(0x400)
        // align the start address to the scanned block
        val base = range.address and -size

        // The saved list is read under its own lock, and the hosts it names are not probed again.
        val hosts = (0 until size).map { NetworkAddress.formatAddress(it + base) }
            .minus(synchronized(savedServers) { savedServers.map { it.hostNotNull } } +
                    scannedDevices.map { it.address })

        val hsize = hosts.size
        var count = 0
        var progress0 = 0
        val context = coroutineContext + executor.asCoroutineDispatcher()
        hosts.forEachIndexed { index, host ->
            if (index < 100) delay(20)
            launch(context) {
                val res = scanAddress(host, index)
                if (!isActive) return@launch
                // For example, with 254 hosts the 127th finished probe gives 50. The row is
                // redrawn only when the percent changes or a server is found.
                val percent = ++count * 100 / hsize
                if (res != null || progress0 != percent) {
                    progress0 = percent

                    progress = percent
                    // Changes to the view and the pane are made on the main thread.
                    launch(Dispatchers.Main) {
                        pane.updateEntry(this@ServerScanUtilEntry)
                        res?.let { (resServer, resEntry) ->
                            scannedCount++
                            addScannedDevice(resServer, resEntry)
                        }
                    }
                }
            }
        }
        // wait until all scan jobs launched in this scope are done
        coroutineContext[Job]?.children?.forEach { it.join() }
        val t = System.currentTimeMillis() - t1
        App.log("Scan took $t ms")

        // A non-null statusText makes the holder show this text and hide the progress bar.
        statusText = "${app.getString(R.string.found_new_servers)}: $scannedCount"
        pane.updateEntry(this@ServerScanUtilEntry)
        // The result stays visible for 5 seconds before the row removes itself.
        delay(5000)
        dismiss()
    }

    override fun onDetach() {
        super.onDetach()
        job.cancel()
        executor.shutdownNow()
        // The connection is cleared only if it still refers to this entry.
        if (rootEntry.connection == this)
            rootEntry.connection = null
    }

    private class ScanViewHolder(le: LevelStyle, parent: ViewGroup, vg: Boolean)
        : LevelItem.LevelHolder(le, parent, vg) {
        private val progressBar = parent.findView(R.id.progress) as ProgressBar
        private val titleView = parent.findText(R.id.title)
        /**
         * unbindItem does the drawing, so binding and refreshing show the same state.
         */
        override fun bindItem(item: LevelItem) {
            super.bindItem(item)
            unbindItem(item)
        }

        override fun unbindItem(item: LevelItem) {
            super.unbindItem(item)
            with(item as ServerScanUtilEntry) {
                titleView.setText(getTitle())
                if (statusText == null) {
                    statusView?.text = "${progress}%"
                    progressBar.progress = progress
                    progressBar.setVisible()
                } else {
                    statusView?.text = statusText
                    progressBar.setGone()
                }
            }
        }
    }

    companion object {
        /**
         * The layout type is registered once, and each instance reports it as viewType.
         */
        private val layoutType = LevelItem.registerType(R.layout.le_util_lan_scan, R.drawable.op_find, ::ScanViewHolder)
    }
}
