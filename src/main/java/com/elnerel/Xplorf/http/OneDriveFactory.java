/*
 * Supplies a single shared two-argument function that builds a OneDriveFileSystem from a
 * CloudFileSystem and a Uri; OneDriveFileSystem's serverInfo registers it as its factory.
 */
package com.elnerel.Xplorf.http;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class OneDriveFactory extends Lambda<OneDriveFileSystem> implements Function2<CloudFileSystem, Uri, OneDriveFileSystem> {
    public static final OneDriveFactory INSTANCE = new OneDriveFactory();

    OneDriveFactory() {
        super(2);
    }

    @Override
    public final OneDriveFileSystem invoke(CloudFileSystem cloudFileSystem, Uri uri) {
        return new OneDriveFileSystem(cloudFileSystem, uri, null);
    }
}
