package com.elnerel.Xplorf;

import android.content.SharedPreferences;

/**
 * Moves boolean keys from the preferences into the database.
 */
final class PrefMigrator {
	final SharedPreferences prefs;
	final SettingsDb db;

	/** Copies a boolean preference into the database and removes it from the preferences. */
	final void migratePref(String prefName) {
		if(this.prefs.contains(prefName)) {
			App.Companion.log("Preference migrated to DB: " + prefName);
			// The value is read with getBoolean, so the migrated key must hold a boolean.
			this.db.putBoolean(prefName, this.prefs.getBoolean(prefName, false));
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.remove(prefName);
			editor.apply();
		}

	}

	PrefMigrator(SharedPreferences prefs, SettingsDb db) {
		this.prefs = prefs;
		this.db = db;
	}
}
