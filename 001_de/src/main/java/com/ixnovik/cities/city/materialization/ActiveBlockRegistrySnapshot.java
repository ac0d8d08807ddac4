/*
 * Captures the sorted list of block ids from the built-in registry and hashes it once, at
 * construction, into a hex SHA-256 root that other plans compare against.
 */
package com.ixnovik.cities.city.materialization;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The block registry as it is active now: every registered block id in id order, rooted by
 * SHA-256, so that plans and classifiers bound to one registry notice any block added, removed or
 * renamed since.
 */
public final class ActiveBlockRegistrySnapshot {
    private static final String SCHEMA = "dtc-cities:active-block-registry:v1";

    private final List<String> blockIds;
    private final String rootSha256;

    private ActiveBlockRegistrySnapshot(List<String> blockIds) {
        this.blockIds = List.copyOf(blockIds);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SCHEMA.getBytes(StandardCharsets.UTF_8));
            // The count and each id's byte length are written as 4-byte big-endian prefixes, so
            // differently split lists cannot hash alike: the lists "ab", "c" and "a", "bc" give
            // different roots.
            digest.update(ByteBuffer.allocate(4).putInt(this.blockIds.size()).array());
            for (String id : this.blockIds) {
                byte[] bytes = id.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            this.rootSha256 = HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** Captures the built-in block registry as it stands. */
    public static ActiveBlockRegistrySnapshot capture() {
        // Ids are sorted as strings, so the root depends only on which ids exist, not on the order
        // in which the registry holds them.
        return new ActiveBlockRegistrySnapshot(BuiltInRegistries.f_256975_.m_6566_().stream()
                .map(ResourceLocation::toString).sorted().toList());
    }

    public String rootSha256() {
        return rootSha256;
    }
}
