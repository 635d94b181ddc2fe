/*
 * A Kotlin bound mutable property reference to a FileSyncTask's source, forwarding get to
 * getSource and set to setSource after casting the value to String.
 */
package com.elnerel.Xplorf.sync;

final class SourceProperty extends kotlin.jvm.internal.MutablePropertyReference0Impl {
    SourceProperty(FileSyncTask fileSyncTask) {
        super(fileSyncTask, FileSyncTask.class, "source", "getSource()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return ((FileSyncTask) this.receiver).getSource();
    }

    @Override
    public void set(Object obj) {
        ((FileSyncTask) this.receiver).setSource((String) obj);
    }
}
