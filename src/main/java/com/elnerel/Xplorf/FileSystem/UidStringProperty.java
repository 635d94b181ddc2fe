/*
 * A Kotlin property reference bound to one FileEntry. Each get() reads that entry's current uid
 * string rather than caching it.
 */
package com.elnerel.Xplorf.FileSystem;

import com.elnerel.Xplorf.entry.FileEntry;

import kotlin.jvm.internal.PropertyReference0Impl;

final class UidStringProperty extends PropertyReference0Impl {
  UidStringProperty(FileEntry receiver) {
    super(receiver, FileEntry.class, "uidString", "getUidString()Ljava/lang/String;", 0);
  }

  @Override
  public Object get() {
    return ((FileEntry) this.receiver).getUidString();
  }
}
