/*
 * Gets Glide's request manager for an activity, cast to GlideRequests; the cast throws if Glide
 * returns another type.
 */
package com.elnerel.Xplorf;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideHelper {
	public static GlideRequests getGlide(FragmentActivity activity) {
		return (GlideRequests) Glide.with(activity);
	}

}
