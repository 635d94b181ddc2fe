/*
 * Narrows Glide's RequestBuilder so each chained call returns GlideRequestBuilder, and callers
 * keep this type without casting. Every override delegates to the superclass and either casts the
 * result or returns this; the class adds no state of its own. The package-private constructor
 * limits creation to code in this package.
 */
package com.elnerel.Xplorf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
	@Override
	public GlideRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
		// The superclass result is dropped and this is returned, so the chain stays on this very
		// builder.
		super.addListener(listener);
		return this;
	}

	@Override
	public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
		// Each cast like this one expects the superclass to hand back an object of this runtime
		// class; any other class would raise ClassCastException at the call.
		return (GlideRequestBuilder) super.apply(options);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> clone() {
		// The copy has this runtime class, which makes the cast valid; change the copy to leave
		// this builder as it is.
		return (GlideRequestBuilder) super.clone();
	}

	@Override
	public GlideRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
		return (GlideRequestBuilder) super.decode(resourceClass);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
		return (GlideRequestBuilder) super.diskCacheStrategy(strategy);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
		return (GlideRequestBuilder) super.downsample(strategy);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> load(Uri uri) {
		// Java chooses an overload by the argument's static type, so Uri, String and Object each
		// need an override; without one, that call would return a plain RequestBuilder.
		super.load(uri);
		return this;
	}

	@Override
	public GlideRequestBuilder<TranscodeType> load(Object model) {
		super.load(model);
		return this;
	}

	@Override
	public GlideRequestBuilder<TranscodeType> load(String string) {
		super.load(string);
		return this;
	}

	@Override
	public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
		return (GlideRequestBuilder) super.optionalCenterCrop();
	}

	@Override
	public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
		return (GlideRequestBuilder) super.optionalCenterInside();
	}

	@Override
	public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
		return (GlideRequestBuilder) super.optionalFitCenter();
	}

	@Override
	public GlideRequestBuilder<TranscodeType> override(int width, int height) {
		return (GlideRequestBuilder) super.override(width, height);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
		return (GlideRequestBuilder) super.priority(priority);
	}

	@Override
	public <Y> GlideRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
		return (GlideRequestBuilder) super.set(option, value);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> signature(Key signature) {
		return (GlideRequestBuilder) super.signature(signature);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> sizeMultiplier(float value) {
		return (GlideRequestBuilder) super.sizeMultiplier(value);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean value) {
		return (GlideRequestBuilder) super.skipMemoryCache(value);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
		return (GlideRequestBuilder) super.transform(transformation);
	}

	@Override
	public GlideRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean value) {
		return (GlideRequestBuilder) super.useUnlimitedSourceGeneratorsPool(value);
	}

	/**
	 * The Glide instance, owning request manager, result class and context are passed to the
	 * superclass unchanged.
	 */
	GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}
}
