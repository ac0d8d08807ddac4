/*
 * Validates a terrain source's identity and hashes it into a canonical root. It also provides the
 * static sha256 and put writers that every root in this package is built from. Each put appends a
 * self-delimiting piece, so a root is defined entirely by the order of its put calls.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Identity of an exact terrain source: world seed, dimension, vertical range, the source root
 * over every input that shapes the captured terrain, the classifier root and the natural stage.
 * Also the canonical hashing the terrain roots share: text is written as its UTF-8 length then
 * bytes, numbers as 8 big-endian bytes, so no two input sequences hash alike.
 */
public record ExactTerrainSourceDescriptor(long worldSeed, String dimensionId, int minimumY, int maximumYExclusive,
                                           String sourceRootSha256, String classifierRootSha256, NaturalStage stage) {
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public ExactTerrainSourceDescriptor {
        Objects.requireNonNull(dimensionId, "dimensionId");
        Objects.requireNonNull(stage, "stage");
        // Equal bounds leave no height and are rejected, just like a minimum above the maximum.
        if (minimumY >= maximumYExclusive) {
            throw new IllegalArgumentException("Exact source height range is empty");
        }
        // Only lowercase 64-character hex passes. The seed has no check, and the dimension is
        // checked only for null.
        if (sourceRootSha256 == null || !SHA256.matcher(sourceRootSha256).matches()
                || classifierRootSha256 == null || !SHA256.matcher(classifierRootSha256).matches()) {
            throw new IllegalArgumentException("Exact source roots must be lowercase SHA-256 digests");
        }
    }

    /** Digest over every field in declaration order. */
    public String canonicalRootSha256() {
        // The schema string comes first, so this digest's sequence differs from that of every
        // other root built with these writers.
        MessageDigest digest = sha256();
        put(digest, "dtc-cities:exact-source-descriptor:v1");
        put(digest, worldSeed);
        put(digest, dimensionId);
        put(digest, minimumY);
        put(digest, maximumYExclusive);
        put(digest, sourceRootSha256);
        put(digest, classifierRootSha256);
        put(digest, stage.name());
        return HexFormat.of().formatHex(digest.digest());
    }

    /** A fresh SHA-256 digest. */
    public static MessageDigest sha256() {
        // A fresh instance is returned on each call, because a MessageDigest holds running state
        // and one instance must not serve two hashes at once.
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256", exception);
        }
    }

    public static void put(MessageDigest digest, String text) {
        byte[] bytes = Objects.requireNonNull(text, "hashed text").getBytes(StandardCharsets.UTF_8);
        // The 4-byte length prefix keeps "ab" followed by "c" distinct from "a" followed by "bc".
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /**
     * int arguments such as counts and coordinates widen to this overload, so they also take 8
     * bytes.
     */
    public static void put(MessageDigest digest, long value) {
        digest.update(ByteBuffer.allocate(8).putLong(value).array());
    }

    public static void put(MessageDigest digest, boolean value) {
        // Writes a single byte with no length prefix: 1 for true, 0 for false.
        digest.update((byte) (value ? 1 : 0));
    }
}
