/*
 * Forwards a switch item's checked change to handleCaseToggle, together with the owning rename
 * page.
 */
package com.elnerel.Xplorf.context

internal class ItemToggleListener(private val rename: ContextPageMultiRename) {
    fun onCheckedChanged(item: ContextList.SwitchItem, checked: Boolean) {
        handleCaseToggle(rename, item, checked)
    }
}
