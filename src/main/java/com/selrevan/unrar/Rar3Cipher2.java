/*
 * Turns a password and optional salt into a 16-byte AES key and a 16-byte IV by running an
 * iterated SHA-1 over the salted password plus a round counter, then initialises the inherited CBC
 * cipher for decryption. Results are memoised in the map from cache.getCache(), keyed by password
 * and salt, so a repeated pair skips the 2^18-round derivation. With writeBack set, Sha1Engine's
 * update rewrites the caller's buffer, so later rounds can hash bytes that differ from the
 * original password data. peekDigest lets IV bytes be sampled mid-run without disturbing the
 * running hash.
 */
package com.selrevan.unrar;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;

public final class Rar3Cipher2 extends AesCipher
{
	public Rar3Cipher2(final KeyCache cache, final String password, final byte[] salt) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		super();
		// On a hit the stored key and IV are used as is; on a miss the derivation below runs and
		// its result is stored under this key.
		final Map<CryptCache.CacheKey, KeyCache.DerivedKey> map = cache.getCache();
		int index = 0;
		final CryptCache.CacheKey cacheKey = new CryptCache.CacheKey(password, (salt != null) ? salt : new byte[0]);
		KeyCache.DerivedKey value;
		if ((value = map.get(cacheKey)) == null) {
			// UTF-16LE password, followed by the salt when there is one
			int length = password.length() * 2;
			// The buffer always has 8 spare bytes for the salt, but they are hashed only when salt
			// is non-null, because only then is length raised to saltedLength. The salt must be at
			// most 8 bytes to fit. For password "ab", 4 bytes are hashed unsalted and 12 salted.
			final int saltedLength = length + 8;
			final byte[] data = new byte[saltedLength];
			for (int pos = 0, i = 0; i < password.length(); ++i, pos += 2) {
				final char ch = password.charAt(i);
				data[pos] = (byte)ch;
				data[pos + 1] = (byte)(ch >> 8);
			}
			if (salt != null) {
				ArraysKt.copyInto(salt, data, length, 0, salt.length);
				length = saltedLength;
			}
			final byte[] iv = new byte[16];
			// The counter is the round number as three little-endian bytes, which is enough for
			// every j up to 262143.
			final byte[] counter = new byte[3];
			final Sha1Engine sha1Engine = new Sha1Engine();
			// 2^18 rounds; every 2^14th round contributes one IV byte
			for (int j = 0; j < 262144; ++j) {
				// Only the first length bytes of data are hashed. writeBack lets the engine
				// overwrite full 64-byte blocks of data, and those rewritten bytes are what the
				// next round hashes.
				sha1Engine.update(data, length, true);
				counter[0] = (byte)j;
				counter[1] = (byte)(j >> 8);
				counter[2] = (byte)(j >> 16);
				sha1Engine.update(counter, 3, false);
				if ((j & 0x3FFF) == 0x0) {
					final byte[] peekDigest = sha1Engine.peekDigest();
					// The test holds at j = 0, 16384, ..., 245760, so j / 16384 runs 0 to 15 and
					// fills each IV byte once. The byte used is byte 19, the last byte of the
					// digest of everything hashed through that round.
					iv[j / 16384] = peekDigest[19];
				}
			}
			final byte[] digest = sha1Engine.digest();
			final byte[] key = new byte[16];
			// key bytes are the first four digest words in reversed byte order
			while (index < 16) {
				// For example, index 0 takes digest[3], index 3 takes digest[0], index 4 takes
				// digest[7] and index 15 takes digest[12].
				key[index] = digest[(index & 0xC) + 3 - (index & 0x3)];
				++index;
			}
			value = new KeyCache.DerivedKey(key, iv);
			map.put(cacheKey, value);
		}
		final KeyCache.DerivedKey derivedKey = value;
		// Mode 2 is Cipher.DECRYPT_MODE; cached and freshly derived keys take the same path here.
		this.getCipher().init(2, new SecretKeySpec(derivedKey.getKey(), "AES"), new IvParameterSpec(derivedKey.getIv()));
	}
	
	/**
	 * Self-contained SHA-1. scheduleWord holds the five-word chaining state, mixWord the current
	 * 64-byte block, and count the total bytes fed in, whose low six bits give the fill position
	 * in mixWord. processBlock rewrites mixWord as it runs, so after a block is processed the
	 * buffer no longer holds the input bytes.
	 */
	private static final class Sha1Engine
	{
		private final byte[] mixWord;
		private final int[] scheduleWord;
		private int count;
		private static final Sha1Words sha1Words;
		
		static {
			sha1Words = new Sha1Words();
		}
		
		public Sha1Engine() {
			// Starts from the standard SHA-1 initial chaining values, an empty block buffer and a
			// zero byte count.
			this(new int[] { 1732584193, (int)4023233417L, (int)2562383102L, 271733878, (int)3285377520L }, new byte[64], 0);
		}
		
		private Sha1Engine(final int[] scheduleWord, final byte[] mixWord, final int count) {
			this.scheduleWord = scheduleWord;
			this.mixWord = mixWord;
			this.count = count;
		}
		
		/**
		 * Computes SHA-1 schedule word t in a 16-word ring. Slots (t+13)&15, (t+8)&15 and (t+2)&15
		 * hold words t-3, t-8 and t-14, and slot t&15 holds word t-16, which the result then
		 * replaces. For t = 16 it reads slots 13, 8, 2 and 0 and writes slot 0.
		 */
		private final int expandWord(final int index) {
			final int mixed = this.readWord(index + 13 & 0xF) ^ this.readWord(index + 8 & 0xF) ^ this.readWord(index + 2 & 0xF);
			final int slot = index & 0xF;
			final int word = Sha1Engine.sha1Words.rotateLeft(mixed ^ this.readWord(slot), 1);
			this.writeWord(word, slot);
			return word;
		}
		
		/**
		 * Reverses the byte order of a word from the block and stores it back, so rounds 0 to 15
		 * see the input as big-endian words and expandWord later reads the converted values.
		 */
		private final int swapWord(final int index) {
			final int swapBytes = Sha1Engine.sha1Words.swapBytes(this.readWord(index));
			this.writeWord(swapBytes, index);
			return swapBytes;
		}
		
		private final int readWord(final int index) {
			return LzUnpacker.io.readIntLE(this.mixWord, index * 4);
		}
		
		private final void writeWord(final int value, final int index) {
			LzUnpacker.io.writeIntLE(value, this.mixWord, index * 4);
		}
		
		/**
		 * Each round helper returns f(b, c, d) + W[t] + K + rotl(a, 5), and the caller adds e.
		 * roundF and roundG use the choose function for rounds 0 to 15 and 16 to 19, differing
		 * only in taking W from swapWord or expandWord. roundH and roundJ use parity for rounds 20
		 * to 39 and 60 to 79, and roundI uses majority for rounds 40 to 59.
		 */
		private final int roundF(final int a, final int b, final int c, final int d, final int index) {
			return (b & (c ^ d) ^ d) + this.swapWord(index) + 1518500249 + Sha1Engine.sha1Words.rotateLeft(a, 5);
		}
		
		private final int roundG(final int a, final int b, final int c, final int d, final int index) {
			return (b & (c ^ d) ^ d) + this.expandWord(index) + 1518500249 + Sha1Engine.sha1Words.rotateLeft(a, 5);
		}
		
		private final int roundH(final int a, final int b, final int c, final int d, final int index) {
			return (b ^ c ^ d) + this.expandWord(index) + 1859775393 + Sha1Engine.sha1Words.rotateLeft(a, 5);
		}
		
		private final int roundI(final int a, final int b, final int c, final int d, final int index) {
			return (b & c | d & (b ^ c)) + this.expandWord(index) + (int)2400959708L + Sha1Engine.sha1Words.rotateLeft(a, 5);
		}
		
		private final int roundJ(final int a, final int b, final int c, final int d, final int index) {
			return (b ^ c ^ d) + this.expandWord(index) + (int)3395469782L + Sha1Engine.sha1Words.rotateLeft(a, 5);
		}
		
		// SHA-1 compression of the 64-byte buffer into the state
		private final void processBlock() {
			final int[] state = this.scheduleWord;
			int a = state[0];
			int b = state[1];
			int c = state[2];
			int d = state[3];
			int e = state[4];
			int t = 0;
			// Each pass does five rounds, renaming the working variables instead of shifting them,
			// and each rotateLeft by 30 is the SHA-1 rotation of b; the passes at t = 0, 5 and 10
			// cover rounds 0 to 14.
			while (true) {
				final int e1 = e + this.roundF(a, b, c, d, t + 0);
				final int b1 = Sha1Engine.sha1Words.rotateLeft(b, 30);
				// On the fourth pass roundF does only round 15 before this branch runs rounds 16
				// to 79 and adds the result into the state; the loop always leaves through this
				// return.
				if (t == 15) {
					final int d1 = d + this.roundG(e1, a, b1, c, 16);
					final int a1 = Sha1Engine.sha1Words.rotateLeft(a, 30);
					final int c1 = c + this.roundG(d1, e1, a1, b1, 17);
					e = Sha1Engine.sha1Words.rotateLeft(e1, 30);
					b = b1 + this.roundG(c1, d1, e, a1, 18);
					d = Sha1Engine.sha1Words.rotateLeft(d1, 30);
					a = a1 + this.roundG(b, c1, d, e, 19);
					c = Sha1Engine.sha1Words.rotateLeft(c1, 30);
					// Four passes of five cover rounds 20 to 39; the two loops below do rounds 40
					// to 59 and 60 to 79 the same way.
					for (int j = 20; j <= 35; j += 5) {
						final int e2 = e + this.roundH(a, b, c, d, j + 0);
						final int b2 = Sha1Engine.sha1Words.rotateLeft(b, 30);
						final int d2 = d + this.roundH(e2, a, b2, c, j + 1);
						final int a2 = Sha1Engine.sha1Words.rotateLeft(a, 30);
						final int c2 = c + this.roundH(d2, e2, a2, b2, j + 2);
						e = Sha1Engine.sha1Words.rotateLeft(e2, 30);
						b = b2 + this.roundH(c2, d2, e, a2, j + 3);
						d = Sha1Engine.sha1Words.rotateLeft(d2, 30);
						a = a2 + this.roundH(b, c2, d, e, j + 4);
						c = Sha1Engine.sha1Words.rotateLeft(c2, 30);
					}
					for (int k = 40; k <= 55; k += 5) {
						final int e2 = e + this.roundI(a, b, c, d, k + 0);
						final int b2 = Sha1Engine.sha1Words.rotateLeft(b, 30);
						final int d2 = d + this.roundI(e2, a, b2, c, k + 1);
						final int a2 = Sha1Engine.sha1Words.rotateLeft(a, 30);
						final int c2 = c + this.roundI(d2, e2, a2, b2, k + 2);
						e = Sha1Engine.sha1Words.rotateLeft(e2, 30);
						b = b2 + this.roundI(c2, d2, e, a2, k + 3);
						d = Sha1Engine.sha1Words.rotateLeft(d2, 30);
						a = a2 + this.roundI(b, c2, d, e, k + 4);
						c = Sha1Engine.sha1Words.rotateLeft(c2, 30);
					}
					for (int l = 60; l <= 75; l += 5) {
						final int e2 = e + this.roundJ(a, b, c, d, l + 0);
						final int b2 = Sha1Engine.sha1Words.rotateLeft(b, 30);
						final int d2 = d + this.roundJ(e2, a, b2, c, l + 1);
						final int a2 = Sha1Engine.sha1Words.rotateLeft(a, 30);
						final int c2 = c + this.roundJ(d2, e2, a2, b2, l + 2);
						e = Sha1Engine.sha1Words.rotateLeft(e2, 30);
						b = b2 + this.roundJ(c2, d2, e, a2, l + 3);
						d = Sha1Engine.sha1Words.rotateLeft(d2, 30);
						a = a2 + this.roundJ(b, c2, d, e, l + 4);
						c = Sha1Engine.sha1Words.rotateLeft(c2, 30);
					}
					final int[] scheduleWord = this.scheduleWord;
					scheduleWord[0] += a;
					scheduleWord[1] += b;
					scheduleWord[2] += c;
					scheduleWord[3] += d;
					scheduleWord[4] += e;
					return;
				}
				final int d1 = d + this.roundF(e1, a, b1, c, t + 1);
				final int a1 = Sha1Engine.sha1Words.rotateLeft(a, 30);
				final int c1 = c + this.roundF(d1, e1, a1, b1, t + 2);
				e = Sha1Engine.sha1Words.rotateLeft(e1, 30);
				b = b1 + this.roundF(c1, d1, e, a1, t + 3);
				d = Sha1Engine.sha1Words.rotateLeft(d1, 30);
				a = a1 + this.roundF(b, c1, d, e, t + 4);
				c = Sha1Engine.sha1Words.rotateLeft(c1, 30);
				t += 5;
			}
		}
		
		public final byte[] digest() {
			// Applies SHA-1 padding: 0x80 (written as -128) after the data, zeros up to byte 56,
			// then the bit length big-endian in bytes 56 to 63. If 0x80 lands past byte 55 (count
			// 60 leaves pos 61), the block is zero-filled and processed, and a fresh block is
			// zeroed up to 56. Count 55 leaves pos exactly 56 and needs no zeros. digest pads and
			// processes in place, which is why peekDigest runs it on a copy.
			final long bitLength = this.count * 8L;
			int pos = this.count & 0x3F;
			this.mixWord[pos++] = -128;
			if (pos != 56) {
				if (pos > 56) {
					while (pos < 64) {
						this.mixWord[pos++] = 0;
					}
					pos = 0;
				}
				if (pos == 0) {
					this.processBlock();
				}
				ArraysKt.fill(this.mixWord, (byte)0, pos, 56);
			}
			Sha1Engine.sha1Words.writeBigEndian((int)(bitLength >>> 32), this.mixWord, 56);
			Sha1Engine.sha1Words.writeBigEndian((int)bitLength, this.mixWord, 60);
			this.processBlock();
			final byte[] array = new byte[20];
			for (int i = 0; i < 20; ++i) {
				// Each state word is emitted most significant byte first; i = 5 takes word 1
				// shifted right by 16.
				array[i] = (byte)(this.scheduleWord[i / 4] >> 24 - (i & 0x3) * 8);
			}
			return array;
		}
		
		// digest of the data so far, leaving this engine untouched
		public final byte[] peekDigest() {
			final int[] copy = Arrays.copyOf(this.scheduleWord, this.scheduleWord.length);
			final byte[] copy2 = Arrays.copyOf(this.mixWord, this.mixWord.length);
			return new Sha1Engine(copy, copy2, this.count).digest();
		}
		
		// with writeBack set, each full block is copied back into data as processBlock left it
		public final void update(final byte[] data, final int length, final boolean writeBack) {
			// bufferPos is how many bytes already wait in mixWord. When they plus length reach 64,
			// the first 64 - bufferPos input bytes complete that block, whole blocks then come
			// straight from data, and any tail is kept for the next call. With bufferPos 60 and
			// length 12, 4 bytes finish the block, no whole block follows, and 8 bytes start the
			// next one. Only the whole blocks in the loop are written back; the completed buffered
			// block and the tail are not.
			final int count = this.count;
			int bufferPos = count & 0x3F;
			this.count = count + length;
			int pos = 0;
			if (bufferPos + length >= 64) {
				pos = 64 - bufferPos;
				System.arraycopy(data, 0, this.mixWord, bufferPos, pos);
				this.processBlock();
				for (; pos + 63 < length; pos += 64) {
					System.arraycopy(data, pos, this.mixWord, 0, 64);
					this.processBlock();
					if (writeBack) {
						System.arraycopy(this.mixWord, 0, data, pos, 64);
					}
				}
				bufferPos = 0;
			}
			if (length > pos) {
				System.arraycopy(data, pos, this.mixWord, bufferPos, length - pos);
			}
		}
		
		/**
		 * Bit helpers for Sha1Engine; swapBytes reverses the four bytes of a word, turning B3 B2
		 * B1 B0 into B0 B1 B2 B3.
		 */
		private static final class Sha1Words
		{
			public final int swapBytes(final int value) {
				return (this.rotateLeft(value, 24) & 0xFF00FF00) | (this.rotateLeft(value, 8) & 0xFF00FF);
			}
			
			public final void writeBigEndian(final int value, final byte[] buf, final int offset) {
				buf[offset + 3] = (byte)value;
				buf[offset + 2] = (byte)(value >>> 8);
				buf[offset + 1] = (byte)(value >>> 16);
				buf[offset] = (byte)(value >>> 24);
			}
			
			public final int rotateLeft(final int value, final int bits) {
				return this.rotateWithWidth(value, bits, 32);
			}
			
			public final int rotateWithWidth(final int value, final int bits, final int width) {
				return value << bits | value >>> width - bits;
			}
		}
	}
}
