/*
 * Exercises the browser's long-press operations under Robolectric, calling each one as its menu
 * item would and then checking disk, the pane's rows and the intents or activities it started.
 * Setup writes a Documents folder with a 12-byte readme.txt and a 5-byte notes/a.txt, registers a
 * camera and a viewer for any file with the package manager, and opens Documents in pane 0.
 * Background work runs on its own threads, so the helpers advance the main looper's clock in small
 * steps while sleeping briefly, and every dialog action is followed by such a wait before
 * asserting.
 */
package com.elnerel.Xplorf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.ops.ContextOperation;
import com.elnerel.Xplorf.ops.DiskMapOperation;
import com.elnerel.Xplorf.ops.HexViewOperation;
import com.elnerel.Xplorf.ops.OpenBySystemOperation;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.ops.RenameOperation;
import com.elnerel.Xplorf.ops.ShareOperation;
import com.elnerel.Xplorf.ops.TextEditOperation;
import com.elnerel.Xplorf.ops.find.FindOperation;
import com.elnerel.Xplorf.ops.mkdir.NewDirOperation;
import com.elnerel.Xplorf.ops.mkdir.NewPhotoOperation;
import com.elnerel.Xplorf.ops.mkdir.NewTextFileOperation;
import com.elnerel.Xplorf.pane.DiskMapView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** File operations from the long-press menu: rename, new folder/file/photo, find, sizes, open, share, edit, hex. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileOperationsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File storage, docs;
	private Browser browser;
	private Pane pane;

	@Before
	public void start() throws Exception {
		storage = tmp.newFolder("storage");
		docs = new File(storage, "Documents");
		new File(docs, "notes").mkdirs();
		// readme.txt holds 12 bytes and notes/a.txt 5, the sizes the disk map test adds up to 17.
		write(new File(docs, "readme.txt"), "hello world\n");
		write(new File(docs, "notes/a.txt"), "12345");
		StartBrowser.placeStorage(storage);
		// The device has a camera app and a viewer app for any file.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Declares a camera on the device; with the static field cleared below, the photo test
		// runs as on a device that has one.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		// NewPhotoOperation asks for the camera once a process; each test is a new start, and tests before may have asked on a device without one.
		ReflectionHelpers.setStaticField(NewPhotoOperation.class, "cameraAvailable", null);
		// A filter for ACTION_VIEW on any MIME type makes the viewer component resolvable for
		// every file, so opening a file has a target.
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataType("*/*");
		shadowOf(pm).addIntentFilterForActivity(app(pm, "org.viewer.View"), view);
		// ACTION_IMAGE_CAPTURE with the default category is what the photo test's camera request
		// resolves to.
		IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(app(pm, "org.camera.Capture"), camera);
		browser = Robolectric.buildActivity(Browser.class).setup().get();
		StartBrowser.settle();
		// Every test works in pane 0; the other pane is looked up only when an operation needs it.
		pane = browser.getPaneManager().getPanes()[0];
		StartBrowser.tap(pane, storage.getPath());
		StartBrowser.tap(pane, docs.getPath());
	}

	private static ComponentName app(PackageManager pm, String cls) {
		// The package is the class name up to its last dot, e.g. org.viewer.View gives org.viewer;
		// addActivityIfNotPresent keeps a repeated call from adding it twice.
		ComponentName cn = new ComponentName(cls.substring(0, cls.lastIndexOf('.')), cls);
		shadowOf(pm).addActivityIfNotPresent(cn);
		return cn;
	}

	private String read(Uri uri) throws Exception {
		// Reads through the content resolver, so it works for the content URIs that share and open
		// hand out, decoding the bytes as UTF-8.
		try (InputStream is = browser.getContentResolver().openInputStream(uri)) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void write(File f, String s) throws Exception {
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(s.getBytes());
		}
	}

	/** Lets the main looper's clock run on by ms (coroutine delays) while background work goes on. */
	private static void run(int ms) throws InterruptedException {
		// Each round advances the looper clock by 50 ms and sleeps 10 ms of real time, so
		// run(1000) makes 20 rounds: one second of posted delays against about 200 ms for
		// background threads.
		for (int t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		// A final settle runs whatever the last round posted.
		StartBrowser.settle();
	}

	private ListEntry row(String path) {
		return StartBrowser.row(pane, path);
	}

	/**
	 * Picks op in the long-press menu of path's row, as RecycleAdapter.showContextMenu offers and
	 * runs it (the menu itself stops at ClipboardOperation, whose bar the browser layout lacks).
	 */
	private void menu(String path, Operation op) throws InterruptedException {
		ListEntry e = row(path);
		Pane other = browser.getPaneManager().getOtherPane(pane);
		// Asserting first makes the test fail when the menu would not offer op on this row,
		// checked with a new Range.
		assertTrue(op.canDisplayContextMenuOnEntry(browser, pane, other, e, new Operation.Range()));
		op.runOnEntry(browser, pane, other, e, false);
		StartBrowser.settle();
	}

	/** The views under v that match, in layout order. */
	private static List<View> views(View v, Predicate<View> p) {
		List<View> l = new ArrayList<>();
		// Pre-order: v comes before its children, so the list follows layout order and its last
		// element is the latest match in that order.
		if (p.test(v)) l.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(views(((ViewGroup) v).getChildAt(i), p));
		return l;
	}

	/** The last view under v that shows text, or with text null the last EditText. */
	private static View find(View v, CharSequence text) {
		// Text is compared as String on both sides, so styled CharSequences in a TextView still
		// match; with null text only EditText views count.
		List<View> l = views(v, x -> text == null ? x instanceof EditText : x instanceof TextView && text.toString().equals(((TextView) x).getText().toString()));
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	private static TextView byId(View v, int id) {
		List<View> l = views(v, x -> x.getId() == id);
		// Takes the first view with the id and casts it to TextView; a non-text view with that id
		// would fail the cast.
		return l.isEmpty() ? null : (TextView) l.get(0);
	}

	private static void click(View v) throws InterruptedException {
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		// A full second of run lets the clicked action finish its background part.
		run(1000);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static EditText edit(AlertDialog d) {
		// The last EditText in the dialog's decor view is taken as its input field.
		return (EditText) find(d.getWindow().getDecorView(), null);
	}

	private static void type(AlertDialog d, String text) throws InterruptedException {
		edit(d).setText(text);
		// The 100 ms run lets text watchers act, such as enabling the OK button or replacing
		// characters.
		run(100);
	}

	private static void ok(AlertDialog d) throws InterruptedException {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 500 ms covers the operation started by OK and the pane refresh after it.
		run(500);
	}

	@Test
	public void renameOneEntryRefusesEmptyAndSlash() throws Exception {
		menu(docs + "/readme.txt", RenameOperation.INSTANCE);
		AlertDialog d = dialog();
		type(d, "");
		// An empty name leaves OK disabled.
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		type(d, "a/b.txt");
		// A slash typed into the name is replaced in the field itself: "a/b.txt" becomes
		// "a_b.txt".
		assertEquals("a_b.txt", edit(d).getText().toString());
		type(d, "renamed.txt");
		assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		ok(d);
		// After OK the file is renamed on disk, and the pane lists the new name and not the old
		// one.
		assertTrue(new File(docs, "renamed.txt").isFile());
		assertFalse(new File(docs, "readme.txt").exists());
		assertNotNull(row(docs + "/renamed.txt"));
		assertNull(row(docs + "/readme.txt"));
	}

	@Test
	public void newFolderAndNewTextFile() throws Exception {
		menu(docs.getPath(), NewDirOperation.INSTANCE);
		AlertDialog d = dialog();
		type(d, "fresh");
		ok(d);
		assertTrue(new File(docs, "fresh").isDirectory());
		assertNotNull(row(docs + "/fresh"));

		menu(docs.getPath(), NewTextFileOperation.INSTANCE);
		d = dialog();
		// The new text file dialog starts with ".txt" in its field.
		assertEquals(".txt", edit(d).getText().toString());
		type(d, "todo.txt");
		ok(d);
		assertTrue(new File(docs, "todo.txt").isFile());
		assertNotNull(row(docs + "/todo.txt"));
		// Creating the text file also starts the TextEditor activity.
		assertEquals(TextEditor.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void multiRenameRenamesTheMarkedEntries() throws Exception {
		// Two rows, a file and a folder, are marked so runSelection renames both at once.
		pane.setMarked(row(docs + "/readme.txt"));
		pane.setMarked(row(docs + "/notes"));
		RenameOperation.INSTANCE.runSelection(browser, pane, browser.getPaneManager().getOtherPane(pane), pane.getMarked(), false);
		run(1000);
		// The rename editor is shown inside the pane's list; its template field is found by its
		// default text "%n", and "x_%n" prefixes each name, giving x_readme.txt and x_notes.
		EditText template = (EditText) find(pane.getRecyclerView(), "%n");
		template.setText("x_%n");
		run(300);
		// The rename button is found by its label and clicked through its clickable ancestor.
		click(find(pane.getRecyclerView(), browser.getString(R.string.TXT_RENAME)));
		assertTrue(new File(docs, "x_readme.txt").isFile());
		// The folder keeps its contents under the new name.
		assertTrue(new File(docs, "x_notes/a.txt").isFile());
		assertNotNull(row(docs + "/x_readme.txt"));
		assertNotNull(row(docs + "/x_notes"));
	}

	@Test
	public void newPhotoComesBackFromTheCameraIntoTheFolder() throws Exception {
		menu(docs.getPath(), NewPhotoOperation.INSTANCE);
		// The camera is started for a result with request code 15, and its output extra names the
		// file the picture is written to.
		ShadowActivity.IntentForResult camera = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(15, camera.requestCode);
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The test acts as the camera: it writes four bytes to that file and returns RESULT_OK to
		// the browser.
		write(shot, "jpeg");
		shadowOf(browser).receiveResult(camera.intent, Activity.RESULT_OK, null);
		run(1500);
		File photo = new File(docs, shot.getName());
		// The result puts the file into Documents under the same name, four bytes long, and the
		// pane lists it.
		assertEquals(4, photo.length());
		assertNotNull(row(photo.getPath()));
	}

	@Test
	public void findListsTheMatchesUnderTheFolder() throws Exception {
		menu(docs.getPath(), FindOperation.INSTANCE);
		AlertDialog d = dialog();
		// Searching "a.txt" under Documents matches notes/a.txt.
		type(d, "a.txt");
		ok(d);
		run(1500);
		ListEntry hit = row(docs + "/notes/a.txt");
		assertNotNull(hit);
		int at = pane.getEntries().indexOf(hit);
		// The hit is listed after a FindOperation.RootEntry, so results appear below a root row.
		assertTrue(pane.getEntries().subList(0, at).stream().anyMatch(e -> e instanceof FindOperation.RootEntry));
	}

	@Test
	public void folderDetailsAndDiskMapShowTheSizes() throws Exception {
		menu(docs.getPath(), DiskMapOperation.INSTANCE);
		run(1500);
		// The first DiskMapView whose state is set is taken as the map that was opened.
		DiskMapView map = (DiskMapView) views(browser.getWindow().getDecorView(), v -> v instanceof DiskMapView && ((DiskMapView) v).getState() != null).get(0);
		// Documents adds readme.txt (12 bytes) and notes/a.txt (5 bytes) to 17; notes alone holds
		// 5.
		assertEquals(17, map.getState().findNodeByPath(docs.getPath()).getSize());
		assertEquals(5, map.getState().findNodeByPath(docs + "/notes").getSize());
		// The disk map is closed before the next menu, so the details show in the pane's list.
		pane.getDiskMap().close();
		menu(docs + "/notes", ContextOperation.INSTANCE);
		run(1500);
		List<View> files = views(pane.getRecyclerView(), v -> v.getId() == R.id.num_files);
		// The last num_files view shows one file for notes, and total_size includes "(5 ", the
		// byte count of a.txt.
		assertEquals("1", ((TextView) files.get(files.size() - 1)).getText().toString());
		assertTrue(byId(pane.getRecyclerView(), R.id.total_size).getText().toString().contains("(5 "));
	}

	@Test
	public void shareOpenByAndOpenAsHandTheFileOn() throws Exception {
		pane.setMarked(row(docs + "/readme.txt"));
		// Share starts an intent that carries the ACTION_SEND intent in EXTRA_INTENT, and the
		// browser stays open meanwhile.
		ShareOperation.INSTANCE.runSelection(browser, pane, browser.getPaneManager().getOtherPane(pane), pane.getMarked(), false);
		assertFalse(browser.isFinishing());
		Intent send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream extra is readable through the content resolver and holds readme.txt's
		// contents.
		assertEquals("hello world\n", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
		// Marks are cleared so the next menu acts on the single row.
		pane.clearMarks();

		menu(docs + "/readme.txt", OpenBySystemOperation.INSTANCE);
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		// Open by system starts a chooser whose EXTRA_INTENT is ACTION_VIEW on a URI that reads
		// back readme.txt's contents.
		Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("hello world\n", read(open.getData()));
		Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// The chooser's first initial intent starts OpenAsActivity, which shows a dialog with a
		// list of types to open the file as.
		Activity openAs = Robolectric.buildActivity(Operation.IntentOperation.OpenAsActivity.class, (Intent) extra[0]).setup().get();
		ListView types = (ListView) views(dialog().getWindow().getDecorView(), v -> v instanceof ListView).get(0);
		// Picking the first type starts TextEditor on the same URI as the view intent.
		types.performItemClick(null, 0, 0);
		Intent asText = shadowOf(openAs).getNextStartedActivity();
		assertEquals(TextEditor.class.getName(), asText.getComponent().getClassName());
		assertEquals(open.getData(), asText.getData());
	}

	@Test
	public void openByCopiesAnArchivedFileToTempFirst() throws Exception {
		// A zip with a single entry data.bin holding "zipped" is written, then the pane is
		// refreshed so it lists the archive.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(new File(docs, "pack.zip")))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("data.bin"));
			zip.write("zipped".getBytes());
		}
		pane.refreshDir();
		StartBrowser.settle();
		// Tapping the zip opens it, and data.bin is looked up among the pane's entries by name.
		StartBrowser.tap(pane, docs + "/pack.zip");
		ListEntry data = pane.getEntries().stream().filter(e -> e.getName().equals("data.bin")).findFirst().get();
		menu(data.getPath(), OpenBySystemOperation.INSTANCE);
		run(1000);
		// For an entry inside an archive the chooser is started for a result, with request code 2.
		ShadowActivity.IntentForResult chooser = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(2, chooser.requestCode);
		Intent open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("zipped", read(open.getData()));
		// The same bytes are in the app's temp file named data.bin.
		assertEquals("zipped", new String(Files.readAllBytes(browser.getApp().getTempFile("data.bin").toPath())));
	}

	@Test
	public void editInTheTextEditorThenViewInTheHexViewer() throws Exception {
		// The hex viewer is started by intent, and the test builds it from that intent.
		menu(docs + "/readme.txt", HexViewOperation.INSTANCE);
		Intent i = shadowOf(browser).getNextStartedActivity();
		HexViewer hex = Robolectric.buildActivity(HexViewer.class, i).setup().get();
		run(500);
		// readme.txt's twelve bytes appear in hex_bytes as space-separated uppercase hex pairs.
		assertEquals("68 65 6C 6C 6F 20 77 6F 72 6C 64 0A", byId(hex.getWindow().getDecorView(), R.id.hex_bytes).getText().toString().trim());

		menu(docs + "/readme.txt", TextEditOperation.INSTANCE);
		i = shadowOf(browser).getNextStartedActivity();
		TextEditor editor = Robolectric.buildActivity(TextEditor.class, i).setup().get();
		run(500);
		EditText text = editor.findViewById(R.id.edit);
		assertEquals("hello world\n", text.getText().toString());
		text.setText("edited\n");
		// Saving from the menu writes the edited text back to readme.txt on disk.
		shadowOf(editor).clickMenuItem(R.id.save);
		run(500);
		assertEquals("edited\n", new String(Files.readAllBytes(new File(docs, "readme.txt").toPath())));
	}
}
