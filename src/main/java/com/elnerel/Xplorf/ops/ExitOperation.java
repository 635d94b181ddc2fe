/*
 * Menu operation that exits: app-level exit handling and shutdown run first, and then the browser
 * activity is finished.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;

public final class ExitOperation extends Operation {
	private ExitOperation() {
		super(R.drawable.op_exit, R.string.TXT_EXIT, "ExitOperation", 0);
	}

	@Override public void runOnBrowser(Browser browser, boolean checked) {
		browser.getApp().onExit();
		browser.getApp().shutdown();
		browser.finish();
	}

	public static final ExitOperation INSTANCE = new ExitOperation();
}
