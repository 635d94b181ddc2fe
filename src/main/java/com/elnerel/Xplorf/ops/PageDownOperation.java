/*
 * Menu operation that moves the focus one page down in the target pane through movePage.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.pane.Pane;

public final class PageDownOperation extends PageMoveOperation {
	private PageDownOperation() {
		super(R.drawable.op_down, R.string.page_down, "PageDownOperation");
	}
	@Override protected void runOnPane(Browser browser, Pane pTo, boolean filesFrom) {
		movePage(pTo,false);
	}

	public static final PageDownOperation INSTANCE = new PageDownOperation();
}
