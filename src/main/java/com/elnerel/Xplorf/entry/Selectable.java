package com.elnerel.Xplorf.entry;

/**
 * Entry that can be marked in a multi-selection.
 */
public interface Selectable {
    ListEntry asEntry();

    boolean hasContent();

    boolean isSelected();

    void setSelected(boolean selected);
}
