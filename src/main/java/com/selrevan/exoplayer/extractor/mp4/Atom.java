/*
 * Models an MP4 box tree. Each atom carries its four-character type, and leaf atoms also carry
 * their payload buffer. Container atoms keep separate lists of container and leaf children, which
 * the extractor fills while walking the stream and later searches by type. Companion holds byte
 * helpers for payloads whose first int's top byte selects how much header to skip.
 */
package com.selrevan.exoplayer.extractor.mp4;

import com.selrevan.exoplayer.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Atom {

	public static final class LeafAtom extends Atom {
		private final ParsableByteArray data;

		public final ParsableByteArray getData() {
			return data;
		}

		public LeafAtom(String type, ParsableByteArray data) {
			super(type);
			this.data = data;
		}
	}

	public static final class ContainerAtom extends Atom {
		private final ArrayList<ContainerAtom> containerChildren;
		private final ArrayList<LeafAtom> leafChildren;
		/**
		 * Absolute stream position where this container ends; the extractor compares it with the
		 * input position to decide when to close the container.
		 */
		private final long size;

		public final void addContainerChild(ContainerAtom atom) {
			this.containerChildren.add(atom);
		}

		public final void addLeafChild(LeafAtom atom) {
			this.leafChildren.add(atom);
		}

		/**
		 * Linear search that returns the first child of the given type in insertion order, or null
		 * when none matches; a later child with the same type is never returned.
		 */
		public final ContainerAtom getContainerChild(String type) {
			Iterator<ContainerAtom> iterator = this.containerChildren.iterator();
			while (true) {
				if (iterator.hasNext()) {
					ContainerAtom next = iterator.next();
					if (next.getType().equals(type)) {
						return next;
					}
				} else {
					return null;
				}
			}
		}

		public final ArrayList<ContainerAtom> getContainerChildren() {
			return this.containerChildren;
		}

		public final long getSize() {
			return this.size;
		}

		public final LeafAtom getLeafChild(String type) {
			Iterator<LeafAtom> iterator = this.leafChildren.iterator();
			while (true) {
				if (iterator.hasNext()) {
					LeafAtom next = iterator.next();
					if (next.getType().equals(type)) {
						return next;
					}
				} else {
					return null;
				}
			}
		}

		public ContainerAtom(String type, long size) {
			super(type);
			this.size = size;
			this.leafChildren = new ArrayList<>();
			this.containerChildren = new ArrayList<>();
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public final int getTopByte(int value) {
			// The mask drops the bits sign-extended by the arithmetic shift, e.g. 0xFF000000
			// yields 255 rather than -1.
			return (value >> 24) & 255;
		}

		// Skips 8 or 16 bytes depending on the top byte of the first int, and returns that byte.
		public final int readHeaderSize(ParsableByteArray ba) {
			// Always starts from offset 0, so afterwards the position is 12 or 20 wherever it was
			// before; e.g. a first int of 0x01000000 gives top byte 1 and position 20.
			ba.setPosition(0);
			int topByte = getTopByte(ba.readInt());
			ba.skipBytes(topByte == 0 ? 8 : 16);
			return topByte;
		}
	}

	public static final Companion Companion = new Companion();
	private final String type;

	public final String getType() {
		return this.type;
	}

	@Override
	public String toString() {
		return this.type;
	}

	public Atom(String type) {
		this.type = type;
	}
}
