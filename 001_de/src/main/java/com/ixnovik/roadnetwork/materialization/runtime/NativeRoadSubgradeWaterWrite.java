/*
 * Accepts an observed cell as the source for a subgrade water write only when the evidence shows a
 * fully known, unprotected cell of still source water. It then resolves the runtime water block at
 * level 0 through exactWater, which checks the resolved state again.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class NativeRoadSubgradeWaterWrite {

    private NativeRoadSubgradeWaterWrite() {
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(
            PhysicalEvidenceObservation observation, Collection<PhysicalEvidencePurpose> purposes
    ) {
        // Requires exactly two purposes, and they must be WRITE_STATE and WRITE_PROTECTION. The
        // size check rejects extras and repeats, so [WRITE_STATE, WRITE_PROTECTION, WRITE_STATE]
        // fails here.
        if (observation == null || purposes == null || purposes.size() != 2
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        String fluidState = observation.exactState().fluidState();
        // The cell must be AIR substrate with WATER fluid and no collision, and its block-state
        // string must be exactly the level-0 form. The fluid-state string may name still or
        // flowing water, with or without bracketed properties.
        if (!facts.completelyKnown()
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.AIR
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.WATER
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:water[level=0]".equals(observation.exactState().blockState())
                || !(fluidState.equals("minecraft:water") || fluidState.startsWith("minecraft:water[")
                || fluidState.equals("minecraft:flowing_water")
                || fluidState.startsWith("minecraft:flowing_water["))) {
            return Optional.empty();
        }
        // The level is always "0", matching the block-state string accepted above.
        return exactWater("0");
    }

    /**
     * The exact water block of that level. The resolved state must be f_49990_, not m_155947_,
     * with a fluid that is not m_76178_ and an m_83281_ shape at f_121853_. Exceptions reject the
     * source.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactWater(String level) {
        // The level string is passed straight through as the "level" property value; a failed
        // lookup yields an empty Optional.
        return NativeEvidenceExactRuntimeStateResolver
                .lookupExact("minecraft:water", Map.of("level", level))
                .filter(exact -> {
                    try {
                        BlockState state = exact.state();
                        return state.m_60734_() == Blocks.f_49990_
                                && !state.m_155947_() && !state.m_60819_().m_76178_()
                                && state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)
                                .m_83281_();
                    } catch (RuntimeException ignored) {
                        return false;
                    }
                });
    }
}
