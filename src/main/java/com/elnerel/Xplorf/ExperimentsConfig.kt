/*
 * Reads an INI-style options file line by line in the constructor and exposes the parsed values as
 * read-only properties. The companion keeps one shared instance and parses the file again only
 * when it changes on the primary volume. Each line is cut at ';' and trimmed. A blank line is
 * skipped, a line starting with '#' opens a section, and any other line is split at the first '='
 * into an option and a value for the current section. Parse problems are logged, with a toast for
 * only the first one, while a read failure is only logged and keeps whatever was parsed before it.
 */
package com.elnerel.Xplorf

import android.graphics.Color
import android.util.Log
import androidx.core.os.bundleOf
import com.selrevan.util.toLowerCaseRoot
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

class ExperimentsConfig(private val app: App, file: File) {
    /**
     * Limits the toast to the first parse error of this instance; later errors go only to the log.
     */
    private var errorReported = false

    /**
     * Captured at construction; load compares it with the file's current time to decide whether to
     * parse the file again.
     */
    val fileModified = file.lastModified()

    var remoteThumbnails = true
        private set

    /**
     * Keys and values are stored lowercased with toLowerCaseRoot.
     */
    val extensions = HashMap<String, String>()

    var vaultDir: String? = null
        private set

    var apkNoVersion = false
        private set

    var textEditOpenLinksExternally = false
        private set

    /**
     * Both colors stay 0 unless the colors section sets them.
     */
    var bgndLightColor = 0
        private set
    var bgndDarkColor = 0
        private set

    init {
        val formatTag = "X-plore experiments"
        try {
            BufferedReader(InputStreamReader(FileInputStream(file))).use { r ->
                var lineNo = 0
                var section: String? = null
                // Reset at each section heading, so a block of lines under an unknown section
                // produces only one error.
                var sectionErrorReported = false
                while (true) {
                    // Text after ';' is a comment: "apkNoVersion ; note" becomes "apkNoVersion".
                    // Reaching end of input ends the loop.
                    val line = r.readLine()?.substringBefore(';')?.trim() ?: break
                    lineNo += 1
                    if (line.isEmpty()) continue
                    if (line[0] == '#') {
                        // The section name is sent to logEvent whether or not the section is
                        // recognised.
                        section = line.substring(1).trim()
                        logTweak(section)
                        sectionErrorReported = false
                        continue
                    }
                    val section0 = section
                    // Option lines that appear before the first '#' heading are reported and
                    // ignored.
                    if (section0 == null) {
                        reportError(lineNo, "Expecting section")
                        continue
                    }

                    // The split is at the first '=' only: "a=b=c" gives option "a" and value
                    // "b=c", and a line with no '=' gets the value "".
                    val s = line.split('=', limit = 2)
                    val option = s[0].trim()
                    val optionVal = if (s.size == 2) s[1].trim() else ""
                    // Options in the general section are flags that take no value; whatever
                    // follows '=' is ignored.
                    when (section0) {
                        "general" -> when (option) {
                            "apkNoVersion" -> apkNoVersion = true
                            "noRemoteThumbnails" -> remoteThumbnails = false
                            "textEditOpenLinksExternally" -> textEditOpenLinksExternally = true
                            else -> reportError(lineNo, "Unknown option: $option")
                        }
                        "extensions" -> {
                            // An entry with an empty value is skipped, and " Foo = Bar " is stored
                            // as "foo" mapped to "bar".
                            if (optionVal.isNotEmpty())
                                extensions[option.toLowerCaseRoot()] = optionVal.toLowerCaseRoot()
                        }
                        "vault" -> {
                            if (optionVal.isNotEmpty()) when (option) {
                                "dir" -> {
                                    // Each non-empty dir line replaces vaultDir and calls
                                    // app.setVault(null).
                                    vaultDir = optionVal
                                    app.setVault(null)
                                }
                                else -> reportError(lineNo, "Unknown definition: $option")
                            }
                        }
                        "colors" -> {
                            // The value is parsed before the option name is checked, so a bad
                            // value under an unknown name is reported as a bad color.
                            try {
                                val color = Color.parseColor(optionVal)
                                when (option) {
                                    "bgndDark" -> bgndDarkColor = color
                                    "bgndLight" -> bgndLightColor = color
                                    else -> reportError(lineNo, "Invalid color definition: $option")
                                }
                            } catch (e: IllegalArgumentException) {
                                reportError(lineNo, "Bad color value: $optionVal")
                            }
                        }
                        else -> if (!sectionErrorReported) {
                            reportError(lineNo, "Unknown section: $section0")
                            sectionErrorReported = true
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // A read failure is not shown to the user; options parsed before the failure stay set.
            Log.e(formatTag, "Failed to read experiments", e)
        }
    }

    private fun reportError(lineNo: Int, s: String) {
        Log.e("X-plore experiments", "Error ($lineNo): $s")
        if (!errorReported) {
            errorReported = true
            App.showToast(app, "Experiments error ($lineNo): $s")
        }
    }

    private fun logTweak(item: String) {
        app.logEvent("Tweaks", bundleOf("item_name" to item))
    }

    companion object {
        /**
         * Replaced only by load: it is set to null when the file is missing and to a new parse
         * when the file's modification time changes.
         */
        var instance: ExperimentsConfig? = null
            private set

        fun load(app: App) {
            // The config is read only from the first primary volume. With no such volume, the
            // current instance is kept unchanged.
            val fs = LocalFileSystem2.volumes.firstOrNull { it.isPrimary} ?: return
            val f = File(fs.mountPath, ".x-plore.ini")
            if (!f.exists() ) {
                instance = null
                return
            }
            val lm = f.lastModified()
            // The same modification time means the file is unchanged, so the existing instance is
            // kept. With no instance yet, the comparison against null fails and the file is
            // parsed.
            if (lm == instance?.fileModified) return
            instance = ExperimentsConfig(app, f)
        }

        /**
         * Returns the mapped extension, or ext itself when there is no config or no mapping. Keys
         * are stored lowercased while ext is looked up as given, so "MP4" does not match a key
         * "mp4".
         */
        fun mapExtension(ext: String?): String? = instance?.extensions?.get(ext) ?: ext

    }
}
