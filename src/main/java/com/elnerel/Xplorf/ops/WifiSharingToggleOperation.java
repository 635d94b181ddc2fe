/*
 * Starts or stops the Wi-Fi server through App.switchWifiServer and shows a message made of the
 * server label plus "start" or "stop". getPriorityFor returns the op_wifi_on drawable id while
 * sharing runs, and the inherited value otherwise.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;

public final class WifiSharingToggleOperation extends Operation {
	private WifiSharingToggleOperation() {
		super(R.drawable.op_wifi, R.string.wifi_server, "WiFiSharingToggleOperation", 0);
	}

	@Override
	public void runOnBrowser(final Browser browser, boolean applyToMarks) {
		App app = browser.getApp();
		// The boolean returned by switchWifiServer picks the word: true shows start, false shows
		// stop.
		boolean startServer = app.switchWifiServer();
		browser.showMessage(app.getString(R.string.wifi_server) + " " + app.getString(startServer ? R.string.start : R.string.stop));
	}

	@Override
	public int getPriorityFor(Browser b) {
		return b.getApp().isWifiShareRunning() ? R.drawable.op_wifi_on : super.getPriorityFor(b);
	}

	public static final WifiSharingToggleOperation INSTANCE = new WifiSharingToggleOperation();
}
