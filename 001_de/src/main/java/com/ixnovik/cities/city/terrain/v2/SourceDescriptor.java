/*
 * Keeps an unchangeable record of where coarse terrain came from. The compact constructor rejects
 * incomplete or malformed values, so every instance can be hashed by canonicalRootSha256. Two
 * sources match when their roots compare equal.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Identity of a coarse terrain source: the world seed and dimension, the vertical range, the
 * generator and settings roots, the classifier root and the stage it samples.
 */
public record SourceDescriptor(long worldSeed, String dimensionId, int minimumY, int maximumYExclusive,
                               String generatorRootSha256, String settingsRootSha256, String classifierRootSha256,
                               Stage stage) {
    /**
     * Only exactly 64 lowercase hex characters match, so uppercase or prefixed digests are
     * rejected rather than normalised.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public enum Stage {
        /** Heights estimated from the noise router, without running the surface stage. */
        NOISE_ESTIMATE
    }

    public SourceDescriptor {
        Objects.requireNonNull(dimensionId, "dimensionId");
        Objects.requireNonNull(stage, "stage");
        // Equal bounds are rejected too: minimumY 0 with maximumYExclusive 0 covers no height at
        // all.
        if (minimumY >= maximumYExclusive) {
            throw new IllegalArgumentException("Source descriptor height range is empty");
        }
        for (String root : new String[]{generatorRootSha256, settingsRootSha256, classifierRootSha256}) {
            if (root == null || !SHA256.matcher(root).matches()) {
                throw new IllegalArgumentException("Source descriptor roots must be lowercase SHA-256 digests");
            }
        }
    }

    /** Digest over every field in declaration order, each length-prefixed. */
    public String canonicalRootSha256() {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        // A fixed schema tag leads the digest input, so changing the tag changes every descriptor
        // root.
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:coarse-source-descriptor:v1");
        ExactTerrainSourceDescriptor.put(digest, worldSeed);
        ExactTerrainSourceDescriptor.put(digest, dimensionId);
        ExactTerrainSourceDescriptor.put(digest, minimumY);
        ExactTerrainSourceDescriptor.put(digest, maximumYExclusive);
        ExactTerrainSourceDescriptor.put(digest, generatorRootSha256);
        ExactTerrainSourceDescriptor.put(digest, settingsRootSha256);
        ExactTerrainSourceDescriptor.put(digest, classifierRootSha256);
        // The stage is hashed by name, so reordering Stage constants keeps roots stable while
        // renaming one changes them.
        ExactTerrainSourceDescriptor.put(digest, stage.name());
        return HexFormat.of().formatHex(digest.digest());
    }
}
