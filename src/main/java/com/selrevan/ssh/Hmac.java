/*
 * Wraps javax.crypto.Mac for a named HMAC algorithm, and each nested subclass fixes one algorithm
 * name. setKey must run before update, updateInt or doFinal, because Mac refuses to work
 * uninitialised. updateInt encodes through one shared 4-byte buffer, so an instance should be used
 * by one thread at a time.
 */
package com.selrevan.ssh;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public abstract class Hmac {
    private final byte[] buffer;
    private final Mac mac;
    private final int macLength;
    private final String algorithm;

    public static final class HmacMd5 extends Hmac {
        public HmacMd5() {
            super("HmacMD5");
        }
    }

    public static final class HmacSha1 extends Hmac {
        public HmacSha1() {
            super("HmacSHA1");
        }
    }

    public static final class HmacSha256 extends Hmac {
        public HmacSha256() {
            super("HmacSHA256");
        }
    }

    public static final class HmacSha512 extends Hmac {
        public HmacSha512() {
            super("HmacSHA512");
        }
    }


    /**
     * getInstance throws a checked NoSuchAlgorithmException; sneakyThrow passes it on unchecked,
     * so the constructor declares nothing.
     */
    public Hmac(String str) {
        Intrinsics.checkNotNullParameter(str, "algorithm");
        this.algorithm = str;
        this.buffer = new byte[4];
        Mac instance;
        try {
            instance = Mac.getInstance(this.algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw Hmac.<RuntimeException>sneakyThrow(e);
        }
        Intrinsics.checkNotNull(instance);
        this.mac = instance;
        this.macLength = this.mac.getMacLength();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Writes macLength bytes into bArr starting at i. If they don't fit, the exception is printed
     * and swallowed, so the caller gets no error.
     */
    public final void doFinal(byte[] bArr, int i) {
        Intrinsics.checkNotNullParameter(bArr, "buf");
        try {
            this.mac.doFinal(bArr, i);
        } catch (ShortBufferException e) {
            e.printStackTrace();
        }
    }

    public final int getMacLength() {
        return this.macLength;
    }

    /**
     * Keys no longer than macLength are used as given. Example: a 64-byte key with HmacSHA256
     * (32-byte MAC) keeps its first 32 bytes.
     */
    public final void setKey(byte[] bArr) throws GeneralSecurityException {
        Intrinsics.checkNotNullParameter(bArr, "key");
        byte[] bArr2;
        // keys longer than the MAC length are truncated
        if (bArr.length > this.macLength) {
            bArr2 = new byte[this.macLength];
            System.arraycopy(bArr, 0, bArr2, 0, this.macLength);
            Unit unit = Unit.INSTANCE;
        } else {
            bArr2 = bArr;
        }
        String str = this.algorithm;
        SecretKeySpec secretKeySpec = new SecretKeySpec(bArr2, str);
        this.mac.init(secretKeySpec);
    }

    /**
     * Big-endian: 0x01020304 feeds the bytes 01 02 03 04.
     */
    public final void updateInt(int value) {
        byte[] bArr = this.buffer;
        bArr[0] = (byte) (value >>> 24);
        bArr[1] = (byte) (value >>> 16);
        bArr[2] = (byte) (value >>> 8);
        bArr[3] = (byte) (value & 255);
        update(bArr, 0, 4);
    }

    public final void update(byte[] bArr, int i, int i2) {
        Intrinsics.checkNotNullParameter(bArr, "buf");
        this.mac.update(bArr, i, i2);
    }
}
