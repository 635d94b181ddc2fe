/*
 * Menu operation that opens the app's donate dialog over the given activity and tags the request
 * with a reason string; the button path passes "Button".
 */
package com.elnerel.Xplorf.ops;

import android.app.Activity;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;

public final class DonateOperation extends Operation.IntentOperation {
	private DonateOperation() {
		super(R.drawable.op_donate, R.string.donate, "DonateOperation");
	}

	@Override public void runOnBrowser(Browser browser, boolean checked) {
		openDonate(browser.getApp(), browser, "Button");
	}

	public final void openDonate(App app, Activity act, String reason) {
		app.showDonateDialog(act, 0, reason);
	}

	/**
	 * Always false while the constant below is false, so the operation stays hidden.
	 */
	@Override public boolean isVisible() {
		return enabled4;
	}

	private static final boolean enabled4 = false;
	public static final DonateOperation INSTANCE = new DonateOperation();
}
