package com.selrevan.ssh

import com.jcraft.jsch.ChannelShell
import java.io.IOException
import java.io.OutputStream

/**
 * Carries the channels of a connection. Channels speak SSH messages (Packet); a shell channel's
 * open, pty, shell, window-change and data messages are passed to a JSch shell channel, and what
 * the shell prints comes back through the channel's writeRaw.
 */
abstract class Session {
	/** Socket and reply timeout in ms, 0 for none. */
	var socketTimeout = 0

	val timeout: Int get() = socketTimeout

	protected abstract val jschSession: com.jcraft.jsch.Session?

	open val isConnected: Boolean get() = jschSession?.isConnected == true

	private class Bridge(val channel: Channel) {
		var shell: ChannelShell? = null
		var out: OutputStream? = null
	}

	private val channels = HashMap<Int, Bridge>()
	private var nextId = 0

	fun addChannel(c: Channel) {
		synchronized(channels) {
			val id = nextId++
			c.setRemoteId(id)
			channels[id] = Bridge(c)
		}
	}

	fun removeChannel(c: Channel) {
		val b = synchronized(channels) { channels.remove(c.remoteId) } ?: return
		b.shell?.disconnect()
	}

	fun getCipher(): Any? = null

	fun getCipherBlockSize(): Int = 8

	fun getMac(): Hmac? = null

	@Throws(IOException::class)
	fun write(p: Packet) {
		val r = PacketBuffer(p.data)
		r.position = 5
		val type = r.nextByte()
		// channel open names the channel type first, then the sender's id
		val channelType = if (type == SSH_MSG_CHANNEL_OPEN) r.nextString() else null
		val id = r.nextInt()
		val b = synchronized(channels) { channels[id] } ?: throw IOException("Unknown channel $id")
		val c = b.channel
		when (type) {
			SSH_MSG_CHANNEL_OPEN -> {
				val s = jschSession ?: throw IOException("Not connected")
				if (channelType != "session") throw IOException("Unsupported channel $channelType")
				try {
					val sh = s.openChannel("shell") as ChannelShell
					b.shell = sh
					b.out = sh.outputStream
				} catch (e: Exception) {
					throw IOException(e.message, e)
				}
				c.onOpenConfirm(id, Long.MAX_VALUE / 2, MAX_PACKET)
			}
			SSH_MSG_CHANNEL_REQUEST -> {
				val sh = b.shell ?: throw IOException("Channel not open")
				val request = r.nextString()
				val wantReply = r.nextBoolean()
				var ok = true
				when (request) {
					"pty-req" -> sh.setPtyType(r.nextString(), r.nextInt(), r.nextInt(), r.nextInt(), r.nextInt())
					"window-change" -> sh.setPtySize(r.nextInt(), r.nextInt(), r.nextInt(), r.nextInt())
					"shell" -> ok = startShell(b)
					"xon-xoff" -> {
					}
					else -> ok = false
				}
				if (wantReply) c.setStatus(if (ok) 1 else 0)
			}
			SSH_MSG_CHANNEL_DATA -> {
				val out = b.out ?: throw IOException("Channel not open")
				val len = r.nextInt()
				out.write(p.data, r.position, len)
				out.flush()
			}
			SSH_MSG_CHANNEL_WINDOW_ADJUST -> {
			}
			else -> throw IOException("Unsupported message $type")
		}
	}

	// Connects the shell and copies its output to the channel until it ends
	private fun startShell(b: Bridge): Boolean {
		val sh = b.shell ?: return false
		val input = try {
			sh.setPty(true)
			val i = sh.inputStream
			sh.connect(socketTimeout)
			i
		} catch (e: Exception) {
			e.printStackTrace()
			return false
		}
		Thread({
			val buf = ByteArray(MAX_PACKET)
			try {
				while (true) {
					val n = input.read(buf)
					if (n < 0) break
					if (n > 0) b.channel.writeRaw(buf, 0, n)
				}
			} catch (e: IOException) {
			}
			b.channel.close()
		}, "SSH shell").apply {
			isDaemon = true
			start()
		}
		return true
	}

	companion object {
		private const val SSH_MSG_CHANNEL_OPEN = 90
		private const val SSH_MSG_CHANNEL_WINDOW_ADJUST = 93
		private const val SSH_MSG_CHANNEL_DATA = 94
		private const val SSH_MSG_CHANNEL_REQUEST = 98
		private const val MAX_PACKET = 32768
	}
}
