/*
 * Configures Glide for the app. Prepended loaders decode video entries to bitmaps, open any
 * BaseEntry as an InputStream and load it as a Drawable, and an encoder is appended for bitmaps.
 * Manifest module parsing is switched off, and the disk cache is kept in internal cache storage.
 */
package com.elnerel.Xplorf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.elnerel.Xplorf.entry.VideoEntry;
import com.elnerel.Xplorf.entry.BaseEntry;

import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

public final class GlideModuleComponent extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(glide, "glide");
        Intrinsics.checkNotNullParameter(registry, "registry");
        // prepend places these ahead of Glide's built-in loaders for the same types, so they are
        // tried first; append adds the encoder after existing ones.
        registry.prepend(VideoEntry.class, Bitmap.class, new ThumbnailLoader2());
        registry.prepend(BaseEntry.class, InputStream.class, new EntryStreamLoader());
        registry.prepend(BaseEntry.class, Drawable.class, new ApkIconLoader());
        registry.append(Bitmap.class, new BitmapEncoder());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void applyOptions(Context ctx, GlideBuilder gb) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(gb, "gb");
        // 104857600 bytes is 100 MiB of disk cache.
        gb.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(ctx, 104857600L));
    }
}
