/*
 * Started service that sets the WiFi server from the intent action: "on" starts it, "off" stops
 * it, and any other action toggles it; it then toasts the outcome and stops itself.
 */
package com.elnerel.Xplorf

import android.app.Service
import android.content.Intent
import android.os.IBinder

class WiFiToggleService : Service() {
    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(int: Intent, flags: Int, startId: Int): Int {
        val app = getApplication() as App
        // For "on" and "off" the reported state is fixed, not read back from the server call.
        val started = when(int.action) {
            "on" -> true.also { app.startWifiServer(true) }
            "off" -> false.also { app.stopWifiServer() }
            else -> app.toggleWifiServer(true)
        }
        app.showToast("X-plore ${getString(R.string.wifi_server)} ${getString(if (started) R.string.start else R.string.stop)}")
        stopSelf()
        return START_NOT_STICKY
    }

}
