/*
 * Extends Future with one method that takes a Runnable and an Executor.
 */
package d.a.b.a.a;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface a<V> extends Future<V> {
    void l(Runnable runnable, Executor executor);
}
