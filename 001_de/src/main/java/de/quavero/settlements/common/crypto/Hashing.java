/*
 * Computes SHA-256 digests as lowercase hex text and checks bytes against such text.
 */
package de.quavero.settlements.common.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/** SHA-256 helpers; digests are written as 64 lowercase hex characters. */
public final class Hashing {
    private Hashing() {}

    /**
     * HexFormat.of() writes lowercase, so the output always satisfies isSha256.
     */
    public static String sha256(byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(Objects.requireNonNull(bytes, "bytes")));
    }

    public static boolean isSha256(String value) {
        // Exactly 64 characters; uppercase hex is rejected.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /** Constant-time comparison of the bytes' digest with an expected lowercase hex digest. */
    public static boolean matches(byte[] bytes, String expectedSha256) {
        // Null bytes or a malformed expected value yield false rather than an exception.
        if (bytes == null || !isSha256(expectedSha256)) {
            return false;
        }
        return MessageDigest.isEqual(digest().digest(bytes), HexFormat.of().parseHex(expectedSha256));
    }

    static MessageDigest digest() {
        // A fresh MessageDigest per call, so no digest state is shared between threads; every Java
        // platform must provide SHA-256.
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
