/*
 * Plans and produces the excavation patches that clear a bridge's clearance cells to air. The
 * private plan step gathers the written positions, observations and ownership cells by position,
 * then walks the clearance-only demand cells in a fixed coordinate order. It emits one EXCAVATE
 * patch per cell whose observed state is clearable, and it throws when such a cell is not
 * write-authorized or is already taken by a write. derive and deriveStaged differ only in which
 * positions count as taken. stagedPatches turns a Plan, or a resumed stage journal, into the
 * patches of the CLEARANCE stage after checking them against the live chunk. Every entry point
 * first requires that demand, evidence, ownership, work and authorization are bound to one
 * another.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Clears the space a bridge needs above and around its deck: demand cells whose only purpose is
 * BRIDGE_CLEARANCE and that hold a clearable obstacle (dynamic-tree leaves or branches, dry
 * pointed dripstone, natural dry full-block terrain) are excavated to air. Cells of other kinds are
 * left as they are; whether they still leave the clearance free is the purpose gate's question.
 */
final class NativeBridgeClearanceExcavation {
    /** Natural terrain a clearance may cut. Falling terrain never: it would slide into the cut. */
    private static final Set<String> NATURAL_FULL_BLOCK_IDS = Set.of(
            "minecraft:stone", "minecraft:granite", "minecraft:diorite", "minecraft:andesite",
            "minecraft:deepslate", "minecraft:tuff", "minecraft:calcite", "minecraft:dirt",
            "minecraft:coarse_dirt", "minecraft:rooted_dirt", "minecraft:grass_block",
            "minecraft:podzol", "minecraft:mycelium", "minecraft:moss_block", "minecraft:clay",
            "minecraft:terracotta", "minecraft:sandstone", "minecraft:red_sandstone",
            "minecraft:packed_ice", "minecraft:snow_block", "minecraft:dripstone_block");

    /** The clearance patches in address order and the cells they clear. */
    record Plan(List<CurrentChunkWriteTransaction.Patch> patches, Set<BlockPos> clearedCells) {
        /**
         * The compact constructor copies both collections and rejects a plan whose patch count
         * differs from the cleared-set size, or whose patch lies outside the cleared set.
         */
        Plan {
            patches = List.copyOf(Objects.requireNonNull(patches, "patches"));
            clearedCells = Set.copyOf(Objects.requireNonNull(clearedCells, "clearedCells"));
            if (patches.size() != clearedCells.size()) {
                throw new IllegalArgumentException("INCONSISTENT_BRIDGE_CLEARANCE_PLAN");
            }
            for (CurrentChunkWriteTransaction.Patch patch : patches) {
                if (!clearedCells.contains(new BlockPos(patch.x(), patch.y(), patch.z()))) {
                    throw new IllegalArgumentException("INCONSISTENT_BRIDGE_CLEARANCE_PLAN");
                }
            }
        }
    }

    private NativeBridgeClearanceExcavation() {
    }

    /**
     * Ordinary slices: clearance patches beside the already adapted writes. A clearance cell that a
     * write or an adapted patch already takes is refused.
     */
    static Plan derive(ReopenedNativeCurrentChunkDemand demand, ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership, PreparedChunkWorkPackage work,
            AuthorizedChunkWork authorization, List<? extends CurrentChunkWriteTransaction.Patch> adaptedPatches) {
        // Positions already taken by adapted patches seed the conflict set; plan then adds the
        // slice's own writes to it.
        Objects.requireNonNull(adaptedPatches, "adaptedPatches");
        Set<BlockPos> taken = new HashSet<>();
        for (CurrentChunkWriteTransaction.Patch patch : adaptedPatches) {
            taken.add(new BlockPos(patch.x(), patch.y(), patch.z()));
        }
        return plan(demand, evidence, ownership, work, authorization, taken);
    }

    /** Staged (bridge-bank) slices: clearance is its own stage, derived before any stage runs. */
    static Plan deriveStaged(ReopenedNativeCurrentChunkDemand demand, ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership, PreparedChunkWorkPackage work,
            AuthorizedChunkWork authorization) {
        // A staged slice has no adapted patches yet, so only the slice writes can conflict with a
        // clearance cell.
        return plan(demand, evidence, ownership, work, authorization, Set.of());
    }

