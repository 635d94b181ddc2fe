package com.elnerel.Xplorf.pane;

public final class ListModeSwitchMap {
	/**
	 * Maps each view mode ordinal to a switch case number; only LIST is given a case (1), all
	 * other modes stay 0.
	 */
	public static final int[] $SwitchMap$com$elnerel$Xplorf$DisplaySettings$ViewMode = new int[com.elnerel.Xplorf.DisplaySettings.ViewMode.values().length];

	static {
		$SwitchMap$com$elnerel$Xplorf$DisplaySettings$ViewMode[com.elnerel.Xplorf.DisplaySettings.ViewMode.LIST.ordinal()] = 1;
	}
}
