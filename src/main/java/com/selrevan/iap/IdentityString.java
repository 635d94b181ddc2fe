/*
 * Supplies one shared Kotlin Function1 whose invoke casts its argument to String, checks it is
 * non-null and returns it as is; StringListProperty passes INSTANCE as its creator.
 */
package com.selrevan.iap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Maps each stored list item string to itself.
final class IdentityString extends Lambda implements Function1 {
	public final String apply(String it) {
		Intrinsics.checkNotNullParameter(it, "it");
		return it;
	}

	@Override
	public Object invoke(Object arg) {
		return this.apply((String) arg);
	}

	public static final IdentityString INSTANCE;

	IdentityString() {
		super(1);
	}

	static {
		INSTANCE = new IdentityString();
	}
}
