/*
 * Menu operation that moves the focus one page up in the target pane through movePage.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.pane.Pane;

public final class PageUpOperation extends PageMoveOperation {
	private PageUpOperation() {
		super(R.drawable.op_up, R.string.page_up, "PageUpOperation");
	}
	@Override protected void runOnPane(Browser browser, Pane pTo, boolean filesFrom) {
		movePage(pTo,true);
	}

	public static final PageUpOperation INSTANCE = new PageUpOperation();
}
