/*
 * A stateless singleton of Android compatibility helpers, each choosing an API by SDK level with
 * the switch at API 30. getDisplaySizeCompat returns a (width, height) pair in pixels.
 * getInstallerPackageNameCompat looks up an installer package name for a given package.
 */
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

	/**
	 * On API 30 and later the size comes from the bounds of the maximum window metrics, and below
	 * that from the default display's real size. Both give the whole display rather than the area
	 * left after system decorations.
	 */
	public final kotlin.Pair<Integer, Integer> getDisplaySizeCompat(Activity activity) {
		kotlin.Pair<Integer, Integer> size;
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "$this$getDisplaySizeCompat");
		WindowManager wm = activity.getWindowManager();
		if (Build.VERSION.SDK_INT >= 30) {
			kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(wm, "wm");
			Rect bounds = wm.getMaximumWindowMetrics().getBounds();
			kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bounds, "wm.maximumWindowMetrics.bounds");
			size = kotlin.TuplesKt.to(bounds.width(), bounds.height());
		} else {
			Point point = new Point();
			kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(wm, "wm");
			wm.getDefaultDisplay().getRealSize(point);
			size = kotlin.TuplesKt.to(point.x, point.y);
		}
		return size;
	}

	public final String getInstallerPackageNameCompat(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
		String initiatingPackageName;
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageManager, "$this$getInstallerPackageNameCompat");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageName, "packageName");
		if (Build.VERSION.SDK_INT >= 30) {
			// getInstallSourceInfo throws NameNotFoundException when the package isn't installed,
			// and the initiating package name it reports can be null.
			InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
			kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(installSourceInfo, "getInstallSourceInfo(packageName)");
			initiatingPackageName = installSourceInfo.getInitiatingPackageName();
		} else {
			packageManager.getInstallerPackageName(packageName);
			initiatingPackageName = "com.android.vending";
		}
		return initiatingPackageName;
	}

}
