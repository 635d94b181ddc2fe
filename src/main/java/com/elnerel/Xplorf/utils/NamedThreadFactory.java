/*
 * Creates threads named from prefix and a running number taken from a counter that callers may
 * share. Because incrementAndGet is used, a counter starting at 0 names the first thread "prefix
 * #1".
 */
package com.elnerel.Xplorf.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class NamedThreadFactory implements ThreadFactory {
    final AtomicInteger counter;
    final String prefix;

    NamedThreadFactory(AtomicInteger counter, String prefix) {
        this.counter = counter;
        this.prefix = prefix;
    }

    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, this.prefix + " #" + this.counter.incrementAndGet());
    }
}
