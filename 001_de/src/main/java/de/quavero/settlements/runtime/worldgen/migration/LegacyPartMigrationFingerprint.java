/*
 * Derives a SHA-256 fingerprint from every field of a validated descriptor, so a stored migration
 * state can detect whether the placement it was created for has changed. Each field is turned into
 * text with String.valueOf and written as length, colon, text, semicolon. The UTF-8 bytes of the
 * result are then hashed. The record itself only accepts 64 lowercase hex characters.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Canonical length-prefixed SHA-256 binding settlement, asset, rotation, origin, and exact chunk slices. */
public record LegacyPartMigrationFingerprint(String sha256) {
    public LegacyPartMigrationFingerprint {
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("fingerprint must be a lowercase SHA-256 value");
        }
    }

    /**
     * Field order is fixed here, and slices are appended in the descriptor's list order, which its
     * constructor keeps ascending, so equal descriptors always hash to the same value.
     */
    public static LegacyPartMigrationFingerprint of(LegacyPartMigrationDescriptor descriptor) {
        var builder = new StringBuilder(512);
        append(builder, descriptor.key().settlementUuid().toString());
        append(builder, descriptor.key().migrationId());
        append(builder, descriptor.logicalAssetId());
        append(builder, descriptor.templateId());
        append(builder, descriptor.templateSha256());
        append(builder, descriptor.origin().dimension());
        append(builder, descriptor.origin().x());
        append(builder, descriptor.origin().y());
        append(builder, descriptor.origin().z());
        append(builder, descriptor.worldBounds().minX());
        append(builder, descriptor.worldBounds().minY());
        append(builder, descriptor.worldBounds().minZ());
        append(builder, descriptor.worldBounds().maxX());
        append(builder, descriptor.worldBounds().maxY());
        append(builder, descriptor.worldBounds().maxZ());
        append(builder, descriptor.rotation().name());
        append(builder, descriptor.mirror());
        append(builder, descriptor.templateWidth());
        append(builder, descriptor.templateHeight());
        append(builder, descriptor.templateDepth());
        append(builder, descriptor.expectedBlockCount());
        append(builder, descriptor.placementSeed());
        for (long slice : descriptor.expectedChunkSlices()) {
            append(builder, slice);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(builder.toString().getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() emits lowercase digits, which satisfies the constructor's pattern.
            return new LegacyPartMigrationFingerprint(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Length prefixing keeps field boundaries unambiguous: origin x 12 and y 3 give "2:12;1:3;",
     * which cannot collide with x 1 and y 23 giving "1:1;2:23;".
     */
    private static void append(StringBuilder builder, Object value) {
        String text = String.valueOf(value);
        builder.append(text.length()).append(':').append(text).append(';');
    }
}
