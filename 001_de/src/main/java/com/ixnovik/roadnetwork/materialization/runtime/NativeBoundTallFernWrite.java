/*
 * Decides which large-fern halves a slice may replace, and admits them only as complete pairs.
 * boundSources first collects the positions the slice writes. It then keeps only observations at
 * those positions that are demanded for their state. Each kept fern half is checked against its
 * cell facts and against a resolved runtime state. Finally a lower half survives only together
 * with the accepted upper half at the position the code names above it. allowedAtWrite is a
 * separate test on one write's purposes, and it hands the foundation and prop cases to
 * NativeConstructionVegetationWrite.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A large fern is two blocks tall, and replacing one half breaks the other. Its halves are admitted
 * as sources only as a bound pair: both halves observed in this chunk, dry and free, directly above
 * one another, and both cells written by the slice.
 */
final class NativeBoundTallFernWrite {

    /**
     * The registry id both halves must carry; it is matched against the observed state string and
     * against the resolved block's id.
     */
    private static final String LARGE_FERN = "minecraft:large_fern";

    private NativeBoundTallFernWrite() {
    }

    /**
     * The exact sources of every bound large-fern half, by position. Each half must be a slice
     * write demanded for its state; a half at a construction prop position must carry a prop-only
     * demand. Unpaired or doubtful halves are left out. The map is immutable.
     */
    static Map<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> boundSources(
            List<PreparedBlockWrite> writes,
            List<PhysicalEvidenceObservation> observations,
            Map<BlockPos, List<PhysicalEvidencePurpose>> boundPurposes,
            Set<BlockPos> constructionPropWrites) {
        // Any missing input yields no sources at all rather than a partial map, so every half is
        // then treated as not bound.
        if (writes == null || observations == null || boundPurposes == null || constructionPropWrites == null) {
            return Map.of();
        }
        // A half counts only if the slice itself writes its cell; an observed fern outside the
        // writes is never a source.
        Set<BlockPos> written = new HashSet<>();
        for (PreparedBlockWrite write : writes) {
            written.add(new BlockPos(write.x(), write.y(), write.z()));
        }
        // Halves are gathered separately by kind so the pairing pass below can look up an upper
        // half by position.
        Map<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> lower = new HashMap<>();
        Map<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> upper = new HashMap<>();
        for (PhysicalEvidenceObservation observation : observations) {
            if (observation == null) continue;
            BlockPos position = new BlockPos(observation.x(), observation.y(), observation.z());
            // An observation is skipped unless its cell is written and demandedAt accepts its
            // purposes.
            if (!written.contains(position) || !demandedAt(position, boundPurposes, constructionPropWrites)) {
                continue;
            }
            String state = observation.exactState().blockState();
            // The state string is compared exactly, so a state with any other property set or
            // spelling matches neither branch and is dropped.
            if (state.equals(LARGE_FERN + "[half=lower]")) {
                exactHalf(observation, "lower").ifPresent(exact -> lower.put(position, exact));
            } else if (state.equals(LARGE_FERN + "[half=upper]")) {
                exactHalf(observation, "upper").ifPresent(exact -> upper.put(position, exact));
            }
        }
        // Only lower halves are walked, so an upper half with no accepted lower half beneath it
        // never reaches the result; a lower half whose above cell holds no accepted upper is
        // dropped too.
        Map<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> result = new HashMap<>();
        for (Map.Entry<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> entry : lower.entrySet()) {
            BlockPos above = entry.getKey().m_7494_();
            AuthorizedCurrentChunkPatchAdapter.ExactState top = upper.get(above);
            if (top != null) {
                result.put(entry.getKey(), entry.getValue());
                result.put(above, top);
            }
        }
        // The pairs are copied into an immutable map; an empty result is returned as an empty
        // immutable map.
        return Map.copyOf(result);
    }

    /**
     * Whether a bound half may be taken by this write's demand: a plain write demand (state and at
     * most protection), or a foundation or prop demand at a foundation or prop target.
     */
    static boolean allowedAtWrite(Collection<PhysicalEvidencePurpose> purposes,
            boolean foundationTarget, boolean propTarget) {
        // Without a WRITE_STATE demand no half may be taken, whatever the targets say.
        if (purposes == null || !purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)) {
            return false;
        }
        // For example, [WRITE_STATE, WRITE_PROTECTION] passes here. [WRITE_STATE, PIER_COLUMN]
        // passes only when foundationTarget is true, and [WRITE_STATE, BRIDGE_CLEARANCE] only when
        // propTarget is true, because && binds tighter than || and each flag gates only its own
        // delegate.
        boolean writeOnly = purposes.stream().allMatch(purpose -> purpose == PhysicalEvidencePurpose.WRITE_STATE
                || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION);
        return writeOnly
                || foundationTarget && NativeConstructionVegetationWrite.demandedOnlyForFoundationWrite(purposes)
                || propTarget && NativeConstructionVegetationWrite.demandedOnlyForPropWrite(purposes);
    }

    private static boolean demandedAt(BlockPos position, Map<BlockPos, List<PhysicalEvidencePurpose>> boundPurposes,
            Set<BlockPos> constructionPropWrites) {
        // A position with no demand entry, or one not demanded for its state, is never a source.
        List<PhysicalEvidencePurpose> purposes = boundPurposes.get(position);
        if (purposes == null || !purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)) {
            return false;
        }
        // Away from construction props a WRITE_STATE demand is enough. At a prop position the
        // demand must also stay within state, protection and clearance.
        return !constructionPropWrites.contains(position)
                || NativeConstructionVegetationWrite.demandedOnlyForPropWrite(purposes);
    }

    /** A dry, free, non-colliding half whose runtime state is exactly the large fern half. */
    private static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactHalf(
            PhysicalEvidenceObservation observation, String half) {
        PhysicalEvidenceCellFacts facts = observation.facts();
        // Every fact must be completely known, and the cell must be unsuitable substrate with no
        // collision, fluid, block entity, protection or foreign structure. The observed fluid
        // state must also read exactly "minecraft:empty".
        if (!facts.completelyKnown()
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())) {
            return Optional.empty();
        }
        // The resolver builds the expected half state, and the filter re-checks that the resolved
        // block's registry id is the large fern and that its further state checks pass; any
        // runtime exception counts as a rejection.
        return NativeEvidenceExactRuntimeStateResolver.lookupExact(LARGE_FERN, Map.of("half", half))
                .filter(exact -> {
                    try {
                        BlockState state = exact.state();
                        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
                        return id != null && LARGE_FERN.equals(id.toString())
                                && !state.m_60795_() && !state.m_155947_()
                                && state.m_60819_().m_76178_()
                                && state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_();
                    } catch (RuntimeException ignored) {
                        return false;
                    }
                });
    }
}
