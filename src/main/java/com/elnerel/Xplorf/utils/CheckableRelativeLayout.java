/*
 * A RelativeLayout that keeps a checked flag and adds a checked drawable state while checked, so
 * state-based drawables can react. Only when marked checkable does it report itself to
 * accessibility as a checkbox, through a delegate built on first use. Checked and checkable are
 * independent: a checked but non-checkable layout changes only its drawables.
 */
package com.elnerel.Xplorf.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    /**
     * Extra drawable state merged in while checked.
     */
    private static final int[] CHECKED_STATE_SET = {16842912};
    private boolean checkable;
    private boolean checked;
    private final Lazy<AccessibilityDelegateCompat> delegateLazy;

    private final AccessibilityDelegateCompat getDelegate() {
        return this.delegateLazy.getValue();
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reports CheckBox's class name so accessibility services treat the layout as one.
        if (this.checkable) {
            String name = CheckBox.class.getName();
            return name;
        }
        CharSequence accessibilityClassName = super.getAccessibilityClassName();
        return accessibilityClassName;
    }

    public final boolean getCheckable() {
        return this.checkable;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;
        if (this.checked) {
            // Asks for room for the extra states, because mergeDrawableStates writes them into
            // free slots at the end of the array.
            drawableState = mergeStates(super.onCreateDrawableState(CHECKED_STATE_SET.length + extraSpace), CHECKED_STATE_SET);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    public final void setCheckable(boolean z) {
        // Attaches the delegate only while checkable and clears it with null when turned off; an
        // unchanged value does nothing.
        if (this.checkable != z) {
            this.checkable = z;
            ViewCompat.setAccessibilityDelegate(this, this.checkable ? getDelegate() : null);
        }
    }

    @Override
    public void setChecked(boolean b) {
        // Unchanged values are ignored; drawables refresh on every change, but accessibility is
        // told only while checkable.
        if (this.checked != b) {
            this.checked = b;
            refreshDrawableState();
            if (this.checkable) {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    /**
     * Static accessor the accessibility delegate uses to read the current flag.
     */
    public static final boolean isCheckedState(CheckableRelativeLayout checkableRelativeLayout) {
        return checkableRelativeLayout.checked;
    }

    public static final int[] mergeStates(int[] baseState, int[] specState) {
        return View.mergeDrawableStates(baseState, specState);
    }

    /**
     * The delegate is lazy, so it is built only the first time setCheckable(true) needs it.
     */
    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reports the checked state to accessibility services while checkable
        this.delegateLazy = LazyKt.lazy(() -> new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setChecked(isCheckedState(CheckableRelativeLayout.this));
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Marks the node as checkable and copies the current checked flag.
                info.setCheckable(true);
                info.setChecked(isCheckedState(CheckableRelativeLayout.this));
            }
        });
    }
}
