/*
 * Supplies the builder stored in MagentaFileSystem's descriptor; its single INSTANCE checks both
 * arguments are non-null and returns a new MagentaFileSystem.
 */
package com.elnerel.Xplorf.cloud3;

import android.net.Uri;

import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

final class MagentaFactory
	extends Lambda<MagentaFileSystem>
	implements Function2<CloudFileSystem, Uri, MagentaFileSystem> {

	public static final MagentaFactory INSTANCE = new MagentaFactory();

	MagentaFactory() {
		super(2);
	}

	@Override
	public final MagentaFileSystem invoke(CloudFileSystem fs, Uri uri) {
		Intrinsics.checkNotNullParameter(fs, "p1");
		Intrinsics.checkNotNullParameter(uri, "p2");
		// The null marker picks the public constructor, which forwards to the private one.
		return new MagentaFileSystem(fs, uri, null);
	}
}
