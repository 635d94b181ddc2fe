/*
 * Switches the WiFi server to its other state through the application object, toasts whether it is
 * now started or stopped, then finishes immediately.
 */
package com.elnerel.Xplorf

import android.app.Activity
import android.os.Bundle

class WiFiToggleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = getApplication() as App
        val started = app.switchWifiServer()
        app.showToast("X-plore ${getString(R.string.wifi_server)} ${getString(if (started) R.string.start else R.string.stop)}")
        finish()
    }
}
