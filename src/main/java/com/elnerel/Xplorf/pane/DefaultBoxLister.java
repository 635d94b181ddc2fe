/*
 * A shared one-argument function that turns a directory entry into a disk-map node. A server entry
 * becomes a FileBox sized from the entry; any other entry becomes a plain directory node named
 * after the last slash of its path.
 */
package com.elnerel.Xplorf.pane;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.FileSystem.net.ServerEntry;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DefaultBoxLister extends Lambda<DiskMapView.DirNode> implements Function1<DirEntry, DiskMapView.DirNode> {
    public static final DefaultBoxLister INSTANCE = new DefaultBoxLister();

    DefaultBoxLister() {
        super(1);
    }

    @Override
    public final DiskMapView.DirNode invoke(DirEntry l) {
        String name = CommonUtilsKt.afterLastSlash(l.getPath());
        return l instanceof ServerEntry ? new DiskMapController.FileBox(l) : new DiskMapView.DirNode(null, name, DiskMapView.FileNode.NodeType.TYPE_DIR);
    }
}
