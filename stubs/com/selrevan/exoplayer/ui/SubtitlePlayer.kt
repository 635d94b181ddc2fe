// Stands in for the missing player engine (com.selrevan.exoplayer): the present
// SubtitlePlayer.java needs the engine's BasePlayer and renderers and is not built. Only the
// members the app reads; no player is ever made, so the activity's subtitlePlayer stays null.
package com.selrevan.exoplayer.ui

class SubtitlePlayer {
    /** Playback position in ms. */
    var trackIndex = 0
    /** Length of the media in ms. */
    var duration = 0
}
