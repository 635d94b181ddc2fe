/*
 * Runs a Quick Settings tile that shows and toggles the app's Wi-Fi feature. The tile is held only
 * between onStartListening and onStopListening, so clicks and state updates outside that window do
 * nothing. Clicking an inactive tile starts the feature if the device is unlocked and otherwise
 * asks for an unlock; clicking an active tile stops it. Other code calls sendWifiState, which
 * starts this service with a start or stop action so that onStartCommand can set the tile's state.
 */
package com.elnerel.Xplorf.utils

import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.elnerel.Xplorf.App

@TargetApi(Build.VERSION_CODES.N)
class WiFiTileService : TileService() {
    private var tile: Tile? = null
    /**
     * This field is set in onCreate, which runs before any click or listening callback.
     */
    private lateinit var app: App

    override fun onClick() {
        val t = tile ?: return
        when (t.state) {
            Tile.STATE_INACTIVE -> {
                // Starting the feature from a locked device is deferred to an unlock request.
                if (!(getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isDeviceLocked)
                    app.startWifi(true)
                else app.requestUnlock()
            }
            Tile.STATE_ACTIVE -> app.stopWifi()
            else -> {}
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The cast assumes the application object is App.
        app = application as App
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        tile?.apply {
            when(intent?.action) {
                ACTION_START -> {
                    state = Tile.STATE_ACTIVE
                    updateTile()
                }
                ACTION_STOP -> {
                    state = Tile.STATE_INACTIVE
                    updateTile()
                }
            }
        }
        // Any other action, or a null tile, leaves the tile unchanged.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onStartListening() {
        qsTile?.apply {
            tile = this
            // The tile state is synced with the app each time the panel becomes visible.
            state = if (app.isWifiOn) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            try {
                updateTile()
            } catch (e: IllegalArgumentException) {}
        }
    }

    override fun onStopListening() {
        // Dropping the tile makes later clicks and state intents no-ops until listening resumes.
        tile = null
    }

    companion object {
        private const val ACTION_START = "com.selrevan.wifi_started"
        private const val ACTION_STOP  = "com.selrevan.wifi_stopped"

        fun sendWifiState(ctx: Context, started: Boolean) {
            val action = if (started) ACTION_START else ACTION_STOP
            try {
                // Failures to start the service are only printed, so callers are never
                // interrupted.
                ctx.startService(Intent(action, null, ctx, WiFiTileService::class.java))
            } catch (e: Exception) { e.printStackTrace() }
        }
    }
}
