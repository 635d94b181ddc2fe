/*
 * Maps DisplayMode ordinals to switch case numbers; only LIST gets case 1, and every other mode
 * stays 0.
 */
package com.elnerel.Xplorf.pane;

public final class ListModeSwitchMap {
	public static final int[] $SwitchMap$com$elnerel$Xplorf$Settings2$ViewMode = new int[com.elnerel.Xplorf.Settings2.DisplayMode.values().length];

	static {
		$SwitchMap$com$elnerel$Xplorf$Settings2$ViewMode[com.elnerel.Xplorf.Settings2.DisplayMode.LIST.ordinal()] = 1;
	}
}
