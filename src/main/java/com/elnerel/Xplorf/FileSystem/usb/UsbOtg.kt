/*
 * Mounts USB mass-storage devices attached in host mode as file systems in the browser's panes,
 * and removes them again on detach or eject. init registers a receiver that sends attach and
 * detach events to mountDevice and unmountDevice. mountDevice scans the device's interfaces in a
 * background task; when permission is missing it asks for it, and the permission broadcast starts
 * the mount again. Each opened device keeps its connection, claimed interface and partition file
 * systems in a MountSession keyed by device. A separate receiver from registerAttachReceiver polls
 * the system volume list after USB events and updates mount points.
 */
package com.elnerel.Xplorf.FileSystem.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import com.selrevan.fat.DosTimes
import com.selrevan.util.createAsyncTask
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import com.elnerel.Xplorf.storage.MountPoint
import com.elnerel.Xplorf.storage.VolumeDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException

object UsbOtg {
    /**
     * Ties one device's open connection and claimed interface to the file systems built from its
     * partitions; release returns the interface before closing the connection.
     */
    private class MountSession(
        private val connection: UsbDeviceConnection,
        private val usbInterface: UsbInterface
    ) {
        val partitions = ArrayList<UsbOtgFileSystem>(4)
        fun release() {
            connection.releaseInterface(usbInterface)
            connection.close()
        }
    }

    /**
     * An entry exists only while its connection is open; unmountDevice removes it before releasing
     * the session.
     */
    private val mountedSessions = HashMap<UsbDevice, MountSession>()
    /**
     * Partitions of the latest completed mount, or null when there are none.
     */
    private var usbVolumes: MutableList<UsbOtgFileSystem>? = null
    /**
     * Device with a permission request still open; requestPermission returns early for the same
     * device, so only one request and one result receiver exist for it.
     */
    private var pendingDevice: UsbDevice? = null
    /**
     * Devices unmounted with allowed set to false; mountDevice skips them until an attach event or
     * an allowed unmount clears the entry.
     */
    private val ignoredDevices = HashSet<UsbDevice>()

