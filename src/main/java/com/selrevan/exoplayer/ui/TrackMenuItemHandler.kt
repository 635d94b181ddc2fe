/*
 * Handles taps in the subtitle-track popup, which stays open after a tap because dismissOnClick is
 * false. A tap either opens an action, selects an entry of track type 3, or selects one of the
 * source's tracks as type 2. Selecting one type always clears the other with -1. Every tap reports
 * the click as handled.
 */
package com.selrevan.exoplayer.ui

import android.view.View

class TrackMenuItemHandler(private val ui: ExoPlayerUI, private val subtitlePlayer: SubtitlePlayer, private val view: View, private val source: SubtitlePlayer.SubtitleSource) : BasePlayerActivity.DismissablePopup() {
        override val dismissOnClick: Boolean
            get() = false

        override fun onItemClick(item: QuickActionPopup.ActionItem): Boolean {
            // ids below -1 are actions, ids from 1000 select a track of type 3,
            // the rest select an entry of the source's tracks (0 or less clears the selection)
            val id = item.id
            when {
                id < -1 -> {
                    // Both actions open another screen, so the dismiss listener is dropped first.
                    onDismissListener = null
                    when (id) {
                        -2 -> ui.AddSubtitlePopup(subtitlePlayer).show(view)
                        -3 -> ui.showSubtitleSync(subtitlePlayer)
                    }
                }
                id >= 1000 -> {
                    // Example: id 1005 selects index 5 of type 3.
                    subtitlePlayer.setSelectedTrack(3, id - 1000)
                    subtitlePlayer.setSelectedTrack(2, -1)
                }
                else -> {
                    // Only ids above 0 store a track name; ids 0 and -1 store null.
                    source.selectedId = if (id > 0) source.tracks[id].name else null
                    // Changing the track resets the source's sync offset and clears the subtitle
                    // index.
                    source.offsetSeconds = 0
                    ui.setSubtitleIndex(-1)
                    subtitlePlayer.setSelectedTrack(2, id)
                    subtitlePlayer.setSelectedTrack(3, -1)
                }
            }
            return true
        }
    }
