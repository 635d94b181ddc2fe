package com.elnerel.Xplorf.utils;

import android.app.Activity;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowManager;

public final class InstallerResolver {
	public static final InstallerResolver INSTANCE = new InstallerResolver();

	private InstallerResolver() {
	}

	public final g.o<Integer, Integer> getDisplaySizeCompat(Activity activity) {
		g.o<Integer, Integer> size;
		g.g0.d.k.e(activity, "$this$getDisplaySizeCompat");
		WindowManager wm = activity.getWindowManager();
		if (Build.VERSION.SDK_INT >= 30) {
			g.g0.d.k.d(wm, "wm");
			Rect bounds = wm.getMaximumWindowMetrics().getBounds();
			g.g0.d.k.d(bounds, "wm.maximumWindowMetrics.bounds");
			size = g.u.a(bounds.width(), bounds.height());
		} else {
			Point point = new Point();
			g.g0.d.k.d(wm, "wm");
			wm.getDefaultDisplay().getRealSize(point);
			size = g.u.a(point.x, point.y);
		}
		return size;
	}

	public final String getInstallerPackageNameCompat(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
		String initiatingPackageName;
		g.g0.d.k.e(packageManager, "$this$getInstallerPackageNameCompat");
		g.g0.d.k.e(packageName, "packageName");
		if (Build.VERSION.SDK_INT >= 30) {
			InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
			g.g0.d.k.d(installSourceInfo, "getInstallSourceInfo(packageName)");
			initiatingPackageName = installSourceInfo.getInitiatingPackageName();
		} else {
			packageManager.getInstallerPackageName(packageName);
			initiatingPackageName = "com.android.vending";
		}
		return initiatingPackageName;
	}

}
