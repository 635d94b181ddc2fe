/*
 * Keeps a process-wide pool of byte arrays. obtain returns the most recently recycled array, or
 * allocates a fresh 65535-byte one when the pool is empty. recycle stores at most 16 arrays and
 * drops the rest; both lock the shared list.
 */
package util;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class BufferPool {

	public static final BufferPool INSTANCE = new BufferPool();

	private static final ArrayList<byte[]> buffers = new ArrayList<>(16);


	private BufferPool() {

	}


	public final byte[] obtain() {
		ArrayList<byte[]> pool = buffers;

		synchronized (pool) {
			if (!pool.isEmpty()) {
				byte[] buf = pool.get(CollectionsKt.getLastIndex(pool));
				pool.remove(CollectionsKt.getLastIndex(pool));

				return buf;
			} else {
				return new byte[65535];
			}
		}
	}

	public final void recycle(byte[] buf) {
		Intrinsics.checkNotNullParameter(buf, "buf");

		ArrayList<byte[]> pool = buffers;
		synchronized (pool) {
            // Any length is accepted here, so obtain can later hand back an array that is not
            // 65535 bytes.
            if (pool.size() < 16) {
                pool.add(buf);
			}

            Unit unit = Unit.INSTANCE;
		}
	}

}
