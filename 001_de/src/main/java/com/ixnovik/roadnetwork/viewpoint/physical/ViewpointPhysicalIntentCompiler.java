/*
 * Groups structure claims by position, in RoadPosition canonical order, and issues one cell intent
 * per position using the private ISSUER. A cell with one claim passes straight through. A cell
 * with two claims goes through ViewpointAccessTransitionProof.resolve, and its effective claims
 * plus the resolution form the intent. Any other count, or a failed resolution, throws, so the
 * caller gets either every intent of the unit or none.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Compiles the structure claims of one viewpoint unit into one intent per cell. A cell with one
 * claim takes it as is; a cell with two needs an accepted transition between them; more than two,
 * or two that conflict, reject the whole unit.
 */
public final class ViewpointPhysicalIntentCompiler {
    /** The only issuer of cell intents. */
    static final class CellIssueProof implements ViewpointPhysicalCellIntent.IssueProof {
        /**
         * The private constructor keeps ISSUER the only instance.
         */
        private CellIssueProof() {}
    }

    private static final CellIssueProof ISSUER = new CellIssueProof();

    private ViewpointPhysicalIntentCompiler() {}

    /** Intents of every claimed cell, in canonical order. */
    public static List<ViewpointPhysicalCellIntent> compile(String structurePlanRootSha256, String unitRootSha256,
            List<ViewpointAccessStructureClaim> claims) {
        Objects.requireNonNull(claims, "claims");
        TreeMap<RoadPosition, List<ViewpointAccessStructureClaim>> byCell = new TreeMap<>(RoadPosition.CANONICAL_ORDER);
        // Equal claims at the same cell are rejected rather than merged; equal claims can only
        // collide within one position's list.
        for (ViewpointAccessStructureClaim claim : List.copyOf(claims)) {
            List<ViewpointAccessStructureClaim> cell = byCell.computeIfAbsent(claim.position(), position -> new ArrayList<>());
            if (cell.contains(claim)) {
                throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_STRUCTURE_CLAIM");
            }
            cell.add(claim);
        }
        List<ViewpointPhysicalCellIntent> intents = new ArrayList<>(byCell.size());
        for (Map.Entry<RoadPosition, List<ViewpointAccessStructureClaim>> cell : byCell.entrySet()) {
            List<ViewpointAccessStructureClaim> cellClaims = cell.getValue();
            if (cellClaims.size() == 1) {
                intents.add(ViewpointPhysicalCellIntent.issue(ISSUER, structurePlanRootSha256, unitRootSha256,
                        cellClaims, Optional.empty()));
                continue;
            }
            // The single-claim case has already continued, so sizes here are 2 or more, and 3 or
            // more fail.
            if (cellClaims.size() > 2) {
                throw new IllegalArgumentException("TOO_MANY_VIEWPOINT_CLAIMS_ON_CELL");
            }
            // The two claims reach resolve in the order they appeared in the input.
            ViewpointAccessTransitionProof.Resolution resolution = ViewpointAccessTransitionProof
                    .resolve(cellClaims.get(0), cellClaims.get(1))
                    .orElseThrow(() -> new IllegalArgumentException("CONFLICTING_VIEWPOINT_CLAIMS"));
            intents.add(ViewpointPhysicalCellIntent.issue(ISSUER, structurePlanRootSha256, unitRootSha256,
                    resolution.effectiveClaims(), Optional.of(resolution)));
        }
        // Sorted again by the intent order, which need not match the cell order used while
        // grouping.
        intents.sort(ViewpointPhysicalCellIntent.CANONICAL_ORDER);
        return List.copyOf(intents);
    }
}
