/*
 * Computes MD5 digests as 32 lower-case hex digits. fileCheckSum streams a file through the digest
 * in 8192-byte chunks, encode2Hex hashes a string's UTF-8 bytes, and both format the result with
 * toHex.
 */
package com.sydelix.lcm.sdk.update;

import com.sydelix.lcm.sdk.LCMLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5 {

    private static final String TAG = MD5.class.getSimpleName();

    /** The digest of the file at path, or null if it cannot be read. */
    public static String fileCheckSum(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            LCMLog.e(TAG, e.getMessage(), e);
            // Read failures return null instead of throwing, so a caller comparing checksums must
            // test for null first.
            return null;
        }
    }

    /** The digest of the text's UTF-8 bytes. */
    public static String encode2Hex(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] digest) {
        // Signum 1 keeps the BigInteger non-negative, and %032x pads with leading zeros, so a
        // digest whose first byte is 0x00 still gives 32 digits, not 30.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