    private class UsbAttachReceiver(private val browser: Browser) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val dev = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // Clearing the mark first lets a re-plugged device mount even if it was
                    // ejected before.
                    ignoredDevices.remove(dev)
                    mountDevice(browser, dev)
                }

                // Detach passes allowed as true, so it also clears any eject mark.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> unmountDevice(browser, dev, true)
            }
        }
    }

    private fun requestPermission(browser: Browser, manager: UsbManager, dev: UsbDevice) {
        synchronized(this) {
            if (dev == pendingDevice)
                return

            pendingDevice = dev
            val app = browser.app
            val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
            val permissionIntent = PendingIntent.getBroadcast(
                app,
                0,
                Intent(ACTION_USB_PERMISSION),
                0
            )
            // One-shot receiver: it unregisters itself on the first broadcast it gets.
            app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    app.unregisterReceiver(this)
                    if (intent.action == ACTION_USB_PERMISSION) {
                        synchronized(app) {
                            val dev = intent.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                            // Clears the pending device only when the reply is for it, so a later
                            // request for that device is no longer blocked.
                            if (pendingDevice != null && pendingDevice == dev)
                                pendingDevice = null
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (dev != null)
                                    // Retries the mount, which checks hasPermission again before
                                    // opening the device.
                                    mountDevice(browser, dev)
                            } else App.log("Permission denied for USB device")
                        }
                    }
                }
            }, IntentFilter(ACTION_USB_PERMISSION))
            try {
                // A SecurityException is shown to the user instead of being thrown.
                manager.requestPermission(dev, permissionIntent)
            } catch (e: SecurityException) {
                app.showMessage(e.messageOrClassName)
            }
        }
    }

    private fun mountDevice(browser: Browser, dev: UsbDevice) {
        // Checked before the task starts, so an ejected device opens no connection.
        if (ignoredDevices.contains(dev)) {
            App.log("Ignore ejected USB device: ${dev.deviceName}")
            return
        }
        // The first lambda runs under the thread name "USB OTG mount" and returns the session, or
        // null; the trailing lambda receives that value.
        createAsyncTask({
            var session: MountSession? = null
            val app = browser.app
            val manager = app.getSystemService(Context.USB_SERVICE) as UsbManager
            // Walks the interfaces from the last index down to 0; non-matching interfaces are
            // skipped by the check below.
            for (iif in (dev.interfaceCount - 1) downTo 0) {
                val iface = dev.getInterface(iif)
                // only mass storage, SCSI transparent command set, bulk-only transport
                if (iface.interfaceClass != 8 || iface.interfaceSubclass != 6 || iface.interfaceProtocol != 0x50)
                    continue

                var endpointIn: UsbEndpoint? = null
                var endpointOut: UsbEndpoint? = null
                val epCount = iface.endpointCount
                // Only a warning: endpoints are then picked by type and direction, so extra
                // endpoints are tolerated.
                if (epCount != 2)
                    App.warn("inteface endpoint count != 2")
                for (i in 0 until epCount) {
                    val endpoint = iface.getEndpoint(i)
                    // Non-bulk endpoints are ignored; if two bulk endpoints share a direction, the
                    // later one wins.
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.direction == UsbConstants.USB_DIR_OUT)
                            endpointOut = endpoint
                        else endpointIn = endpoint
                    }
                }
                // An interface lacking either bulk direction is skipped.
                if (endpointIn == null || endpointOut == null) {
                    App.logError("Not all needed endpoints found!")
                    continue
                }

                // Without permission, this pass leaves session null and mounting resumes from the
                // permission broadcast.
                if (manager.hasPermission(dev)) {
                    val connection = manager.openDevice(dev)
                    if (connection != null) {
                        // With force set to true, the claim may disconnect a kernel driver that
                        // holds the interface.
                        if (connection.claimInterface(iface, true)) {
                            try {
                                val partitions = DosTimes.instance.readPartitions(
                                    connection,
                                    endpointIn,
                                    endpointOut
                                )
                                // An empty result still creates a session, with no partitions.
                                if (partitions.isEmpty())
                                    app.showMessage("No supported partition was found")

                                session = MountSession(connection, iface)
                                for (part in partitions) {
                                    val vol = UsbOtgFileSystem(app, dev, part)
                                    session!!.partitions.add(vol)
                                }
                            } catch (e: IOException) {
                                // On IOException, session stays unset for this interface.
                                e.printStackTrace()
                            }
                        } else {
                            App.logError("could not claim USB interface")
                            connection.close()
                        }
                    }
                } else {
                    requestPermission(browser, manager, dev)
                }
            }

            session
        }, threadName = "USB OTG mount") { session ->
            usbVolumes = null
            // usbVolumes was just reset, so a failed mount also clears the previous list.
            if (session != null) {
                mountedSessions[dev] = session
                val v = session.partitions
                // The session's own list object becomes usbVolumes, so in unmountDevice
                // removeAll(session.partitions) empties it and usbVolumes returns to null.
                usbVolumes = v
                for (pane in browser.panes)
                    pane.insertFileSystems(v)
            }
        }
    }

    /**
     * Exposed as a read-only List; callers cannot change the backing list through it.
     */
    val volumes: List<BaseFileSystem>? get() = usbVolumes

    fun registerAttachReceiver(app: App) {
        // Below Android R nothing is registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return

        val rcv = object : BroadcastReceiver() {
            var updateJob: Job? = null

            override fun onReceive(context: Context, intent: Intent) {
                // A new USB event cancels the previous poll, so only the latest event's poll runs.
                updateJob?.cancel()
                updateJob = GlobalScope.launch(Dispatchers.Main) {
                    // The deadline is 10 seconds after the event, and the first check comes after
                    // 500 ms.
                    var timeOut = System.currentTimeMillis() + 10000
                    delay(500)
                    // poll until the volume list changes or the timeout passes
                    while (true) {
                        val mounted = VolumeDetector.listVolumes(app)
                        val parts = LocalFileSystem2.volumes
                        // Example: system reports {A,B} while the list holds {A,C}; missing is {B}
                        // and is marked mounted, removed is {C} and is marked unmounted, then the
                        // list becomes {A,B} and polling stops.
                        val missing = mounted - parts
                        notifyPartitionsChanged(missing, true)
                        val removed = parts - mounted
                        notifyPartitionsChanged(removed, false)
                        // With no difference, the loop polls every 500 ms until the deadline and
                        // then stops; any difference ends it after one update.
                        if (missing.isEmpty() && removed.isEmpty()) {
                            if (System.currentTimeMillis() < timeOut) {
                                delay(500)
                                continue
                            }
                        } else {
                            parts += missing
                            parts -= removed
                        }
                        break
                    }
                }
            }

            private fun notifyPartitionsChanged(vi: List<MountPoint>, mounted: Boolean) {
                for (i in vi) {
                    i.setMounted(mounted)
                    // Only panes of the active browser are told; with no active browser, only the
                    // mount flag changes.
                    app.activeBrowser?.run {
                        panes.forEach { it.onVolumeChanged(i) }
                    }
                }
            }
        }
        val f = IntentFilter()
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        app.registerReceiver(rcv, f)
    }

    /**
     * allowed set to false marks the device as ejected so mountDevice skips it; true clears the
     * mark. The mark is updated even when no session exists.
     */
    fun unmountDevice(browser: Browser, dev: UsbDevice, allowed: Boolean) {
        mountedSessions.remove(dev)?.let { session ->
            for (pane in browser.panes)
                // Panes drop the file systems before the connection underneath them is closed.
                pane.removeFileSystems(session.partitions)
            usbVolumes?.let { volumes ->
                volumes.removeAll(session.partitions)
                if (volumes.isEmpty())
                    usbVolumes = null
            }
            session.release()
        }
        if (allowed)
            ignoredDevices.remove(dev)
        else ignoredDevices += dev
    }

    private var receiver: UsbAttachReceiver? = null

    fun init(browser: Browser) {
        val app = browser.app
        // With the setting off, no receiver is registered and nothing is mounted.
        if (!app.settings.usbOtg)
            return

        val usbService = app.getSystemService(Context.USB_SERVICE) as UsbManager? ?: return

        // Removing the old receiver first keeps repeated init calls from stacking receivers.
        unregisterAttachReceiver(app)
        val receiver = UsbAttachReceiver(browser).also { this.receiver = it }
        val f = IntentFilter()
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        app.registerReceiver(receiver, f)
        try {
            val devices = usbService.deviceList
            val existing = HashSet<UsbDevice>()
            for (dev in devices.values) {
                existing.add(dev)
                // Already attached devices without a session are mounted; ejected ones are
                // filtered inside mountDevice.
                if (!mountedSessions.containsKey(dev))
                    mountDevice(browser, dev)
            }
            // The keys are copied because unmountDevice removes map entries during this loop.
            for (mounted in ArrayList(mountedSessions.keys)) {
                if (!existing.contains(mounted))
                    unmountDevice(browser, mounted, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unregisterAttachReceiver(app: App) {
        try {
            // If unregistering throws, the exception is swallowed and receiver keeps its old
            // value.
            receiver?.let { app.unregisterReceiver(it) }
            receiver = null
        } catch (e: Exception) {
        }
    }
}
