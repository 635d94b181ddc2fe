/*
 * Base screen for settings stored in the "config" shared preferences. While the activity is
 * resumed, a change listener marks the result as OK, sets a pending flag and forwards the key to
 * onPreferenceChanged. On pause the listener is removed and, if anything changed, the app is
 * notified once, so several edits produce a single notifyConfigChanged call.
 */
package com.elnerel.Xplorf

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.MenuItem

open class AppPreferenceActivity : PreferenceActivity() {
    protected lateinit var app: App
    protected lateinit var prefs: SharedPreferences
    private var pendingSave = false

    protected val preferenceListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String) {
            // -1 is Activity.RESULT_OK, telling the calling activity that settings changed.
            setResult(-1)
            pendingSave = true
            onPreferenceChanged(key)
        }
    }

    // called after a preference value changed; subclasses may react to it
    protected open fun onPreferenceChanged(key: String) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appInstance = application as App
        app = appInstance
        appInstance.setupActivity(this)

        val prefMan = preferenceManager
        // Set before sharedPreferences is read, so prefs and the preference widgets both use the
        // file named "config".
        prefMan.sharedPreferencesName = "config"
        prefs = prefMan.sharedPreferences

        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        if (pendingSave) {
            app.notifyConfigChanged()
            pendingSave = false
        }
    }

    override fun onResume() {
        super.onResume()
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
    }
}
