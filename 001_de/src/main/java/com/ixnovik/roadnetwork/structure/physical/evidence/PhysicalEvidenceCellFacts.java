/*
 * Bundles the six classified facts of an observed cell, each an enum whose UNKNOWN value marks a
 * fact not established. completelyKnown tests all six, and rootSha256 hashes them in component
 * order.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * The classified facts of one observed cell: what it stands on (substrate), its fluid, its
 * collision shape, whether a block entity is there, whether it is protected and whether a foreign
 * structure reaches it. UNKNOWN means the fact was not established; writers act only on cells whose
 * facts are all known.
 */
public record PhysicalEvidenceCellFacts(
        Substrate substrate,
        Fluid fluid,
        Collision collision,
        Presence blockEntity,
        Protection protection,
        Presence foreignStructure) {

    /**
     * UNKNOWN is the first constant in each of these enums, and the constructor accepts it, so a
     * facts record may be partly or wholly unknown.
     */
    public enum Substrate { UNKNOWN, AIR, SOLID, BEARING, FALLING, UNSUITABLE }

    public enum Fluid { UNKNOWN, NONE, WATER, LAVA, OTHER }

    public enum Collision { UNKNOWN, NONE, FULL_CUBE, PARTIAL, DYNAMIC }

    public enum Presence { UNKNOWN, ABSENT, PRESENT }

    public enum Protection { UNKNOWN, NONE, PROTECTED }

    /**
     * Only nulls are refused; any combination of values, including all UNKNOWN, is accepted.
     */
    public PhysicalEvidenceCellFacts {
        Objects.requireNonNull(substrate, "substrate");
        Objects.requireNonNull(fluid, "fluid");
        Objects.requireNonNull(collision, "collision");
        Objects.requireNonNull(blockEntity, "blockEntity");
        Objects.requireNonNull(protection, "protection");
        Objects.requireNonNull(foreignStructure, "foreignStructure");
    }

    /** Whether no fact is UNKNOWN. */
    public boolean completelyKnown() {
        // A single UNKNOWN anywhere makes this false; known substrate, fluid, collision and
        // presences with protection UNKNOWN still fail.
        return substrate != Substrate.UNKNOWN && fluid != Fluid.UNKNOWN && collision != Collision.UNKNOWN
                && blockEntity != Presence.UNKNOWN && protection != Protection.UNKNOWN
                && foreignStructure != Presence.UNKNOWN;
    }

    public String rootSha256() {
        // Each enum is fed in the same order as the components, so reordering these calls would
        // change every root.
        return new CanonicalSha256("dtc-road-network:physical-evidence-cell-facts:v1")
                .put(substrate).put(fluid).put(collision).put(blockEntity).put(protection).put(foreignStructure)
                .finish();
    }
}
