/*
 * Adapts a ListEntry to ApkInstallOperation.ApkSource, forwarding the stream, size and name (from
 * getName2) to the entry; runOnEntry wraps the chosen entry this way.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.entry.ListEntry;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;

public final class EntryApkSource implements ApkInstallOperation.ApkSource {
	final ListEntry entry;

	EntryApkSource(ListEntry le) {
		entry = le;
	}

	@NotNull
	@Override
	public InputStream openStream() throws IOException {
		return entry.openStream();
	}

	@Override
	public long getSize() {
		return entry.getSize();
	}

	@NotNull
	@Override
	public String getName() {
		return entry.getName2();
	}
}
