/*
 * Handles taps in the player's quick-action menu: item 0 opens the general settings, item 1 the
 * sound settings, and item 2 toggles repeat; every tap reports the click as handled.
 */
package com.selrevan.exoplayer.ui

import android.view.View

class MenuItemClickHandler(private val ui: ExoPlayerUI, private val view: View) : BasePlayerActivity.DismissablePopup() {
        override fun onItemClick(item: QuickActionPopup.ActionItem): Boolean {
            when (item.id) {
                0 -> {
                    // Only the general-settings item clears the dismiss listener; the other two
                    // items keep it.
                    onDismissListener = null
                    ui.showSettings(view)
                }
                1 -> ui.showSoundSettings(view)
                2 -> {
                    ui.repeat = ui.repeat.not()
                    // The toggled flag is applied first, and the UI is told about the change
                    // afterwards.
                    ui.applyRepeatMode(ui.repeat)
                    ui.onRepeatChanged()
                }
            }
            return true
        }
    }
