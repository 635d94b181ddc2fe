/*
 * Exercises the Browser activity's operations under Robolectric in the ways a user reaches them:
 * toolbar buttons found by content description, popup menus opened by a long press or a button,
 * key presses, and direct run2 calls. Before each test a fresh temporary storage tree is placed as
 * the device's primary storage, and then the activity is built and settled. Every action is
 * followed by StartBrowser.settle, so the main looper and the background listings finish before
 * panes, dialogs or bindings are checked. Rows exist only once their folder is open, so each test
 * calls open before touching rows.
 */
package com.elnerel.Xplorf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.ops.ButtonsConfig;
import com.elnerel.Xplorf.ops.ExitOperation;
import com.elnerel.Xplorf.ops.GoToBottomOperation;
import com.elnerel.Xplorf.ops.GoToTopOperation;
import com.elnerel.Xplorf.ops.HistoryOperation;
import com.elnerel.Xplorf.ops.HomeOperation;
import com.elnerel.Xplorf.ops.KeyBindingsOperation;
import com.elnerel.Xplorf.ops.MarkToggleOperation;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.ops.PageDownOperation;
import com.elnerel.Xplorf.ops.PageUpOperation;
import com.elnerel.Xplorf.ops.RefreshDirOperation;
import com.elnerel.Xplorf.ops.RenameOperation;
import com.elnerel.Xplorf.ops.StepBackOperation;
import com.elnerel.Xplorf.ops.SwitchPaneOperation;
import com.elnerel.Xplorf.ops.TvMarkModeToggleOperation;
import com.elnerel.Xplorf.ops.UpDirOperation;
import com.elnerel.Xplorf.ops.mkdir.NewDirOperation;
import com.elnerel.Xplorf.pane.Pane;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Operations run as the user runs them: toolbar buttons, the long-press menu, bound keys. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OperationsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File storage;
	private Browser browser;

	@Before
	public void start() throws Exception {
		// Documents/notes serves the navigation tests. The sixty folders f100 to f159 under many
		// make a list longer than one screen for paging, and their three-digit names keep text
		// order equal to number order, so f159 comes last.
		storage = tmp.newFolder("storage");
		new File(storage, "Documents/notes").mkdirs();
		for (int i = 0; i < 60; i++) new File(storage, "many/f" + (100 + i)).mkdirs();
		// Must run before the activity is built, so that the app finds this folder as storage when
		// it starts.
		StartBrowser.placeStorage(storage);
		browser = Robolectric.buildActivity(Browser.class).setup().get();
		StartBrowser.settle();
	}

	private Pane pane(int i) {
		return browser.getPaneManager().getPanes()[i];
	}

	private ListEntry row(Pane p, String path) {
		return StartBrowser.row(p, path);
	}

	/** Opens the storage and the folders of path in pane p, as taps do. */
	private void open(Pane p, String path) throws Exception {
		// Opens the storage row first. s grows by one segment before each tap, so
		// "Documents/notes" taps storage, then storage/Documents, then storage/Documents/notes. An
		// empty path opens just the storage, and any missing row makes tap throw
		// IllegalStateException.
		StartBrowser.tap(p, storage.getPath());
		String s = storage.getPath();
		for (String name : path.split("/")) if (!name.isEmpty()) StartBrowser.tap(p, s += "/" + name);
	}

	private List<CharSequence> toolbar() {
		ViewGroup row = browser.findViewById(R.id.toolbar_buttons);
		List<CharSequence> l = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++) l.add(row.getChildAt(i).getContentDescription());
		return l;
	}

	private void tapButton(Operation op) throws Exception {
		ViewGroup row = browser.findViewById(R.id.toolbar_buttons);
		// Matches the operation's title against the buttons' content descriptions. If there is no
		// such button, indexOf gives -1, getChildAt returns null and the click throws.
		int i = toolbar().indexOf(browser.getString(op.getTitleRes()));
		row.getChildAt(i).performClick();
		StartBrowser.settle();
	}

	/** The text view under v that shows text. */
	private static TextView findText(View v, String text) {
		// Searches depth-first in child order, so the first view whose whole text equals text
		// wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = findText(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	/** Taps the item titled title of the popup menu shown, scrolling its list down to it. */
	private void pick(String title) throws Exception {
		// Runs tasks posted with up to half a second of delay, so the popup window is attached
		// before the window manager's views are searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ShadowWindowManagerImpl wm = Shadow.extract(browser.getWindowManager());
		for (View root : wm.getViews()) {
			RecyclerView rv = root.findViewById(R.id.popup_menu_items);
			if (rv == null) continue;
			TextView t;
			// The list holds views only for items near the visible range, so it scrolls by half
			// its height until the title is bound, and fails once it cannot scroll further. The
			// half steps overlap, so no item is passed over.
			while ((t = findText(rv, title)) == null) {
				if (!rv.canScrollVertically(1)) throw new AssertionError("No menu item " + title);
				rv.scrollBy(0, rv.getHeight() / 2);
			}
			((View) t.getParent()).performClick();
			StartBrowser.settle();
			return;
		}
		throw new AssertionError("No menu shown");
	}

	private void run(Operation op) throws Exception {
		Pane p = browser.getPaneManager().getActivePane();
		// Skips the UI and runs op on the active pane, with the other pane as its partner.
		op.run2(browser, p, browser.getPaneManager().getOtherPane(p), false);
		StartBrowser.settle();
	}

	@Test
	public void toolbarButtonsRunTheirOperationsAndFollowTheButtonConfig() throws Exception {
		open(pane(0), "Documents");
		tapButton(NewDirOperation.INSTANCE);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		tapButton(ButtonsConfig.INSTANCE);
		ListView list = ((KeyBindings.ConfigListDialog) ShadowDialog.getLatestDialog()).getList();
		List<Operation> ops = Arrays.asList(browser.getApp().getButtonBindings().getOperations());
		// Dialog list positions are one past an operation's index in getOperations(), hence the
		// +1. Clicking Rename's row deselects it, which the last checks confirm.
		int pos = ops.indexOf(RenameOperation.INSTANCE) + 1;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		pos = ops.indexOf(HistoryOperation.INSTANCE) + 1;
		// Moves History up one place, from index pos - 1 to pos - 2. With History at index 5, pos
		// is 6 and History ends at index 4.
		list.getAdapter().getView(pos, null, list).findViewById(R.id.button_up).performClick();
		StartBrowser.settle();

		// The toolbar must show the titles of the selected operations, in binding order, and
		// nothing else.
		List<CharSequence> shown = new ArrayList<>();
		for (Operation op : browser.getApp().getButtonBindings().getOperations())
			if (op.getSelected()) shown.add(browser.getString(op.getTitleRes()));
		assertEquals(shown, toolbar());
		assertFalse(toolbar().contains(browser.getString(RenameOperation.INSTANCE.getTitleRes())));
		// A ButtonBindings built anew from the app must list the same order as the live one.
		Operation[] saved = new ButtonBindings(browser.getApp()).getOperations();
		assertEquals(Arrays.asList(browser.getApp().getButtonBindings().getOperations()), Arrays.asList(saved));
		assertSame(HistoryOperation.INSTANCE, saved[pos - 2]);
		assertFalse(RenameOperation.INSTANCE.getSelected());
	}

	@Test
	public void longPressMenuShowsTheFolderInTheOtherPane() throws Exception {
		open(pane(0), "Documents");
		ListEntry notes = row(pane(0), storage + "/Documents/notes");
		// A long press on the notes row opens its popup menu, whose show-on-right item opens that
		// folder in the second pane.
		pane(0).getViewHolderFor(notes).getClickArea().performLongClick();
		pick(browser.getString(R.string.show_on_right));
		assertEquals(storage + "/Documents/notes", pane(1).getCurrentDir().getPath());
	}

	@Test
	public void aBoundKeyRunsItsOperationAndTheBindingIsKept() throws Exception {
		open(pane(0), "Documents");
		run(KeyBindingsOperation.INSTANCE);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = ((KeyBindings.ConfigListDialog) d).getList();
		int pos = 0;
		while (list.getAdapter().getItem(pos) != RefreshDirOperation.INSTANCE) pos++;
		// A click with no view selects that row, and the F5 key-down sent to the dialog next binds
		// F5 to it.
		list.performItemClick(null, pos, 0);
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
		d.dismiss();

		// Created after the listing, so the new row can appear only through the refresh that F5
		// runs.
		new File(storage, "Documents/new").mkdir();
		browser.onKeyDown(KeyEvent.KEYCODE_F5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
		StartBrowser.settle();
		assertNotNull(row(pane(0), storage + "/Documents/new"));
		// KeyBindings built anew from the app must still map F5 to refresh.
		assertSame(RefreshDirOperation.INSTANCE, new KeyBindings(browser.getApp()).operationFor(KeyEvent.KEYCODE_F5));
	}

	@Test
	public void upHomeStepBackAndHistory() throws Exception {
		open(pane(0), "Documents/notes");
		// Going up leaves notes listed but collapsed. Step back then returns to notes, and home
		// goes to the storage root. The history menu lists folders by full path, so its item is
		// picked by that path.
		tapButton(UpDirOperation.INSTANCE);
		assertEquals(storage + "/Documents", pane(0).getCurrentDir().getPath());
		assertFalse(((DirEntry) row(pane(0), storage + "/Documents/notes")).isExpanded());
		run(StepBackOperation.INSTANCE);
		assertEquals(storage + "/Documents/notes", pane(0).getCurrentDir().getPath());
		run(HomeOperation.INSTANCE);
		assertEquals(storage.getPath(), pane(0).getCurrentDir().getPath());
		tapButton(HistoryOperation.INSTANCE);
		pick(storage + "/Documents");
		assertEquals(storage + "/Documents", pane(0).getCurrentDir().getPath());
	}

	@Test
	public void switchPaneMarksAndTvMarkMode() throws Exception {
		open(pane(0), "Documents");
		ListEntry notes = row(pane(0), storage + "/Documents/notes");
		// Marks the notes row directly through runOnEntry, without a menu.
		MarkToggleOperation.INSTANCE.runOnEntry(browser, pane(0), pane(1), notes, false);
		assertTrue(((Selectable) notes).isMarked());
		run(TvMarkModeToggleOperation.INSTANCE);
		// The first toggle leaves a refresh pending, and the second clears both the pending
		// refresh and the mark on notes.
		assertTrue(browser.getPaneManager().isRefreshPending());
		run(TvMarkModeToggleOperation.INSTANCE);
		assertFalse(browser.getPaneManager().isRefreshPending());
		assertFalse(((Selectable) notes).isMarked());
		run(SwitchPaneOperation.INSTANCE);
		assertSame(pane(1), browser.getPaneManager().getActivePane());
	}

	@Test
	public void pagingAndTopAndBottom() throws Exception {
		open(pane(0), "many");
		// The index of f159, the last row in the entries.
		int last = pane(0).getEntries().indexOf(row(pane(0), storage + "/many/f159"));
		run(GoToBottomOperation.INSTANCE);
		// Two seconds lets any delayed scrolling finish before the visible positions are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(last, pane(0).getLastVisiblePos());
		run(PageUpOperation.INSTANCE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(pane(0).getLastVisiblePos() < last);
		run(GoToTopOperation.INSTANCE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The open folder is a row of its own, and its index marks the top.
		int top = pane(0).getEntries().indexOf(pane(0).getCurrentDir());
		assertEquals(top, pane(0).getFirstVisiblePos());
		run(PageDownOperation.INSTANCE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(pane(0).getFirstVisiblePos() > top);
	}

	@Test
	public void exitFinishesTheBrowser() throws Exception {
		open(pane(0), "");
		run(ExitOperation.INSTANCE);
		assertTrue(browser.isFinishing());
	}
}
