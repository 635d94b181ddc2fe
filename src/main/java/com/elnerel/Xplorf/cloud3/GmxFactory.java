/*
 * Supplies the builder stored in the provider descriptor of GmxFileSystem; the single shared
 * INSTANCE turns a CloudFileSystem and a Uri into a new GmxFileSystem.
 */
package com.elnerel.Xplorf.cloud3;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

final class GmxFactory
	extends Lambda<GmxFileSystem>
	implements Function2<CloudFileSystem, Uri, GmxFileSystem> {

	public static final GmxFactory INSTANCE = new GmxFactory();

	GmxFactory() {
		// The arity 2 matches the two arguments that invoke takes.
		super(2);
	}

	@Override
	public final GmxFileSystem invoke(CloudFileSystem fs, Uri uri) {
		Intrinsics.checkNotNullParameter(fs, "p1");
		Intrinsics.checkNotNullParameter(uri, "p2");
		return new GmxFileSystem(fs, uri, null);
	}
}
