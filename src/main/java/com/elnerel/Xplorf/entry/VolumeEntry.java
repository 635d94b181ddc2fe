/*
 * Listing entry for a mounted storage volume; its path, icon, free and total space, and label come
 * from the MountPoint it wraps.
 */
package com.elnerel.Xplorf.entry;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.context.ContextPageStorage;
import com.elnerel.Xplorf.context.PageDescriptor;
import com.elnerel.Xplorf.storage.MountPoint;

import java.util.ArrayList;
import java.util.List;

public class VolumeEntry extends ListItems {
    /**
     * Always true, so a volume never reports a missing permission.
     */
    private final boolean hasPermission = true;
    private final MountPoint volume;

    public VolumeEntry(BaseFileSystem fs, MountPoint vol, long parentId) {
        super(fs, parentId);
        this.volume = vol;
        setPath(vol.getMountPath());
        // An empty volume cannot be expanded in the pane.
        if (vol.isEmpty()) {
            setExpandable(false);
        }
        setIcon(vol.getIcon());
    }

    public final MountPoint getVolume() {
        return this.volume;
    }

    @Override
    protected long getFreeSpace() {
        return this.volume.getFreeSpace();
    }

    @Override
    public String getVolumePath() {
        return this.volume.getMountPath();
    }

    @Override
    protected long getTotalSpace() {
        return this.volume.getTotalSpace();
    }

    @Override
    public String getDisplayName() {
        // At top level, with no parent, the volume label is shown; when nested, the plain name is
        // used.
        if (getParent() != null) {
            return getName();
        }
        return this.volume.getLabel();
    }

    @Override
    public boolean hasPermission() {
        return this.hasPermission;
    }

    @Override
    public List<PageDescriptor> getContextPages() {
        List<PageDescriptor> pages = new ArrayList<>();
        // The storage page comes first, ahead of the pages inherited from the base class.
        pages.add(ContextPageStorage.Companion.getTEMPLATE());
        pages.addAll(super.getContextPages());
        return pages;
    }
}
