/*
 * Maps a settings database row to a RenameHistory by parsing column 0 as a JSON object and reading
 * column 1 as a long.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.SettingsDb
import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameHistory
import org.json.JSONObject

internal object EntryReader : (SettingsDb.CursorRow) -> RenameHistory {
    override fun invoke(cg: SettingsDb.CursorRow) =
        RenameHistory(JSONObject(cg.getString(0)!!), cg.getLong(1))
}
