/*
 * Produces thumbnail images for list entries and keeps them as PNG blobs in a SQLite table keyed
 * by the entry's uid. getThumbnail may first decode an animated GIF or WebP directly. Otherwise it
 * looks in the cache, where a row counts only if its stored file date, file size and packed
 * maximum bounds still match. On a miss, loadThumbnail picks a decoder by entry kind, scales the
 * result and may store it. Opening and resetting the database both lock the shared helper, and
 * Thumbnail carries a bitmap or a drawable and converts between them on demand.
 */
package com.elnerel.Xplorf;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Point;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;

import androidx.core.content.ContentValuesKt;
import androidx.core.graphics.drawable.DrawableKt;

import com.ralrevel.ResettableInputStream;
import com.selrevan.exoplayer.ThumbnailGenerator;
import com.selrevan.exoplayer.ui.ExoPlayerUI;
import com.ralrevel.MimeTypes;
import com.selrevan.util.CancelStatus;
import com.selrevan.util.CloseablesKt;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem;
import com.elnerel.Xplorf.utils.MediaUtils;
import com.elnerel.Xplorf.utils.ExifReader;
import com.elnerel.Xplorf.entry.VideoEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.PlaceholderMediaEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public class ThumbnailCache {
	private final App app;
	private final DbHelper dbHelper;
	/**
	 * Pixel bounds from dimension resources; they set the decode target and, packed as (width <<
	 * 16) | height, form the key stored in the max column.
	 */
	private final int maxWidth;
	private final int maxHeight;

	public ThumbnailCache(App app) {
		this.app = app;
		Resources r = app.getResources();
		maxWidth = r.getDimensionPixelOffset(R.dimen.thumbnail_max_width);
		maxHeight = r.getDimensionPixelOffset(R.dimen.thumbnail_max_height);
		String dbDir = app.getDatabaseDir();
		// On API 21 only the bare file name is given, so the helper places it in the context's
		// default database directory; on other versions the app's database directory is prefixed.
		dbHelper = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) ? new DbHelper(app, "thumbnails.db") : new DbHelper(app, dbDir + "thumbnails.db");
	}

	public Thumbnail getThumbnail(final ListEntry le, CancelStatus cancelSignal) {
		int sdk = Build.VERSION.SDK_INT;
		// When the setting is on, on API 28+, and the entry's file system does not support search,
		// GIF and WebP entries skip the cache entirely and their result is never stored.
		if (sdk >= Build.VERSION_CODES.P && app.getSettingsDb().getBoolean("animateGifThumbnails", false)
				&& !le.resolveFileSystem().supportsSearch()) {
			String mime_type = le.getMimeType();
			if (mime_type != null) {
				boolean animated = false;
				switch (mime_type) {
					case "image/gif":
					case "image/webp":
						animated = true;
						break;
				}
				if (animated) {
					// Decodes the whole image as a Drawable so an AnimatedImageDrawable can keep
					// playing; the header callback requests the size fitToSize computes from the
					// image size and the bounds, and records the original size for the thumbnail's
					// width and height.
					class AnimatedDecoder extends Lambda<Thumbnail> implements Function2<ContentResolver, Uri, Thumbnail> {
						AnimatedDecoder() {
							super(2);
						}

						@Override
						public Thumbnail invoke(ContentResolver cr, Uri uri) {
							ImageDecoder.Source src = ImageDecoder.createSource(cr, uri);
							Thumbnail thumbnail = null;
							try {
								Ref.ObjectRef<Size> size = new Ref.ObjectRef<>();
								size.element = null;
								Drawable dr = ImageDecoder.decodeDrawable(src, new ImageDecoder.OnHeaderDecodedListener() {
									@Override
									public final void onHeaderDecoded(ImageDecoder dec, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
										size.element = info.getSize();
										Integer r = info.getSize().getWidth();
										Integer hh = info.getSize().getHeight();
										Pair<Integer, Integer> fit = CommonUtilsKt.fitToSize(r, hh, maxWidth, maxHeight);
										dec.setTargetSize(fit.component1(), fit.component2());
									}
								});
								// Animation is started here, so the returned drawable is already
								// running when shown.
								AnimatedImageDrawable ad = dr instanceof AnimatedImageDrawable ? (AnimatedImageDrawable) dr : null;
								if (ad != null) {
									ad.start();
								}
								Thumbnail dec = new Thumbnail(app, dr);
								Size s = size.element;
								if (s != null) {
									dec.setWidth(s.getWidth());
									dec.setHeight(s.getHeight());
								}
								thumbnail = dec;
							} catch (Exception e) {
								e.printStackTrace();
							}
							return thumbnail;
						}
					}

					Thumbnail thu = WorkContentProvider.Companion.callProvider(le, true, 0, new AnimatedDecoder());
					// A null result, from a failed decode or from the provider, falls through to
					// the cached path below.
					if (thu != null) return thu;
				}
			}
		}

		// One TargetSize serves both the cache lookup, which compares its untouched bounds with
		// the max column, and loadThumbnail, which may later narrow it with fitTo and flag it as
		// resized.
		TargetSize targetSize = new TargetSize(maxWidth, maxHeight);

		SQLiteDatabase db = openDatabase();
		if (db != null) {
			try {
				Thumbnail thu = Companion.queryCache(db, le, targetSize);
				if (thu != null) {
					// The table has no duration column, so video entries get duration and
					// resolution from MediaStore on every hit.
					if (le instanceof VideoEntry) Companion.applyMediaStoreInfo(app, (VideoEntry) le, thu);
					return thu;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// A database error wipes the cache file and gives up for this call without
				// decoding.
				resetDatabase();
				return null;
			}
		}

		// Cancellation is checked before the source is opened; a cancelled call returns null and
		// caches nothing.
		if (cancelSignal != null && cancelSignal.isCancelled()) return null;
		// The database is fetched again rather than reused: it may be null here, and a null
		// database still lets decoding proceed, just without storing.
		return loadThumbnail(openDatabase(), le, targetSize, cancelSignal);
	}

	/**
	 * Returns a writable database or null. A first failure deletes the database file through
	 * resetDatabase and retries once, so a file that cannot be opened is replaced by a fresh one;
	 * the lock on the helper keeps this from interleaving with another thread's reset.
	 */
	private SQLiteDatabase openDatabase() {
		SQLiteOpenHelper sh = dbHelper;
		synchronized (sh) {
			try {
				return sh.getWritableDatabase();
			} catch (Throwable e) {
				resetDatabase();
				try {
					return sh.getWritableDatabase();
				} catch (Throwable ee) {
					ee.printStackTrace();
					return null;
				}
			}
		}
	}

	/**
	 * Closes the helper and deletes the database file under the same lock as openDatabase; the
	 * next openDatabase recreates an empty table through DbHelper.onCreate.
	 */
	public void resetDatabase() {
		SQLiteOpenHelper sh = dbHelper;
		synchronized (sh) {
			sh.close();
			try {
				SQLiteDatabase.deleteDatabase(new File(app.getDatabaseDir() + "thumbnails.db"));
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	private static final class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context ctx, String dbName) {
			// Schema version 7; any upgrade from an older version drops the table, so every cached
			// thumbnail is lost and rebuilt on demand.
			super(ctx, dbName, null, 7);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// width and height hold the source image's full size, size the packed bitmap size,
				// max the packed bounds, filedate and filesize the entry values checked on lookup,
				// and usetime the insert time used for trimming.
				db.execSQL("CREATE TABLE thumbnails(_id INTEGER PRIMARY KEY, url TEXT, size INTEGER, max INTEGER, filedate INTEGER, filesize INTEGER, width INTEGER, height INTEGER, data BLOB, date INTEGER, usetime INTEGER)");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS thumbnails");
			onCreate(db);
		}
	}

	/**
	 * Decodes on a cache miss, scales to the target, and stores when db is not null and either the
	 * image was actually shrunk or forceCache is set. Videos, placeholder entries and entries on
	 * file systems that support search are stored whenever a bitmap results; other images that
	 * already fit the bounds are not, so they are decoded from the source again next time.
	 */
	private Thumbnail loadThumbnail(SQLiteDatabase db, ListEntry le, TargetSize targetSize, CancelStatus cancelSignal) {
		Thumbnail thu;
		boolean forceCache = le.onBind().supportsSearch();
		if (le instanceof VideoEntry) {
			Companion.logMessage(new VideoThumbnailLog(le));
			thu = loadFromDecoder(le, cancelSignal);
			// If frame extraction gives nothing, the entry builds its own thumbnail.
			if (thu == null) thu = ((VideoEntry) le).createThumbnail();
			forceCache = true;
		} else if (le instanceof PlaceholderMediaEntry) {
			thu = loadFromProvider(le, targetSize);
			forceCache = true;
		} else {
			Companion.logMessage(new FullImageLog(le));
			thu = decodeFromFile(le, targetSize, cancelSignal);
			if (thu != null) Companion.logMessage(new ThumbnailFromOriginalLog(thu, le));
		}

		if (thu != null && !thu.isFailed()) {
			// getBitmap converts a drawable-only thumbnail to a bitmap, so scaling and storing
			// also work for decoders that return drawables.
			Bitmap bitmap = thu.getBitmap();
			if (bitmap != null) {
				bitmap = targetSize.applyTo(bitmap);
				// applyTo returns the same object when no scaling was needed; otherwise a new
				// Thumbnail wraps the scaled bitmap and keeps the source width and height.
				if (!Objects.equals(bitmap, thu.getBitmap())) {
					Thumbnail t = new Thumbnail(app, bitmap);
					t.setWidth(thu.getWidth());
					t.setHeight(thu.getHeight());
					thu = t;
				}

				if (db != null && (targetSize.isResized() || forceCache)) {
					// A failure to store is only printed; the decoded thumbnail is still returned.
					try {
						storeInCache(db, le, thu);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
		return thu;
	}

	/**
	 * Decodes an image at reduced size. On API 28+ it first tries ImageDecoder through the content
	 * provider; otherwise, or if that yields null, it reads bounds with BitmapFactory, applies
	 * Exif orientation and any embedded Exif thumbnail for JPEG, then decodes with a power-of-two
	 * sample size. The returned width and height report the full image size in display
	 * orientation, and any exception or OutOfMemoryError yields null.
	 */
	private Thumbnail decodeFromFile(ListEntry le, TargetSize targetSize, CancelStatus cancelSignal) {
		try {
			if (Build.VERSION.SDK_INT >= 28) {
				Thumbnail thumbnail = WorkContentProvider.Companion.callProvider(le, true, 1, new ImageDecoderLoader(targetSize, le));
				if (thumbnail != null) return thumbnail;
			}
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			opt.inScaled = false;

			{
				InputStream is2 = Companion.openStream(le, cancelSignal);
				// Wrapped so the stream can be rewound after the bounds pass; where reset throws,
				// the code below closes it and reopens the source.
				InputStream is = new ResettableInputStream(is2, 0x10000);
				try {
					BitmapFactory.decodeStream(is, null, opt);
					int fullWidth = opt.outWidth;
					// A non-positive size means BitmapFactory could not read the header; the
					// finally block still closes the stream.
					if (fullWidth <= 0) return null;
					int fullHeight = opt.outHeight;
					if (fullHeight <= 0) return null;

					boolean rotate = false;
					int orientation = 0;
					if (Objects.equals(le.getMimeType(), "image/jpeg")) {
						// read Exif orientation and embedded thumbnail
						readExif:
						{
							try {
								is.reset();
							} catch (Exception e) {
								try {
									CommonUtilsKt.closeSliently(is);
									is = Companion.openStream(le, cancelSignal);
								} catch (IOException ioe) {
									break readExif;
								}
							}
							byte[] exifIcon;
							try {
								ExifReader exif = new ExifReader(is);
								exifIcon = exif.getThumbnail();
								orientation = exif.getOrientation();
							} catch (IOException ignore) {
								break readExif;
							}
							// A quarter turn swaps the reported full dimensions and tells
							// configureOptions to fit the target in the rotated orientation; 180
							// keeps rotate false, but the bitmap is still turned below.
							if (orientation == 90 || orientation == 270) {
								fullHeight = opt.outWidth;
								fullWidth = opt.outHeight;
								rotate = true;
							}

							// A decodable Exif thumbnail replaces the full image as the decode
							// source: the full stream is closed, opt switches to the small image's
							// bounds so the sample size is computed from them, and fullWidth and
							// fullHeight still describe the original.
							if (exifIcon != null) {
								ByteArrayInputStream bis = new ByteArrayInputStream(exifIcon);
								// Marks the start so the reset before the final decode rewinds
								// this array stream.
								bis.mark(exifIcon.length);
								BitmapFactory.Options opt2 = new BitmapFactory.Options();
								opt2.inJustDecodeBounds = true;
								opt2.inScaled = false;

								BitmapFactory.decodeStream(bis, null, opt2);
								if (opt2.outWidth > 0 && opt2.outHeight > 0) {
									CommonUtilsKt.closeSliently(is);
									opt = opt2;
									is = bis;
								}
							}
						}
					}

					opt.inJustDecodeBounds = false;

					// Rewinds after the bounds and Exif reads; a stream that cannot reset is
					// replaced by a freshly opened one.
					try {
						is.reset();
					} catch (Exception e) {
						CommonUtilsKt.closeSliently(is);
						is = Companion.openStream(le, cancelSignal);
					}
					// Example: a 4000x3000 JPEG with bounds 200x150 keeps the target at 200x150
					// and gets sample size 16, decoding about 250x188 before loadThumbnail scales
					// it down.
					Companion.configureOptions(opt, targetSize, rotate);
					Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
					if (bitmap != null) {
						// Exif rotation enabled. Rotate image
						if (orientation != 0) {
							// If rotation runs out of memory, the unrotated bitmap is kept.
							try {
								bitmap = CommonUtilsKt.rotateBitmap(bitmap, orientation);
							} catch (OutOfMemoryError e) {
							}
						}
						Thumbnail thumbnail_1 = new Thumbnail(le.getApp(), bitmap);
						thumbnail_1.setWidth(fullWidth);
						thumbnail_1.setHeight(fullHeight);
						return thumbnail_1;
					}
				} finally {
					CommonUtilsKt.closeSliently(is);
				}
			}
		} catch (Exception e) {
			// Failures end here and yield null, including the cancellation thrown by
			// CancellableInputStream.
			App.Companion.log("Opening image failed " + le.getPath2());
		} catch (OutOfMemoryError e) {
			App.Companion.log("OutOfMemoryError: " + CommonUtilsKt.getMessageOrClassName(e));
		}
		return null;
	}

	/**
	 * Renders the first page of a document through the content provider; used for placeholder
	 * entries.
	 */
	private Thumbnail loadFromProvider(final ListEntry le, final TargetSize targetSize) {
		WorkContentProvider.Companion pc = WorkContentProvider.Companion;
		return pc.callProvider(le, true, 0, new PdfThumbnailLoader(targetSize, le));
	}

	/**
	 * Extracts a video frame with ThumbnailGenerator, passing the cancel status through a
	 * CancelSignal. The call locks this cache, so one ThumbnailCache processes one video at a
	 * time; exceptions yield null.
	 */
	private Thumbnail loadFromDecoder(ListEntry le, final CancelStatus cancel) {
		Thumbnail thumbnail = null;
		if (cancel != null && cancel.isCancelled()) return null;

		final CancelSignal cs = new CancelSignal(cancel);
		// The player type comes from the MIME type guessed from the file name, not from
		// le.getMimeType().
		String mime_type = MimeTypes.INSTANCE.mimeForFileName(le.getName2());
		try {
			Bitmap bm;
			synchronized (this) {
				bm = ThumbnailGenerator.createThumbnail(le.createDataSource(), ExoPlayerUI.Companion.fromMimeType(mime_type), cs, new Point(maxWidth, maxHeight));
			}
			if (bm != null)
				thumbnail = new Thumbnail(le.getApp(), bm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbnail;
	}

	/**
	 * Returns the cached PNG bytes for an entry as a stream, or null when there is no row, the
	 * file date or size no longer match, or any error occurs. Unlike queryCache, it ignores the
	 * max bounds and deletes nothing.
	 */
	public InputStream loadCachedStream(ListEntry le) {
		InputStream is = null;
		try {
			SQLiteDatabase db = openDatabase();
			if (db == null) return null;
			String[] cols = COLUMNS;
			String[] filter = {
					le.getUid().toString()
			};
			Cursor c = db.query("thumbnails", cols, "url=?", filter, null, null, null);
			if (c != null) {
				try {
					if (c.moveToNext()) {
						// Columns follow COLUMNS: index 2 is filedate, 3 filesize, 7 data.
						long time = c.getLong(2);
						long size = c.getLong(3);
						if (time == le.getLength() && size == le.getSize()) {
							byte[] data = c.getBlob(7);
							is = new ByteArrayInputStream(data);
						}
					}
				} finally {
					CloseablesKt.closeWith(c, (Throwable) null);
				}
			}
		} catch (Throwable e) {
			return null;
		}
		return is;
	}

	/**
	 * Trims the table first, then inserts a row with the bitmap encoded as PNG. Both size and max
	 * pack two dimensions as (width << 16) | height, so 200x150 becomes 13107350. The insert
	 * removes no earlier row for the same url.
	 */
	private void storeInCache(SQLiteDatabase db, ListEntry le, Thumbnail thu) {
		trimCache(db);

		Bitmap bitmap = thu.getBitmap();
		if (bitmap == null) return;

		Pair[] pairA = new Pair[9];
		pairA[0] = TuplesKt.to("url", le.getUid().toString());
		pairA[1] = TuplesKt.to("size", (bitmap.getWidth() << 16) | bitmap.getHeight());
		pairA[2] = TuplesKt.to("max", (maxWidth << 16) | maxHeight);
		pairA[3] = TuplesKt.to("usetime", System.currentTimeMillis());
		// filedate receives le.getLength() and filesize le.getSize(); queryCache and
		// loadCachedStream compare against the same two getters.
		pairA[4] = TuplesKt.to("filedate", le.getLength());
		pairA[5] = TuplesKt.to("filesize", le.getSize());
		pairA[6] = TuplesKt.to("width", thu.getWidth());
		pairA[7] = TuplesKt.to("height", thu.getHeight());

		byte[] data;
		// Initial capacity allows three bytes per pixel and the buffer grows if needed; PNG is
		// lossless, so the quality argument has no effect.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 3);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
			data = bos.toByteArray();
		} catch (Throwable e) {
			kotlin.io.CloseableKt.closeFinally(bos, e);
			throw e;
		}
		kotlin.io.CloseableKt.closeFinally(bos, (Throwable) null);
		pairA[8] = TuplesKt.to("data", data);

		ContentValues cv = ContentValuesKt.contentValuesOf(pairA);
		db.insert("thumbnails", null, cv);
		Companion.logMessage(new StoredToCacheLog(le));
	}

	/**
	 * Row limit applied by trimCache before each insert; since trimming comes first, the table can
	 * hold one row over the limit.
	 */
	private static final int MAX_RECORDS = 2000;

	/**
	 * Counts rows and, above MAX_RECORDS, deletes the excess rows with the smallest usetime inside
	 * one transaction. Example: 2005 rows gives n = 5, so the five earliest-stored rows go and the
	 * following insert brings the count to 2001. This class writes usetime only on insert, so the
	 * order follows storing time, not last access. Errors are only printed.
	 */
	private void trimCache(SQLiteDatabase db) {
		try {
			Cursor cursor;
			try {
				cursor = db.rawQuery("SELECT count(*) FROM thumbnails", null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				if (cursor.moveToFirst()) {
					int count = cursor.getInt(0);
					if (count > MAX_RECORDS) {
						int n = count - MAX_RECORDS;
						Companion.logMessage(new RemoveOldRecordsLog(n));
						db.beginTransaction();
						try {
							// Ascending usetime with a limit of n selects the n oldest rows.
							Cursor del = db.query("thumbnails", new String[]{"_id", "url"}, null, null,
									null, null, "usetime", String.valueOf(n));
							try {
								while (del.moveToNext()) {
									Companion.logMessage(new RemoveFromCacheLog(del));
									Companion.deleteRecord(db, del.getLong(0));
								}
							} catch (Throwable e) {
								CloseablesKt.closeWith(del, e);
								throw e;
							}
							CloseablesKt.closeWith(del, (Throwable) null);
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					}
				}
			} catch (Throwable e) {
				CloseablesKt.closeWith(cursor, e);
				throw e;
			}
			CloseablesKt.closeWith(cursor, (Throwable) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mutable decode target: it starts at the maximum bounds, fitTo narrows one side to the
	 * image's aspect, and resized records whether a sample size above 1 or a scaling step shrank
	 * the image, which loadThumbnail uses to decide on caching.
	 */
	static final class TargetSize {
		private int width;
		private int height;
		private boolean resized;

		TargetSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Shrinks whichever side is too long for the image's aspect. Example: a 200x150 target and
		 * a 4000x2000 image (aspect 0.5) give 200x100; a 1000x2000 image (aspect 2.0) gives
		 * 75x150. Its only caller passes positive sizes.
		 */
		void fitTo(int fullWidth, int fullHeight) {
			float fullAspect = (float) fullHeight / (float) fullWidth;
			float thAspect = (float) height / (float) width;
			if (thAspect < fullAspect)
				width = Math.max(1, (int) ((float) height / fullAspect));
			else
				height = Math.max(1, (int) ((float) width * fullAspect));
		}

		int getHeight() {
			return this.height;
		}

		int getWidth() {
			return this.width;
		}

		boolean isResized() {
			return this.resized;
		}

		void setResized(boolean z) {
			this.resized = z;
		}

		/**
		 * Delegates to MediaUtils.scaleBitmap and marks the target resized when a different bitmap
		 * comes back.
		 */
		Bitmap applyTo(Bitmap bm) {
			Bitmap result = MediaUtils.INSTANCE.scaleBitmap(bm, width, height, true);
			if (!Objects.equals(result, bm))
				resized = true;
			return result;
		}
	}

	/**
	 * Holds a decoded thumbnail as a bitmap, a drawable or both, plus the source's full width and
	 * height and, for MediaStore videos, a duration in time. Each form is built from the other on
	 * first request and then reused through the two lazies; if both are null, both getters return
	 * null.
	 */
	public static final class Thumbnail {
		private long time;
		private final Context context;
		private Bitmap bitmap;
		private Drawable drawable;
		private final Lazy<Bitmap> bitmapLazy;
		private final Lazy<Drawable> drawableLazy;
		private int height;
		private boolean failed;
		private int width;

		public Thumbnail(Context ctx, Bitmap bm, Drawable dr) {
			super();
			this.context = ctx;
			this.bitmap = bm;
			this.drawable = dr;

			class BitmapFetcher extends Lambda<Bitmap> implements Function0<Bitmap> {
				BitmapFetcher() {
					super(0);
				}

				@Override
				public final Bitmap invoke() {
					Bitmap bm = bitmapOf(Thumbnail.this);
					if (bm == null) {
						Drawable dr = drawableOf(Thumbnail.this);
						// A drawable is rendered into a new bitmap at its intrinsic size.
						bm = dr != null ? DrawableKt.toBitmap(dr, dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), null) : null;
					}
					return bm;
				}
			}

			this.bitmapLazy = LazyKt.lazy(new BitmapFetcher());

			class DrawableFetcher extends Lambda<Drawable> implements Function0<Drawable> {
				DrawableFetcher() {
					super(0);
				}

				@Override
				public final Drawable invoke() {
					Drawable dr = drawableOf(Thumbnail.this);
					if (dr == null) {
						// Goes through getBitmap, so the wrapped bitmap is the same one getBitmap
						// returns.
						Bitmap bm = Thumbnail.this.getBitmap();
						if (bm != null) {
							Resources res = contextOf(Thumbnail.this).getResources();
							dr = new BitmapDrawable(res, bm);
						} else
							dr = null;
					}

					return dr;
				}
			}

			this.drawableLazy = LazyKt.lazy(new DrawableFetcher());
		}

		public Thumbnail(Context ctx, Bitmap bm) {
			this(ctx, bm, null);
		}

		public Thumbnail(Context ctx, Drawable dr) {
			this(ctx, null, dr);
		}

		public final boolean isFailed() {
			return this.failed;
		}

		private static final Bitmap bitmapOf(Thumbnail $this) {
			return $this.bitmap;
		}

		public final Bitmap getBitmap() {
			return bitmapLazy.getValue();
		}

		private static final Drawable drawableOf(Thumbnail $this) {
			return $this.drawable;
		}

		public final long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public final int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public final Drawable getDrawable() {
			return drawableLazy.getValue();
		}

		public final int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		private static final Context contextOf(Thumbnail $this) {
			return $this.context;
		}
	}

	/**
	 * Log messages are Function0 values so the text is built only if evaluated; logMessage ignores
	 * them, so this class never calls their invoke methods.
	 */
	static private final class DirtyRecordLog extends Lambda<String> implements Function0<String> {
		final long $time;
		final long $size;
		final ListEntry $le;

		DirtyRecordLog(long time, long size, ListEntry le, TargetSize targetSize, SQLiteDatabase db) {
			super(0);
			this.$time = time;
			this.$size = size;
			this.$le = le;
		}

		@Override
		public final String invoke() {
			// Names the first mismatch found; "maxSize" covers both a bounds mismatch and a row
			// whose data failed to decode.
			String s = "Dirty cache record, removing " + $le.getPath2() + ':' + ($time != $le.getLength() ? "time" : $size != $le.getSize() ? "size" : "maxSize") + " not match";
			if ($time != $le.getLength()) s += " (time doesn't match)";
			if ($size != $le.getSize()) s += " (file size doesn't match)";
			return s;
		}
	}

	static private final class FullImageLog extends Lambda<String> implements Function0<String> {
		final ListEntry $le;

		FullImageLog(ListEntry le) {
			super(0);
			this.$le = le;
		}

		public final String invoke() {
			return "Opening full image " + $le.getPath2();
		}
	}

	/**
	 * On API 28+, decodes from the provider's URI with ImageDecoder, picking the sample size from
	 * the header with calcSampleSize against the unfitted target, which also marks it resized when
	 * the size exceeds 1. Exceptions yield null, so decodeFromFile falls back to BitmapFactory.
	 */
	static private final class ImageDecoderLoader extends Lambda<Thumbnail> implements Function2<ContentResolver, Uri, Thumbnail> {
		final ListEntry $le;
		final TargetSize $targetSize;

		ImageDecoderLoader(TargetSize targetSize, ListEntry le) {
			super(2);
			this.$targetSize = targetSize;
			this.$le = le;
		}

		@Override
		public Thumbnail invoke(ContentResolver cr, Uri uri) {
			ImageDecoder.Source src = ImageDecoder.createSource(cr, uri);
			Thumbnail thumbnail = null;
			try {
				Ref.ObjectRef<Size> size = new Ref.ObjectRef<>();
				size.element = null;
				Bitmap bm = ImageDecoder.decodeBitmap(src, new ImageDecoder.OnHeaderDecodedListener() {
					@Override
					public final void onHeaderDecoded(ImageDecoder dec, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
						Size sz = info.getSize();
						size.element = sz;
						dec.setTargetSampleSize(Companion.calcSampleSize(sz.getWidth(), sz.getHeight(), $targetSize));
					}
				});
				Thumbnail dec = new Thumbnail($le.getApp(), bm);
				Size s = size.element;
				if (s != null) {
					dec.setWidth(s.getWidth());
					dec.setHeight(s.getHeight());
				}
				thumbnail = dec;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return thumbnail;
		}
	}

	static private final class OpenedFromCacheLog extends Lambda<String> implements Function0<String> {
		final ListEntry $le;

		OpenedFromCacheLog(ListEntry le, TargetSize targetSize, SQLiteDatabase db) {
			super(0);
			this.$le = le;
		}

		@Override
		public final String invoke() {
			return "Opened from cache " + $le.getPath2();
		}
	}

	/**
	 * Renders page 0 of a PDF opened from the URI into an opaque bitmap sized to the target. Page,
	 * renderer and descriptor close in that order, each with any pending exception, and any
	 * failure returns null.
	 */
	static private final class PdfThumbnailLoader extends Lambda<Thumbnail> implements Function2<ContentResolver, Uri, Thumbnail> {
		final TargetSize $targetSize;
		final ListEntry $le;

		PdfThumbnailLoader(TargetSize targetSize, ListEntry le) {
			super(2);
			this.$targetSize = targetSize;
			this.$le = le;
		}

		@Override
		public Thumbnail invoke(ContentResolver cr, Uri uri) {
			Thumbnail thumbnail = null;
			ParcelFileDescriptor pfd;
			try {
				pfd = cr.openFileDescriptor(uri, "r");
				if (pfd == null) return null;
			} catch (Throwable e) {
				return null;
			}
			try {
				try {
					PdfRenderer rend = new PdfRenderer(pfd);
					try {
						PdfRenderer.Page page = rend.openPage(0);
						try {
							int thWidth = $targetSize.getWidth();
							int thHeight = $targetSize.getHeight();
							int fullWidth = page.getWidth();
							int fullHeight = page.getHeight();
							float fullAspect = (float) fullHeight / (float) fullWidth;
							float thAspect = (float) thHeight / (float) thWidth;
							// Target sides are clamped to the page size so small pages are not
							// enlarged, then one side shrinks to the page aspect. Example: a
							// 612x792 page with bounds 200x150 (0.75 < 1.294) gives width 150 /
							// 1.294 = 115, so 115x150.
							thWidth = Math.min(fullWidth, thWidth);
							thHeight = Math.min(fullHeight, thHeight);
							if (thAspect < fullAspect)
								thWidth = Math.max(1, (int) ((float) thHeight / fullAspect));
							else
								thHeight = Math.max(1, (int) ((float) thWidth * fullAspect));
							Bitmap bmp = Bitmap.createBitmap(thWidth, thHeight, Bitmap.Config.ARGB_8888);
							bmp.setHasAlpha(false);
							// A new ARGB bitmap starts fully transparent; filling it white gives
							// the page an opaque background, matching setHasAlpha(false).
							new Canvas(bmp).drawColor(Color.WHITE);
							page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
							Thumbnail th = new Thumbnail($le.getApp(), bmp);
							thumbnail = th;
						} catch (Throwable e) {
							CloseablesKt.closeWith(page, e);
							throw e;
						}
						CloseablesKt.closeWith(page, (Throwable) null);
					} catch (Throwable e) {
						CloseablesKt.closeWith(rend, e);
						throw e;
					}
					CloseablesKt.closeWith(rend, (Throwable) null);
				} catch (Throwable e) {
					CloseablesKt.closeWith(pfd, e);
					throw e;
				}
				CloseablesKt.closeWith(pfd, (Throwable) null);
			} catch (Throwable e) {
				return null;
			}
			return thumbnail;
		}
	}

	static private final class RemoveDbEntryLog extends Lambda<String> implements Function0<String> {
		final long $id;

		RemoveDbEntryLog(long id) {
			super(0);
			this.$id = id;
		}

		@Override
        public final String invoke() {
			return "Removing db entry " + $id;
		}
	}

	static private final class RemoveFromCacheLog extends Lambda<String> implements Function0<String> {
		final Cursor $del;

		RemoveFromCacheLog(Cursor del) {
			super(0);
			this.$del = del;
		}

		@Override
		public final String invoke() {
			return "Removing from cache " + $del.getString(1);
		}
	}

	static private final class RemoveOldRecordsLog extends Lambda<String> implements Function0<String> {
		final int $n;

		RemoveOldRecordsLog(int n) {
			super(0);
			this.$n = n;
		}

		@Override
		public final String invoke() {
			return "Removing old records: " + $n;
		}
	}

	static private final class StoredToCacheLog extends Lambda<String> implements Function0<String> {
		final ListEntry $le;

		StoredToCacheLog(ListEntry le) {
			super(0);
			this.$le = le;
		}

		@Override
		public final String invoke() {
			return "Image stored to cache: " + $le.getPath2();
		}
	}

	static private final class ThumbnailFromOriginalLog extends Lambda<String> implements Function0<String> {
		final Thumbnail thumbnail;
		final ListEntry $le;

		ThumbnailFromOriginalLog(Thumbnail thumbnail, ListEntry le) {
			super(0);
			this.thumbnail = thumbnail;
			this.$le = le;
		}

		@Override
		public final String invoke() {
			Drawable dr = thumbnail.getDrawable();
			return "Got thumbnail from original for " + $le.getName2() + ", size: " + (dr != null ? dr.getIntrinsicWidth() : null) + 'x' + (dr != null ? dr.getIntrinsicHeight() : null);
		}
	}

	static private final class VideoThumbnailLog extends Lambda<String> implements Function0<String> {
		final ListEntry $le;

		VideoThumbnailLog(ListEntry le) {
			super(0);
			this.$le = le;
		}

		@Override
		public final String invoke() {
			return "Opening video thumbnail from file: " + $le.getPath2();
		}
	}

	public static final Companion Companion = new Companion();

	public static final class Companion {
		private Companion() {}

		/**
		 * Prepares the real decode: quarter-turn images have their bounds swapped so the target
		 * fits the display orientation, fitTo narrows the target, pixels use RGB_565, and
		 * calcSampleSize works on those same dimensions.
		 */
		private final void configureOptions(BitmapFactory.Options opt, TargetSize targetSize, boolean rotate) {
			int width;
			int height;
			if (!rotate) {
				width = opt.outWidth;
				height = opt.outHeight;
			} else {
				width = opt.outHeight;
				height = opt.outWidth;
			}

			Pair<Integer, Integer> sz = TuplesKt.to(Integer.valueOf(width), Integer.valueOf(height));

			int imgWidth = sz.component1();
			int imgHeight = sz.component2();
			targetSize.fitTo(imgWidth, imgHeight);
			opt.inJustDecodeBounds = false;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;

			int scale = calcSampleSize(imgWidth, imgHeight, targetSize);
			opt.inSampleSize = scale;
		}

		/**
		 * Returns the largest power of two that keeps both halved sides at or above the target,
		 * marking it resized whenever the result exceeds 1. Example: 1000x800 against 200x150
		 * halves to 500x400 (2), 250x200 (4), then 125x100 stops, giving 4; an image smaller than
		 * the target gives 1.
		 */
		private final int calcSampleSize(int width, int height, TargetSize targetSize) {
			int scale = 1;
			while (true) {
				width /= 2;
				height /= 2;
				if (width < targetSize.getWidth() || height < targetSize.getHeight()) break;
				scale *= 2;
				targetSize.setResized(true);
			}
			return scale;
		}

		/**
		 * Deletes one row by _id; failures are printed and otherwise ignored, so a surrounding
		 * transaction still commits.
		 */
		private final void deleteRecord(SQLiteDatabase db, long id) {
			logMessage(new RemoveDbEntryLog(id));
			try {
				db.delete("thumbnails", "_id=" + id, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads the first row for the entry's uid. It is a hit only if filedate, filesize and the
		 * packed max equal the entry's getLength, getSize and the target's bounds and the blob
		 * decodes; an existing row that misses is deleted so loadThumbnail can store a fresh one.
		 * Query or cursor errors return null.
		 */
		private final Thumbnail queryCache(SQLiteDatabase db, ListEntry le, TargetSize targetSize)
		{
			Cursor cursor;
			try {
				cursor = db.query("thumbnails", COLUMNS, "url=?", new String[]{
						le.getUid().toString()}, null, null, null);
			} catch (Throwable ignore) {
				return null;
			}
			Thumbnail thumbnail = null;
			try {
				Cursor en = cursor;
				if (en.moveToNext()) {
					long id = en.getLong(0);
					long dim = en.getLong(1);
					long fileDate = en.getLong(2);
					long fileSize = en.getLong(3);
					// dim comes from the max column, so rows made under other maxWidth or
					// maxHeight resources no longer match; with bounds 200x150 the expected value
					// is (200 << 16) | 150 = 13107350.
					if (fileDate == le.getLength() && fileSize == le.getSize() && dim == ((targetSize.getWidth() << 16) | targetSize.getHeight())) {
						try {
							byte[] data = en.getBlob(7);
							int sdk = Build.VERSION.SDK_INT;
							// API 28+ decodes the PNG to a Drawable with ImageDecoder; older
							// versions use BitmapFactory, with a hardware bitmap on API 26 and 27
							// and RGB_565 below.
							if (sdk >= 28) {
								ImageDecoder.Source src = ImageDecoder.createSource(ByteBuffer.wrap(data));
								try {
									Drawable dr = ImageDecoder.decodeDrawable(src);
									thumbnail = new Thumbnail(le.getApp(), dr);
								} catch (IOException ignore) {
								}
							} else {
								InputStream is = new ByteArrayInputStream(data);
								Bitmap bitmap;
								try {
									BitmapFactory.Options opt = new BitmapFactory.Options();
									opt.inPreferredConfig = sdk >= 26 ? Bitmap.Config.HARDWARE : Bitmap.Config.RGB_565;
									bitmap = BitmapFactory.decodeStream(is, null, opt);
								} catch (Throwable e) {
									CloseablesKt.closeWith(is, e);
									throw e;
								}
								CloseablesKt.closeWith(is, (Throwable) null);
								if (bitmap != null) {
									thumbnail = new Thumbnail(le.getApp(), bitmap);
								}
							}
							if (thumbnail != null) {
								try {
									// Restores the source's full size saved at insert; a failure
									// here keeps the thumbnail at 0x0.
									thumbnail.setWidth(en.getInt(4));
									thumbnail.setHeight(en.getInt(5));
								} catch (Throwable ignore) {
								}
							}
						} catch (Throwable e) {
							thumbnail = null;
						}
						if (thumbnail != null) {
							logMessage(new OpenedFromCacheLog(le, targetSize, db));
						}
					}
					if (thumbnail == null) {
						logMessage(new DirtyRecordLog(fileDate, fileSize, le, targetSize, db));
						deleteRecord(db, id);
					}
				}
			} catch (Throwable th) {
				try {
					CloseablesKt.closeWith(cursor, th);
				} catch (Throwable ignore) {
				}
				return null;
			}
			try {
				CloseablesKt.closeWith(cursor, (Throwable) null);
			} catch (Throwable ignore) {
				return null;
			}
			return thumbnail;
		}

		/**
		 * Ignores every message, so the Function0 passed in is never invoked.
		 */
		private void logMessage(Function0<String> msg) {
			// logging is a no-op
		}

		/**
		 * Opens the entry through its file system and, when a cancel status is given, wraps the
		 * stream so reads fail after cancellation.
		 */
		private InputStream openStream(ListEntry le, CancelStatus cancelSignal) throws IOException {
			InputStream is = le.onBind().openInputStreamAt(le, 1);
			return cancelSignal != null ? wrapStream(is, cancelSignal) : is;
		}

		private InputStream wrapStream(final InputStream is, final CancelStatus cancelSignal) {
			// The same stream is passed twice; CancellableInputStream reads from its last
			// argument.
			return new CancellableInputStream(cancelSignal, is, is);
		}

		@SuppressLint("InlinedApi")
		private void applyMediaStoreInfo(Context ctx, final VideoEntry le, Thumbnail thu) {
			if (le.onBind() instanceof MediaStoreFileSystem) {
				Cursor cu;
				try {
					ContentResolver cr = ctx.getContentResolver();
					Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					cu = cr.query(uri, new String[]{"duration", "resolution"}, "_data=?", new String[]{le.getPath2()}, null);
					if (cu == null) return;
				} catch (Exception e) {
					return;
				}
				try {
					try {
						if (cu.moveToNext()) {
							long duration = cu.getLong(0);
							thu.setTime(duration);
							String resolution = cu.getString(1);
							if (resolution != null) {
								List<String> sl = StringsKt.split(resolution, new char[]{'x'}, false, 0);
								if (sl.size() == 2) {
									thu.setWidth(Integer.parseInt(sl.get(0)));
									thu.setHeight(Integer.parseInt(sl.get(1)));
								}
							}
						}
					} catch (Throwable th) {
						CloseablesKt.closeWith(cu, th);
						throw th;
					}
					CloseablesKt.closeWith(cu, (Throwable) null);
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Projection for queryCache and loadCachedStream, which read it by index: 0 _id, 1 max, 2
	 * filedate, 3 filesize, 4 width, 5 height, 7 data; reordering it shifts every column they
	 * read.
	 */
	private static final String[] COLUMNS = {"_id", "max", "filedate", "filesize", "width", "height", "date", "data"};
}
