/*
 * Removes a key from shared preferences, skipping the edit when the key is absent and saving with
 * apply(), which writes without blocking the caller.
 */
package com.elnerel.Xplorf;

import android.content.SharedPreferences;

final class PrefCleaner {
	final SharedPreferences prefs;


	final void removePref(String key) {
		if(this.prefs.contains(key)) {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.remove(key);
			editor.apply();
		}

	}

	PrefCleaner(SharedPreferences prefs) {
		this.prefs = prefs;
	}
}
