/*
 * Media entry with no decoder: decodeDimensions does nothing, so loadMetadata stores a MediaInfo
 * holding only what empty JSON yields.
 */
package com.elnerel.Xplorf.entry;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;

import org.json.JSONObject;

public class PlaceholderMediaEntry extends MediaEntry<MediaEntry.MediaInfo> {
    @Override
    protected MediaInfo createInfo(JSONObject js) {
        return new MediaInfo(js);
    }

    @Override
    protected void decodeDimensions(MediaInfo m) {
    }

    public PlaceholderMediaEntry(BaseFileSystem fs) {
        super(fs);
    }
}