    /**
     * The patches of the CLEARANCE stage. A fresh stage takes the planned patches after checking
     * each still reads its expected state. A resumed stage is rebuilt from its journal: every
     * journaled cell must target air and be clearance-only, and is cleared from what it holds now
     * (a cell already air is a no-op).
     */
    static List<CurrentChunkWriteTransaction.Patch> stagedPatches(Plan plan,
            BridgeBankStageJournal.Intent intent, ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence, CurrentChunkOwnershipEvidenceGate.Result ownership,
            PreparedChunkWorkPackage work, AuthorizedChunkWork authorization,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> port) {
        // The plan and port are checked here because the journal path below does not go through
        // plan and its binding check.
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(port, "port");
        requireBound(demand, evidence, ownership, work, authorization);
        // Every clearance patch targets this default state, the one the code names air.
        BlockState air = Blocks.f_50016_.m_49966_();
        // A null intent means a fresh stage. The planned patches are reused unchanged once every
        // cell still reads its planned source, and a single changed cell aborts the whole stage.
        if (intent == null) {
            for (CurrentChunkWriteTransaction.Patch patch : plan.patches()) {
                if (!patch.expected().equals(port.read(patch.x(), patch.y(), patch.z()))) {
                    throw new IllegalStateException("STALE_BRIDGE_CLEARANCE_SOURCE");
                }
            }
            return plan.patches();
        }
        // On resume each journal entry must be a clearance-only demand cell, appear once, and have
        // the same target root hash as air; any mismatch means the journal does not belong to this
        // demand.
        Set<BlockPos> clearanceOnly = clearanceOnlyCells(demand);
        String airRoot = BridgeBankStageJournal.stateRoot(air);
        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (var entry : intent.entries()) {
            BlockPos position = new BlockPos(entry.x(), entry.y(), entry.z());
            if (!clearanceOnly.contains(position) || !seen.add(position)
                    || !airRoot.equals(entry.targetRootSha256())) {
                throw new IllegalStateException("MISBOUND_BRIDGE_CLEARANCE_JOURNAL");
            }
            // The live state must be air or still clearable. The patch is rebuilt from the live
            // state, so a cell cleared before the interruption becomes an air-to-air patch.
            BlockState live = port.read(entry.x(), entry.y(), entry.z());
            if (!live.m_60795_() && !clearable(live)) {
                throw new IllegalStateException("BRIDGE_CLEARANCE_CELL_CHANGED");
            }
            patches.add(new CurrentChunkWriteTransaction.Patch<>(work.slice().dimension(),
                    entry.x(), entry.y(), entry.z(), WritePhase.EXCAVATE, live, air));
        }
        // The patches are handed to the adapter's raw form, the same form plan produces for a
        // fresh stage.
        return AuthorizedCurrentChunkPatchAdapter.raw(patches);
    }

    /**
     * Natural, dry, full-cube terrain without block entity: one of the known natural ids, not a
     * falling block, with a full collision cube. Any failure reads as false.
     */
    static boolean dryNaturalFullBlock(BlockState state) {
        // A null state is treated as not natural terrain rather than failing.
        if (state == null) {
            return false;
        }
        try {
            // The registry id must be in the natural id set; the state must pass the state checks
            // it shares with clearable, must not be a FallingBlock, and must pass the final cube
            // check at the origin of an empty getter.
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            return id != null && NATURAL_FULL_BLOCK_IDS.contains(id.toString())
                    && !state.m_60795_()
                    && !state.m_155947_()
                    && state.m_60819_().m_76178_()
                    && !(state.m_60734_() instanceof FallingBlock)
                    && state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static Plan plan(ReopenedNativeCurrentChunkDemand demand, ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership, PreparedChunkWorkPackage work,
            AuthorizedChunkWork authorization, Set<BlockPos> taken) {
        requireBound(demand, evidence, ownership, work, authorization);
        // The conflict set holds the taken positions plus every slice write position.
        Set<BlockPos> writes = new HashSet<>(taken);
        for (PreparedBlockWrite write : work.slice().writes()) {
            writes.add(new BlockPos(write.x(), write.y(), write.z()));
        }
        // Observations are indexed by position, so a later observation at the same position
        // replaces an earlier one.
        Map<BlockPos, PhysicalEvidenceObservation> observations = new HashMap<>();
        for (PhysicalEvidenceObservation observation : evidence.observations()) {
            observations.put(new BlockPos(observation.x(), observation.y(), observation.z()), observation);
        }
        Map<BlockPos, CurrentChunkOwnershipEvidenceGate.Cell> cells = new HashMap<>();
        for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
            cells.put(new BlockPos(cell.x(), cell.y(), cell.z()), cell);
        }
        // The coordinates are sorted in the order they are passed to each patch, so the patch list
        // does not depend on set iteration order.
        List<BlockPos> ordered = new ArrayList<>(clearanceOnlyCells(demand));
        ordered.sort(Comparator.comparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123342_)
                .thenComparingInt(BlockPos::m_123343_));
        BlockState air = Blocks.f_50016_.m_49966_();
        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches = new ArrayList<>();
        Set<BlockPos> cleared = new HashSet<>();
        for (BlockPos position : ordered) {
            PhysicalEvidenceObservation observation = observations.get(position);
            CurrentChunkOwnershipEvidenceGate.Cell owner = cells.get(position);
            // Every clearance-only cell must have both an observation and an ownership cell, even
            // one that will hold nothing to clear.
            if (observation == null || owner == null) {
                throw new IllegalStateException("UNOBSERVED_BRIDGE_CLEARANCE_CELL");
            }
            // A cell without a clearable source, such as air, fluid or a block entity, is skipped
            // and not cleared; the purpose gate later decides whether it is free enough.
            BlockState source = clearableSource(observation).orElse(null);
            if (source == null) {
                continue;
            }
            // A cell to clear must be the road's to write, and no write may take it as well.
            if (!owner.worldWriteAuthorized() || writes.contains(position)) {
                throw new IllegalStateException("BRIDGE_CLEARANCE_CELL_NOT_CLEARABLE:"
                        + position.m_123341_() + "," + position.m_123342_() + "," + position.m_123343_());
            }
            // The patch takes the exact observed state as its expected source, so stagedPatches
            // can detect a cell that changed after planning.
            patches.add(new CurrentChunkWriteTransaction.Patch<>(work.slice().dimension(),
                    position.m_123341_(), position.m_123342_(), position.m_123343_(),
                    WritePhase.EXCAVATE, source, air));
            cleared.add(position);
        }
        // The Plan constructor re-checks that each patch position appears in the cleared set.
        return new Plan(AuthorizedCurrentChunkPatchAdapter.raw(patches), cleared);
    }

