/*
 * Builds a small storage tree in a temporary folder, points StartBrowser at it, then starts the
 * Browser activity. Tests act through StartBrowser.tap, which returns the tapped entry, and check
 * rows with row, which the tests treat as null when a path is not listed. StartBrowser.settle is
 * called after setup and after key presses, before any assertion reads the panes.
 */
package com.elnerel.Xplorf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;

/** The start's jobs: both panes list the storage, folders open, close and go up, panes switch. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BrowserTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File storage;
	private Browser browser;

	@Before
	public void start() throws Exception {
		storage = tmp.newFolder("storage");
		File docs = new File(storage, "Documents");
		new File(docs, "notes").mkdirs();
		new File(storage, "empty").mkdirs();
		File locked = new File(storage, "locked");
		locked.mkdirs();
		// Read and execute are removed for everyone so the folder cannot be listed, which
		// aFolderThatCannotBeReadIsShownClosed depends on.
		locked.setReadable(false, false);
		locked.setExecutable(false, false);
		try (FileOutputStream os = new FileOutputStream(new File(docs, "readme.txt"))) {
			// "hello world" plus the newline is 12 bytes, the size the folder test expects.
			os.write("hello world\n".getBytes());
		}
		// A fixed millisecond value, so getLastModified can be compared exactly.
		new File(docs, "readme.txt").setLastModified(1_700_000_000_000L);
		// Called before the activity is built, since both panes are expected to list this folder
		// at start.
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

	@Test
	public void bothPanesListTheStorage() {
		assertNotNull(row(pane(0), storage.getPath()));
		assertNotNull(row(pane(1), storage.getPath()));
	}

	@Test
	public void openingAFolderListsItsFoldersAndFiles() throws Exception {
		StartBrowser.tap(pane(0), storage.getPath());
		// The first tap opens the storage root; the second opens Documents and returns its entry.
		DirEntry docs = (DirEntry) StartBrowser.tap(pane(0), storage + "/Documents");
		assertSame(docs, pane(0).getCurrentDir());
		assertTrue(row(pane(0), storage + "/Documents/notes") instanceof DirEntry);
		ListEntry readme = row(pane(0), storage + "/Documents/readme.txt");
		assertTrue(readme instanceof FileEntry);
		assertEquals(12, readme.getSize());
		assertEquals(1_700_000_000_000L, readme.getLastModified());
		// A folder's rows sit one level deeper than the folder.
		assertEquals(docs.getDepth() + 1, readme.getDepth());
	}

	@Test
	public void collapseAndUpReturnToTheParent() throws Exception {
		DirEntry root = (DirEntry) StartBrowser.tap(pane(0), storage.getPath());
		DirEntry docs = (DirEntry) StartBrowser.tap(pane(0), storage + "/Documents");
		// Back closes Documents and moves the current folder to the root; the next tap on the root
		// closes it too, removing Documents from the list.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StartBrowser.settle();
		assertFalse(docs.isExpanded());
		assertNull(row(pane(0), storage + "/Documents/readme.txt"));
		assertSame(root, pane(0).getCurrentDir());
		StartBrowser.tap(pane(0), storage.getPath());
		assertFalse(root.isExpanded());
		assertNull(row(pane(0), storage + "/Documents"));
	}

	@Test
	public void theActivePaneSwitchesAndEachKeepsItsFolder() throws Exception {
		StartBrowser.tap(pane(0), storage.getPath());
		StartBrowser.tap(pane(0), storage + "/Documents");
		StartBrowser.tap(pane(1), storage.getPath());
		// A tap in pane 1 makes that pane active, while pane 0 keeps Documents open.
		assertSame(pane(1), browser.getPaneManager().getActivePane());
		StartBrowser.tap(pane(1), storage + "/empty");
		assertEquals(storage + "/Documents", pane(0).getCurrentDir().getPath());
		assertEquals(storage + "/empty", pane(1).getCurrentDir().getPath());
		assertNull(row(pane(1), storage + "/Documents/readme.txt"));
	}

	@Test
	public void aFolderThatCannotBeReadIsShownClosed() throws Exception {
		StartBrowser.tap(pane(0), storage.getPath());
		DirEntry locked = (DirEntry) row(pane(0), storage + "/locked");
		// An unreadable folder cannot be expanded and shows the read-only root icon.
		assertFalse(locked.isExpandable());
		assertEquals(R.drawable.le_folder_root_ro, locked.getOwnIconRes());
	}

	@Test
	public void anEmptyFolderListsNothing() throws Exception {
		StartBrowser.tap(pane(0), storage.getPath());
		// The row count before the tap must match the count after it, so opening the empty folder
		// adds no rows.
		int before = pane(0).getEntries().size();
		DirEntry empty = (DirEntry) StartBrowser.tap(pane(0), storage + "/empty");
		assertEquals(before, pane(0).getEntries().size());
		assertFalse(empty.isContentsKnown());
	}
}
