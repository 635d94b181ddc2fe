/*
 * Holds the app's settings in memory, read once in the constructor from two stores: a SettingsDb
 * for some flags and SharedPreferences for the rest. The constructor also saves first-run
 * defaults, moves three boolean preferences into the database and deletes leftover keys. Getters
 * return the loaded fields; setters change only the in-memory field, while getBoolean and
 * putBoolean go straight to the database. Enum settings are saved as ordinals, so reordering enum
 * constants changes what saved values mean.
 */
package com.elnerel.Xplorf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class Settings2 {
    /**
     * Stateless helper used by the constructor and usable by callers without a Settings2 instance.
     */
    public static final SettingsHelper helpers = new SettingsHelper();

    /**
     * Field initializers are the defaults: the constructor passes each as the fallback when its
     * key is missing or out of range.
     */
    private SortMode sortMode = SortMode.EXT;

    private ImageSortMode imageSortMode = ImageSortMode.DEFAULT;
    private DirSortMode dirSortMode = DirSortMode.NAME;
    private String defaultCharset;

    private DisplayMode displayMode = DisplayMode.GRID_FOR_MEDIA;
    private boolean showHidden;
    private boolean showHiddenVolumes;
    private boolean showSystemApps;
    private boolean showContextButton;
    private boolean askToExit;
    private boolean listAnimations;
    private boolean sortDescending;
    private boolean usbOtg;
    private boolean showApkAsZip;
    private boolean viewerVideo = true;
    private boolean viewerAudio = true;
    private boolean viewerImage = true;
    private boolean viewerText = true;
    private boolean showMediaFiles = true;
    private boolean fingerprintToStart;
    private boolean sortAudioByMetadata;
    private int ratingFunctions;
    private long ratingTime;
    private boolean vibrate = true;
    private boolean clipboardToolbar;
    /**
     * Set from preferences, with -1 during construction meaning unset and replaced by a resource
     * default.
     */
    private int itemHeight;
    private RootAccess rootAccess = RootAccess.SU;
    private int fontScale = 100;

    private int useTrash;
    private boolean exportSplitApk = true;

    private boolean showFullDate;
    private boolean showDirDate;
    private boolean showVideoFps;
    private boolean showDirMeta = true;
    private boolean useJpgExifDate;
    private final SettingsDb db;

    public Settings2(App ctx, SharedPreferences prefs, SettingsDb db) {
        super();
        this.db = db;
        // These flags come from the database while most others come from preferences, so check
        // which store a key uses before moving it.
        showHidden = db.getBoolean("showHidden", false);
        showHiddenVolumes = db.getBoolean("showHiddenVolumes", false);
        showSystemApps = db.getBoolean("showSystemApps", false);
        showContextButton = db.getBoolean("show_context_button", true);
        askToExit = db.getBoolean("ask_to_exit", true);
        listAnimations = db.getBoolean("list_animations", true);

        // A saved "3" gives SortMode.DATE; "9" or nothing keeps the default EXT.
        sortMode = helpers.parseEnumPref(prefs, "sortMode", sortMode, SortMode.values());
        sortDescending = prefs.getBoolean("sortDescending", false);
        imageSortMode = helpers.parseEnumPref(prefs, "imageSortMode", imageSortMode, ImageSortMode.values());
        dirSortMode = helpers.parseEnumPref(prefs, "dirSortMode", dirSortMode, DirSortMode.values());
        displayMode = helpers.parseEnumPref(prefs, "displayMode", displayMode, DisplayMode.values());
        // A missing preference falls back to the first name in CHARSET_NAMES, UTF-8.
        defaultCharset = prefs.getString("defaultCharset", getCharsetNames()[0]);
        exportSplitApk = db.getBoolean("exportSplitApk", exportSplitApk);
        showFullDate = db.getBoolean("showFullDate", showFullDate);
        showDirDate = db.getBoolean("showDirDate", showDirDate);
        showVideoFps = db.getBoolean("showVideoFps", showVideoFps);
        useJpgExifDate = db.getBoolean("useJpgExifDate", useJpgExifDate);
        ratingFunctions = db.getInt("rating_functions", 0);
        ratingTime = db.getLong("rating_time", 0);
        // Zero means unset: the first run stores the current time, so later runs read that time
        // back.
        if (ratingTime == 0)
            db.putLong("rating_time", ratingTime = System.currentTimeMillis());

        viewerVideo = prefs.getBoolean("viewerVideo", viewerVideo);
        viewerAudio = prefs.getBoolean("viewerAudio", viewerAudio);
        viewerImage = prefs.getBoolean("viewerImage", viewerImage);
        viewerText = prefs.getBoolean("viewerText", viewerText);

        showMediaFiles = prefs.getBoolean("showMediaFiles", showMediaFiles);
        showApkAsZip = prefs.getBoolean("showApkAsZip", showApkAsZip);

        // Some keys come from string resources, so changing such a resource moves the setting to a
        // new key and the old value is no longer read.
        usbOtg = prefs.getBoolean(ctx.getString(R.string.cfg_usb_otg), usbOtg);
        fingerprintToStart = prefs.getBoolean(ctx.getString(R.string.cfg_fingerprint_to_start), fingerprintToStart);
        sortAudioByMetadata = prefs.getBoolean("sortAudioByMetadata", sortAudioByMetadata);
        vibrate = prefs.getBoolean("vibrate", vibrate);
        clipboardToolbar = prefs.getBoolean(ctx.getString(R.string.cfg_clipboard_toolbar), clipboardToolbar);

        showDirMeta = prefs.getBoolean("show_dir_meta", showDirMeta);

        itemHeight = helpers.readIntPref(prefs, "itemHeight", -1);
        // The resource default is saved as a string, the form readIntPref parses first, and only
        // when it differs from 100; at 100 nothing is stored and the resource is read again next
        // time.
        if (itemHeight == -1) {
            itemHeight = ctx.getResources().getInteger(R.integer.defaultItemHeightPercent);
            if (itemHeight != 100) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("itemHeight", String.valueOf(itemHeight));
                editor.apply();
            }
        }

        // Seeds the dark theme flag as true only when absent, so a saved choice is never
        // overwritten.
        if (!prefs.contains(ctx.getString(R.string.cfg_dark_theme))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(ctx.getString(R.string.cfg_dark_theme), true);
            editor.apply();
        }

        useTrash = helpers.readIntPref(prefs, ctx.getString(R.string.cfg_use_trash), useTrash);
        fontScale = helpers.readIntPref(prefs, "fontScale", fontScale);
        rootAccess = helpers.parseEnumPref(prefs, ctx.getString(R.string.cfg_root_access), rootAccess, RootAccess.values());

        // move boolean preferences into the database
        PrefMigrator m = new PrefMigrator(prefs, db);
        // Each key found in preferences is copied to the database and removed, so on later runs
        // these calls change nothing.
        m.migratePref("music_auto_pause");
        m.migratePref("showHidden");
        m.migratePref("demoShown");

        // remove leftover preferences
        PrefCleaner cleaner = new PrefCleaner(prefs);
        cleaner.removePref("activePane");
        cleaner.removePref("useMusicPlayer");
        int i;
        // Removes path0 and path1.
        for (i = 0; i < 2; i++)
            cleaner.removePref("path" + i);
    }

    public static final class SettingsHelper {
        private SettingsHelper() {
        }

        /** Maps a stored ordinal to an enum value, falling back to the default when out of range. */
        private final <E extends Enum<E>> E parseEnumPref(SharedPreferences prefs, String key, Enum<E> defVal, E[] values) {
            int n = readIntPref(prefs, key, -1);
            // values[defVal.ordinal()] returns the default itself, typed as E, because defVal is a
            // constant of the same enum.
            return n < 0 || values.length <= n ? ((E[])values)[defVal.ordinal()] : values[n];
        }

        /** Reads an int that may be stored either as a string or as an int. */
        public final int readIntPref(SharedPreferences prefs, String key, int defVal) {
            try {
                String s = prefs.getString(key, null);
                return s != null ? Integer.parseInt(s) : defVal;
            } catch (ClassCastException e) {
                try {
                    return prefs.getInt(key, defVal);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return defVal;
                }
            }
        }

        public final String getStartupPassword(SharedPreferences prefs) {
            String p = prefs.getString("startupPassword", null);
            // An empty password counts as none, so callers need only test for null.
            if (p != null && p.length() == 0)
                p = null;
            return p;
        }

        public final File getConfigFile(Context ctx) {
            // The path climbs from the files directory into its parent's shared_prefs folder; File
            // keeps the ".." as written.
            return new File(ctx.getFilesDir(), "../shared_prefs/config.xml");
        }

        public final String[] getCharsetLabels() {
            // Both helpers return the same arrays as the static methods of Settings2.
            return Settings2.getCharsetLabels();
        }

        public final String[] getCharsetNames() {
            return Settings2.getCharsetNames();
        }
    }

    /** A flag kept in the settings database (read when asked, not at construction). */
    public final boolean getBoolean(String key, boolean def) {
        return db.getBoolean(key, def);
    }

    public final boolean getBoolean(String key) {
        // A missing key reads as false.
        return getBoolean(key, false);
    }

    public final void putBoolean(String key, boolean value) {
        // Writes go straight to the database; fields loaded in the constructor, such as
        // showHidden, do not change.
        db.putBoolean(key, value);
    }

    public final DisplayMode getDisplayMode() {
        return displayMode;
    }

    public final boolean getSortDescending() {
        return sortDescending;
    }

    public final SortMode getSortMode() {
        return sortMode;
    }

    public final int getUseTrash() {
        return useTrash;
    }

    public final boolean getFingerprintToStart() {
        return fingerprintToStart;
    }

    public final boolean getUseJpgExifDate() {
        return useJpgExifDate;
    }

    public final boolean getViewerAudio() {
        return viewerAudio;
    }

    public final boolean getViewerImage() {
        return viewerImage;
    }

    public final boolean getViewerText() {
        return viewerText;
    }

    public final boolean getViewerVideo() {
        return viewerVideo;
    }

    public final boolean getVibrate() {
        return vibrate;
    }

    public final void setShowSystemApps(boolean showSystemApps) {
        // Like each setter here, this changes only the field; saving the value is left to the
        // caller.
        this.showSystemApps = showSystemApps;
    }

    public final void setDirSortMode(DirSortMode dirSortMode) {
        this.dirSortMode = dirSortMode;
    }

    public final void setExportSplitApk(boolean exportSplitApk) {
        this.exportSplitApk = exportSplitApk;
    }

    public final void setFontScale(int fontScale) {
        this.fontScale = fontScale;
    }

    public final void setImageSortMode(ImageSortMode imageSortMode) {
        this.imageSortMode = imageSortMode;
    }

    public final void setRatingFunctions(int ratingFunctions) {
        this.ratingFunctions = ratingFunctions;
    }

    public final void setRatingTime(long ratingTime) {
        this.ratingTime = ratingTime;
    }

    public final void setShowDirDate(boolean showDirDate) {
        this.showDirDate = showDirDate;
    }

    public final void setShowFullDate(boolean showFullDate) {
        this.showFullDate = showFullDate;
    }

    public final void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    public final void setShowHiddenVolumes(boolean showHiddenVolumes) {
        this.showHiddenVolumes = showHiddenVolumes;
    }

    public final void setShowVideoFps(boolean showVideoFps) {
        this.showVideoFps = showVideoFps;
    }

    public final void setSortAudioByMetadata(boolean sortAudioByMetadata) {
        this.sortAudioByMetadata = sortAudioByMetadata;
    }

    public final void setSortDescending(boolean sortDescending) {
        this.sortDescending = sortDescending;
    }

    public final void setSortMode(SortMode sortMode) {
        this.sortMode = sortMode;
    }

    public final void setUseJpgExifDate(boolean useJpgExifDate) {
        this.useJpgExifDate = useJpgExifDate;
    }

    public final boolean getUsbOtg() {
        return usbOtg;
    }

    public final boolean getShowApkAsZip() {
        return showApkAsZip;
    }

    public final boolean getShowSystemApps() {
        return showSystemApps;
    }

    public final boolean getAskToExit() {
        return askToExit;
    }

    public final boolean getClipboardToolbar() {
        return clipboardToolbar;
    }

    public final String getDefaultCharset() {
        return defaultCharset;
    }

    public final DirSortMode getDirSortMode() {
        return dirSortMode;
    }

    public final boolean getExportSplitApk() {
        return exportSplitApk;
    }

    public final int getFontScale() {
        return fontScale;
    }

    public final int getItemHeight() {
        return itemHeight;
    }

    public final boolean getListAnimations() {
        return listAnimations;
    }

    public final ImageSortMode getImageSortMode() {
        return imageSortMode;
    }

    public final int getRatingFunctions() {
        return ratingFunctions;
    }

    public final long getRatingTime() {
        return ratingTime;
    }

    public final RootAccess getRootAccess() {
        return rootAccess;
    }

    public final boolean getShowDirDate() {
        return showDirDate;
    }

    public final boolean getShowDirMeta() {
        return showDirMeta;
    }

    public final boolean getShowFullDate() {
        return showFullDate;
    }

    public final boolean getShowHidden() {
        // Returns the value loaded at construction or set since, not a fresh database read.
        return showHidden;
    }

    public final boolean getShowHiddenVolumes() {
        return showHiddenVolumes;
    }

    public final boolean getShowContextButton() {
        return showContextButton;
    }

    public final boolean getShowMediaFiles() {
        return showMediaFiles;
    }

    public final boolean getShowVideoFps() {
        return showVideoFps;
    }

    public final boolean getSortAudioByMetadata() {
        return sortAudioByMetadata;
    }

    public static final String[] getCharsetLabels() {
        // Both getters return the shared arrays, not copies, so a caller's write is seen
        // everywhere.
        return CHARSET_LABELS;
    }

    public static final String[] getCharsetNames() {
        return CHARSET_NAMES;
    }

    /**
     * Parallel to CHARSET_NAMES: the label at each index describes the name at the same index, so
     * both arrays change together.
     */
    private static final String[] CHARSET_LABELS = new String[]{"utf-8", "8859-1 (Western)", "8859-2 (Central/Eastern European)", "Windows-1250 (Central/Eastern European)", "Windows-1251 (Cyrillic)", "8859-9 (Turkish)", "koi8-r (Russian/Cyrillic)", "8859-5 (Latin/Cyrillic)", "Big 5 (Traditional Chinese)", "GB 2312 (Simplified Chinese)", "GBK (Simplified Chinese)", "Shift-JIS (Japanese)", "iso-2022-jp (Japanese)", "euc-kr (Korean)", "8859-7 (Greek)", "8859-13 (Baltic)", "ISO-8859-4 (North European)", "Windows-1257 (Baltic)", "8859-15 (Western European)", "CP866 (Cyrillic script)"};
    private static final String[] CHARSET_NAMES = new String[]{"UTF-8", "ISO-8859-1", "ISO-8859-2", "windows-1250", "windows-1251", "ISO-8859-9", "KOI8-R", "ISO-8859-5", "Big5", "HZ-GB-2312", "GBK", "Shift_JIS", "ISO-2022-JP", "EUC-KR", "ISO-8859-7", "ISO-8859-13", "ISO-8859-4", "windows-1257", "ISO-8859-15", "CP866"};

    /**
     * Stored by ordinal through parseEnumPref, so new constants go at the end to keep saved
     * choices pointing at the same values.
     */
    public static enum DisplayMode {
        LIST,
        GRID_FOR_MEDIA,
        GRID_FOR_FILES
    }

    public static enum DirSortMode {
        NAME,
        BY_DATE_ASC,
        BY_DATE_DES
    }

    public static enum ImageSortMode {
        DEFAULT,
        BY_DATE_ASC,
        BY_DATE_DES
    }

    public static enum RootAccess {
        DISABLED,
        NORMAL,
        SU,
        SU_MOUNT;

        public final boolean isSu() {
            // Both su modes count; DISABLED and NORMAL do not.
            return this == SU || this == SU_MOUNT;
        }

        public final boolean isEnabled() {
            // Any mode except DISABLED, including NORMAL.
            return this != DISABLED;
        }
    }

    /**
     * EXT is used when no valid sort mode is saved.
     */
    public static enum SortMode {
        NAME,
        SIZE,
        EXT,
        DATE
    }
}