    /** The exact observed obstacle when the cell is dry, free and holds a clearable kind. */
    private static java.util.Optional<BlockState> clearableSource(PhysicalEvidenceObservation observation) {
        // Unlike the fern check, this one does not require completely known facts or the absence
        // of collision, because the obstacles it clears may themselves collide.
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())) {
            return java.util.Optional.empty();
        }
        // The observed state string must parse to an exact canonical state before its kind is
        // tested.
        return AuthorizedCurrentChunkPatchAdapter.exactCanonical(observation.exactState().blockState())
                .map(AuthorizedCurrentChunkPatchAdapter.ExactState::state)
                .filter(NativeBridgeClearanceExcavation::clearable);
    }

    /** The kinds a clearance removes; the audit captures the same kinds before load. */
    private static boolean clearable(BlockState state) {
        try {
            // The same three state checks as dryNaturalFullBlock reject first, before any id or
            // class is looked at.
            if (state.m_155947_() || !state.m_60819_().m_76178_() || state.m_60795_()) {
                return false;
            }
            ResourceLocation registryId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            // A missing registry id becomes the empty string, so both dynamic-tree tests fail and
            // only the identity and natural-terrain checks can accept the block.
            String id = registryId == null ? "" : registryId.toString();
            String blockClass = state.m_60734_().getClass().getName();
            // A dynamic-tree block must match by id shape and by the package of its block class;
            // an id such as "dynamictrees:oak_leaves" on a block class from another package is
            // refused.
            boolean leaves = id.startsWith("dynamictrees:") && id.endsWith("_leaves")
                    && blockClass.startsWith("com.dtteam.dynamictrees.block.leaves.");
            boolean branch = id.startsWith("dynamictrees:") && id.endsWith("_branch")
                    && blockClass.startsWith("com.dtteam.dynamictrees.block.branch.");
            return leaves || branch || state.m_60734_() == Blocks.f_152588_ || dryNaturalFullBlock(state);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Demand cells whose purposes are exactly BRIDGE_CLEARANCE. */
    private static Set<BlockPos> clearanceOnlyCells(ReopenedNativeCurrentChunkDemand demand) {
        Set<BlockPos> result = new HashSet<>();
        for (CompleteNativeEvidenceDemand.Cell cell : demand.cells()) {
            // Purposes are compared as a list, so a cell listing BRIDGE_CLEARANCE together with
            // any other purpose is not clearance-only.
            if (cell.purposes().equals(List.of(PhysicalEvidencePurpose.BRIDGE_CLEARANCE))) {
                result.add(new BlockPos(cell.x(), cell.y(), cell.z()));
            }
        }
        return result;
    }

    /** Demand, evidence, ownership and work must all be bound to one another. */
    private static void requireBound(ReopenedNativeCurrentChunkDemand demand, ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership, PreparedChunkWorkPackage work,
            AuthorizedChunkWork authorization) {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(evidence, "evidence");
        Objects.requireNonNull(ownership, "ownership");
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(authorization, "authorization");
        // The evidence must have been issued for this demand, and the ownership for this evidence,
        // work and authorization. The demand's chunk and dimension must equal the slice's.
        if (!evidence.issuedFor(demand) || !ownership.issuedFor(evidence, work, authorization)
                || !demand.chunk().equals(work.slice().chunk())
                || !demand.dimension().equals(work.slice().dimension())) {
            throw new IllegalArgumentException("MISBOUND_BRIDGE_CLEARANCE_EVIDENCE");
        }
    }
}
