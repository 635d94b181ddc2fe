/*
 * Abstract page base that only forwards its non-null creation params to ContextPageBase.
 */
package com.elnerel.Xplorf.context;

public abstract class ContextPageBase2 extends ContextPageBase {
	public ContextPageBase2(PageDescriptor.PageCreateParams cp) {
		super(cp);
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cp, "cp");
	}
}
