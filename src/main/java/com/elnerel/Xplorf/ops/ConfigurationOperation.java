/*
 * Opens the Preferences screen through the IntentOperation startActivity helper, which fills the
 * intent in a callback before launching it. The callback adds three extras: the charset names and
 * labels from the shared Settings2 helpers, and the current default charset from the app settings.
 */
package com.elnerel.Xplorf.ops;

import android.content.Intent;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.Preferences;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.Settings2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ConfigurationOperation extends Operation.IntentOperation {
	private ConfigurationOperation() {
		super(R.drawable.op_settings, R.string.TXT_CONFIGURATION, "ConfigurationOperation");
	}

	@Override public void runOnBrowser(final Browser browser, boolean applyToMarks) {
		// The callback receives the intent that the helper creates and must return Unit, so the
		// target class and extras are set on that intent rather than on a locally built one.
		Operation.IntentOperation.Companion.startActivity(browser, 1, new Function1<Intent, Unit>() { @Override public Unit invoke(Intent intent) {
			intent.setClass(browser, Preferences.class);
			Settings2.SettingsHelper h = Settings2.helpers;
			intent.putExtra("ENCODINGS", h.getCharsetNames());
			intent.putExtra("ENCODING_NAMES", h.getCharsetLabels());
			intent.putExtra("ENCODING_DEFAULT", browser.getApp().getSettings().getDefaultCharset());
			return Unit.INSTANCE;
		}});
	}

	public static final ConfigurationOperation INSTANCE = new ConfigurationOperation();
}
