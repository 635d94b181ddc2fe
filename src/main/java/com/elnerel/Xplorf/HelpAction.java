/*
 * Keeps the activity, title, position and help id passed in by BaseDialog.showHelp, where the
 * position is the int named url. Each invoke builds a new HelpDialog from them and returns Unit,
 * as Function0 requires.
 */
package com.elnerel.Xplorf;

import android.app.Activity;

import com.elnerel.Xplorf.utils.HelpDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Menu action that opens a HelpDialog for the given topic each time it is invoked.
 */
final class HelpAction extends Lambda implements Function0 {
    final Activity $activity;
    final String $helpId;
    final int $position;
    final String $title;

    HelpAction(Activity activity, String title, int position, String helpId) {
        super(0);
        this.$activity = activity;
        this.$title = title;
        this.$position = position;
        this.$helpId = helpId;
    }

    public final void openHelp() {
        new HelpDialog(this.$activity, this.$title, this.$position, this.$helpId);
    }

    @Override
    public Object invoke() {
        this.openHelp();
        return Unit.INSTANCE;
    }
}
