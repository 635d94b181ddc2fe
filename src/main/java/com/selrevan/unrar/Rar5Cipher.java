/*
 * Derives a 32-byte AES key, a 32-byte hash key and an 8-byte password check from password, salt
 * and a base-2 log iteration count using one PBKDF2-HMAC-SHA256 chain. The results are memoised in
 * the CryptCache50 map under all three inputs. The inherited CBC cipher is then initialised to
 * decrypt with the supplied IV, and hashKey and passCheck stay available through their getters.
 */
package com.selrevan.unrar;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public final class Rar5Cipher extends AesCipher
{
	public static final Companion COMPANION;
	// largest base-2 logarithm of the PBKDF2 iteration count allowed by the RAR 5.0 format
	private static final int KDF_LG2_COUNT_MAX = 24;
	private final byte[] hashKey;
	private final byte[] passCheck;

	static {
		COMPANION = new Companion();
	}

	public Rar5Cipher(final CryptCache50 cache, final String password, final byte[] salt, final byte[] initV, final int kdfCount) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		super();
		// The range is checked before the cache is touched, so kdfCount 15 means 32768 iterations
		// and 25 is rejected without any hashing.
		if (kdfCount < 0 || kdfCount > KDF_LG2_COUNT_MAX) {
			throw new InvalidAlgorithmParameterException("Unsupported KDF count: " + kdfCount);
		}
		final Map<CryptCache50.CacheKey50, CryptCache50.CryptKey50> entries = cache.getEntries();
		final CryptCache50.CacheKey50 cacheKey50 = new CryptCache50.CacheKey50(password, salt, kdfCount);
		CryptCache50.CryptKey50 value;
		if ((value = entries.get(cacheKey50)) == null) {
			// PBKDF2-HMAC-SHA256: key after 2^kdfCount iterations, hash key and check value after 16 more each
			final Mac mac = Mac.getInstance("HmacSHA256");
			final byte[] bytes = password.getBytes(Charsets.UTF_8);
			final String algorithm = mac.getAlgorithm();
			mac.init(new SecretKeySpec(bytes, algorithm));
			// PBKDF2's first input is the salt followed by block index 1 as a four-byte big-endian
			// integer; copyOf supplies the zero bytes and the last one is set to 1.
			byte[] block = Arrays.copyOf(salt, salt.length + 4);
			block[ArraysKt.getLastIndex(block)] = (byte)1;
			final int macLength = mac.getMacLength();
			final byte[] xorSum = new byte[macLength];
			final Integer[] iterationCounts = { 1 << kdfCount, 16, 16 };
			final ArrayList<byte[]> results = new ArrayList<byte[]>(3);
			for (int i = 0; i < 3; ++i) {
				// block and xorSum carry over between stages, so each output extends the same
				// chain. With kdfCount 15, the key is the xor of MACs 1 to 32768, the hash key of
				// 1 to 32784 and the check source of 1 to 32800. Copying xorSum protects each
				// snapshot from later changes.
				block = COMPANION.iterateMac(mac, block, iterationCounts[i], xorSum);
				final byte[] copy2 = Arrays.copyOf(xorSum, macLength);
				results.add(copy2);
			}
			final byte[] derivedCheck = new byte[8];
			final byte[] checkSource = results.get(2);
			for (int length = checkSource.length, j = 0; j < length; ++j) {
				final byte b = checkSource[j];
				// Folds 32 bytes into 8, so check byte k is the xor of source bytes k, k+8, k+16
				// and k+24.
				derivedCheck[j % 8] ^= b;
			}
			final byte[] derivedKey = results.get(0);
			final byte[] derivedHashKey = results.get(1);
			value = new CryptCache50.CryptKey50(derivedKey, derivedHashKey, derivedCheck);
			entries.put(cacheKey50, value);
		}
		final CryptCache50.CryptKey50 cryptKey50 = value;
		this.hashKey = cryptKey50.getHashKey();
		this.passCheck = cryptKey50.getPassCheck();
		this.getCipher().init(2, new SecretKeySpec(cryptKey50.getKey(), "AES"), new IvParameterSpec(initV));
	}
	
	public final byte[] getHashKey() {
		return this.hashKey;
	}
	
	public final byte[] getPassCheck() {
		return this.passCheck;
	}
	
	public static final class Companion
	{
		private Companion() {
		}

		// runs the given number of HMAC iterations, xor-ing each result into xorSum
		private final byte[] iterateMac(final Mac mac, byte[] block, final int iterations, final byte[] xorSum) {
			for (int i = 0; i < iterations; ++i) {
				// doFinal resets the Mac to its keyed state, so one Mac computes every iteration.
				block = mac.doFinal(block);
				for (int length = xorSum.length, j = 0; j < length; ++j) {
					xorSum[j] ^= block[j];
				}
			}
			return block;
		}
	}
}
