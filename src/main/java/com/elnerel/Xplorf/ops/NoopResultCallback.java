/*
 * Result callback that ignores its Unit argument and returns Unit; ApkInstallOperation passes
 * INSTANCE to createAsyncTask, because the install outcome arrives by broadcast instead.
 */
package com.elnerel.Xplorf.ops;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoopResultCallback extends Lambda<Unit> implements Function1<Unit, Unit> {
	public static final NoopResultCallback INSTANCE = new NoopResultCallback();

	NoopResultCallback() {
		super(1);
	}

	public final void onResult(@NotNull Unit it) {
		// nothing to do with the result
	}

	@Override
	public Unit invoke(Unit p1) {
		onResult(p1);
		return Unit.INSTANCE;
	}
}
