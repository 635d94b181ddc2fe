/*
 * Browser-level operation that opens the key-bindings dialog owned by the App, needing no pane or
 * entry.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;

import org.jetbrains.annotations.NotNull;

public final class KeyBindingsOperation extends Operation {
	public static final KeyBindingsOperation INSTANCE = new KeyBindingsOperation();

	private KeyBindingsOperation() {
		super(R.drawable.op_key_shortcuts, R.string.key_shortcuts, "KeyBindingsOperation");
	}

	@Override
	public void runOnBrowser(@NotNull Browser browser, boolean fromMenu) {
		browser.getApp().getKeyBindings().showDialog(browser);
	}
}
