package com.selrevan.fat

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A FAT32 volume on a USB mass-storage device: its boot sector, its allocation table, byte access
 * to its clusters and its root folder. Offsets given to ClusterIo count from the volume's start,
 * which lies startOffset bytes into the device.
 */
class DosTimes(private val dev: ScsiBlockDevice, private val startOffset: Long) {

	/** The boot sector fields the volume uses; offsets follow the FAT32 layout. */
	class BootSector(b: ByteBuffer) {
		val bytesPerSector = b.getShort(11).toInt() and 0xffff
		val sectorsPerCluster = b.get(13).toInt() and 0xff
		private val reservedSectors = b.getShort(14).toInt() and 0xffff
		val fatCount = b.get(16).toInt() and 0xff
		private val totalSectors = b.getInt(32).toLong() and 0xffffffffL
		private val sectorsPerFat = b.getInt(36).toLong() and 0xffffffffL
		val rootCluster = b.getInt(44)
		val fsInfoSector = b.getShort(48).toInt() and 0xffff
		val serialNumber = b.getInt(67)
		val label = LabelCodec.decode(ByteArray(11) { b.get(71 + it) }, 0)

		val fatStart: Long get() = reservedSectors.toLong() * bytesPerSector
		val fatSize: Long get() = sectorsPerFat * bytesPerSector
		val dataStart: Long get() = fatStart + fatCount * fatSize

		/** Number of data clusters; cluster numbers run from 2 to clusterCount + 1. */
		val clusterCount: Int get() = ((totalSectors - dataStart / bytesPerSector) / sectorsPerCluster).toInt()
	}

	val boot: BootSector

	init {
		val b = ByteBuffer.allocate(maxOf(512, dev.blockSize)).order(ByteOrder.LITTLE_ENDIAN)
		readDevice(startOffset, b)
		if (!isFat32(b)) throw IOException("Not a FAT32 volume")
		boot = BootSector(b)
		if (boot.bytesPerSector % 512 != 0 || boot.sectorsPerCluster == 0)
			throw IOException("Unsupported FAT32 geometry")
	}

	val clusterSize: Int get() = boot.bytesPerSector * boot.sectorsPerCluster

	val serialNumber: Int get() = boot.serialNumber

	val allocator = Allocator()

	val root: FatRoot by lazy { FatRoot(this) }

	/** The label in the root folder, or the one in the boot sector when the root has none. */
	val volumeLabel: String get() = root.volumeLabel.ifEmpty { boot.label }

	/** Reads whole device blocks at a block-aligned device offset into the rest of buf. */
	private fun readDevice(offset: Long, buf: ByteBuffer) = dev.read(offset / dev.blockSize, buf)

	/**
	 * Reads and writes bytes of the volume at any offset. Parts of blocks are read first and
	 * written back with the bytes around them, so writes never touch data outside their range.
	 */
	inner class ClusterIo {
		private val bs = dev.blockSize

		@Throws(IOException::class)
		fun read(offset: Long, buf: ByteBuffer) {
			val abs = startOffset + offset
			val head = (abs % bs).toInt()
			val n = buf.remaining()
			if (head == 0) {
				readDevice(abs, buf)
				return
			}
			val tmp = ByteBuffer.allocate((head + n + bs - 1) / bs * bs)
			readDevice(abs - head, tmp)
			buf.put(tmp.array(), head, n)
		}

		@Throws(IOException::class)
		fun write(offset: Long, buf: ByteBuffer) {
			val abs = startOffset + offset
			val head = (abs % bs).toInt()
			val n = buf.remaining()
			if (head == 0 && n % bs == 0) {
				dev.write(abs / bs, buf)
				return
			}
			val tmp = ByteBuffer.allocate((head + n + bs - 1) / bs * bs)
			readDevice(abs - head, tmp)
			System.arraycopy(buf.array(), buf.arrayOffset() + buf.position(), tmp.array(), head, n)
			tmp.clear()
			dev.write((abs - head) / bs, tmp)
			buf.position(buf.limit())
		}
	}

	/**
	 * The file allocation table, read whole on first use and kept in memory. Changed sectors are
	 * written to every copy of the table after each allocation or release.
	 */
	inner class Allocator {
		val io = ClusterIo()
		private var fat: IntArray? = null
		private val dirtySectors = sortedSetOf<Int>()
		private var nextFree = 2
		private var fsInfoCleared = false

		private val entriesPerSector get() = boot.bytesPerSector / 4

		@Throws(IOException::class)
		private fun table(): IntArray = fat ?: run {
			val n = boot.clusterCount + 2
			val bytes = ((n + entriesPerSector - 1) / entriesPerSector) * boot.bytesPerSector
			if (bytes > boot.fatSize) throw IOException("Invalid FAT size")
			val buf = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN)
			var pos = 0
			while (pos < bytes) {
				val len = minOf(65536, bytes - pos)
				buf.limit(pos + len)
				buf.position(pos)
				io.read(boot.fatStart + pos, buf)
				pos += len
			}
			IntArray(n) { buf.getInt(it * 4) }.also { fat = it }
		}

