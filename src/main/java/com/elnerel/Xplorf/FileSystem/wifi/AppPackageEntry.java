/*
 * Represents an installable app package built from a JSON object and offers to install it when
 * opened. The constructor reads the package name and version fields. It then hands the common file
 * fields to WifiFile's serializer and clears the path prefix. The nested serializer writes the
 * same keys for an ApkFile. showOpenMenu compares this entry's version code with the locally
 * installed package, then either shows a toast or asks the user before passing control to the base
 * class's open menu.
 */
package com.elnerel.Xplorf.FileSystem.wifi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.elnerel.Xplorf.BaseDialog;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.entry.ApkFile;
import com.elnerel.Xplorf.entry.PackageEntryBase;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneItemHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppPackageEntry extends PackageEntryBase {
    public static final AppPackageSerializer serializer = new AppPackageSerializer();

    private boolean installed;
    private final int versionCode;
    private final String packageName;
    private final String versionName;

    public static final class AppPackageSerializer {
        private AppPackageSerializer() {
        }

        /**
         * Writes the WifiFile fields first, then overwrites "n" with the display name rather than
         * the plain name. It finishes with the package and version keys that the constructor reads
         * back.
         */
        public final void writeJson(ApkFile ae, JSONObject js, boolean external) throws JSONException {
            Intrinsics.checkNotNullParameter(ae, "ae");
            Intrinsics.checkNotNullParameter(js, "js");

            WifiFile.serializer.writeJson(ae, js, external);
            js.put("n", ae.getDisplayName());

            js.put("package", ae.getPackageName());
            js.put("version_name", ae.getVersionName());
            js.put("version_code", ae.getVersionCode());
        }
    }


    public AppPackageEntry(BaseFileSystem fileSystem, JSONObject js, int sortIndex) throws JSONException {
        super(fileSystem, sortIndex);

        Intrinsics.checkNotNullParameter(fileSystem, "fs");
        Intrinsics.checkNotNullParameter(js, "js");

        // "package" is required and throws JSONException when absent. version_name defaults to an
        // empty string and version_code defaults to 0.
        this.packageName = js.getString("package");
        this.versionName = js.optString("version_name");
        this.versionCode = js.optInt("version_code");

        WifiFile.serializer.readJson(this, js);
        setPathPrefix("");
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public String getVersionName() {
        return this.versionName;
    }

    public int getPackageVersionCode() {
        return this.versionCode;
    }

    @Override
    public boolean isApk() {
        return true;
    }

    @Override
    public boolean isSelectable2() {
        return this.installed;
    }

    private void invokeInstall(Pane p) {
        super.showOpenMenu(p);
    }

    /**
     * If the package is installed with exactly this version code, only a toast is shown. A missing
     * package (NameNotFoundException) or a different version code falls through to the
     * confirmation dialog.
     */
    @Override
    public void showOpenMenu(Pane p) {
        Intrinsics.checkNotNullParameter(p, "pane");

        String pkg = getPackageName();
        if (pkg != null) try {
            Context context = getApp();
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
            if (pi.versionCode == getPackageVersionCode()) {
                p.getBrowser().showToast(p.getApp().getText(R.string.app_already_installed));
                return;
            }
        } catch (PackageManager.NameNotFoundException ignore) {}

        final PaneItemHolder holder = p.getViewHolderFor(this);
        BaseDialog dlg = new BaseDialog(p.getBrowser(), 0, 0, 6, null);
        // Reuses the row's icon drawable when the entry has a view holder; otherwise it uses the
        // generic apps icon.
        if (holder != null) {
            ImageView piv = holder.getIconView();
            dlg.setLogo2(piv != null ? piv.getDrawable() : null);
        } else {
            dlg.setLogo(R.drawable.le_apps);
        }
        dlg.setTitle(getDisplayName());

        dlg.setMessage(getApp().getString(R.string.q_install_app, getDisplayName()));
        // Confirming runs invokeInstall, which calls the base class's open menu rather than this
        // override, so the question is not asked twice.
        final class InstallAction extends Lambda implements Function0 {
            InstallAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                invokeInstall(p);
                return Unit.INSTANCE;
            }
        }
        dlg.setPositiveButton(R.string.TXT_YES, new InstallAction());

        BaseDialog.setNegativeButtonDefault(dlg, R.string.TXT_NO, null, 2, null);
        dlg.show();
    }
}
