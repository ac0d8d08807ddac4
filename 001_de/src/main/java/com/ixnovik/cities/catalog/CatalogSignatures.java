/*
 * Computes SHA-256 digests of raw bytes or UTF-8 text as lowercase hex, and checks that a string
 * has exactly that form. Each digest call takes a fresh MessageDigest from digest(), so callers
 * share no digest state.
 */
package com.ixnovik.cities.catalog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

/** SHA-256 helpers; digests are always 64 lowercase hex characters. */
public final class CatalogSignatures {
    /**
     * Lowercase only: the same digest written in uppercase fails isSha256.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private CatalogSignatures() {
    }

    public static String sha256(byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(bytes));
    }

    public static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isSha256(String value) {
        return value != null && SHA256.matcher(value).matches();
    }

    public static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // The checked exception becomes unchecked, so the sha256 overloads need no throws
            // clause.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
