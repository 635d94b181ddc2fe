/*
 * Holds a RecyclerView row's icon, name and status views. They are looked up once by id when the
 * holder is built, so binding code reads them through the getters without searching the row again.
 */
package com.elnerel.Xplorf.ops;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.R;

public final class IconNameStatusHolder extends RecyclerView.ViewHolder {
	private final ImageView iconView;
	private final TextView nameView;
	private final TextView statusView;

	public IconNameStatusHolder(View root) {
		super(root);
		this.iconView = (ImageView) CommonUtilsKt.findView(root, R.id.icon);
		this.nameView = CommonUtilsKt.findText(root, R.id.name);
		this.statusView = CommonUtilsKt.findText(root, R.id.status);
	}

	public final ImageView getIconView() {
		return this.iconView;
	}

	public final TextView getNameView() {
		return this.nameView;
	}

	public final TextView getStatusView() {
		return this.statusView;
	}
}
