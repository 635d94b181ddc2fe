/*
 * A Kotlin bound mutable property reference to a FileSyncTask's destination: get and set forward
 * to that task's getDestination and setDestination, with the value cast to String.
 */
package com.elnerel.Xplorf.sync;

final class DestinationProperty extends kotlin.jvm.internal.MutablePropertyReference0Impl {
    DestinationProperty(FileSyncTask fileSyncTask) {
        super(fileSyncTask, FileSyncTask.class, "destination", "getDestination()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return ((FileSyncTask) this.receiver).getDestination();
    }

    @Override
    public void set(Object obj) {
        ((FileSyncTask) this.receiver).setDestination((String) obj);
    }
}
