/*
 * Writes a Bitmap to a file for Glide, choosing the compression format from the request options
 * or, failing that, from whether the bitmap has alpha, then compressing at quality 90 into a file
 * stream.
 */
package com.elnerel.Xplorf;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class BitmapEncoder implements Encoder<Bitmap> {
	/** Uses the requested format, or PNG for bitmaps with alpha and JPEG otherwise. */
	private final Bitmap.CompressFormat getCompressFormat(Bitmap bitmap, Options options) {
		Bitmap.CompressFormat format = options.get(com.bumptech.glide.load.resource.bitmap.BitmapEncoder.COMPRESSION_FORMAT);
		// With no format in the options, PNG keeps transparency and JPEG is used for opaque
		// bitmaps.
		if(format == null) {
			format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		}

		return format;
	}

	@Override
	public boolean encode(Bitmap bitmap, File file, Options options) {
		Bitmap.CompressFormat format = this.getCompressFormat(bitmap, options);
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(format, 90, stream);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public BitmapEncoder() {
	}
}
