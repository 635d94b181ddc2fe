/*
 * Counts values per second in an eight-slot ring of one-second buckets and reports an average over
 * the slots filled so far; add, reset and average all lock on the instance.
 */
package com.elnerel.Xplorf.utils;

import kotlin.Unit;

public final class RateMeter {
	private int current;
	private int size;
	// one bucket per second, used as a ring buffer
	private final int[] buckets = new int[8];
	private final long start_time = System.currentTimeMillis();

	public final boolean isFull() {
		return this.size * 2 >= this.buckets.length;
	}

	public final void reset() {
		synchronized (this) {
			this.size = 0;
			this.current = 0;
			Unit unit = Unit.INSTANCE;
		}
	}

	/**
	 * Steps current forward one second at a time up to the elapsed second t, zeroing each slot it
	 * passes and raising size to the highest slot index reached, then adds value to t's slot.
	 * Returns true if any second rolled over: a call at 2.5 s with current 0 clears slots 1 and 2
	 * and adds to slot 2.
	 */
	public final boolean add(int value) {
		synchronized (this) {
			boolean z = false;
			int t = ((int) (System.currentTimeMillis() - this.start_time)) / 1000 & Integer.MAX_VALUE;
			while (this.current != t) {
				int i = this.current + 1;
				this.current = i;
				this.current = i & Integer.MAX_VALUE;

				int i2 = this.current % this.buckets.length;
				if (this.size < i2) {
					this.size = i2;
				}
				this.buckets[i2] = 0;
				z = true;
			}
			int[] iArr = this.buckets;
			int length = t % iArr.length;
			iArr[length] = iArr[length] + value;
			return z;
		}
	}

	public final int average() {
		synchronized (this) {
			if (this.size == 0) {
				return 0;
			}
			int i = this.size + 1;
			int sum = 0;
			while (true) {
				i--;
				if (0 > i) {
					break;
				}
				// the bucket of the current second is still being filled
				if (i != this.current % this.buckets.length) {
					sum += this.buckets[i];
				}
			}
			return ((sum * 1) / this.size);
		}
	}
}
