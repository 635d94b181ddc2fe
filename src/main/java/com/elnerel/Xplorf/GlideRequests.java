/*
 * Request manager that hands out GlideRequestBuilder objects instead of Glide's generic builders.
 * It also makes sure the stored default options are always a GlideRequestOptions.
 */
package com.elnerel.Xplorf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {
	public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context glideContext) {
		super(glide, lifecycle, treeNode, glideContext);
	}

	@Override @NonNull
	public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
		// Glide's asBitmap, asDrawable and load helpers all build through as(), so overriding it
		// makes every builder a GlideRequestBuilder. That is what makes the downcasts below
		// succeed.
		return new GlideRequestBuilder<>(glide, this, resourceClass, context);
	}

	@Override
	@NonNull
	@CheckResult
	public GlideRequestBuilder<Bitmap> asBitmap() {
		return (GlideRequestBuilder<Bitmap>) super.asBitmap();
	}

	@Override
	@NonNull
	@CheckResult
	public GlideRequestBuilder<Drawable> asDrawable() {
		return (GlideRequestBuilder<Drawable>) super.asDrawable();
	}

	@NonNull
	@CheckResult
	public GlideRequestBuilder<Drawable> loadString(@Nullable String string) {
		// Gives callers a String load that returns the narrowed builder type without a cast at the
		// call site.
		return (GlideRequestBuilder<Drawable>) super.load(string);
	}


	@Override
	protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
		// Options of another type are copied onto a new GlideRequestOptions through apply, so
		// later reads of the stored options always see this subclass.
		if (requestOptions instanceof GlideRequestOptions) {
			super.setRequestOptions(requestOptions);
		} else {
			super.setRequestOptions(new GlideRequestOptions().apply(requestOptions));
		}
	}
}
