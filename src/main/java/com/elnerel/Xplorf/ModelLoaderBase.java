/*
 * Serves as both a Glide ModelLoaderFactory and the ModelLoader it builds. build hands back the
 * same instance after a configure hook, so one object serves every request. Subclasses supply a
 * DataFetcher per model and size through buildFetcher. ModelFetcher is a base for those fetchers
 * that stores the model and does nothing on cleanup or cancel.
 */
package com.elnerel.Xplorf;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public abstract class ModelLoaderBase<T, Y> implements ModelLoaderFactory<T, Y>, ModelLoader<T, Y> {
	public ModelLoaderBase() {}

	@Override public boolean handles(@NonNull T model) {
		// Claims every model of type T, so Glide tries this loader for every model it is
		// registered for.
		return true;
	}

	@Override
	public ModelLoader<T, Y> build(MultiModelLoaderFactory config) {
		// Subclasses that need other loaders from the multi-factory can override configure. The
		// returned loader is this object in every case.
		configure(config);
		return this;
	}

	/**
	 * Nothing is held between requests, so there is nothing to release.
	 */
	@Override public void teardown() {
	}

	/**
	 * Called per request with the model and the target width and height in pixels.
	 */
	protected abstract DataFetcher<Y> buildFetcher(@NonNull T model, int width, int height);

	public ModelLoaderBase<T, Y> configure(@NonNull MultiModelLoaderFactory unused) {
		return this;
	}

	/**
	 * Holds the model given at construction, which is read back through getModel.
	 */
	public static abstract class ModelFetcher<T, Y> implements DataFetcher<Y> {
		private final T model;

		public ModelFetcher(T model) {
			this.model = model;
		}

		@Override
		public void cleanup() {
			// No need to clean up anything.
		}

		@Override
		public void cancel() {
			// No need to cancel anything.
		}

		public final T getModel() { return model; }
	}
}
