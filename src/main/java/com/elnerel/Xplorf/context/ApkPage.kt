/*
 * Builds a scrollable details page for an APK file or an installed app, filling it with rows for
 * identity, install state, icons, signatures, components, permissions, features, libraries, splits
 * and flags. All reading runs once in a coroutine started from init, which collects items into a
 * local list through small adder helpers. The list is then handed to the adapter in one batch on
 * the main dispatcher. Each category item receives a lambda that builds its child rows. Each add
 * method appends to the list it is passed, so the order of calls in init sets the order on screen.
 */
package com.elnerel.Xplorf.context

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ComponentInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.style.ScaleXSpan
import android.view.View
import com.selrevan.util.AlphaSpan
import com.selrevan.util.messageOrClassName
import com.selrevan.util.toHex
import com.elnerel.Xplorf.FileSystem.AppFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.utils.InstallerResolver
import com.elnerel.Xplorf.utils.MediaUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Page for one APK; the constructor is private, so instances come only through the constructor
 * reference held in descriptor.
 */
@SuppressLint("PackageManagerGetSignatures")
class ApkPage private constructor(params: PageDescriptor.PageCreateParams) : ContextList(params) {
    /**
     * The descriptor ties the recycler layout, the icon, the "APK" title and the constructor
     * together for page creation.
     */
    companion object {
        val descriptor = PageDescriptor(
                R.layout.context_page_recycler_view,
                R.drawable.op_apk_as_zip, "APK", ::ApkPage
        )
    }

    private val packageManager = app.packageManager
    /**
     * Checked once per page; getApplicationInfo throws when the package is absent, so any
     * exception means no Play Store and the store button gets no icon.
     */
    private val hasPlayStore = try {
        packageManager.getApplicationInfo("com.android.vending", 0)
        true
    } catch (e: Exception) {
        false
    }

