/*
 * Builds RecyclerView view holders for the shortcut picker from a view type: type 0 inflates the
 * default-shortcut layout into a TextHolder, and every other type inflates the regular layout into
 * an IconNameStatusHolder. Views are inflated with attachToRoot false, so the RecyclerView
 * attaches them itself.
 */
package com.elnerel.Xplorf.ops;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnerel.Xplorf.R;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class ShortcutViewHolderFactory extends Lambda<RecyclerView.ViewHolder> implements Function3<LayoutInflater, ViewGroup, Integer, RecyclerView.ViewHolder> {
	public static final ShortcutViewHolderFactory INSTANCE = new ShortcutViewHolderFactory();

	ShortcutViewHolderFactory() {
		super(3);
	}

	public final RecyclerView.ViewHolder create(@NotNull LayoutInflater li, @NotNull ViewGroup p, int v) {
		// Only 0 is matched; types 1, 2 or -1 all take the IconNameStatusHolder path below.
		switch (v) {
			case 0: {
				View v2 = li.inflate(R.layout.itm_pick_shortcut_default, p, false);
				return new TextHolder(v2);
			}
		}
		View v3 = li.inflate(R.layout.itm_pick_shortcut, p, false);
		return new IconNameStatusHolder(v3);
	}

	@Override
	public RecyclerView.ViewHolder invoke(LayoutInflater li, ViewGroup p, Integer v) {
		// Unboxes the view type, so a null Integer throws NullPointerException.
		return create(li, p, v.intValue());
	}
}
