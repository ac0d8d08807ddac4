/*
 * Static helpers for road subgrade writes over natural falling blocks. isFullBlockSupport picks
 * SUPPORT-phase FULL_BLOCK ROAD_SUBGRADE writes, and boundSupportWrites collects their positions
 * from a chunk package. exactDrySource and exactDryNaturalTerrain accept an observed cell only
 * when its evidence shows a fully known, dry, unprotected gravel, sand or red sand cube. They then
 * resolve the runtime state and check it again.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

final class NativeRoadSubgradeFallingWrite {

    /**
     * Compared for exact equality with the observation's block-state string, so a string that
     * carries bracketed properties is not accepted.
     */
    private static final Set<String> NATURAL_FALLING_IDS = Set.of(
            "minecraft:gravel",
            "minecraft:sand",
            "minecraft:red_sand"
    );

    private NativeRoadSubgradeFallingWrite() {
    }

    static boolean isFullBlockSupport(
            PreparedBlockWrite write
    ) {
        // Null-safe; phase, role and variant must all match.
        return write != null
                && write.phase() == WritePhase.SUPPORT
                && write.materialRole()
                == MaterialRole.ROAD_SUBGRADE
                && write.materialVariant()
                == MaterialVariant.FULL_BLOCK;
    }

    static Set<BlockPos> boundSupportWrites(
            PreparedChunkWorkPackage chunkPackage
    ) {
        // A null package yields an empty set rather than an exception.
        if (chunkPackage == null) {
            return Set.of();
        }
        Set<BlockPos> result =
                new HashSet<>();
        for (PreparedBlockWrite write
                : chunkPackage.slice().writes()) {
            if (isFullBlockSupport(write)) {
                result.add(new BlockPos(
                        write.x(), write.y(), write.z()
                ));
            }
        }
        // Duplicate positions collapse into one entry, and the returned set is immutable.
        return Set.copyOf(result);
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter
            .ExactState> exactDrySource(
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose>
                    purposes
    ) {
        // Purposes must include both WRITE_STATE and WRITE_PROTECTION and nothing else. Repeats
        // are allowed, so [WRITE_STATE, WRITE_PROTECTION, WRITE_STATE] passes; an empty collection
        // fails the contains checks.
        if (observation == null || purposes == null
                || !purposes.contains(
                PhysicalEvidencePurpose.WRITE_STATE
        )
                || !purposes.contains(
                PhysicalEvidencePurpose.WRITE_PROTECTION
        )
                || purposes.stream().anyMatch(purpose ->
                purpose != PhysicalEvidencePurpose.WRITE_STATE
                        && purpose
                        != PhysicalEvidencePurpose
                        .WRITE_PROTECTION)) {
            return Optional.empty();
        }
        return NativeRoadSubgradeFallingWrite
                .exactDryNaturalTerrain(observation);
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter
            .ExactState> exactDryNaturalTerrain(
            PhysicalEvidenceObservation observation
    ) {
        if (observation == null) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts =
                observation.facts();
        String baseState =
                observation.exactState()
                        .blockState();
        // Every fact must match exactly, and the fluid-state string must be exactly
        // "minecraft:empty".
        if (!facts.completelyKnown()
                || facts.substrate()
                != PhysicalEvidenceCellFacts.Substrate.FALLING
                || facts.collision()
                != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || facts.fluid()
                != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity()
                != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection()
                != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure()
                != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(
                observation.exactState()
                        .fluidState()
        )
                || !NATURAL_FALLING_IDS.contains(
                baseState
        )) {
            return Optional.empty();
        }
        // Resolves the base state with no properties. It is kept only if m_60734_ is a
        // FallingBlock, the state is not m_155947_, its fluid is m_76178_, and m_60838_ holds at
        // f_121853_ against EmptyBlockGetter.INSTANCE.
        return NativeEvidenceExactRuntimeStateResolver
                .lookupExact(baseState, Map.of())
                .filter(exact -> {
                    try {
                        BlockState state =
                                exact.state();
                        return state.m_60734_()
                                instanceof
                                FallingBlock
                                && !state
                                .m_155947_()
                                && state
                                .m_60819_()
                                .m_76178_()
                                && state
                                .m_60838_(
                                        EmptyBlockGetter
                                                .INSTANCE,
                                        BlockPos
                                                .f_121853_
                                );
                    } catch (RuntimeException ignored) {
                        // A runtime exception during these checks rejects the source, leaving an
                        // empty Optional.
                        return false;
                    }
                });
    }
}
