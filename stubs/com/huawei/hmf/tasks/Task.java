// Stand-in for the unavailable Huawei SDK (HMS is not served here): only the calls the app makes;
// sign-in reports that Huawei Mobile Services are not available.
package com.huawei.hmf.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
	public abstract boolean isSuccessful();

	public abstract TResult getResult();

	public abstract Exception getException();

	public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<TResult> listener);

	public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

	/** A task that has already failed with the given exception. */
	public static <T> Task<T> failed(final Exception e) {
		return new Task<T>() {
			@Override
			public boolean isSuccessful() {
				return false;
			}

			@Override
			public T getResult() {
				throw new IllegalStateException(e);
			}

			@Override
			public Exception getException() {
				return e;
			}

			@Override
			public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<T> listener) {
				return this;
			}

			@Override
			public Task<T> addOnFailureListener(Executor executor, final OnFailureListener listener) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						listener.onFailure(e);
					}
				});
				return this;
			}
		};
	}
}
