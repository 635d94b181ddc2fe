/*
 * One-argument function returning 1 when its argument is not an Integer and 0 when it is, e.g. a
 * String gives 1 and 5 gives 0.
 */
package com.elnerel.Xplorf.ops;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NotIntegerCheck extends Lambda<Integer> implements Function1<Object, Integer> {
	public static final NotIntegerCheck INSTANCE = new NotIntegerCheck();

	NotIntegerCheck() {
		super(1);
	}

	public final int check(@NotNull Object it) {
		return !(it instanceof Integer) ? 1 : 0;
	}

	@Override
	public Integer invoke(Object p1) {
		return check(p1);
	}
}
