/*
 * Drives the clipboard toolbar around one list of entries held by PaneManager. Entries marked in
 * the active pane go onto that list through the copy or move buttons or through
 * ClipboardOperation. The bar then shows the source name or count, and the active pane's current
 * directory as the paste target. Pasting hands a copy of the list to CopyOperation2.startCopy and
 * empties it. Whether the list is non-empty decides which buttons show and whether
 * ClipboardOperation copies or pastes; together with marks and autoShow, it also decides whether
 * the bar is visible.
 */
package com.elnerel.Xplorf;

import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.ops.copy.CopyOperation;
import com.elnerel.Xplorf.ops.copy.CopyOperation2;
import com.elnerel.Xplorf.pane.Pane;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ClipboardBar {
	// Shows the bar automatically while entries are marked in the active pane.
	private final boolean autoShow;
	private final View clipboardView;
	private final View shadowView;
	private final View infoView;
	private final View markIcon;
	/**
	 * Its checked state is the move flag for performPaste unless a move is forced; setClipboard
	 * sets it, and updateInfo unchecks and disables it where the target file system cannot move.
	 */
	private final CheckBox moveModeCheckBox;
	private final View copyButton;
	private final View moveButton;
	private final View pasteButton;
	private final TextView srcNameText;
	private final TextView dstPathText;
	private final ImageView dstIcon;
	private final Browser browser;

	/**
	 * A single menu operation whose action follows the clipboard. While the clipboard is empty, a
	 * selection run puts the selection on the clipboard and shows the bar. While it is filled, an
	 * entry run pastes and the selection checks fail.
	 */
	public static final class ClipboardOperation extends Operation {
		public static final ClipboardOperation instance = new ClipboardOperation();
		private static final int moveLabel = R.string.TXT_MOVE;

		private ClipboardOperation() {
			super(R.drawable.op_clipboard, R.string.clipboard, "ClipboardOperation", 0);
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		public boolean canRunOnEntry(Browser browser, Pane pane, Pane pane2, ListEntry listEntry) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane, "srcPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listEntry, "le");
			// The entry check and the directory check both reuse canDisplayContextMenuOnEntry with
			// no range; the directory form passes the current directory as the entry.
			return canDisplayContextMenuOnEntry(browser, pane, pane2, listEntry, null);
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		public boolean canRunInDirectory(Browser browser, Pane pane, Pane pane2, DirEntry dirEntry) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane, "srcPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane2, "dstPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dirEntry, "currentDir");
			return canDisplayContextMenuOnEntry(browser, pane, pane2, dirEntry, null);
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		public boolean canRunOnSelectionInPane(Browser browser, Pane pane, Pane pane2, List<? extends Selectable> list) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane, "srcPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane2, "dstPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "selection");
			// Offered on a pane selection only while the clipboard is empty; the marked-selection
			// rule then decides.
			return browser.getClipboardBar().hasSelection() ? false : canDisplayContextMenuOnMarked(browser, pane, pane2, list, null);
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane pane, ListEntry listEntry, Operation.Range range) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listEntry, "le");
			// Only Selectable entries qualify. With a filled clipboard the entry stands for a
			// paste, so the answer is whether pasting into the source pane is allowed; otherwise
			// the entry is tested as a one-item selection.
			if (listEntry instanceof Selectable) {
				ClipboardBar clipboardBar = browser.getClipboardBar();
				boolean result;
				if (clipboardBar.hasSelection()) {
					result = clipboardBar.canPasteInto(srcPane);
				} else {
					// selectSingle wraps the entry as a one-item list; clearCache sits in finally
					// so it runs whether the check returns or throws.
					try {
						result = canDisplayContextMenuOnMarked(browser, srcPane, pane, selectSingle((Selectable) listEntry), range);
					} finally {
						clearCache();
					}
				}
				return result;
			}
			return false;
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		public int getFallbackPriorityFor(Browser browser) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "b");
			// Returns a string resource that follows the clipboard state: paste while it is
			// filled, copy-to-clipboard while it is empty.
			return browser.getClipboardBar().hasSelection() ? R.string.paste : R.string.copy_to_clipboard;
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		public boolean canRunOnSelection(Browser browser, Pane pane, Pane pane2, List<? extends Selectable> list) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane, "srcPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane2, "dstPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "selection");
			return canDisplayContextMenuOnMarked(browser, pane, pane2, list, null);
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		public int getMenuId() {
			return moveLabel;
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		public void runOnEntry(Browser browser, Pane srcPane, Pane pane, ListEntry listEntry, boolean z) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listEntry, "le");
			ClipboardBar clipboardBar = browser.getClipboardBar();
			// A filled clipboard turns the run into a paste, with z forcing move mode; otherwise
			// the base Operation handles the entry.
			if (clipboardBar.hasSelection()) {
				clipboardBar.performPaste(z);
			} else {
				super.runOnEntry(browser, srcPane, pane, listEntry, z);
			}
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		protected void runOnSelection(Browser browser, Pane srcPane, Pane pane, List<? extends Selectable> list, boolean z) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "selection");
			ClipboardBar clipboardBar = browser.getClipboardBar();
			// Skipped while the clipboard already holds entries, so an existing clipboard is kept.
			// Otherwise the selection becomes the clipboard, move mode is set from z and the bar
			// is shown.
			if (!clipboardBar.hasSelection()) {
				clipboardBar.setClipboard(list, z);
				clipboardBar.showBar();
			}
		}

		@Override // com.elnerel.Xplorf.ops.Operation
		public boolean canDisplayContextMenuOnMarked(Browser browser, Pane pane, Pane pane2, List<? extends Selectable> list, Operation.Range range) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane, "srcPane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "selection");
			ClipboardBar clipboardBar = browser.getClipboardBar();
			// Refused while the clipboard list holds entries or while the app already has a
			// copy/move operation. Beyond that, every selected entry must report isNested; an
			// empty selection passes the loop and yields true.
			if (clipboardBar.hasSelection()) {
				return false;
			}
			if (!clipboardBar.getSelection().isEmpty()) {
				return false;
			}
			if (browser.getApp().getCopyMoveOperation() != null) {
				return false;
			}
			if (!(list instanceof Collection) || !list.isEmpty()) {
				for (Selectable selectable : list) {
					if (!selectable.asEntry().isNested()) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Finds every view once, most of them inside the clipboard view, and wires the close, copy,
	 * move and paste buttons. The bar starts hidden even when the shared list already holds
	 * entries; in that case only the buttons switch to paste mode.
	 */
	public ClipboardBar(Browser browser, View browserRoot) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browserRoot, "browserRoot");
		this.browser = browser;
		// autoShow is on only when the mini toolbar is off and the clipboard toolbar setting is
		// on.
		this.autoShow = (getApp().getUseMiniToolbar() || !getApp().getConfig().getClipboardToolbar()) ? false : true;
		View findPlainView = CommonUtilsKt.findView(browserRoot, R.id.clipboard);
		this.clipboardView = findPlainView;
		this.shadowView = CommonUtilsKt.findView(browserRoot, R.id.clipboard_shadow);
		this.infoView = CommonUtilsKt.findView(findPlainView, R.id.info);
		this.markIcon = CommonUtilsKt.findView(findPlainView, R.id.clipboard_mark_icon);
		this.moveModeCheckBox = (CheckBox) CommonUtilsKt.findView(findPlainView, R.id.move_mode);
		this.copyButton = CommonUtilsKt.findView(findPlainView, R.id.copy);
		this.moveButton = CommonUtilsKt.findView(findPlainView, R.id.move);
		this.pasteButton = CommonUtilsKt.findView(findPlainView, R.id.paste);
		this.srcNameText = CommonUtilsKt.findText(findPlainView, R.id.src_name);
		this.dstPathText = CommonUtilsKt.findText(findPlainView, R.id.dst_path);
		this.dstIcon = (ImageView) CommonUtilsKt.findView(findPlainView, R.id.dst_icon);
		findPlainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public final void onClick(View view) {
				// Close first empties a filled clipboard, and clearSelection then rechecks
				// visibility; with an empty clipboard it simply hides the bar.
				if (!getSelection().isEmpty()) {
					clearSelection();
				} else {
					hideBar();
				}
				ClipboardBar.this.browser.updateUi(true);
			}
		});
		this.copyButton.setOnClickListener(new View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public final void onClick(View view) {
				// Copy and move both load the active pane's marks and differ only in the move
				// flag; with no marks this empties the clipboard and hides the bar.
				setClipboard(ClipboardBar.this.browser.getPaneManager().getActivePane().getMarked(), false);
			}
		});
		this.moveButton.setOnClickListener(new View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public final void onClick(View view) {
				setClipboard(ClipboardBar.this.browser.getPaneManager().getActivePane().getMarked(), true);
			}
		});
		this.pasteButton.setOnClickListener(new View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public final void onClick(View view) {
				performPaste(false);
			}
		});
		hideBar();
		if (hasSelection()) {
			updateButtons();
		}
	}

	/**
	 * Paste is allowed when CopyOperation2 accepts the clipboard list with this pane as both
	 * source and destination, and the first entry's parent exists and is not the pane's current
	 * directory. Every caller checks hasSelection first, so get(0) has an entry. Example: entries
	 * copied from /a/b cannot be pasted while the pane shows /a/b, but may be pasted at /a/c.
	 */
	private final boolean canPasteInto(Pane pane) {
		boolean canPaste = CopyOperation2.INSTANCE.canRunOnSelectionInPane(this.browser, pane, pane, getSelection());
		if (canPaste) {
			DirEntry parent = getSelection().get(0).asEntry().getParent();
			canPaste = parent != null && !isSameLocation(parent, pane.getCurrentDirectory());
		}
		return canPaste;
	}

	private final App getApp() {
		return this.browser.getApp();
	}

	private final ArrayList<Selectable> getSelection() {
		return this.browser.getPaneManager().getClipboardEntries();
	}

	private final void hideBar() {
		CommonUtilsKt.setGone(this.clipboardView);
		CommonUtilsKt.setGone(this.shadowView);
	}

	/**
	 * Same location means an equal file system and an equal full path; an equal path alone does
	 * not match.
	 */
	private final boolean isSameLocation(DirEntry dirEntry, DirEntry dirEntry2) {
		return kotlin.jvm.internal.Intrinsics.areEqual(dirEntry.getFileSystem(), dirEntry2.getFileSystem()) && kotlin.jvm.internal.Intrinsics.areEqual(dirEntry.getFullPath(), dirEntry2.getFullPath());
	}

	/**
	 * Returns at once while the app has a copy/move running. Otherwise the entries are copied into
	 * a new EntryList and the clipboard is cleared before the copy starts, so the bar returns to
	 * copy mode. The copy runs from the first entry's parent into the active pane's current
	 * directory, with the active pane on both sides. A null parent throws IllegalArgumentException
	 * after the clipboard is already cleared.
	 */
	private final void performPaste(boolean forceMove) {
		if (this.browser.getApp().getCopyMoveOperation() != null) {
			return;
		}
		Pane activePane = this.browser.getPaneManager().getActivePane();
		// A forced move ignores the checkbox; otherwise the checkbox state chooses between copy
		// and move.
		boolean isChecked = forceMove ? true : this.moveModeCheckBox.isChecked();
		EntryList entryList = new EntryList(getSelection().size());
		for (Selectable selectable : getSelection()) {
			entryList.add(selectable.asEntry());
		}
		clearSelection();
		if (!entryList.isEmpty()) {
			CopyOperation2 companion = CopyOperation2.INSTANCE;
			Browser browser = this.browser;
			DirEntry currentDir = activePane.getCurrentDirectory();
			DirEntry parent = entryList.get(0).getParent();
			if (parent == null) {
				throw new IllegalArgumentException("Required value was null.".toString());
			}
			companion.startCopy(browser, activePane, activePane, currentDir, entryList, parent, isChecked, false, null, null);
		}
		this.browser.updateUi(true);
	}

	/**
	 * With autoShow the bar stays visible while the clipboard or the active pane's marks hold
	 * anything; without it, only a filled clipboard shows the bar.
	 */
	private final void refreshVisibility() {
		if (this.autoShow) {
			Collection markedView = this.browser.getPaneManager().getActivePane().getMarked();
			if (!hasSelection() && markedView.isEmpty()) {
				hideBar();
				return;
			} else {
				showBar();
				return;
			}
		}
		if (hasSelection()) {
			showBar();
		} else {
			hideBar();
		}
	}

	private final void showBar() {
		CommonUtilsKt.setVisible(this.clipboardView);
		CommonUtilsKt.setVisible(this.shadowView);
		updateButtons();
	}

	private final void updateInfo() {
		Pane activePane = this.browser.getPaneManager().getActivePane();
		DirEntry currentDir = activePane.getCurrentDirectory();
		boolean canPasteInto = canPasteInto(activePane);
		this.pasteButton.setEnabled(canPasteInto);
		// Move mode is turned off and unchecked where the current directory's file system cannot
		// move, so a paste there can only copy unless forced.
		if (activePane.getCurrentDirectory().getFileSystem().canMove(activePane.getCurrentDirectory())) {
			this.moveModeCheckBox.setEnabled(true);
		} else {
			this.moveModeCheckBox.setEnabled(false);
			this.moveModeCheckBox.setChecked(false);
		}
		CharSequence displayPath = currentDir.resolveFileSystem().getDisplayPath(currentDir);
		// A blocked target is struck through across its whole length, its text is disabled and its
		// icon is drawn at half alpha.
		if (!canPasteInto) {
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(displayPath);
			spannableStringBuilder.setSpan(new StrikethroughSpan(), 0, spannableStringBuilder.length(), 0);
			displayPath = spannableStringBuilder;
		}
		this.dstPathText.setText(displayPath);
		this.dstPathText.setEnabled(canPasteInto);
		this.dstIcon.setImageResource(currentDir.getIconRes());
		this.dstIcon.setAlpha(canPasteInto ? 1.0f : 0.5f);
	}

	/**
	 * A filled clipboard shows the info, the move checkbox and paste, and hides copy and move; an
	 * empty one does the reverse. The paste target is refreshed only in the filled case.
	 */
	private final void updateButtons() {
		if (hasSelection()) {
			CommonUtilsKt.setVisible(this.infoView);
			CommonUtilsKt.setVisible(this.moveModeCheckBox);
			CommonUtilsKt.setVisible(this.pasteButton);
			CommonUtilsKt.setGone(this.copyButton);
			CommonUtilsKt.setGone(this.moveButton);
			int size = getSelection().size();
			boolean z = true;
			// A single entry shows its display name with the mark icon hidden; several entries
			// show their count with the icon shown, so 3 entries read 3.
			if (size != 1) {
				z = false;
			}
			CommonUtilsKt.setVisibleNotGone(this.markIcon, !z);
			if (z) {
				this.srcNameText.setText(getSelection().get(0).asEntry().getDisplayName());
			} else {
				this.srcNameText.setText(String.valueOf(getSelection().size()));
			}
			updateInfo();
			return;
		}
		CommonUtilsKt.setGone(this.infoView);
		CommonUtilsKt.setGone(this.moveModeCheckBox);
		CommonUtilsKt.setGone(this.pasteButton);
		CommonUtilsKt.setVisible(this.copyButton);
		CommonUtilsKt.setVisible(this.moveButton);
	}

	/**
	 * Replaces the clipboard with list; an empty list leaves it empty and hides the bar. Otherwise
	 * the active pane's marks are cleared and its list is redrawn at once. The buttons then switch
	 * to paste mode, and the checkbox takes z, with jumpDrawablesToCurrentState skipping its
	 * toggle animation.
	 */
	private final void setClipboard(List<? extends Selectable> list, boolean z) {
		getSelection().clear();
		if (list.isEmpty()) {
			hideBar();
			return;
		}
		getSelection().addAll(list);
		Pane activePane = this.browser.getPaneManager().getActivePane();
		activePane.clearMarks();
		activePane.notifyDataSetChangedNow();
		updateButtons();
		this.moveModeCheckBox.setChecked(z);
		this.moveModeCheckBox.jumpDrawablesToCurrentState();
		this.browser.updateUi(true);
	}

	/**
	 * Empties only a filled clipboard but always rechecks visibility, so with autoShow the bar can
	 * stay up for marked entries.
	 */
	public final void clearSelection() {
		if (hasSelection()) {
			getSelection().clear();
			updateButtons();
			this.browser.updateUi(true);
		}
		refreshVisibility();
	}

	public final boolean hasSelection() {
		return !getSelection().isEmpty();
	}

	public final void updateDestination() {
		if (hasSelection()) {
			updateInfo();
		}
	}

	/**
	 * Marks appearing while the clipboard is filled discard the clipboard; visibility is then
	 * rechecked either way.
	 */
	public final void onMarksChanged() {
		Collection markedView = this.browser.getPaneManager().getActivePane().getMarked();
		if (hasSelection() && (!markedView.isEmpty())) {
			clearSelection();
		}
		refreshVisibility();
	}

	/**
	 * A filled clipboard only refreshes the paste target; an empty one reruns the mark check when
	 * autoShow is on, and otherwise leaves the bar as it is.
	 */
	public final void refresh() {
		if (hasSelection()) {
			updateInfo();
			return;
		}
		if (this.autoShow) {
			onMarksChanged();
		}
	}
}
