package com.elnerel.Xplorf;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Narrows each inherited builder method's return type to this class, so chained calls keep the
 * subtype.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
	@Override
	public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
		return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
	}

	@Override
	public GlideRequestOptions a0(boolean value) {
		return (GlideRequestOptions) super.a0(value);
	}

	@Override
	public GlideRequestOptions b0(Transformation<Bitmap> transformation) {
		return (GlideRequestOptions) super.b0(transformation);
	}

	@Override
	public GlideRequestOptions c() {
		return (GlideRequestOptions) super.c();
	}

	@Override
	public GlideRequestOptions decode(Class<?> resourceClass) {
		return (GlideRequestOptions) super.decode(resourceClass);
	}

	@Override
	public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
		return (GlideRequestOptions) super.diskCacheStrategy(strategy);
	}

	@Override
	public GlideRequestOptions g0(boolean value) {
		return (GlideRequestOptions) super.g0(value);
	}

	@Override
	public GlideRequestOptions downsample(DownsampleStrategy strategy) {
		return (GlideRequestOptions) super.downsample(strategy);
	}

	/**
	 * Unlike the other overrides it returns this after the super call rather than casting the
	 * super result, which holds only while that call returns the same object.
	 */
	@Override
	public GlideRequestOptions M() {
		super.M();
		return this;
	}

	@Override
	public GlideRequestOptions N() {
		return (GlideRequestOptions) super.N();
	}

	@Override
	public GlideRequestOptions O() {
		return (GlideRequestOptions) super.O();
	}

	@Override
	public GlideRequestOptions P() {
		return (GlideRequestOptions) super.P();
	}

	@Override
	public GlideRequestOptions override(int width, int height) {
		return (GlideRequestOptions) super.override(width, height);
	}

	@Override
	public GlideRequestOptions priority(Priority priority) {
		return (GlideRequestOptions) super.priority(priority);
	}

	@Override
	public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
		return (GlideRequestOptions) super.set(option, value);
	}

	@Override
	public GlideRequestOptions signature(Key signature) {
		return (GlideRequestOptions) super.signature(signature);
	}

	@Override
	public GlideRequestOptions apply(BaseRequestOptions<?> options) {
		return (GlideRequestOptions) super.apply(options);
	}

	/**
	 * The clone keeps the subclass type because super.clone copies the runtime class.
	 */
	@Override
	public GlideRequestOptions clone() {
		return (GlideRequestOptions) super.clone();
	}
}
