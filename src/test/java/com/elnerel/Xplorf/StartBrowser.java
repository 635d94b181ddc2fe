package com.elnerel.Xplorf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.utils.MediaUtils;
import com.ralrevel.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.function.Predicate;

/**
 * The start: does what Android does for the app and nothing more. The folder named by
 * -Dstorage=DIR becomes the device's storage, the app starts with its launcher activity, and each
 * pane's rows are printed; with -Dopen=NAME/SUB the storage and the folders on that path are
 * opened in the first pane first, as a user would tap them. A screenshot goes to -Dscreenshot=FILE
 * (default target/xplorf.png).
 *
 *   mvn -q test -Dtest=StartBrowser -Dsurefire.failIfNoSpecifiedTests=false -Dstorage=DIR [-Dopen=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartBrowser {
	static final PrintStream out = System.out;

	/** Makes dir the primary shared storage of the device, as it is when the app starts. */
	static void placeStorage(File dir) {
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StorageManager sm = Shadow.newInstanceOf(StorageManager.class);
		shadowOf(sm).resetStorageVolumeList();
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", dir, "Storage",
				UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
				.setIsPrimary(true).setIsEmulated(true).build());
	}

	/** Lets the main looper and the background listings run until nothing is left to do. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void print(Browser b) {
		for (Pane p : b.getPaneManager().getPanes()) {
			out.println("Pane " + p.getPaneId() + (p.isActive() ? " (active)" : "") + ": "
					+ (p.getCurrentDir() != null ? p.getCurrentDir().getPath() : "storage"));
			for (ListEntry e : p.getEntries()) {
				StringBuilder sb = new StringBuilder("  ");
				for (int i = 0; i < e.getDepth(); i++) sb.append("  ");
				sb.append(e instanceof DirEntry ? (((DirEntry) e).isExpanded() ? "- " : "+ ") : "  ");
				sb.append(e.getDisplayName());
				if (e.getSize() >= 0) sb.append("  ").append(MediaUtils.formatFileSize(b, e.getSize()));
				if (e.getLastModified() > 0) sb.append("  ").append(MediaUtils.formatDateTime(b, e.getLastModified()));
				out.println(sb);
			}
		}
	}

	static void screenshot(Browser b, File png) throws Exception {
		View v = b.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** Clicks the first item of the popup menu shown last that matches which. */
	static void pick(Predicate<PopupMenu.MenuItem2> which) throws InterruptedException {
		PopupMenu popup = (PopupMenu) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View content = popup.getContentView();
		content.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
		RecyclerView rv = content.findViewById(R.id.popup_menu_items);
		for (int i = 0; i < popup.getItemList().size(); i++)
			if (which.test(popup.getItemList().get(i))) {
				rv.scrollToPosition(i);
				content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
				rv.findViewHolderForAdapterPosition(i).itemView.performClick();
				settle();
				return;
			}
		throw new AssertionError("No such menu item");
	}

	/** The row of pane p whose path is path, or null. */
	static ListEntry row(Pane p, String path) {
		for (ListEntry e : p.getEntries()) if (e.getPath().equals(path)) return e;
		return null;
	}

	/** Taps the row of pane p whose path is path; returns it. */
	static ListEntry tap(Pane p, String path) throws InterruptedException {
		ListEntry e = row(p, path);
		if (e == null) throw new IllegalStateException("No row " + path + " in pane " + p.getPaneId());
		p.openEntry(e, null);
		settle();
		return e;
	}

	@Test
	public void start() throws Exception {
		String storage = System.getProperty("storage");
		if (storage == null) throw new IllegalArgumentException("Give the folder to use as storage: -Dstorage=DIR");
		File dir = new File(storage).getAbsoluteFile();
		placeStorage(dir);
		Browser b = Robolectric.buildActivity(Browser.class).setup().get();
		settle();
		String open = System.getProperty("open");
		if (open != null) {
			Pane p = b.getPaneManager().getPanes()[0];
			String path = dir.getPath();
			tap(p, path);
			for (String name : open.split("/")) {
				if (name.isEmpty()) continue;
				path = path + "/" + name;
				tap(p, path);
			}
		}
		print(b);
		screenshot(b, new File(System.getProperty("screenshot", "target/xplorf.png")));
	}
}
