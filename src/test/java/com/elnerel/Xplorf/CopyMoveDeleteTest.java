/*
 * Drives the browser activity under Robolectric through the same menus and dialogs a user would,
 * then checks both the files on disk and the rows each pane lists. Setup builds a small tree in a
 * temporary storage folder and opens src in pane 0 and dst in pane 1, so every test starts from
 * the same two listings. The helpers are used in a fixed order: mark rows, open a row's menu,
 * press a dialog button, then settle until any background copy or move has ended before asserting.
 */
package com.elnerel.Xplorf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.ops.DuplicateOperation;
import com.elnerel.Xplorf.ops.MarkToggleOperation;
import com.elnerel.Xplorf.ops.MoveOperation;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.ops.RefreshDirOperation;
import com.elnerel.Xplorf.ops.UndeleteOperation;
import com.elnerel.Xplorf.ops.copy.CopyMoveService;
import com.elnerel.Xplorf.ops.copy.CopyOperation2;
import com.elnerel.Xplorf.ops.delete.DeleteOperation;
import com.elnerel.Xplorf.pane.Pane;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Copy, move, paste, duplicate and delete, each from the start, checked on disk and in the panes. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CopyMoveDeleteTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * storage is the temporary root handed to StartBrowser; src and dst are its two folders, one
	 * shown in each pane.
	 */
	private File storage, src, dst;
	private Browser browser;

	/** storage/src holds a.txt, b.txt and tree/sub/c.txt; pane 0 shows src, pane 1 the empty dst. */
	@Before
	public void start() throws Exception {
		storage = tmp.newFolder("storage");
		src = new File(storage, "src");
		dst = new File(storage, "dst");
		// mkdirs on the nested path also creates src itself, so a.txt and b.txt can be written
		// into it next.
		new File(src, "tree/sub").mkdirs();
		dst.mkdirs();
		write(new File(src, "a.txt"), "alpha");
		write(new File(src, "b.txt"), "bravo");
		write(new File(src, "tree/sub/c.txt"), "charlie");
		StartBrowser.placeStorage(storage);
		// As on a device, the app's own folders (and so the recycle bin) are in the shared storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
		// The storage layout and the recycle bin location are set before the activity is built,
		// because setup() runs its creation.
		browser = Robolectric.buildActivity(Browser.class).setup().get();
		StartBrowser.settle();
		// Each folder is opened by tapping every level from the storage root down; pane 1 is set
		// up first, so pane 0 is the last one touched.
		StartBrowser.tap(pane(1), storage.getPath());
		StartBrowser.tap(pane(1), dst.getPath());
		StartBrowser.tap(pane(0), storage.getPath());
		StartBrowser.tap(pane(0), src.getPath());
	}

	/**
	 * Writes s in the platform default charset and truncates any existing file, which is how the
	 * overwrite test plants older contents in dst.
	 */
	private static void write(File f, String s) throws Exception {
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(s.getBytes());
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private Pane pane(int i) {
		return browser.getPaneManager().getPanes()[i];
	}

	/**
	 * Gives null when the pane lists no row for f, which the tests use to check that a moved or
	 * deleted entry left the listing.
	 */
	private ListEntry row(Pane p, File f) {
		return StartBrowser.row(p, f.getPath());
	}

	/** Marks the rows of pane 0 as the mark toggle does. */
	private void mark(File... files) {
		// Marks are always set on pane 0, with pane 1 passed as the other pane.
		for (File f : files) MarkToggleOperation.INSTANCE.runOnEntry(browser, pane(0), pane(1), row(pane(0), f), false);
	}

	/** Long-presses the row (with marks, the menu acts on the marked rows) and picks the menu item of op. */
	private void menu(Pane p, ListEntry e, Operation op) throws Exception {
		// The menu is shown for e in the pane's own RecyclerView; pick then selects the item whose
		// tag is the operation instance itself, compared by identity.
		p.getAdapter().showContextMenu(e, p.getRecyclerView());
		StartBrowser.pick(it -> it.getTag() == op);
	}

	/** Presses the dialog's button (OK, or another of DialogInterface's), then lets the work finish. */
	private void press(int which) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Waiting right after the click lets the asserts that follow see finished files rather
		// than a copy still running.
		waitForCopy();
	}

	/** Lets a running copy or move finish. */
	private void waitForCopy() throws Exception {
		// Settles up to 20 times while the app still reports a copy or move; the settle after the
		// loop runs even when no copy was started, so deletes and duplicates go through the same
		// wait.
		for (int i = 0; i < 20 && browser.getApp().getCopyMoveOperation() != null; i++) StartBrowser.settle();
		StartBrowser.settle();
	}

	/** Waits for the latest dialog to show a button with the text, and presses it. */
	private void answer(int textRes) throws Exception {
		String text = browser.getString(textRes);
		// The question dialog appears only once the background copy reaches a clash, so each of up
		// to 20 rounds settles first and then searches the latest dialog's whole view tree.
		for (int i = 0; i < 20; i++) {
			StartBrowser.settle();
			View b = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
			if (b != null) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("No button " + text);
	}

	private static View find(View v, String text) {
		// Only shown buttons count, so a hidden button with the same label is passed over;
		// contentEquals compares characters whatever CharSequence type the label has.
		if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) return v;
		// Depth-first through the children in order, returning the first match.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}

	@Test
	public void copyAFileAndAFolderTreeThenMoveAFile() throws Exception {
		// Marking a file and a folder makes the copy act on both, even though the menu is opened
		// from a.txt's row.
		mark(new File(src, "a.txt"), new File(src, "tree"));
		menu(pane(0), row(pane(0), new File(src, "a.txt")), CopyOperation2.INSTANCE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("alpha", read(new File(dst, "a.txt")));
		// c.txt arriving two levels down shows the folder was copied with its whole subtree, and
		// the next line checks the source tree was left in place.
		assertEquals("charlie", read(new File(dst, "tree/sub/c.txt")));
		assertTrue(new File(src, "tree/sub/c.txt").exists());
		assertNotNull(row(pane(1), new File(dst, "a.txt")));
		assertNotNull(row(pane(1), new File(dst, "tree")));

		// b.txt was never marked, so this move acts on its row alone.
		menu(pane(0), row(pane(0), new File(src, "b.txt")), MoveOperation.INSTANCE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("bravo", read(new File(dst, "b.txt")));
		assertFalse(new File(src, "b.txt").exists());
		// The source pane no longer lists b.txt while pane 1 does, so both panes were refreshed
		// after the move.
		assertNull(row(pane(0), new File(src, "b.txt")));
		assertNotNull(row(pane(1), new File(dst, "b.txt")));
	}

	@Test
	public void aNameThatExistsIsOverwrittenOrSkippedAsAnswered() throws Exception {
		// Both names already exist in dst with older contents, so copying a.txt and b.txt raises
		// one question per file.
		write(new File(dst, "a.txt"), "old a");
		write(new File(dst, "b.txt"), "old b");
		mark(new File(src, "a.txt"), new File(src, "b.txt"));
		// run2 starts the copy of the marked rows without the long-press menu; its first dialog is
		// the confirmation clicked next.
		CopyOperation2.INSTANCE.run2(browser, pane(0), pane(1), false);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// a.txt is answered with overwrite, which is why its contents are alpha at the end.
		answer(R.string.TXT_OVERWRITE);
		// A copy that lasts (here it waits on the question) is shown by its service after half a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// Robolectric records the service start without creating it, so the test builds the
		// service from the started intent to inspect its foreground notification.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CopyMoveService.class.getName(), started.getComponent().getClassName());
		CopyMoveService svc = Robolectric.buildService(CopyMoveService.class, started).create().get();
		assertNotNull(shadowOf(svc).getLastForegroundNotification());
		// b.txt is answered with skip, which keeps its old contents in dst and leaves the source
		// file in place.
		answer(R.string.skip);
		waitForCopy();
		assertTrue(shadowOf(svc).isStoppedBySelf());
		assertEquals("alpha", read(new File(dst, "a.txt")));
		assertEquals("old b", read(new File(dst, "b.txt")));
		assertTrue(new File(src, "b.txt").exists());
	}

	@Test
	public void theClipboardBarCopiesAndMovesIntoTheOtherPane() throws Exception {
		mark(new File(src, "a.txt"));
		// With a.txt marked, the clipboard item picked on pane 0 makes the bar visible; the file
		// reaches dst only after the same item is picked again from pane 1.
		menu(pane(0), row(pane(0), new File(src, "a.txt")), ClipboardBar.ClipboardOperation.instance);
		View bar = browser.findViewById(R.id.clipboard);
		assertEquals(View.VISIBLE, bar.getVisibility());
		browser.switchPanes();
		// From pane 1 the item is picked on the dst folder row itself, which pastes into dst and
		// starts the copy waited on next.
		menu(pane(1), row(pane(1), dst), ClipboardBar.ClipboardOperation.instance);
		waitForCopy();
		assertEquals("alpha", read(new File(dst, "a.txt")));
		assertTrue(new File(src, "a.txt").exists());
		assertNotNull(row(pane(1), new File(dst, "a.txt")));

		browser.switchPanes();
		mark(new File(src, "b.txt"));
		// The move button turns on move mode, seen in the checkbox, so the next paste moves b.txt
		// instead of copying it.
		bar.findViewById(R.id.move).performClick();
		assertTrue(((CheckBox) bar.findViewById(R.id.move_mode)).isChecked());
		browser.switchPanes();
		menu(pane(1), row(pane(1), dst), ClipboardBar.ClipboardOperation.instance);
		waitForCopy();
		assertEquals("bravo", read(new File(dst, "b.txt")));
		assertFalse(new File(src, "b.txt").exists());
		assertNull(row(pane(0), new File(src, "b.txt")));
	}

	@Test
	public void duplicateMakesACopyBesideTheOriginal() throws Exception {
		// Duplicate writes the copy in the same folder, adding " (1)" after the full name
		// including its extension.
		menu(pane(0), row(pane(0), new File(src, "a.txt")), DuplicateOperation.INSTANCE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("alpha", read(new File(src, "a.txt (1)")));
		assertEquals("alpha", read(new File(src, "a.txt")));
		assertNotNull(row(pane(0), new File(src, "a.txt (1)")));
	}

	@Test
	public void deleteRemovesFilesAndFolders() throws Exception {
		// Marking a.txt and the non-empty tree folder makes one delete remove both, while b.txt
		// stays as a control.
		mark(new File(src, "a.txt"), new File(src, "tree"));
		menu(pane(0), row(pane(0), new File(src, "a.txt")), DeleteOperation.INSTANCE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(src, "a.txt").exists());
		assertFalse(new File(src, "tree").exists());
		assertTrue(new File(src, "b.txt").exists());
		assertNull(row(pane(0), new File(src, "a.txt")));
		assertNull(row(pane(0), new File(src, "tree")));
	}

	@Test
	public void deleteToTheRecycleBinAndRestore() throws Exception {
		App app = browser.getApp();
		// Setting the recycle-bin preference to "1" and notifying the app makes the following
		// delete move a.txt into the bin rather than erase it.
		App.Companion.getPrefs(app).edit().putString(app.getString(R.string.cfg_use_trash), "1").commit();
		app.notifyConfigChanged();
		menu(pane(0), row(pane(0), new File(src, "a.txt")), DeleteOperation.INSTANCE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(src, "a.txt").exists());
		assertNull(row(pane(0), new File(src, "a.txt")));
		// The bin belongs to the volume holding storage and keeps the path below the volume root,
		// so src/a.txt lands at src/a.txt inside it.
		File trash = new File(app.volumeForPath(storage.getPath()).getTrashPath());
		assertEquals("alpha", read(new File(trash, "src/a.txt")));

		// The storage is listed anew (refresh) and shows the recycle bin.
		RefreshDirOperation.INSTANCE.runOnEntry(browser, pane(1), pane(0), row(pane(1), storage), false);
		StartBrowser.settle();
		// After the refresh the bin is listed under storage in pane 1 and opened level by level
		// down to src.
		StartBrowser.tap(pane(1), trash.getPath());
		StartBrowser.tap(pane(1), trash + "/src");
		menu(pane(1), row(pane(1), new File(trash, "src/a.txt")), UndeleteOperation.INSTANCE);
		// The undelete dialog is confirmed with its neutral button, which puts a.txt back in src
		// and removes it from the bin.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("alpha", read(new File(src, "a.txt")));
		assertFalse(new File(trash, "src/a.txt").exists());
	}
}
