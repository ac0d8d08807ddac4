/*
 * Accepts an excavation write over a cell that holds only water and returns the exact water state
 * for it. The checks run in order: the shared excavation test, then exactly the state and
 * protection purposes, then completely known facts showing an air substrate holding water with no
 * collision, block entity, protection or foreign structure. Next come the literal state strings,
 * and last the parsed level, which is handed to NativeRoadSubgradeWaterWrite.exactWater.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.Optional;

/**
 * Admits an excavation to air over a plain water cell (a water block, source or flowing, with
 * nothing else in it).
 */
final class NativeRoadExcavationWaterWrite {

    private NativeRoadExcavationWaterWrite() {
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(
            PreparedBlockWrite write,
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes
    ) {
        // Exactly the write demand, each purpose once, as for the subgrade water rule.
        if (!NativeRoadExcavationFallingWrite.isExcavation(write) || observation == null
                || purposes == null || purposes.size() != 2
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        String blockState = observation.exactState().blockState();
        String fluidState = observation.exactState().fluidState();
        // The abstract facts and the literal strings must both agree. The fluid string may be the
        // still or the flowing water id, with or without properties.
        if (!facts.completelyKnown()
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.AIR
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.WATER
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !blockState.startsWith("minecraft:water[level=") || !blockState.endsWith("]")
                || !(fluidState.equals("minecraft:water") || fluidState.startsWith("minecraft:water[")
                || fluidState.equals("minecraft:flowing_water")
                || fluidState.startsWith("minecraft:flowing_water["))) {
            return Optional.empty();
        }
        // Takes the text between the level= prefix and the closing bracket; for
        // minecraft:water[level=7] this is 7. A state with further properties after the level,
        // such as level=7,x=y, gives text that fails the digit check below.
        String level = blockState.substring("minecraft:water[level=".length(), blockState.length() - 1);
        // One or two digits, at most 15: 0 to 15 pass, 16 and 99 do not. The regex runs first, so
        // parseInt never sees non-digit text.
        if (!level.matches("[0-9]{1,2}") || Integer.parseInt(level) > 15) {
            return Optional.empty();
        }
        // The level text is passed on as validated, not the parsed number, so a value such as 07
        // reaches exactWater unchanged.
        return NativeRoadSubgradeWaterWrite.exactWater(level);
    }
}
