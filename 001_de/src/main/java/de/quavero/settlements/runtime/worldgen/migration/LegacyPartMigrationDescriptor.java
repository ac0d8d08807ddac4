/*
 * Validates a placement descriptor for one pinned legacy template, so it can only describe the
 * exact identifiers, template hash, dimensions and block count fixed in
 * LegacyTraderEnclosureContract, placed at some origin and quarter rotation. The compact
 * constructor recomputes the world bounds and chunk slices from origin and rotation and rejects
 * any mismatch. It then stores the recomputed slice list, so every accepted descriptor carries its
 * slices in ascending Long order. fingerprint() hashes the validated fields through
 * LegacyPartMigrationFingerprint.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record LegacyPartMigrationDescriptor(
        LegacyPartMigrationKey key,
        String logicalAssetId,
        String templateId,
        String templateSha256,
        WorldPoint origin,
        BlockBox worldBounds,
        Geometry.QuarterRotation rotation,
        boolean mirror,
        int templateWidth,
        int templateHeight,
        int templateDepth,
        int expectedBlockCount,
        long placementSeed,
        List<Long> expectedChunkSlices) {

    public LegacyPartMigrationDescriptor {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(worldBounds, "worldBounds");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(expectedChunkSlices, "expectedChunkSlices");
        // requireExact calls expected.equals(actual), so a null identifier also fails here with
        // IllegalArgumentException rather than a NullPointerException.
        requireExact(key.migrationId(), LegacyTraderEnclosureContract.MIGRATION_ID, "migrationId");
        requireExact(logicalAssetId, LegacyTraderEnclosureContract.LOGICAL_ASSET_ID, "logicalAssetId");
        requireExact(templateId, LegacyTraderEnclosureContract.TEMPLATE_ID, "templateId");
        requireExact(templateSha256, LegacyTraderEnclosureContract.TEMPLATE_SHA256, "templateSha256");
        if (mirror) throw new IllegalArgumentException("haendler1/part_1 does not permit mirroring");
        if (templateWidth != LegacyTraderEnclosureContract.TEMPLATE_WIDTH
                || templateHeight != LegacyTraderEnclosureContract.TEMPLATE_HEIGHT
                || templateDepth != LegacyTraderEnclosureContract.TEMPLATE_DEPTH) {
            throw new IllegalArgumentException("haendler1/part_1 dimensions must be exactly 44x3x44");
        }
        if (expectedBlockCount != LegacyTraderEnclosureContract.EXPECTED_BLOCK_COUNT) {
            throw new IllegalArgumentException("haendler1/part_1 must contain exactly 508 blocks");
        }

        var expectedBounds = LegacyTraderEnclosureContract.expectedWorldBounds(origin, rotation);
        if (!expectedBounds.equals(worldBounds)) {
            throw new IllegalArgumentException("worldBounds do not match the pinned transformed supplement");
        }
        var expectedSlices = LegacyTraderEnclosureContract.expectedChunkSlices(origin, rotation);
        // Duplicates are rejected separately because the set comparison below would otherwise
        // accept a list such as [a, a, b] against the expected [a, b].
        if (new HashSet<>(expectedChunkSlices).size() != expectedChunkSlices.size()) {
            throw new IllegalArgumentException("expectedChunkSlices must not contain duplicates");
        }
        if (!new HashSet<>(expectedSlices).equals(new HashSet<>(expectedChunkSlices))) {
            throw new IllegalArgumentException("expectedChunkSlices do not match the 508 transformed blocks");
        }
        // Replacing the caller's list with the recomputed one fixes the order and keeps the
        // contract's immutable copy. This matters because fingerprint() hashes the slices in list
        // order and LegacyPartMigrationState.matches compares lists by equality.
        expectedChunkSlices = expectedSlices;
    }

    public LegacyPartMigrationFingerprint fingerprint() {
        return LegacyPartMigrationFingerprint.of(this);
    }

    private static void requireExact(String actual, String expected, String name) {
        if (!expected.equals(actual)) {
            throw new IllegalArgumentException(name + " must be exactly " + expected);
        }
    }
}
