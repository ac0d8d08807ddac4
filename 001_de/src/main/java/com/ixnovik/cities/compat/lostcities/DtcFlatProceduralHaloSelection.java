/*
 * Finds, for one chunk, the single capital whose border contract lists that chunk among its
 * exterior chunks. It returns the capital id, contract root, world seed, ground level, blend width
 * and that chunk's rows. Capitals without a border contract are skipped, and a second claim on the
 * same chunk throws.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;

import java.util.Objects;
import java.util.Optional;

/**
 * Selects the procedural exterior halo of a flat capital for one chunk: the chunk is part of the
 * exterior blend band that the capital's border contract derives (no ownership index needed).
 * The selection is the policy identity of the exterior-halo write scope, so two selections of the
 * same chunk under the same contract are equal.
 */
final class DtcFlatProceduralHaloSelection {
    private DtcFlatProceduralHaloSelection() {
    }

    /** The capital whose border band covers the chunk, with the rows of that chunk. */
    record Selected(String capitalId, String borderContractRootSha256, long worldSeed, int cityGroundY,
            int maxBlendWidthBlocks, FlatCapitalBorderContract.ChunkRows rows) {
        /**
         * The id, root and rows must be non-null; the numeric fields are not range-checked here.
         */
        Selected {
            Objects.requireNonNull(capitalId, "capital id");
            Objects.requireNonNull(borderContractRootSha256, "border contract root");
            Objects.requireNonNull(rows, "halo chunk rows");
        }

        int chunkX() {
            return rows.chunkX();
        }

        int chunkZ() {
            return rows.chunkZ();
        }
    }

    /**
     * The halo selection of a chunk, or empty when no flat capital's border band reaches it. A
     * chunk claimed by two capitals has no single owner and fails closed.
     */
    static Optional<Selected> select(CitySurfaceRuntime.Binding surface, int chunkX, int chunkZ) {
        Objects.requireNonNull(surface, "surface binding");
        CapitalSettlementLayout layout = surface.requireCapitalLayout();
        Selected selected = null;
        // All capitals and all their exterior chunks are scanned even after a match, so a second
        // claimant is always found. A rows entry repeated within one capital's list also counts as
        // a second claim.
        for (CapitalCity capital : layout.capitals()) {
            FlatCapitalBorderContract border = capital.borderContract().orElse(null);
            if (border == null) {
                continue;
            }
            // A contract whose capitalId differs from the capital that carries it throws instead
            // of being selected.
            if (!border.capitalId().equals(capital.id())) {
                throw new IllegalStateException("Flat border contract belongs to another capital: " + capital.id());
            }
            for (FlatCapitalBorderContract.ChunkRows rows : border.exteriorChunks()) {
                if (rows.chunkX() != chunkX || rows.chunkZ() != chunkZ) {
                    continue;
                }
                if (selected != null) {
                    throw new IllegalStateException("Flat exterior halo chunk " + chunkX + "," + chunkZ
                            + " is claimed by " + selected.capitalId() + " and " + capital.id());
                }
                selected = new Selected(capital.id(), border.rootSha256(), layout.worldSeed(), border.cityGroundY(),
                        border.maxBlendWidthBlocks(), rows);
            }
        }
        // The result is empty when no contract lists the chunk, including when no capital has a
        // contract at all.
        return Optional.ofNullable(selected);
    }
}
