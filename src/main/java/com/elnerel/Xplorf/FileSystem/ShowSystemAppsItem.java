/*
 * Menu item that flips the show-system-apps setting. It stores the new value in both the runtime
 * settings and the persistent config, then collapses the open directories in every pane of the
 * browser.
 */
package com.elnerel.Xplorf.FileSystem;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.entry.EntryMenu;
import com.elnerel.Xplorf.pane.Pane;

import org.jetbrains.annotations.NotNull;

public final class ShowSystemAppsItem extends EntryMenu {
	@NonNull final App app;

	ShowSystemAppsItem(App app, Context context, @DrawableRes int iconResId, @StringRes int textResId) {
		super(context, iconResId, textResId);
		this.app = app;
	}

	@Override
	public void execute(@NotNull Browser b, @NotNull Pane pane) {
		// The new value is the inverse of the current setting. It is written under
		// "showSystemApps" so it survives restarts.
		boolean isOn = !app.getSettings().getShowSystemApps();
		app.getSettings().setShowSystemApps(isOn);
		app.getConfig().putBoolean("showSystemApps", isOn);
		// AppFileSystem reads the setting each time it lists a directory, so a collapsed app list
		// shows the new filter when it is opened again.
		for (Pane p : b.getPaneManager().getPanes())
			p.collapseAllDirs();
	}
}
