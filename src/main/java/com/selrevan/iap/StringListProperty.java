package com.selrevan.iap;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * List property whose items are kept as plain strings.
 */
public final class StringListProperty extends ListProperty<String> {
	public StringListProperty(String name, int type) {
		super(name, type, IdentityString.INSTANCE);
	}

	// Default-argument constructor: bits in mask select defaults for name and type.
	public StringListProperty(String name, int type, int mask, DefaultConstructorMarker marker) {
		this((mask & 1) != 0 ? null : name, (mask & 2) != 0 ? 0 : type);
	}
}