    init {
        launch {
            val l = ArrayList<ContextItem>()
            val info = InfoAdder(l)
            val optInfo = NullableInfoAdder(info)
            val dateInfo = DateInfoAdder(info)
            val icons = IconAdder(l)
            val separator = SeparatorAdder(l)
            var currVersion: String? = null
            // Any Throwable from here on, including runtime exceptions from addSignatures, ends
            // reading and adds a "Fatal error" row, so l is then never empty.
            try {
                // 24559: components, intent filters, signatures, meta data, gids, disabled components,
                // shared libraries, uri permission patterns, permissions and configurations
                val pi = if (file.fileSystem is AppFileSystem) {
                    // When this returns null, pi is null and only the empty-list message is shown.
                    val x = AppFileSystem.companion.getPackageInfo(file)
                    if (x != null) {
                        // A non-null currVersion marks the package as installed; it gates the
                        // installed-only section and activity launching below.
                        currVersion = x.versionName
                        packageManager.getPackageInfo(x.packageName, 24559)
                    } else null
                } else {
                    try {
                        // The archive is read first with flags 0, only to learn its package name
                        // and the version of any installed app with that name. If no such app is
                        // installed, getPackageInfo throws, the exception is printed and
                        // currVersion stays null.
                        packageManager.getPackageArchiveInfo(file.path, 0)?.also {
                            currVersion = packageManager.getPackageInfo(it.packageName, 0).versionName
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // A second read with the full flag set supplies the data shown; it runs even
                    // if the first read failed.
                    packageManager.getPackageArchiveInfo(file.path, 24559)
                }
                if (pi != null) {
                    val pkgName = pi.packageName
                    pi.applicationInfo?.also { ai ->
                        val name = ai.loadLabel(packageManager)
                        l.add(LabelButtonItem(name, if (hasPlayStore) R.drawable.google_play_store else 0, R.string.show_app_on_store) {
                            val setável = Uri.parse("market://details?id=$pkgName")
                            val intent = Intent(Intent.ACTION_VIEW, setável)

                            try {
                                pane.browser.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        })

                        info.addRow("Package name", pkgName)
                        info.addRow("Version name", pi.versionName)
                        info.addRow("Version code", pi.versionCode)
                        // ApplicationInfo.minSdkVersion exists only from API 24, so the row is
                        // skipped on older devices.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            info.addRow("Min Sdk Version", ai.minSdkVersion)
                        info.addRow("Target Sdk Version", ai.targetSdkVersion)

                        // NullableInfoAdder drops the row when the application declares no
                        // permission.
                        optInfo.addRow("Permission", ai.permission)

                        // Everything up to the closing separator applies only to an installed
                        // package, whose dates, directories and installer are known.
                        if (currVersion != null) {
                            separator.addSeparator()
                            info.addRow("Installed version", currVersion)
                            dateInfo.addDate("Installed on", pi.firstInstallTime)
                            dateInfo.addDate("Last updated", pi.lastUpdateTime)

                            // A null installer name adds no row. An installer package that can no
                            // longer be found throws NameNotFoundException, which is silently
                            // ignored.
                            val installerName = InstallerResolver.INSTANCE.getInstallerPackageNameCompat(packageManager, pkgName)
                            if (installerName != null) try {
                                // This pi and ai shadow the outer ones only inside this try block;
                                // the rows after it read the page's package again.
                                val pi = packageManager.getPackageInfo(installerName, PackageManager.GET_META_DATA)
                                if (pi != null) {
                                    val ai = pi.applicationInfo
                                    val name = ai?.loadLabel(packageManager)
                                    optInfo.addRow("Installed by", name)
                                }
                            } catch (e: PackageManager.NameNotFoundException) {
                            }

                            info.addRow("Data dir", ai.dataDir)
                            optInfo.addRow("Source dir", ai.sourceDir)
                            // Shown only when it differs from sourceDir, to avoid a duplicate path
                            // row.
                            if (ai.sourceDir != ai.publicSourceDir)
                                info.addRow("Public source dir", ai.publicSourceDir)
                            optInfo.addRow("Process name", ai.processName)
                            optInfo.addRow("Backup provider", ai.backupAgentName)
                            info.addRow("Enabled", ai.enabled.toString())
                            // An unspecified location gets no row; any value not listed below
                            // shows as "?".
                            if (pi.installLocation != PackageInfo.INSTALL_LOCATION_UNSPECIFIED) {
                                val s = when (pi.installLocation) {
                                    PackageInfo.INSTALL_LOCATION_AUTO -> "Auto"
                                    PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY -> "Internal"
                                    PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL -> "Prefer external"
                                    else -> "?"
                                }
                                info.addRow("Install location", s)
                            }

                            separator.addSeparator()
                        }
                        // IconAdder skips null drawables, so Logo or Banner rows appear only when
                        // the app has one.
                        icons.addIcon("Icon", ai.loadIcon(packageManager))
                        icons.addIcon("Logo", ai.loadLogo(packageManager))
                        icons.addIcon("Banner", ai.loadBanner(packageManager))
                    }

                    addSignatures(l, pi.signatures)

                    // A trailing dot makes only names inside the package dimmed: with package
                    // com.example.app, "com.example.app.MainActivity" gets its "com.example.app."
                    // part dimmed.
                    val highlightPref = "$pkgName."

                    val goodPackage = currVersion != null
                    // The lambda's third argument is the long-click flag from addComponents, so a
                    // plain tap launches the activity and a long click does nothing.
                    addComponents(l, "Activities", pi.activities, highlightPref, isPackageInstalled = goodPackage) { info, _, start ->
                        val intent = Intent(Intent.ACTION_MAIN).apply {
                            setPackage(pkgName)
                            // An explicit component is set, so the intent targets exactly this
                            // activity class.
                            component = ComponentName(pkgName, info.name)
                        }
                        if (!start) {
                            try {
                                pane.browser.startActivityForResult(intent, 12)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                app.showToast("Failed to start activity: ${e.messageOrClassName}")
                            }
                        }
                    }

                    // No handler is passed, so service, provider and receiver rows are never
                    // clickable.
                    addComponents(l, "Services", pi.services, highlightPref)
                    addComponents(l, "Providers", pi.providers, highlightPref)
                    addComponents(l, "Receivers", pi.receivers, highlightPref)

                    // Declared permissions are hidden when there are none, while requested
                    // features and requested permissions show a zero count.
                    pi.permissions?.map { it.name }?.also { perms ->
                        addStringList(l, "Permissions", perms, showZero = false)
                    }

                    pi.reqFeatures?.map { it.name }?.also { el ->
                        addStringList(l, "Requested features", el, "android.")
                    }

                    pi.requestedPermissions?.asList()?.also { perms ->
                        addStringList(l, "Requested permissions", perms, "android.permission.")
                    }

                    pi.applicationInfo?.also { ai ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // getCategoryTitle returns null for categories it has no title for,
                            // which is shown as "Undefined"; the API exists from Android O.
                            val categ = ApplicationInfo.getCategoryTitle(context, ai.category) ?: "Undefined"
                            info.addRow("Category", categ)
                        }

                        addStringList(l, "Shared libs", ai.sharedLibraryFiles?.asList(), showZero = false)

                        addNativeLibs(ai, l)

                        ai.splitSourceDirs?.also { sd ->
                            if (sd.isNotEmpty()) {
                                val splits = ArrayList<String>(sd.size)
                                sd.forEachIndexed { index, s ->
                                    var displayName = s
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ai.splitNames != null)
                                        // splitNames is paired with splitSourceDirs by index,
                                        // giving entries like "config.en:\n /path/split.apk".
                                        displayName = "${ai.splitNames[index]}:\n $displayName"
                                    splits.add(displayName)
                                }

                                addStringList(l, "Split APKs", splits)
                            }
                        }

                        addFlags(ai, l)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                info.addRow("Fatal error", e.messageOrClassName)
            }
            // The page must still be empty here; a second fill would throw IllegalStateException
            // instead of duplicating rows.
            check(items.isEmpty())
            // Adapter and items changes are made on the main dispatcher, in one batch.
            launch(coroutineContext + Dispatchers.Main) {
                // The list stays empty, for example, when pi is null and no exception occurred.
                if (l.isEmpty())
                    addText("Can't read data from APK")
                else {
                    // The inserted range starts at the current end of items and spans l.size rows.
                    adapter.notifyItemRangeInserted(items.size, l.size)
                    items.addAll(l)
                }
            }
        }
    }

    /**
     * Adds a divider and a category whose header shows the count. The child rows are built by the
     * category lambda. With showZero true, a null or empty array still yields a "0" category.
     */
    private fun addComponents(lst: MutableList<ContextItem>, label: String, items: Array<out ComponentInfo>?, highlightPref: String? = null, showZero: Boolean = true, isPackageInstalled: Boolean = true, q: ((ComponentInfo, View, start: Boolean) -> Unit)? = null) {
        val list = items?.toList()
        val length = list?.count() ?: 0
        if (showZero || length != 0) {
            lst.add(DividerItem())
            lst.addCategoryItem(label, length.toString()) {
                // A null array expands to no children even though its header was added.
                if (list != null) {
                    val cl = ArrayList<ContextItem>()
                    for (info in list) {
                        cl.add(DividerItem())

                        val infoName = info.name
                        // highlightText returns null only for null input, so the raw name is the
                        // fallback.
                        val name: CharSequence = if (highlightPref == null) infoName else highlightText(highlightPref, infoName) ?: infoName
                        // Only components that declare their own icon get one; otherwise the row
                        // has none.
                        val icon = if (info.icon != 0) info.loadIcon(packageManager) else null

                        val propList = ArrayList<String>()
                        if (!info.enabled) propList.add("Disabled")
                        if (info.exported) propList.add("Exported")
                        if (info.labelRes != 0) "Label: ${info.loadLabel(packageManager)}".also { propList.add(it) }
                        if (info is ProviderInfo) {
                            propList.add("Authority: ${info.authority}")
                            info.readPermission?.also { propList.add("Read permission: $it") }
                            info.writePermission?.also { propList.add("Write permission: $it") }
                        }

                        val properties = propList.joinToString("\n")
                        var clickHandler: ((View, Boolean) -> Unit)? = { v, longClick -> q?.invoke(info, v, longClick) }
                        // A row is clickable only when a handler exists, the package is installed
                        // and the component is exported. Otherwise clickHandler is null and taps
                        // do nothing.
                        if (q == null || !isPackageInstalled || !info.exported) clickHandler = null
                        cl.add(IconLabelStatusItem(name, properties, -1, icon, clickHandler))
                    }
                    cl
                } else emptyList()
            }
        }
    }

    /**
     * A zero flags word adds no Flags category at all.
     */
    private fun addFlags(ai: ApplicationInfo, lst: MutableList<ContextItem>) {
        if (ai.flags == 0) return
        val l = listOf(
                "system" to ApplicationInfo.FLAG_SYSTEM,
                "debuggable" to ApplicationInfo.FLAG_DEBUGGABLE,
                "has_code" to ApplicationInfo.FLAG_HAS_CODE,
                "persistent" to ApplicationInfo.FLAG_PERSISTENT,
                "factory_test" to ApplicationInfo.FLAG_FACTORY_TEST,
                "allow_task_reparenting" to ApplicationInfo.FLAG_ALLOW_TASK_REPARENTING,
                "allow_clear_user_data" to ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA,
                "updated_system_app" to ApplicationInfo.FLAG_UPDATED_SYSTEM_APP,
                "test_only" to ApplicationInfo.FLAG_TEST_ONLY,
                "supports_small_screens" to ApplicationInfo.FLAG_SUPPORTS_SMALL_SCREENS,
                "supports_normal_screens" to ApplicationInfo.FLAG_SUPPORTS_NORMAL_SCREENS,
                "supports_large_screens" to ApplicationInfo.FLAG_SUPPORTS_LARGE_SCREENS,
                "supports_xlarge_screens" to ApplicationInfo.FLAG_SUPPORTS_XLARGE_SCREENS,
                "resizeable_for_screens" to ApplicationInfo.FLAG_RESIZEABLE_FOR_SCREENS,
                "supports_screen_densities" to ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES,
                "vm_safe_mode" to ApplicationInfo.FLAG_VM_SAFE_MODE,
                "allow_backup" to ApplicationInfo.FLAG_ALLOW_BACKUP,
                "kill_after_restore" to ApplicationInfo.FLAG_KILL_AFTER_RESTORE,
                "restore_any_version" to ApplicationInfo.FLAG_RESTORE_ANY_VERSION,
                "external_storage" to ApplicationInfo.FLAG_EXTERNAL_STORAGE,
                "large_heap" to ApplicationInfo.FLAG_LARGE_HEAP,
                "stopped" to ApplicationInfo.FLAG_STOPPED,
                "supports_rtl" to ApplicationInfo.FLAG_SUPPORTS_RTL,
                "installed" to ApplicationInfo.FLAG_INSTALLED,
                "is_data_only" to ApplicationInfo.FLAG_IS_DATA_ONLY,

                "is_game" to ApplicationInfo.FLAG_IS_GAME,
                "full_backup_only" to ApplicationInfo.FLAG_FULL_BACKUP_ONLY,
                "multiarch" to ApplicationInfo.FLAG_MULTIARCH
        ).toMutableList()

        // FLAG_USES_CLEARTEXT_TRAFFIC is only referenced on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            l.add("uses_cleartext_traffic" to ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC)
        }

        lst.add(DividerItem())
        lst.addCategoryItem("Flags") {
            // Each flag whose bit is set in ai.flags becomes one row. For example, flags holding
            // FLAG_SYSTEM and FLAG_HAS_CODE list "system" and "has_code", in table order.
            l.filter { (_, f) -> ai.flags and f != 0 }.map { (s, _) -> TextItem(s, 20) }
        }
    }

    private fun addNativeLibs(ai: ApplicationInfo, l: MutableList<ContextItem>) {
        // No native library directory means no category.
        val dir = ai.nativeLibraryDir ?: return

        try {
            // File.list returns null when the path is not a readable directory, which also adds
            // nothing.
            File(dir).list()?.also { files ->
                if (files.isNotEmpty()) {
                    l.add(DividerItem())
                    // The header shows the directory and the file count, for example
                    // "/data/app/x/lib/arm64 (3)".
                    l.addCategoryItem("Native libs", "$dir (${files.size})") {
                        files.map { TextItem(it, 20) }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds one collapsible "Signature" category per signature, headed by the issuer's organization
     * or common name when the certificate parses.
     */
    private fun addSignatures(l: MutableList<ContextItem>, list: Array<Signature>?) {
        if (list == null) return
        if (list.isNotEmpty()) {
            for (sig in list) {
                // The result is either the parsed certificate or the CertificateException itself,
                // so the category can later show details or the error. The stream is closed by
                // use.
                val byExc: Any = ByteArrayInputStream(sig.toByteArray()).use { str ->
                    try {
                        CertificateFactory.getInstance("X509").generateCertificate(str) as X509Certificate
                    } catch (e: CertificateException) {
                        e.printStackTrace()
                        e
                    }
                }

                var issuer: String? = null
                val cx5 = byExc as? X509Certificate?
                val issuerData = cx5?.issuerX500Principal
                if (issuerData != null) {
                    // The X.500 name is split into key/value pairs, for example "CN=Dev,O=Acme"
                    // gives [CN, Dev] and [O, Acme].
                    val list = issuerData.name.split(',').map {
                        it.split('=', limit = 2)
                    }

                    // O is preferred over CN, so the example above yields the issuer "Acme". A
                    // name with only CN=Dev yields "Dev", and neither key yields a null header.
                    var cnLine = list.firstOrNull { it.firstOrNull() == "O" }
                    if (cnLine == null) cnLine = list.firstOrNull { it.firstOrNull() == "CN" }

                    val cn = cnLine?.lastOrNull()
                    cn?.also { issuer = it }
                }

                l.add(DividerItem())

                l.addCategoryItem("Signature", issuer) {
                    val cl = ArrayList<ContextItem>()
                    val dates = CertDateAdder(cl)
                    val rows = CertInfoAdder(cl)
                    val optRows = CertNullableInfoAdder(rows)
                    if (byExc is X509Certificate) {
                        val cx5 = byExc

                        // CertDateAdder skips null dates.
                        dates.addDate("Valid from", cx5.notBefore)
                        dates.addDate("Valid to", cx5.notAfter)

                        optRows.addRow("Algorithm", cx5.sigAlgName)
                        optRows.addRow("Serial number", cx5.serialNumber.toHex())
                        issuerData?.also { principal ->
                            rows.addRow("Issuer", principal.toString().replace(",", "\n"))
                        }
                    } else if (byExc is Exception) {
                        cl.add(NameValueItem("Error", byExc.messageOrClassName))
                    }

                    cl
                }
            }
        }
    }

    /**
     * Adds a divider and a counted category of text rows. With showZero false an absent or empty
     * list adds nothing; with it true a null list gives a "0" header with no children.
     */
    private fun addStringList(lst: MutableList<ContextItem>, label: String, c: List<String>?, highlightPref: String? = null, showZero: Boolean = true) {
        val size = c?.size ?: 0
        if (!showZero && size == 0) return

        lst.add(DividerItem())
        lst.addCategoryItem(label, size.toString()) {
            c?.map { view ->
                val name:CharSequence = if (highlightPref == null) view else highlightText(highlightPref, view) ?: view
                TextItem(name, 20)
            } ?: emptyList()
        }
    }

    /**
     * Appends a 24-sized drawable row, ignoring null drawables.
     */
    private class IconAdder(val list: MutableList<ContextItem>) {
        fun addIcon(label: String, drawable: Drawable?) {
            if (drawable != null) {
                list.add(LabelDrawableItem(label, drawable, 24))
            }
        }
    }

    private class SeparatorAdder(val list: MutableList<ContextItem>) {
        fun addSeparator() {
            list.add(DividerItem())
        }
    }

    /**
     * Always appends a row; a null value is shown as the text "null" through Kotlin's
     * Any?.toString.
     */
    private class InfoAdder(val list: MutableList<ContextItem>) {
        fun addRow(n: String, o: Any?) {
            list.add(NameValueItem(n, o.toString()))
        }
    }

    // Dims and narrows the given prefix at the start of the text.
    private fun highlightText(highlightPref: String, view: String?): CharSequence? {
        // Null input gives null, and text without the prefix is returned unchanged.
        if (view == null) return null
        if (!view.startsWith(highlightPref)) return view
        val highlightEnd = highlightPref.length
        val name = SpannableString(view)
        // Both spans cover only the prefix, for example "android." in "android.hardware.camera"
        // spans 0 to 8, drawn at 50% alpha and 80% width.
        name.setSpan(AlphaSpan(.5f), 0, highlightEnd, 0)
        name.setSpan(ScaleXSpan(.8f), 0, highlightEnd, 0)
        return name
    }

    /**
     * Formats a timestamp in milliseconds with the shared file-properties format; a value of 0
     * adds no row.
     */
    private class DateInfoAdder(val b: InfoAdder) {
        fun addDate(label: String, l: Long) {
            if (l != 0L) {
                b.addRow(label, FilePropertiesPage.dateFormat.format(l))
            }
        }
    }

    /**
     * An inner class because it needs app for MediaUtils.formatDateTime; null dates are skipped.
     */
    private inner class CertDateAdder(private val list: MutableList<ContextItem>) {
        fun addDate(label: String, date1: Date?) {
            if (date1 != null) {
                list.add(NameValueItem(label, MediaUtils.formatDateTime(app, date1.time)))
            }
        }
    }

    /**
     * Forwards to InfoAdder only for non-null values, so absent fields get no row instead of
     * "null".
     */
    private class NullableInfoAdder(private val b: InfoAdder) {
        fun addRow(n: String, o: Any?) {
            if (o != null)
                b.addRow(n, o.toString())
        }
    }

    /**
     * Appends a name/value row to a certificate's child list.
     */
    private class CertInfoAdder(private val list: MutableList<ContextItem>) {
        fun addRow(n: String, v: String) {
            list.add(NameValueItem(n, v))
        }
    }

    /**
     * Certificate counterpart of NullableInfoAdder: null values such as a missing algorithm name
     * add no row.
     */
    private class CertNullableInfoAdder(private val b: CertInfoAdder) {
        fun addRow(n: String, o: Any?) {
            if (o != null)
                b.addRow(n, o.toString())
        }
    }
}
