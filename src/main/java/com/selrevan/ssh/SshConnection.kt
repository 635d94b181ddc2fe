/*
 * Opens a JSch session for a password or key login and exposes it to Session and SftpClient
 * through jschSession. connect configures the session and answers JSch's host-key check by calling
 * verifyHostKey. It stores any refusal so the refusal can be rethrown after JSch aborts. Prompts
 * supplies the password for both password and keyboard-interactive login, and KeyIdentity lets the
 * SshKey produce signatures. The session field is set only by a successful connect and cleared by
 * disconnect.
 */
package com.selrevan.ssh

import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.Identity
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.UIKeyboardInteractive
import com.jcraft.jsch.UserInfo
import java.io.IOException

/**
 * SSH connection (JSch transport): logs in with a password or a private key, asks
 * verifyHostKey about the server's key and passes the server's banner to onBanner.
 * Server keys of type DSA, RSA and ECDSA are negotiated.
 */
open class SshConnection : Session() {

	/** Login refused by the server. */
	class ConnectException(msg: String?) : IOException(msg)

	private var session: com.jcraft.jsch.Session? = null
	private val jsch = JSch()

	override val jschSession: com.jcraft.jsch.Session? get() = session

	@Throws(IOException::class)
	fun connect(host: String, port: Int, user: String, pwd: String?, key: SshKey?, clientVersion: String) {
		// The check callback can only return a status, so the IOException from verifyHostKey is
		// kept here and thrown in place of JSch's own exception.
		var hostKeyError: IOException? = null
		try {
			// Identities from an earlier connect are dropped, so only this call's key is offered.
			jsch.removeAllIdentity()
			if (key != null) jsch.addIdentity(KeyIdentity(key), null)
			val s = jsch.getSession(user, host, port)
			s.setClientVersion(clientVersion)
			if (pwd != null) s.setPassword(pwd)
			// With strict checking, a NOT_INCLUDED answer from check fails the connection instead
			// of prompting.
			s.setConfig("StrictHostKeyChecking", "yes")
			s.setConfig("server_host_key", HOST_KEY_TYPES)
			// A key login offers only publickey. Otherwise password is tried, then
			// keyboard-interactive, and Prompts answers both.
			s.setConfig("PreferredAuthentications", if (key != null) "publickey" else "password,keyboard-interactive")
			s.hostKeyRepository = object : HostKeys() {
				override fun check(host: String?, key: ByteArray): Int {
					val type = keyTypeOf(key)
					val fp = try {
						// If JSch cannot compute a fingerprint, verifyHostKey receives null.
						HostKey(host ?: "", key).getFingerPrint(jsch)
					} catch (_: JSchException) {
						null
					}
					return try {
						verifyHostKey(type, key, fp)
						HostKeyRepository.OK
					} catch (e: IOException) {
						hostKeyError = e
						HostKeyRepository.NOT_INCLUDED
					}
				}
			}
			s.userInfo = Prompts(pwd)
			s.timeout = socketTimeout
			s.connect(socketTimeout)
			// The field is assigned only after connect returns, so a failed attempt leaves the
			// previous value in place.
			session = s
		} catch (e: JSchException) {
			hostKeyError?.let { throw it }
			val msg = e.message
			// JSch messages starting "Auth " become ConnectException. Every other failure becomes
			// an IOException that keeps the JSch cause.
			if (msg != null && msg.startsWith("Auth ")) throw ConnectException(msg)
			throw IOException(msg, e)
		}
	}

	/**
	 * Throws when connect never succeeded, after disconnect, or when JSch reports the session as
	 * no longer connected.
	 */
	@Throws(IOException::class)
	internal fun jschSessionOrThrow(): com.jcraft.jsch.Session = session?.takeIf { it.isConnected } ?: throw IOException("Not connected")

	open fun disconnect() {
		session?.disconnect()
		session = null
	}

	protected open fun onBanner(message: String) {
	}

	/** Throws when the server's key of keyType ("DSA", "RSA", "ECDSA") is not accepted. */
	@Throws(IOException::class)
	protected open fun verifyHostKey(keyType: String, encoded: ByteArray?, fingerPrint: String?) {
	}

	/**
	 * Passphrase prompts are refused because KeyIdentity signs with the key directly. A null
	 * password makes the password prompt return false and keyboard-interactive return null.
	 */
	private inner class Prompts(private val password: String?) : UserInfo, UIKeyboardInteractive {
		override fun getPassphrase(): String? = null
		override fun getPassword(): String? = password
		override fun promptPassword(message: String?) = password != null
		override fun promptPassphrase(message: String?) = false
		override fun promptYesNo(message: String?) = false
		override fun showMessage(message: String?) {
			if (message != null) onBanner(message)
		}

		/**
		 * Every prompt gets the password; two prompts yield an array holding it twice.
		 */
		override fun promptKeyboardInteractive(destination: String?, name: String?, instruction: String?, prompt: Array<out String>, echo: BooleanArray): Array<String>? =
			if (password == null) null else Array(prompt.size) { password }
	}

	/**
	 * Stores nothing and returns no known keys, so each connection's key is judged only by check.
	 */
	private abstract class HostKeys : HostKeyRepository {
		override fun add(hostkey: HostKey?, ui: UserInfo?) {
		}

		override fun remove(host: String?, type: String?) {
		}

		override fun remove(host: String?, type: String?, key: ByteArray?) {
		}

		override fun getKnownHostsRepositoryID(): String = "app"

		override fun getHostKey(): Array<HostKey> = arrayOf()

		override fun getHostKey(host: String?, type: String?): Array<HostKey> = arrayOf()
	}

	/** Private key given to JSch; signing is done by the key itself. */
	private class KeyIdentity(private val key: SshKey) : Identity {
		/**
		 * Returns true only for an unencrypted key; an encrypted key is not unlocked here.
		 */
		override fun setPassphrase(passphrase: ByteArray?): Boolean = !key.isEncrypted
		override fun getPublicKeyBlob(): ByteArray = key.buildPublicBlob().toByteArray()
		override fun getSignature(data: ByteArray): ByteArray = key.sign(data)
		override fun getAlgName(): String = key.getKeyType()
		override fun getName(): String = key.getKeyType()
		override fun isEncrypted(): Boolean = key.isEncrypted
		override fun clear() {
		}
	}

	companion object {
		/**
		 * The list order is the preference order sent to the server.
		 */
		private const val HOST_KEY_TYPES = "ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521,rsa-sha2-512,rsa-sha2-256,ssh-rsa,ssh-dss"

		// "DSA", "RSA" or "ECDSA" from the type name at the start of a public key blob
		private fun keyTypeOf(blob: ByteArray): String {
			// A blob whose name cannot be read gives "", and keyTypeOf then returns "".
			val name = try {
				PacketBuffer(blob).nextString()
			} catch (_: IOException) {
				""
			}
			return when {
				name == "ssh-dss" -> "DSA"
				// Both "ssh-rsa" and names such as "rsa-sha2-256" map to "RSA"; unmatched names
				// are returned unchanged.
				name == "ssh-rsa" || name.startsWith("rsa-") -> "RSA"
				name.startsWith("ecdsa-") -> "ECDSA"
				else -> name
			}
		}
	}
}