		private fun next(t: IntArray, c: Int) = t[c] and 0x0fffffff

		private fun set(t: IntArray, c: Int, value: Int) {
			// The top four bits are reserved and kept as found.
			t[c] = (t[c] and 0xf0000000.toInt()) or value
			dirtySectors += c / entriesPerSector
		}

		@Throws(IOException::class)
		private fun flush(t: IntArray) {
			if (!fsInfoCleared && boot.fsInfoSector != 0) {
				// The free cluster count and hint in FSInfo become unknown rather than wrong.
				io.write(boot.fsInfoSector.toLong() * boot.bytesPerSector + 488, ByteBuffer.wrap(ByteArray(8) { -1 }))
				fsInfoCleared = true
			}
			val per = entriesPerSector
			for (s in dirtySectors) {
				val buf = ByteBuffer.allocate(boot.bytesPerSector).order(ByteOrder.LITTLE_ENDIAN)
				for (i in 0 until per) buf.putInt(t.getOrElse(s * per + i) { 0 })
				for (copy in 0 until boot.fatCount) {
					buf.clear()
					io.write(boot.fatStart + copy * boot.fatSize + s.toLong() * boot.bytesPerSector, buf)
				}
			}
			dirtySectors.clear()
		}

		/** The clusters of the chain starting at first; none for first below 2. */
		@Throws(IOException::class)
		fun getChain(first: Int): IntArray {
			val t = table()
			val chain = ArrayList<Int>()
			var c = first
			while (c >= 2 && c < t.size && chain.size < t.size) {
				chain += c
				val n = next(t, c)
				if (n >= 0x0ffffff8) break
				c = n
			}
			return chain.toIntArray()
		}

		/** Appends n free clusters to chain and returns the longer chain. */
		@Throws(IOException::class)
		fun allocate(chain: IntArray, n: Int): IntArray {
			val t = table()
			val added = IntArray(n)
			var found = 0
			var c = nextFree
			var scanned = 0
			while (found < n) {
				if (scanned++ > t.size) throw IOException("No space left on the volume")
				if (c >= t.size) c = 2
				if (next(t, c) == 0) added[found++] = c
				c++
			}
			nextFree = c
			for (i in 0 until n) set(t, added[i], if (i + 1 < n) added[i + 1] else 0x0fffffff)
			if (chain.isNotEmpty() && n > 0) set(t, chain.last(), added[0])
			flush(t)
			return chain + added
		}

		/** Frees the last n clusters of chain and returns what is left of it. */
		@Throws(IOException::class)
		fun release(chain: IntArray, n: Int): IntArray {
			val t = table()
			val keep = chain.size - n
			for (i in keep until chain.size) set(t, chain[i], 0)
			if (keep > 0) set(t, chain[keep - 1], 0x0fffffff)
			if (keep < chain.size) nextFree = minOf(nextFree, chain[keep])
			flush(t)
			return chain.copyOf(keep)
		}
	}

	/** Volume labels: 11 bytes, padded with spaces. */
	class LabelCodec {
		companion object {
			fun decode(b: ByteArray, off: Int): String =
				String(b, off, minOf(11, b.size - off), Charsets.ISO_8859_1).trimEnd(' ', '\u0000')
		}
	}

	companion object {
		val instance: Companion get() = this

		private fun isFat32(b: ByteBuffer): Boolean =
			b.getShort(510) == 0xaa55.toShort() && String(ByteArray(8) { b.get(82 + it) }, Charsets.US_ASCII) == "FAT32   "

		/**
		 * Opens the mass-storage device and returns its FAT32 volumes: those of the primary
		 * partitions in its MBR, or the whole device when it starts with a FAT32 boot sector.
		 */
		@Throws(IOException::class)
		fun readPartitions(conn: UsbDeviceConnection, inp: UsbEndpoint, out: UsbEndpoint): List<DosTimes> {
			val dev = ScsiBlockDevice(conn, inp, out)
			val mbr = ByteBuffer.allocate(maxOf(512, dev.blockSize)).order(ByteOrder.LITTLE_ENDIAN)
			dev.read(0, mbr)
			if (isFat32(mbr)) return listOf(DosTimes(dev, 0))
			if (mbr.getShort(510) != 0xaa55.toShort()) return emptyList()
			val list = ArrayList<DosTimes>()
			for (i in 0 until 4) {
				val e = 446 + i * 16
				val type = mbr.get(e + 4).toInt() and 0xff
				val start = mbr.getInt(e + 8).toLong() and 0xffffffffL
				// 0x0b and 0x0c are FAT32 with CHS and LBA addressing; MBR sectors are 512 bytes.
				if ((type == 0x0b || type == 0x0c) && start > 0) {
					try {
						list += DosTimes(dev, start * 512)
					} catch (ex: IOException) {
						ex.printStackTrace()
					}
				}
			}
			return list
		}
	}
}
