/*
 * Turns a password into four key words and a byte substitution table, then decrypts RAR 2.0 data
 * in place. The constructor shuffles the table with the password bytes, then encrypts the padded
 * password, which alters the key words. decrypt runs the 32 rounds backwards over each full
 * 16-byte block. After every block, in either direction, the block's ciphertext is mixed into the
 * key words, so blocks must be decrypted in stream order.
 */
package com.selrevan.unrar;

import org.jetbrains.annotations.NotNull;

/**
 * RAR 2.0 cipher: a 32-round block cipher on 16-byte blocks whose four key words and substitution
 * table are derived from the password.
 */
public final class Rar20Cipher extends Decryptor {

    private static final int[] INIT_SUBST = {
            215, 19, 149, 35, 73, 197, 192, 205, 249, 28, 16, 119, 48, 221, 2, 42,
            232, 1, 177, 233, 14, 88, 219, 25, 223, 195, 244, 90, 87, 239, 153, 137,
            255, 199, 147, 70, 92, 66, 246, 13, 216, 40, 62, 29, 217, 230, 86, 6,
            71, 24, 171, 196, 101, 113, 218, 123, 93, 91, 163, 178, 202, 67, 44, 235,
            107, 250, 75, 234, 49, 167, 125, 211, 83, 114, 157, 144, 32, 193, 143, 36,
            158, 124, 247, 187, 89, 214, 141, 47, 121, 228, 61, 130, 213, 194, 174, 251,
            97, 110, 54, 229, 115, 57, 152, 94, 105, 243, 212, 55, 209, 245, 63, 11,
            164, 200, 31, 156, 81, 176, 227, 21, 76, 99, 139, 188, 127, 17, 248, 51,
            207, 120, 189, 210, 8, 226, 41, 72, 183, 203, 135, 165, 166, 60, 98, 7,
            122, 38, 155, 170, 69, 172, 252, 238, 39, 134, 59, 128, 236, 27, 240, 80,
            131, 3, 85, 206, 145, 79, 154, 142, 159, 220, 201, 133, 74, 64, 20, 129,
            224, 185, 138, 103, 173, 182, 43, 34, 254, 82, 198, 151, 231, 180, 58, 10,
            118, 26, 102, 12, 50, 132, 22, 191, 136, 111, 162, 179, 45, 4, 148, 108,
            161, 56, 78, 126, 242, 222, 15, 175, 146, 23, 33, 241, 181, 190, 77, 225,
            0, 46, 169, 186, 68, 95, 237, 65, 53, 208, 253, 168, 9, 18, 100, 52,
            116, 184, 160, 96, 109, 37, 30, 106, 140, 104, 150, 5, 204, 117, 112, 84
    };

    /**
     * Both arrays belong to the instance and change as blocks are processed. subst starts as a
     * clone, so INIT_SUBST itself is never altered.
     */
    private final int[] keys = {0xD3A3B879, 0x3F6D12F7, 0x7515A235, 0xA4E7F123};
    private final int[] subst = INIT_SUBST.clone();

    public Rar20Cipher(@NotNull CharSequence password) {
        super();
        // Only the low 8 bits of each char are used; an odd-length password is read with a
        // trailing zero.
        int length = password.length();
        // The length is rounded up to a multiple of 16: 5 becomes 16, 16 stays 16, and 17 becomes
        // 32. An empty password gives an empty array, so both loops are skipped and the initial
        // key words and table stay.
        byte[] psw = new byte[(length + 15) & ~15];
        for (int i = 0; i < length; i++) {
            psw[i] = (byte) password.charAt(i);
        }
        final int[] crc = Crc32Util.getCrcTable();
        for (int j = 0; j < 256; j++) {
            // Bytes are taken in pairs i and i+1. For an odd length, psw[length] is a padding zero
            // that stays inside the rounded-up array.
            for (int i = 0; i < length; i += 2) {
                int n1 = crc[(psw[i] - j) & 0xff] & 0xff;
                int n2 = crc[(psw[i + 1] + j) & 0xff] & 0xff;
                // Runs (n2 − n1) mod 256 swaps, stepping n1 upward with wrap; n1 = 250 and n2 = 2
                // gives 8 swaps (250 to 255, then 0 and 1). Only swaps happen, so subst stays a
                // permutation of INIT_SUBST.
                for (int k = 1; n1 != n2; n1 = (n1 + 1) & 0xff, k++) {
                    int other = (n1 + i + k) & 0xff;
                    int t = subst[n1];
                    subst[n1] = subst[other];
                    subst[other] = t;
                }
            }
        }
        // The zero-padded password is encrypted block by block, which moves the key words on.
        for (int i = 0; i < length; i += 16) {
            encryptBlock(psw, i);
        }
    }

