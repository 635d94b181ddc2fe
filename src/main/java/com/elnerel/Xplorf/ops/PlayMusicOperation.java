/*
 * Starts music playback for an entry, a directory or the marked rows. It hands the entries to the
 * app's playlist, starts the player, then opens MusicPlayerUi with "connect_to_player" set.
 * shouldCloseBrowser returns true. A directory qualifies when its bound file system reports it as
 * editable; any other entry qualifies when PlaylistPlayer accepts it as audio.
 */
package com.elnerel.Xplorf.ops;

import android.content.Intent;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.Music.MusicPlayerUi;
import com.elnerel.Xplorf.Music.PlaylistPlayer;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.pane.Pane;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PlayMusicOperation extends Operation {
    public static final PlayMusicOperation INSTANCE = new PlayMusicOperation();
    private static final boolean ENABLED = true;

    private PlayMusicOperation() {
        super(R.drawable.op_music, R.string.play, "PlayMusicOperation", 0);
    }

    private void playEntries(Browser browser, List<? extends ListEntry> lst, boolean shuffle) {
        App app = browser.getApp();
        // The playlist must be set before startPlayer is called, and the UI activity is launched
        // last.
        app.setPlaylist(lst, shuffle);
        app.startPlayer();
        Intent i = new Intent(browser, MusicPlayerUi.class);
        i.putExtra("connect_to_player", true);
        browser.startActivity(i);
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, boolean byMainOp) {
        // Shuffle is on only when the operation was not started by the main operation.
        playEntries(browser, CollectionsKt.listOf(le), !byMainOp);
    }

    @Override
    protected void runOnSelection(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> sel, boolean byMainOp) {
        // Plays the pane's marked entries rather than sel, and never shuffles.
        playEntries(browser, toEntries(srcPane.getMarked()), false);
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Range range) {
        DirEntry de = le instanceof DirEntry ? (DirEntry) le : null;
        if (de != null) {
            // A directory whose bound file system is not null is judged by isEditable alone. A
            // directory that binds to no file system falls through to the audio check.
            BaseFileSystem fs = de.onBind();
            if (fs != null)
                return fs.isEditable(de);
        }

        return PlaylistPlayer.Companion.isAudioEntry(le);
    }

    @Override
    public boolean canDisplayContextMenuOnMarked(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> sel, Range range) {
        // Only the first marked item is checked. The whole selection qualifies or not by that one
        // entry, and an empty selection never does.
        if (!sel.isEmpty()) {
            Selectable m0 = sel.get(0);
            return canDisplayContextMenuOnEntry(browser, srcPane, dstPane, m0.asEntry(), range);
        }
        return false;
    }

    @Override
    protected boolean shouldCloseBrowser() {
        return ENABLED;
    }

    @Override
    public boolean canRunInDirectory(Browser browser, Pane srcPane, Pane dstPane, DirEntry currentDir) {
        // Offered in a directory under the same rule as a directory entry, with no range.
        return canDisplayContextMenuOnEntry(browser, srcPane, dstPane, currentDir, null);
    }
}
