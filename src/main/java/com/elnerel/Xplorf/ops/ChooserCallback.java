/*
 * Kotlin one-argument callback that takes a prepared file intent, wraps it in a system chooser and
 * starts it from the browser. OpenBySystemOperation hands it to CopyToTempTask, which invokes it
 * once the file has been copied to a temp location.
 */
package com.elnerel.Xplorf.ops;

import android.content.Intent;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ChooserCallback extends Lambda<Unit> implements Function1<Intent, Unit> {
	ChooserCallback(final App app, final Browser browser) {
		super(1);
		this.app = app;
		this.browser = browser;
	}

	private final App app;
	private final Browser browser;

	@Override public Unit invoke(Intent intent) {
		openChooser(intent);
		return Unit.INSTANCE;
	}

	/**
	 * The chooser title is the text resource whose id getFallbackPriority returns. A failed
	 * launch, such as no matching activity, is reported through showError instead of being thrown.
	 */
	public final void openChooser(Intent intent) {
		final int textId = OpenBySystemOperation.INSTANCE.getFallbackPriority();
		intent = Intent.createChooser(intent, app.getText(textId));

		try {
			browser.startActivityForResult(intent, 2);
		} catch (Exception e) {
			browser.showError("No Activity found to open file.\nError: " + CommonUtilsKt.getMessageOrClassName(e));
		}
	}
}
