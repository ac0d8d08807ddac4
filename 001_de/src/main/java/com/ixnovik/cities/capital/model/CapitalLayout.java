/*
 * Holds a capital plan as a validated value: the planner revision, the world seed, a catalog root
 * digest, and one anchor per biome role. The compact constructor enforces the revision range, the
 * digest format, the role order and count, uniqueness, and a minimum horizontal spacing between
 * every pair of anchors. The world seed is stored unchecked. The three-argument constructor stamps
 * the current revision.
 */
package com.ixnovik.cities.capital.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

public record CapitalLayout(
        int plannerRevision,
        long worldSeed,
        String catalogRootSha256,
        List<CapitalAnchor> anchors) {
    public static final int MINIMUM_SUPPORTED_PLANNER_REVISION = 1;
    public static final int CURRENT_PLANNER_REVISION = 8;
    /**
     * Alias of the current revision (8), used by the three-argument constructor.
     */
    public static final int PLANNER_REVISION = CURRENT_PLANNER_REVISION;
    public static final int MINIMUM_HORIZONTAL_SEPARATION = 1_536;
    public static final int LEGACY_PLANNER_MINIMUM_HORIZONTAL_SEPARATION = 4_096;
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public CapitalLayout {
        if (plannerRevision < MINIMUM_SUPPORTED_PLANNER_REVISION || plannerRevision > CURRENT_PLANNER_REVISION) {
            throw new IllegalArgumentException("Unsupported capital planner revision: " + plannerRevision);
        }
        catalogRootSha256 = requireCatalogRootSha256(catalogRootSha256);
        // List.copyOf stores an unmodifiable snapshot, so later edits to the caller's list cannot
        // bypass these checks.
        anchors = List.copyOf(Objects.requireNonNull(anchors, "anchors"));
        List<DtcBiomeRole> roles = DtcBiomeRole.ordered();
        // With five roles, a layout needs exactly five anchors, and index i must hold the anchor
        // for role i.
        if (anchors.size() != roles.size()) {
            throw new IllegalArgumentException("Capital layout must contain exactly one anchor for every biome role");
        }
        Set<CapitalAnchor> uniqueAnchors = new HashSet<>();
        Set<ResourceLocation> uniqueIds = new HashSet<>();
        Set<HorizontalPosition> uniquePositions = new HashSet<>();
        for (int index = 0; index < roles.size(); index++) {
            CapitalAnchor anchor = Objects.requireNonNull(anchors.get(index), "anchor[" + index + "]");
            DtcBiomeRole expectedRole = roles.get(index);
            if (anchor.role() != expectedRole) {
                throw new IllegalArgumentException("Capital anchors must use canonical biome-role order; expected="
                        + expectedRole + ", actual=" + anchor.role() + ", index=" + index);
            }
            // Only the two horizontal coordinates form the key, so two anchors in the same column
            // at different heights count as duplicates.
            HorizontalPosition position = new HorizontalPosition(anchor.position().m_123341_(), anchor.position().m_123343_());
            // Evaluation stops at the first duplicate found, and all three cases share one
            // message.
            if (!uniqueAnchors.add(anchor) || !uniqueIds.add(anchor.id()) || !uniquePositions.add(position)) {
                throw new IllegalArgumentException("Capital anchors, IDs and horizontal positions must be unique");
            }
            // Each anchor is compared with every earlier one, so five anchors give ten pairs.
            for (int previous = 0; previous < index; previous++) {
                CapitalAnchor earlier = anchors.get(previous);
                long deltaX = (long) anchor.position().m_123341_() - earlier.position().m_123341_();
                long deltaZ = (long) anchor.position().m_123343_() - earlier.position().m_123343_();
                // Comparing squares avoids a square root. Anchors at (0, 0) and (1000, 1000) give
                // 2,000,000, which is below 1,536² = 2,359,296, so they are rejected. Anchors at
                // (0, 0) and (1536, 0) give exactly the minimum and pass, because the test is
                // strict. The Exact methods throw ArithmeticException on overflow instead of
                // wrapping.
                long squaredDistance = Math.addExact(Math.multiplyExact(deltaX, deltaX),
                        Math.multiplyExact(deltaZ, deltaZ));
                long minimumSquaredDistance = Math.multiplyExact(
                        (long) MINIMUM_HORIZONTAL_SEPARATION,
                        MINIMUM_HORIZONTAL_SEPARATION);
                if (squaredDistance < minimumSquaredDistance) {
                    throw new IllegalArgumentException("Capital anchors must be at least "
                            + MINIMUM_HORIZONTAL_SEPARATION + " horizontal blocks apart");
                }
            }
        }
    }

    public CapitalLayout(long worldSeed, String catalogRootSha256, List<CapitalAnchor> anchors) {
        this(PLANNER_REVISION, worldSeed, catalogRootSha256, anchors);
    }

    private record HorizontalPosition(int x, int z) {
    }

    /**
     * Public so other code can apply the same rule. matches() must cover the whole string, so
     * uppercase hex, 63 characters or a trailing space all fail. A valid input is returned
     * unchanged.
     */
    public static String requireCatalogRootSha256(String catalogRootSha256) {
        Objects.requireNonNull(catalogRootSha256, "catalogRootSha256");
        if (!SHA256.matcher(catalogRootSha256).matches()) {
            throw new IllegalArgumentException("Catalog root must be a lowercase SHA-256 digest");
        }
        return catalogRootSha256;
    }
}
