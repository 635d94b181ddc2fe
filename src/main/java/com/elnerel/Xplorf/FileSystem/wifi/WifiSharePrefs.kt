/*
 * Preferences screen for WiFi sharing that loads its items from XML, removes those that do not
 * apply to the running Android version and tells the app when the auto-start or SSID filter
 * preference changes.
 */
package com.elnerel.Xplorf.FileSystem.wifi

import android.os.Build
import android.os.Bundle
import android.preference.EditTextPreference
import com.elnerel.Xplorf.AppPreferenceActivity
import com.elnerel.Xplorf.R

class WifiSharePrefs : AppPreferenceActivity() {
    companion object {
        /**
         * True below API level 26.
         */
        val isLegacy = Build.VERSION.SDK_INT < 26
    }

    private lateinit var prefSsid: EditTextPreference

    override fun onPreferenceChanged(key: String) {
        super.onPreferenceChanged(key)
        // Auto-start changes also refresh the app's auto-start state; SSID filter changes only
        // notify the app, and other keys get just the base handling.
        when (key) {
            "wifi_share_auto_start" -> {
                app.onWifiSharePrefsChanged()
                app.updateWifiShareAutoStart()
            }
            "wifi_share_filter_ssid" -> {
                app.onWifiSharePrefsChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.wifi_prefs)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // On API level 29 and above the "wifi_auto_enable" item is removed.
        if (Build.VERSION.SDK_INT >= 29) {
            preferenceScreen.removePreference(findPreference("wifi_auto_enable"))
        }

        // The cast throws if the XML gives this key another preference type; the field is assigned
        // here because it is lateinit.
        prefSsid = preferenceScreen.findPreference("wifi_share_filter_ssid") as EditTextPreference
        // SSID filter is offered only on older Android versions
        if (!isLegacy) {
            preferenceScreen.removePreference(prefSsid)
        }
    }
}