    private int substLong(int t) {
        // Each of the four bytes of t goes through subst in its own position. The entries fit in a
        // byte, so the shifted parts do not overlap.
        return subst[t & 0xff] | (subst[(t >>> 8) & 0xff] << 8)
                | (subst[(t >>> 16) & 0xff] << 16) | (subst[(t >>> 24) & 0xff] << 24);
    }

    private static int readInt(byte[] buf, int ofs) {
        // Little-endian: the bytes 01 02 03 04 give 0x04030201.
        return (buf[ofs] & 0xff) | ((buf[ofs + 1] & 0xff) << 8)
                | ((buf[ofs + 2] & 0xff) << 16) | ((buf[ofs + 3] & 0xff) << 24);
    }

    private static void writeInt(int v, byte[] buf, int ofs) {
        buf[ofs] = (byte) v;
        buf[ofs + 1] = (byte) (v >>> 8);
        buf[ofs + 2] = (byte) (v >>> 16);
        buf[ofs + 3] = (byte) (v >>> 24);
    }

    /**
     * Runs the 32 rounds on the block at ofs, forwards for encryption and backwards for decryption.
     */
    private void crypt(byte[] buf, int ofs, boolean decrypt) {
        int a = readInt(buf, ofs) ^ keys[0];
        int b = readInt(buf, ofs + 4) ^ keys[1];
        int c = readInt(buf, ofs + 8) ^ keys[2];
        int d = readInt(buf, ofs + 12) ^ keys[3];
        for (int n = 0; n < 32; n++) {
            // Decryption uses the round indices in reverse. i & 3 selects the key word, cycling
            // through all four.
            int i = decrypt ? 31 - n : n;
            int ta = a ^ substLong((c + Integer.rotateLeft(d, 11)) ^ keys[i & 3]);
            int tb = b ^ substLong((d ^ Integer.rotateLeft(c, 17)) + keys[i & 3]);
            a = c;
            b = d;
            c = ta;
            d = tb;
        }
        // The halves are written back swapped, with c and d first and a and b after them.
        writeInt(c ^ keys[0], buf, ofs);
        writeInt(d ^ keys[1], buf, ofs + 4);
        writeInt(a ^ keys[2], buf, ofs + 8);
        writeInt(b ^ keys[3], buf, ofs + 12);
    }

    /**
     * Mixes the CRC table entries of the block's ciphertext bytes into the key words.
     */
    private void updateKeys(byte[] buf, int ofs) {
        final int[] crc = Crc32Util.getCrcTable();
        for (int i = 0; i < 16; i++) {
            // Each of the 16 bytes XORs one table entry into key word i & 3, so each word receives
            // four entries.
            keys[i & 3] ^= crc[buf[ofs + i] & 0xff];
        }
    }

    private void encryptBlock(byte[] buf, int ofs) {
        crypt(buf, ofs, false);
        updateKeys(buf, ofs);
    }

    @Override
    public void decrypt(@NotNull byte[] data, final int offset, final int length) {
        byte[] cipherText = new byte[16];
        // Only whole blocks are decrypted: a length of 40 decrypts 32 bytes and leaves the last 8
        // unchanged.
        for (int i = offset; i + 16 <= offset + length; i += 16) {
            // The copy is needed because crypt overwrites the block in place, while the keys must
            // be updated from the ciphertext, as encryptBlock does with its output.
            System.arraycopy(data, i, cipherText, 0, 16);
            crypt(data, i, true);
            updateKeys(cipherText, 0);
        }
    }
}
