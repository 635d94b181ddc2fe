/*
 * Serves as the base for operations built from an icon, a title and a class name, always passing 0
 * as the fourth Operation argument.
 */
package com.elnerel.Xplorf.ops;

public abstract class NamedOperation extends Operation {
    public NamedOperation(int iconId, int titleId, String className) {
        super(iconId, titleId, className, 0);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(className, "className");
    }
}
