/*
 * Collects every rejection reason that applies to one component's evidence, then derives the class
 * from that set. No reason means scenic water, any ocean reason means ocean-like water, and
 * anything else means blocking water. All reasons are reported, not just the first, so a caller
 * sees each check that failed.
 */
package de.quavero.settlements.runtime.worldgen.v3.water;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides from the evidence of one walked surface-water component whether a city may treat it as
 * scenic water (a pond or a narrow river that can be bridged) or must avoid it.
 */
public final class WaterComponentClassifier {
    /** A scenic component has at most this many water columns. */
    public static final int SCENIC_MAXIMUM_COLUMNS = 1_024;
    /** A scenic component is at most this wide across its narrower span. */
    public static final int SCENIC_MAXIMUM_CROSS_WIDTH = 32;
    /** Past both limits an unfinished walk already proves ocean-like water. */
    public static final int OCEAN_LIKE_MINIMUM_COLUMNS = 64 * 64;
    /**
     * Paired with the column limit above, and both limits must be strictly exceeded: a component
     * exactly 96 wide never counts as ocean-like by size.
     */
    public static final int OCEAN_LIKE_MINIMUM_CROSS_WIDTH = 96;

    private WaterComponentClassifier() {
    }

    public static ComponentDecision classifyComponentEvidence(ComponentEvidence evidence) {
        if (evidence == null) {
            throw new IllegalArgumentException("water component evidence is required");
        }
        List<ComponentRejectReason> reasons = new ArrayList<>();
        // Evidence for several components or for no column at all is malformed, and it still runs
        // through every other check.
        if (evidence.componentCount() != 1 || evidence.columnCount() < 1) {
            reasons.add(ComponentRejectReason.MALFORMED_EVIDENCE);
        }
        if (evidence.oceanBiome()) {
            reasons.add(ComponentRejectReason.OCEAN_BIOME_EVIDENCE);
        }
        // Size and width must both be exceeded. 5000 columns at width 100 is ocean-like; 5000
        // columns at width 40 is not, though it still fails both scenic limits.
        if (evidence.columnCount() > OCEAN_LIKE_MINIMUM_COLUMNS
                && evidence.conservativeMaximumCrossWidth() > OCEAN_LIKE_MINIMUM_CROSS_WIDTH) {
            reasons.add(ComponentRejectReason.PROVEN_OCEAN_LIKE_SIZE_AND_WIDTH);
        }
        // An unfinished walk is excused here only when ocean-biome water was seen, because that
        // reason alone already classifies the component as ocean-like.
        if (!evidence.complete() && !evidence.oceanBiome()) {
            reasons.add(ComponentRejectReason.COMPONENT_EVIDENCE_INCOMPLETE);
        }
        if (evidence.columnCount() > SCENIC_MAXIMUM_COLUMNS) {
            reasons.add(ComponentRejectReason.SCENIC_COLUMN_LIMIT_EXCEEDED);
        }
        // The limits are inclusive: a finished walk of exactly 1024 columns and width 32, with no
        // ocean biome, is scenic.
        if (evidence.conservativeMaximumCrossWidth() > SCENIC_MAXIMUM_CROSS_WIDTH) {
            reasons.add(ComponentRejectReason.SCENIC_CROSS_WIDTH_NOT_PROVEN);
        }
        WaterComponentClass classification;
        // Ocean reasons outrank the others, so ocean-biome evidence over 2000 columns classifies
        // as ocean-like, not as blocking.
        if (reasons.isEmpty()) {
            classification = WaterComponentClass.SCENIC_WATER;
        } else if (reasons.contains(ComponentRejectReason.OCEAN_BIOME_EVIDENCE)
                || reasons.contains(ComponentRejectReason.PROVEN_OCEAN_LIKE_SIZE_AND_WIDTH)) {
            classification = WaterComponentClass.OCEAN_LIKE_WATER;
        } else {
            classification = WaterComponentClass.BLOCKING_WATER;
        }
        return new ComponentDecision(classification, reasons);
    }

    public enum WaterComponentClass {
        SCENIC_WATER,
        BLOCKING_WATER,
        OCEAN_LIKE_WATER
    }

    public enum ComponentRejectReason {
        MALFORMED_EVIDENCE,
        OCEAN_BIOME_EVIDENCE,
        PROVEN_OCEAN_LIKE_SIZE_AND_WIDTH,
        COMPONENT_EVIDENCE_INCOMPLETE,
        SCENIC_COLUMN_LIMIT_EXCEEDED,
        SCENIC_CROSS_WIDTH_NOT_PROVEN
    }

    /**
     * What one walk saw: its water columns, the number of connected components walked (one), the
     * narrower span of its bounds, whether the walk finished, and whether ocean-biome water was met.
     */
    public record ComponentEvidence(
            int columnCount,
            int componentCount,
            int conservativeMaximumCrossWidth,
            boolean complete,
            boolean oceanBiome) {
    }

    public record ComponentDecision(WaterComponentClass classification, List<ComponentRejectReason> rejectReasons) {
        public ComponentDecision {
            // Copies the reasons, so the decision stays unchanged if the caller later edits its
            // list; List.copyOf also rejects a null list or element.
            rejectReasons = List.copyOf(rejectReasons);
        }
    }
}
