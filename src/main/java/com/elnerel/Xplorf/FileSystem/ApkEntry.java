/*
 * Presents one file on disk as an entry source for ZipArchive.ZippingInputStream. The entry name
 * goes to the base class, and timestamp, size and content are read from the file at the given path
 * only when asked for, so each openStream call opens a fresh FileInputStream.
 */
package com.elnerel.Xplorf.FileSystem;

import com.elnerel.Xplorf.ZipArchive;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class ApkEntry extends ZipArchive.ZippingInputStream.Source {
	private boolean selected;
	private final File file;

	@Override
	public boolean getCompress() { return selected; }

	@Override
	public long getTime() {
		return file.lastModified();
	}

	@Override
	public long getSize() {
		return file.length();
	}

	@Override
	@NotNull
	public InputStream openStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	ApkEntry(String path, String name, String entryName) {
		super(entryName);
		file = new File(path);
	}
}
