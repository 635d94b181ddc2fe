/*
 * Wraps FileContentProvider.cleanupLinks as a one-argument Kotlin function object.
 * Companion.runCleanup hands it to withProvider, which calls it on the in-process provider to
 * prune expired links.
 */
package com.elnerel.Xplorf;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class CleanupContentLinksFunction extends FunctionReferenceImpl implements Function1 {
    public static final CleanupContentLinksFunction INSTANCE = new CleanupContentLinksFunction();

    CleanupContentLinksFunction() {
        super(1, FileContentProvider.class, "cleanupContentLinks", "cleanupContentLinks()V", 0);
    }

    public final void invokeCleanup(FileContentProvider p1) {
        Intrinsics.checkNotNullParameter(p1, "p1");
        FileContentProvider.cleanupLinks(p1);
    }

    @Override
    public Object invoke(Object p1) {
        // The generic entry point casts its argument, so anything other than a FileContentProvider
        // fails with ClassCastException.
        invokeCleanup((FileContentProvider) p1);
        return Unit.INSTANCE;
    }
}
