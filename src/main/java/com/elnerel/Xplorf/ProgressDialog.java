/*
 * Dialog with a progress bar, a percent label and position and maximum texts. setMax and
 * setProgress store the value, update the bar, then call updateViews, so the labels follow the
 * latest pair. setIndeterminate switches the bar to indeterminate mode and blanks the position
 * texts.
 */
package com.elnerel.Xplorf;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnerel.Xplorf.utils.MediaUtils;

public class ProgressDialog extends BaseDialog {
    private final TextView maxView;
    private final TextView percentView;
    private final TextView posView;
    private int max;
    private final ProgressBar progressBar;
    private int progress;
    private boolean showPosition = true;

    public ProgressDialog(Context ctx) {
        super(ctx, 0, 0, 6, null);
        View root = this.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        this.setView(root);
        View view = root.findViewById(R.id.progress);
        this.progressBar = (ProgressBar)view;
        view = root.findViewById(R.id.percent);
        this.percentView = (TextView)view;
        view = root.findViewById(R.id.pos);
        this.posView = (TextView)view;
        view = root.findViewById(R.id.max);
        this.maxView = (TextView)view;
        // A default maximum of 100 gives the percent a nonzero divisor before the caller sets its
        // own.
        this.setMax(100);
    }

    private final void updateViews() {
        // A zero maximum blanks the percent rather than dividing by zero.
        if(max == 0) {
            percentView.setText(null);
        } else {
            // Multiplying as long keeps large values from overflowing int: 30,000,000 times 100 is
            // past int's limit. Progress 50 of max 200 shows 25%.
            percentView.setText(((long) progress * 100 / max) + "%");
        }

        if(showPosition) {
            TextView pos = posView;
            MediaUtils utils = MediaUtils.INSTANCE;
            Context context = getContext();
            pos.setText(utils.formatLongDate(context, progress));
        }
    }

    public final void setIndeterminate() {
        // After this, updateViews stops writing the position, but a later setMax still writes the
        // maximum text.
        showPosition = false;
        posView.setText(null);
        maxView.setText(null);
        progressBar.setIndeterminate(true);
    }

    public final void setMax(int max) {
        this.max = max;
        progressBar.setMax(max);
        TextView maxText = maxView;
        MediaUtils utils = MediaUtils.INSTANCE;
        Context context = getContext();
        maxText.setText(" / " + utils.formatLongDate(context, max));
        updateViews();
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        progressBar.setProgress(progress);
        updateViews();
    }
}
