/*
 * Holds a RecyclerView row whose only bound view is the text view with id text, found once when
 * the holder is created.
 */
package com.elnerel.Xplorf.ops;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.R;

public final class TextHolder extends RecyclerView.ViewHolder {
	private final TextView textView;

	public TextHolder(View root) {
		super(root);
		this.textView = CommonUtilsKt.findText(root, R.id.text);
	}

	public final TextView getTextView() {
		return this.textView;
	}
}
