/*
 * Holds the ordered list of toolbar button operations and which of them are shown. Construction
 * first loads a default set and then, if the "buttonBindings" preference exists, reorders and
 * reselects the operations from it. saveBindings writes the current order back, or removes the key
 * while defaults are in use, and notifies the app. The selected flag lives on the shared operation
 * objects, so loading or parsing changes it for every user of those objects.
 */
package com.elnerel.Xplorf

import androidx.core.os.bundleOf
import com.elnerel.Xplorf.ops.ButtonsConfig
import com.elnerel.Xplorf.ops.ConfigurationOperation
import com.elnerel.Xplorf.ops.DiskMapOperation
import com.elnerel.Xplorf.ops.HistoryOperation
import com.elnerel.Xplorf.ops.NewFolderOperation
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.ops.RenameOperation
import com.elnerel.Xplorf.ops.TvMarkModeToggleOperation
import com.elnerel.Xplorf.ops.UpDirOperation
import com.elnerel.Xplorf.ops.WifiSharingToggleOperation
import com.elnerel.Xplorf.ops.copy.CopyOperation2
import com.elnerel.Xplorf.ops.copy.CopyToZipOperation
import com.elnerel.Xplorf.ops.delete.DeleteOperation
import com.elnerel.Xplorf.ops.find.FindOperation
import com.elnerel.Xplorf.ops.mkdir.NewDirOperation
import com.elnerel.Xplorf.ops.mkdir.NewTextFileOperation

class ButtonBindings(private val app: App) {
    var operations: Array<Operation> = emptyArray()
        private set
    /**
     * True after loadDefaultOperations; while it is true, saveBindings deletes the stored setting
     * instead of writing it.
     */
    var usingDefaults = false

    init {
        val prefs = app.prefs

        loadDefaultOperations()

        val configString = prefs.getString("buttonBindings", null)
        if (configString != null) {
            val ops = ArrayList<Operation>(operations.size)

            // Indexed like operations, marking each operation already placed so that duplicates
            // and leftovers can be found.
            val visited = BooleanArray(app.buttonOperationCount())
            var needToSave = false
            // Each item is "className=flag", where only "1" means visible. For "A=1,Z=0,A=0" with
            // Z unknown, A is added as visible, Z is logged and forces a rewrite, and the second A
            // is ignored.
            for (cfg in configString.split(',')) {
                val eqIdx = cfg.indexOf('=')
                // Malformed items without '=' are skipped without forcing a save.
                if (eqIdx == -1) continue
                val id = cfg.substring(0, eqIdx)
                val visible = cfg.substring(eqIdx + 1) == "1"
                val idx = operations.indexOfFirst { it.className == id }
                if (idx == -1) {
                    App.log("Button op not found: $id")
                    needToSave = true
                    continue
                }
                if (visited[idx]) {
                    App.log("Button op already used: $id")
                    continue
                }
                visited[idx] = true

                val op = operations[idx]
                op.selected = visible
                ops.add(op)
            }

            // operations missing from the saved config; disk map and TV mark mode go to the front
            for (idx in operations.indices) {
                if (!visited[idx]) {
                    val op = operations[idx]
                    val dop = DiskMapOperation.INSTANCE
                    if (op === dop || op === TvMarkModeToggleOperation.INSTANCE)
                        // Inserting at index 0 puts each of these before everything parsed, so if
                        // both are missing, whichever comes later in operations ends up first.
                        ops.add(0, op)
                    else
                        ops.add(op)

                }
            }

            operations = ops.toTypedArray()
            usingDefaults = false
            // Rewrites the setting without the unknown ids; usingDefaults is already false, so the
            // full list is saved.
            if (needToSave) saveBindings()
        }
    }

    fun saveBindings() {
        val prefs = app.prefs.edit()
        if (usingDefaults)
            prefs.remove("buttonBindings")
        else {
            val bindings = operations.joinToString(",") { "${it.className}=" + if (it.selected) "1" else "0" }
            prefs.putString("buttonBindings", bindings)
        }
        prefs.apply()
        app.notifyConfigChanged()
    }

    fun loadDefaultOperations() {
        // The first buttonOperationCount() entries of app.operations are the button candidates;
        // every selected flag is cleared before the fixed default set is switched on.
        operations = app.operations.subList(0, app.buttonOperationCount()).toTypedArray()
        operations.forEach { it.selected = false }

        UpDirOperation.INSTANCE.selected = true
        DiskMapOperation.INSTANCE.selected = true
        RenameOperation.selected = true
        DeleteOperation.INSTANCE.selected = true
        NewDirOperation.INSTANCE.selected = true
        NewTextFileOperation.INSTANCE.selected = true
        CopyOperation2.INSTANCE.selected = true
        ClipboardBar.ClipboardOperation.instance.selected = true
        CopyToZipOperation.INSTANCE.selected = true
        FindOperation.selected = true
        WifiSharingToggleOperation.INSTANCE.selected = true
        HistoryOperation.INSTANCE.selected = true
        ConfigurationOperation.INSTANCE.selected = true
        ButtonsConfig.selected = true
        NewFolderOperation.INSTANCE.selected = true
        if (app.isTvMode()) TvMarkModeToggleOperation.INSTANCE.selected = true
        usingDefaults = true
    }

    fun logButtonClick(op: Operation, isLong: Boolean) {
        app.logEvent("ButtonClick",
            bundleOf("item_name" to op.shortName).apply {
                if (isLong) putBoolean("Long", true)
            }
        )
    }
}
