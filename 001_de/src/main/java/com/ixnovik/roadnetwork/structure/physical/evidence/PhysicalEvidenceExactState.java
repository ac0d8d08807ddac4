/*
 * Holds an observed cell's block state and fluid state as text and hashes them; the constructor
 * refuses null or empty text but does not parse it.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * The exact state of one observed cell as canonical text: the block state and the fluid state,
 * each {@code namespace:path} with its properties in key order, e.g.
 * {@code minecraft:water[level=0]} and {@code minecraft:empty}.
 */
public record PhysicalEvidenceExactState(String blockState, String fluidState) {
    public PhysicalEvidenceExactState {
        Objects.requireNonNull(blockState, "blockState");
        Objects.requireNonNull(fluidState, "fluidState");
        if (blockState.isEmpty() || fluidState.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_EXACT_STATE");
        }
    }

    /**
     * The block state goes in before the fluid state, so swapping the two texts changes the root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-evidence-exact-state:v1")
                .put(blockState).put(fluidState).finish();
    }
}
