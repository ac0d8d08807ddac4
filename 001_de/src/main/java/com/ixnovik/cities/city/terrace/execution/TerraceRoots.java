/*
 * Builds SHA-256 roots by feeding typed fields into one MessageDigest in call order. The schema is
 * hashed first, callers then chain text and number calls, and finish returns the root as
 * lower-case hex. The digest is the only state, so the order of calls is part of the root and one
 * instance serves one record. isRoot and requireRoot check strings against the form that finish
 * produces.
 */
package com.ixnovik.cities.city.terrace.execution;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * Canonical SHA-256 roots of the terraced execution records. Every field is written with a fixed
 * width (big-endian numbers) or a 4-byte length prefix (UTF-8 text), so field boundaries are
 * unambiguous and the same record always gives the same root.
 */
public final class TerraceRoots {
    private final MessageDigest digest;

    private TerraceRoots(String schema) {
        try {
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as
            // impossible rather than as a recoverable failure.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
        text(schema);
    }

    public static TerraceRoots of(String schema) {
        return new TerraceRoots(Objects.requireNonNull(schema, "root schema"));
    }

    public TerraceRoots text(String value) {
        byte[] bytes = Objects.requireNonNull(value, "canonical root field").getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, not the char count: "é" is written as 00 00 00 02
        // and then its two bytes.
        number(bytes.length);
        digest.update(bytes);
        return this;
    }

    public TerraceRoots number(int value) {
        // Big-endian: 258 is written as 00 00 01 02.
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
        return this;
    }

    public TerraceRoots number(long value) {
        // The high 32 bits go first, then the low 32, which gives eight big-endian bytes.
        number((int) (value >>> 32));
        return number((int) value);
    }

    public String finish() {
        // digest() resets the MessageDigest, so an instance yields one root; fields fed after this
        // would start a hash without the schema.
        return HexFormat.of().formatHex(digest.digest());
    }

    /** A root is 64 lower-case hexadecimal characters. */
    public static boolean isRoot(String value) {
        if (value == null || value.length() != 64) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Upper-case hex fails, which matches the lower-case output of finish.
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'f')) {
                return false;
            }
        }
        return true;
    }

    public static String requireRoot(String value, String role) {
        if (!isRoot(value)) {
            throw new IllegalArgumentException(role + " is not a canonical SHA-256 root");
        }
        return value;
    }
}
