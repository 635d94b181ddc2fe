package com.selrevan.ssh

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpATTRS
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.SftpProgressMonitor
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * SFTP client on a connected session (JSch sftp channel). File reads and writes each get their own
 * channel, closed with their stream, so other requests can run meanwhile.
 */
class SftpClient(private val session: SshConnection) {

	/** Attributes of a file; times are in seconds. setStat writes the times when flags include them. */
	class Attributes internal constructor(internal val a: SftpATTRS) {
		private var flags = a.flags.toLong()

		fun isLink() = a.isLink
		fun isDir() = a.isDir
		val mtime: Int get() = a.mTime
		val permissions: Int get() = a.permissions
		val size: Long get() = a.size

		fun setFlags(f: Long) {
			flags = f
		}

		/** Leaves the times as the server sets them. */
		fun resetTimes() {
			flags = flags and SftpATTRS.SSH_FILEXFER_ATTR_ACMODTIME.toLong().inv()
		}

		fun setTimes(atime: Int, mtime: Int) {
			a.setACMODTIME(atime, mtime)
			flags = flags or SftpATTRS.SSH_FILEXFER_ATTR_ACMODTIME.toLong()
		}

		internal val timesSet: Boolean get() = flags and SftpATTRS.SSH_FILEXFER_ATTR_ACMODTIME.toLong() != 0L
	}

	class DirEntry(val name: String, val attrs: Attributes)

	private var channel: ChannelSftp? = null

	private fun openChannel(): ChannelSftp {
		val s = session.jschSessionOrThrow()
		return try {
			(s.openChannel("sftp") as ChannelSftp).also { it.connect(session.socketTimeout) }
		} catch (e: JSchException) {
			throw IOException(e.message, e)
		}
	}

	// Runs an operation on the shared channel, one at a time
	private fun <T> runOnChannel(block: (ChannelSftp) -> T): T = synchronized(this) {
		val c = channel?.takeIf { it.isConnected } ?: openChannel().also { channel = it }
		try {
			block(c)
		} catch (e: SftpException) {
			throw IOException(e.message, e)
		}
	}

	@Throws(IOException::class)
	fun readDir(path: String): List<DirEntry> = runOnChannel { c ->
		c.ls(path).map { e -> DirEntry(e.filename, Attributes(e.attrs)) }
	}

	/** Attributes of the file, following a symbolic link. */
	@Throws(IOException::class)
	fun stat(path: String): Attributes = runOnChannel { Attributes(it.stat(path)) }

	@Throws(IOException::class)
	fun readLink(path: String): String = runOnChannel { it.readlink(path) }

	@Throws(IOException::class)
	fun canonicalPath(path: String): String = runOnChannel { it.realpath(path) }

	@Throws(IOException::class)
	fun rename(from: String, to: String) = runOnChannel { it.rename(from, to) }

	@Throws(IOException::class)
	fun rm(path: String) = runOnChannel { it.rm(path) }

	@Throws(IOException::class)
	fun rmdir(path: String) = runOnChannel { it.rmdir(path) }

	@Throws(IOException::class)
	fun mkdir(path: String) = runOnChannel { it.mkdir(path) }

	@Throws(IOException::class)
	fun chmod(mode: Int, path: String) = runOnChannel { it.chmod(mode, path) }

	@Throws(IOException::class)
	fun setStat(path: String, attrs: Attributes) {
		if (!attrs.timesSet) return
		runOnChannel { it.setMtime(path, attrs.mtime) }
	}

	/** Reads the file from offset on. */
	@Throws(IOException::class)
	fun get(path: String, offset: Long): InputStream {
		val c = openChannel()
		val s = try {
			c.get(path, null, offset)
		} catch (e: SftpException) {
			c.disconnect()
			throw IOException(e.message, e)
		}
		return object : FilterInputStream(s) {
			override fun close() {
				try {
					super.close()
				} finally {
					c.disconnect()
				}
			}
		}
	}

	/**
	 * Writes the file; mode is ChannelSftp.OVERWRITE (0), RESUME (1) or APPEND (2), offset
	 * where writing starts.
	 */
	@Throws(IOException::class)
	fun put(path: String, mode: Int, offset: Long, listener: SftpProgressMonitor?): OutputStream {
		val c = openChannel()
		val s = try {
			c.put(path, listener, mode, offset)
		} catch (e: SftpException) {
			c.disconnect()
			throw IOException(e.message, e)
		}
		return object : FilterOutputStream(s) {
			override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

			override fun close() {
				try {
					super.close()
				} finally {
					c.disconnect()
				}
			}
		}
	}

	fun close() {
		synchronized(this) {
			channel?.disconnect()
			channel = null
		}
	}
}
