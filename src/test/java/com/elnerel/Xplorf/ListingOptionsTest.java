/*
 * Checks the options that change how the browser lists folders: sort order, hidden files and media
 * hiding, favorites and bookmarks, the settings screen with the ini file, and settings export and
 * import. Setup only places the empty storage; each test writes its files first and then calls
 * newBrowser, so the first listing already sees them, and calls newBrowser again to check what
 * survives a restart. open collapses and re-expands a folder so its rows are read anew under the
 * current options, and returns the names of its direct children.
 */
package com.elnerel.Xplorf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;


import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.MimeTyped;
import com.elnerel.Xplorf.ops.BookmarkOperation;
import com.elnerel.Xplorf.ops.ConfigurationOperation;
import com.elnerel.Xplorf.ops.ExportSettingsOperation;
import com.elnerel.Xplorf.ops.FavoriteToggleOperation;
import com.elnerel.Xplorf.ops.HiddenToggleOperation;
import com.elnerel.Xplorf.ops.ImportSettingsOperation;
import com.elnerel.Xplorf.ops.HideUnhideFileOperation;
import com.elnerel.Xplorf.ops.NewFolderOperation;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.pane.Pane;
import com.ralrevel.PopupMenu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Jobs that change what a listing shows and how: sorting, hidden files, favorites and bookmarks, settings. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ListingOptionsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File storage;
	private Browser browser;

	@Before
	public void start() throws Exception {
		storage = tmp.newFolder("storage");
		StartBrowser.placeStorage(storage);
	}

	/**
	 * The file holds size zero bytes and gets time in milliseconds as its modified time; the
	 * fixtures use 1, 2 and 3 times 10^12 for three ordered times.
	 */
	private File file(String path, int size, long time) throws Exception {
		File f = new File(storage, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(new byte[size]);
		}
		f.setLastModified(time);
		return f;
	}

	private void newBrowser() throws Exception {
		browser = Robolectric.buildActivity(Browser.class).setup().get();
		StartBrowser.settle();
	}

	private Pane pane(int i) {
		return browser.getPaneManager().getPanes()[i];
	}

	/** Opens the storage and the folder dir in the first pane; returns the names of dir's rows in order. */
	private List<String> open(String dir) throws Exception {
		// The storage row is expanded only when it is not, since a tap on an expanded row would
		// close it.
		if (!((DirEntry) row(storage.getPath())).isExpanded()) StartBrowser.tap(pane(0), storage.getPath());
		DirEntry de = (DirEntry) row(storage + "/" + dir);
		while (de.isExpanded()) StartBrowser.tap(pane(0), de.getPath());
		StartBrowser.tap(pane(0), de.getPath());
		List<String> names = new ArrayList<>();
		for (ListEntry e : pane(0).getEntries())
			if (e.getParent() == de) names.add(e.getName2());
		return names;
	}

	private ListEntry row(String path) {
		return StartBrowser.row(pane(0), path);
	}

	private void pick(Predicate<PopupMenu.MenuItem2> which) throws Exception {
		StartBrowser.pick(which);
	}

	/** Runs op on the row of path in the first pane, as its long-press menu item does. */
	private void menu(String path, Operation op) throws Exception {
		op.runOnEntry(browser, pane(0), pane(1), row(path), false);
		StartBrowser.settle();
	}

	/** The sort popup (toolbar path) picks the item of id, as SortItemHandler numbers them. */
	private void sortBy(int id) throws Exception {
		NewFolderOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		// The order match is paired with the popup_menu_item layout, so another popup item with
		// the same order number is not picked.
		pick(it -> it.getOrder() == id && it.getLayoutRes() == R.layout.popup_menu_item);
	}

	@Test
	public void sortPopupReordersTheListingAndIsKept() throws Exception {
		file("s/a.txt", 20, 3_000_000_000_000L);
		file("s/b.doc", 30, 1_000_000_000_000L);
		file("s/c.xls", 10, 2_000_000_000_000L);
		newBrowser();
		open("s");
		// The expected orders follow the fixture: by name a, b, c; by size c (10), a (20), b (30);
		// by time b (1), c (2), a (3); by extension doc, txt, xls.
		sortBy(0);
		assertEquals(List.of("a.txt", "b.doc", "c.xls"), open("s"));
		sortBy(1);
		assertEquals(List.of("c.xls", "a.txt", "b.doc"), open("s"));
		sortBy(3);
		assertEquals(List.of("b.doc", "c.xls", "a.txt"), open("s"));
		sortBy(2);
		assertEquals(List.of("b.doc", "a.txt", "c.xls"), open("s"));
		// Item 30 reverses the current extension order to xls, txt, doc, and the same order
		// survives the restart below.
		sortBy(30);
		assertEquals(List.of("c.xls", "a.txt", "b.doc"), open("s"));
		newBrowser();
		assertEquals(List.of("c.xls", "a.txt", "b.doc"), open("s"));
		// The kept choice is stored as sortMode "2" with sortDescending true.
		assertEquals("2", browser.getApp().getPrefs().getString("sortMode", null));
		assertTrue(browser.getApp().getPrefs().getBoolean("sortDescending", false));
	}

	@Test
	public void hiddenFilesShowAndFoldersHideFromMedia() throws Exception {
		file("h/.secret", 1, 1_000_000_000_000L);
		file("h/plain.txt", 1, 1_000_000_000_000L);
		file("h/pics/p.jpg", 1, 1_000_000_000_000L);
		newBrowser();
		// .secret is left out while hidden files are not shown, and the folder pics comes before
		// the file.
		assertEquals(List.of("pics", "plain.txt"), open("h"));
		HiddenToggleOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		// With hidden files shown, .secret sorts between pics and plain.txt.
		assertEquals(List.of("pics", ".secret", "plain.txt"), open("h"));
		HiddenToggleOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		assertEquals(List.of("pics", "plain.txt"), open("h"));

		File nomedia = new File(storage, "h/pics/.nomedia");
		// Hiding pics from media writes .nomedia with a fixed text into it; the folder then drops
		// out of the listing while hidden files are not shown.
		menu(storage + "/h/pics", HideUnhideFileOperation.INSTANCE);
		assertTrue(nomedia.exists());
		assertArrayEquals("Hide mark for media gallery managed by X-plore".getBytes(), Files.readAllBytes(nomedia.toPath()));
		assertEquals(List.of("plain.txt"), open("h"));
		// Hidden files are shown again so the pics row is listed and the operation can run on it
		// once more, which deletes .nomedia.
		HiddenToggleOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		open("h");
		menu(storage + "/h/pics", HideUnhideFileOperation.INSTANCE);
		assertFalse(nomedia.exists());
	}

	private void ok(AlertDialog d) throws Exception {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartBrowser.settle();
	}

	@Test
	public void favoritesShowAfterARestartAndBookmarksAreEdited() throws Exception {
		file("docs/notes/n.txt", 1, 1_000_000_000_000L);
		String docs = storage + "/docs";
		newBrowser();
		open("docs");
		menu(docs, FavoriteToggleOperation.INSTANCE);
		// The favorite is stored under Favorites0 as the folder's path.
		assertEquals(docs, browser.getApp().getPrefs().getString("Favorites0", null));
		newBrowser();
		// After the restart the favorite is the first row of pane 0; tapping it expands it, so
		// notes hangs under the favorite entry.
		ListEntry fav = pane(0).getEntries().get(0);
		assertTrue(fav instanceof Pane.Companion.FavoriteDirEntry);
		assertEquals(docs, fav.getPath());
		StartBrowser.tap(pane(0), docs);
		assertEquals(fav, row(docs + "/notes").getParent());
		// Toggling again removes both the favorite row and the stored key.
		menu(docs, FavoriteToggleOperation.INSTANCE);
		assertFalse(pane(0).getEntries().get(0) instanceof Pane.Companion.FavoriteDirEntry);
		assertNull(browser.getApp().getPrefs().getString("Favorites0", null));

		open("docs");
		BookmarkOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		// The item with order -1 adds a bookmark for the current folder; after OK the Bookmarks
		// key holds name@path, with the folder name docs as the name.
		pick(it -> it.getOrder() == -1);
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("docs@" + docs, browser.getApp().getPrefs().getString("Bookmarks", null));
		StartBrowser.tap(pane(0), storage.getPath());
		BookmarkOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		// From the storage root, picking the bookmark by its title opens docs as the current
		// folder.
		pick(it -> "docs".equals(String.valueOf(it.getTitle())));
		assertEquals(docs, pane(0).getCurrentDir().getPath());

		BookmarkOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		pick(it -> it.getOrder() == -3);
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		// The item with order -3 opens the bookmark editor; its list is reached as the grandparent
		// of a row's delete button.
		ListView list = (ListView) editor.findViewById(R.id.delete).getParent().getParent();
		// Clicking the first row opens a rename dialog; naming it papers rewrites the stored value
		// to papers@path.
		list.performItemClick(null, 0, 0);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.name)).setText("papers");
		ok(rename);
		assertEquals("papers@" + docs, browser.getApp().getPrefs().getString("Bookmarks", null));
		// Deleting the only bookmark clears the key and closes the editor.
		editor.findViewById(R.id.delete).performClick();
		assertNull(browser.getApp().getPrefs().getString("Bookmarks", null));
		assertFalse(editor.isShowing());
	}

	@Test
	public void theSettingsScreenAndTheIniFileChangeTheListing() throws Exception {
		file("h/.secret", 1, 1_000_000_000_000L);
		file("h/plain.txt", 1, 1_000_000_000_000L);
		file("h/run.xyz", 1, 1_000_000_000_000L);
		// The ini file in the storage root maps the xyz extension to pdf, so run.xyz reports the
		// MIME type application/pdf.
		Files.write(new File(storage, ".x-plore.ini").toPath(), "#extensions\nxyz = pdf\n".getBytes());
		newBrowser();
		assertEquals(List.of("plain.txt", "run.xyz"), open("h"));
		assertEquals("application/pdf", ((MimeTyped) row(storage + "/h/run.xyz")).getMimeType());
		ConfigurationOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, shadowOf(browser).getNextStartedActivity()).setup();
		PreferenceScreen screen = settings.get().getPreferenceScreen();
		// The show-hidden preference is found by title among the screen's rows and clicked by its
		// position.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (browser.getString(R.string.TXT_SHOW_HIDDEN).equals(String.valueOf(((Preference) screen.getRootAdapter().getItem(i)).getTitle())))
				settings.get().getListView().performItemClick(null, i, i);
		// The settings activity goes through pause, stop and destroy before the listing is
		// checked, and .secret then shows.
		settings.pause().stop().destroy();
		assertEquals(List.of(".secret", "plain.txt", "run.xyz"), open("h"));
	}

	/** Answers the picker the browser started last: opens dir in its first pane, marks file (if any) and confirms. */
	private void answerPicker(String dir, String file) throws Exception {
		ShadowActivity.IntentForResult req = shadowOf(browser).getNextStartedActivityForResult();
		// The picker is built from a copy of the browser's request intent.
		GetContent picker = Robolectric.buildActivity(GetContent.class, new Intent(req.intent)).setup().get();
		StartBrowser.settle();
		Pane p = picker.getPaneManager().getPanes()[0];
		StartBrowser.tap(p, storage.getPath());
		StartBrowser.tap(p, dir);
		// A null file marks nothing, which is how the export picks only a folder.
		for (ListEntry e : p.getEntries()) if (e.getPath().equals(file)) p.setMarked(e);
		picker.getWindow().getDecorView().findViewById(R.id.button).performClick();
		// The picker's result code and intent are handed back to the browser as its activity
		// result.
		shadowOf(browser).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		StartBrowser.settle();
	}

	@Test
	public void settingsExportedAndImportedBack() throws Exception {
		file("s/a.txt", 20, 3_000_000_000_000L);
		file("s/b.doc", 30, 1_000_000_000_000L);
		newBrowser();
		open("s");
		// Sort item 3 is chosen before the export, so the exported settings hold sortMode "3".
		sortBy(3);
		open("s");
		ExportSettingsOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		answerPicker(storage + "/s", null);
		// Exactly one zip is written into s, found by its fixed name prefix and .zip suffix.
		File[] zips = new File(storage, "s").listFiles((d, n) -> n.startsWith("X-plore settings ") && n.endsWith(".zip"));
		assertEquals(1, zips.length);

		// Item 1 is chosen after the export, so reading "3" after the import shows the imported
		// value replaced it.
		sortBy(1);
		open("s");
		ImportSettingsOperation.INSTANCE.run2(browser, pane(0), pane(1), false);
		answerPicker(storage + "/s", zips[0].getPath());
		assertEquals(browser.getString(R.string.settings_imported), ShadowToast.getTextOfLatestToast());
		// Two seconds of looper time after the toast, the process has been killed.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// the process started next reads the imported settings
		SharedPreferences prefs = browser.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		assertEquals("3", prefs.getString("sortMode", null));
	}
}
