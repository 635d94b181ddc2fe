package com.elnerel.Xplorf.entry;

/**
 * Entry that can be marked in a multi-selection.
 */
public interface Selectable {
    ListEntry asEntry();

    boolean hasContent();

    boolean isSelected();

    void setSelected(boolean selected);

    default boolean isMarked() {
        return isSelected();
    }

    default void setMarked(boolean marked) {
        setSelected(marked);
    }

    /** Whether the entry can be marked where it is now. */
    default boolean isMarkable() {
        return hasContent();
    }
}
