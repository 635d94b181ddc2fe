/*
 * Holds two public static arrays of attribute resource IDs, used as theme and list attribute sets.
 */
package com.elnerel.Xplorf;

/**
 * Attribute resource ID arrays.
 */
public final class ThemeAttrs {

	/**
	 * Sixteen IDs in ascending order.
	 */
	public static final int[] themeAttributeIds = new int[] {
		2130968610,
		2130968611,
		2130968685,
		2130968715,
		2130968916,
		2130968988,
		2130969098,
		2130969148,
		2130969149,
		2130969212,
		2130969249,
		2130969393,
		2130969394,
		2130969443,
		2130969444,
		2130969445,
	};

	/**
	 * Four consecutive IDs in ascending order.
	 */
	public static final int[] listAttributeIds = new int[] {
		2130969228,
		2130969229,
		2130969230,
		2130969231,
	};
}
