/*
 * Builds the settings screen from an XML resource plus items added in code. Boolean options listed
 * in boolDefaults are stored in SettingsDb: their keys are cleared so the framework does not save
 * them, and PrefChangeListener writes the value and notifies the activity's listener. The charset
 * list comes from extras of the starting intent. Language and font scale changes set
 * settingsChanged, which onPause turns into a single app.applyConfigChange call.
 */
package com.elnerel.Xplorf

import android.content.Intent
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceScreen
import android.preference.TwoStatePreference
import com.ralrevel.FingerprintAuth
import com.elnerel.Xplorf.FileSystem.wifi.WifiSharePrefs

class Preferences : AppPreferenceActivity() {
	private var settingsChanged = false
	/**
	 * Each pair is a SettingsDb key and its default, and each default must be a Boolean for the
	 * TwoStatePreference branch.
	 */
	private val boolDefaults: MutableList<Pair<String, Any?>> = mutableListOf("showHidden" to false, "ask_to_exit" to true)

	private fun setupLanguagePref() {
		val p = prefs
		// The list gets a first "" value labelled as default, then each LANGUAGES item split at
		// its first colon, so "pt-br:Português (Brasil)" yields value pt-br. A stored language not
		// in the list is shown as the "" default.
		var lang = p.getString("language", null)

		val pref = findPreference("language") as ListPreference
		pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ -> settingsChanged = true; true }

		// A font scale change is applied to settings at once and is also flagged for the config
		// refresh in onPause.
		findPreference("fontScale").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, v -> app.settings.setFontScale(v as Int); settingsChanged = true; true }

		val vals = arrayOfNulls<CharSequence>(LANGUAGES.size + 1)
		val names = arrayOfNulls<CharSequence>(vals.size)
		var hasDefault = false
		vals[0] = ""
		names[0] = getString(R.string.sort_default)

		LANGUAGES.forEachIndexed { i, s ->
			val colonPos = s.indexOf(':')
			val id = s.substring(0, colonPos)
			val name = s.substring(colonPos + 1)
			vals[i + 1] = id
			names[i + 1] = name

			if (!hasDefault && lang != null && lang == id)
				hasDefault = true
		}
		if (!hasDefault) lang = vals[0].toString()
		pref.entryValues = vals
		pref.entries = names
		pref.value = lang
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// An empty screen is installed first so that addPreferencesFromResource adds the XML items
		// into root.
		val root = preferenceManager.createPreferenceScreen(this)
		preferenceScreen = root

		addPreferencesFromResource(R.xml.configuration_prefs)

		run {
			val settings = app.settingsDb
			for ((key, def) in boolDefaults) {
				val p = root.findPreference(key)
				if (p == null) {
					App.log("Can't find preference: $key"); continue
				}
				p.onPreferenceChangeListener = PrefChangeListener(p, key, def, this, root, settings)
				// The key is cleared after the listener is attached, which stops the framework
				// from saving the value. The listener and the read below use the saved key
				// variable.
				p.key = null
				when (p) {
					is TwoStatePreference -> p.isChecked = settings.getBoolean(key, def as Boolean)
					else -> throw IllegalStateException("Unknown pref type: $key")
				}
			}
		}
		run {
			val pref = Preference(this)
			pref.setIcon(R.drawable.op_settings)
			pref.setTitle(R.string.wifi_share_options)
			pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
				startActivity(Intent(this, WifiSharePrefs::class.java))
				true
			}
			root.addPreference(pref)
		}
		run {
			val i = intent
			val p = findPreference("defaultCharset") as ListPreference
			p.entryValues = i.getStringArrayExtra("ENCODINGS")
			p.entries = i.getStringArrayExtra("ENCODING_NAMES")
			p.value = i.getStringExtra("ENCODING_DEFAULT")
		}

		// Without fingerprint hardware the option is removed, while hardware without a key store
		// leaves it visible but disabled.
		val pFingerprint = findPreference(app.getString(R.string.cfg_fingerprint_to_start))
		val auth = FingerprintAuth(app, "appStart")
		if (!auth.isFingerprintHardwarePresent) {
			root.removePreference(pFingerprint)
		} else if (!auth.hasKeyStore) {
			pFingerprint.isEnabled = false
		}

		// Runs after the XML is loaded because it looks up the language and fontScale preferences.
		setupLanguagePref()
	}

	override fun onPause() {
		super.onPause()
		// The flag is reset after applying, so later pauses without changes do nothing.
		if (settingsChanged) {
			app.applyConfigChange(true)
			settingsChanged = false
		}
	}

	private class PrefChangeListener(private val pref: Preference, private val key: String, private val value: Any?,
																	 private val owner: Preferences, screen: PreferenceScreen, private val settings: SettingsDb) : Preference.OnPreferenceChangeListener {

		/**
		 * The Boolean is written to SettingsDb, then the owner's listener is called with the
		 * original key. Returning true lets the preference show its new state.
		 */
		override fun onPreferenceChange(preference: Preference, o: Any): Boolean {
			when (pref) {
				is TwoStatePreference -> settings.putBoolean(key, o as Boolean)
			}
			owner.preferenceListener.onSharedPreferenceChanged(owner.prefs, key)
			return true
		}
	}

	/**
	 * Each LANGUAGES entry is "code:display name", and the code is the text before the first
	 * colon.
	 */
	companion object {
		// @formatter:off
		private val LANGUAGES = arrayOf("en:English", "cs:Česky", "de:Deutsch", "es:Español", "fr:Français", "el:Ελληνικά (Greek)", "in:Bahasa Indonesia",
			"it:Italiano", "lt:Lietuvos", "hu:Magyar", "nl:Nederlands", "pl:Polski", "pt:Português (Portugal)", "pt-br:Português (Brasil)", "ro:Română",
			"sk:Slovensky", "tr:Türkçe", "vi:Tiếng Việt",
			"be:Беларуская", "bg:Български", "ru:Русский", "uk:Український", "zh-cn:中文（简体）", "ja:日本語 (Japanese)", "ko:한국어 (Korean)", "ar:لعربية (Arabic)", "fa:فارسی (Persian)", "iw:עִבְרִית (Hebrew)")
	}
}
