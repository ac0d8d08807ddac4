/*
 * Swaps a block for a lease and later puts the original back. Placing captures the current block
 * state as JSON, plus any block-entity data as an SNBT string, into a StoredBlockSnapshot keyed by
 * lease id. It persists that snapshot through SettlementIndexSavedData and only then sets the new
 * state. Restoring parses the snapshot, writes the state and block entity back, and deletes the
 * snapshot on success. Both paths must run on the server thread, and a lease id that already has a
 * snapshot is never snapshotted again.
 */
package de.quavero.settlements.runtime.mission;

import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a logical block lease and restores it through a lease id.
 */
public final class TemporaryBlockStateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemporaryBlockStateService.class);

    /** Requires a loaded position and server thread; repeats are accepted only for this lease and exact position. */
    public boolean place(ServerLevel level, BlockPos position, BlockState state, String leaseId) {
        return placeInternal(level, position, state, leaseId, false);
    }

    /** Like place, but also repairs the block of an existing lease at the same position. */
    boolean placeOrRepair(ServerLevel level, BlockPos position, BlockState state, String leaseId) {
        return placeInternal(level, position, state, leaseId, true);
    }

    private boolean placeInternal(ServerLevel level, BlockPos position, BlockState state, String leaseId, boolean repairAllowed) {
        requireServerThread(level);
        if (!level.m_46805_(position)) return false;
        SettlementIndexSavedData persistence = SettlementIndexSavedData.get(level.m_7654_());
        var prior = persistence.blockSnapshot(leaseId);
        if (prior.isPresent()) {
            // An existing lease keeps its first snapshot, so the stored original stays the block
            // from before the first placement, and a request for another position is rejected.
            return switch (existingLeaseAction(prior.get(), WorldPoint.of(level, position), level.m_8055_(position).equals(state))) {
                case ALREADY_APPLIED -> true;
                case REPAIR -> !repairAllowed || level.m_7731_(position, state, 3);
                case REJECT, ABSENT -> false;
            };
        }
        BlockState original = level.m_8055_(position);

        String stateJson = Port211.getOrThrow(BlockState.f_61039_.encodeStart(JsonOps.INSTANCE, original)).toString();
        BlockEntity entity = level.m_7702_(position);
        String blockEntityJson = entity == null ? "" : NbtUtils.m_178063_(entity.m_187480_());
        // The snapshot is stored before the block changes, and a failed store returns false with
        // the world untouched.
        if (!persistence.storeBlockSnapshot(new StoredBlockSnapshot(leaseId, WorldPoint.of(level, position), stateJson, blockEntityJson))) return false;
        if (level.m_7731_(position, state, 3)) return true;
        // The block could not be changed, so drop the snapshot again.
        persistence.removeBlockSnapshot(leaseId);
        return false;
    }

    enum ExistingLeaseAction { ABSENT, REJECT, ALREADY_APPLIED, REPAIR }

    /**
     * ABSENT only comes from a null prior. The same position with a current state equal to the
     * requested one means the lease is already applied, while the same position with another state
     * asks for a repair.
     */
    static ExistingLeaseAction existingLeaseAction(StoredBlockSnapshot prior, WorldPoint point, boolean inventedState) {
        if (prior == null) return ExistingLeaseAction.ABSENT;
        if (!prior.position().equals(point)) return ExistingLeaseAction.REJECT;
        return inventedState ? ExistingLeaseAction.ALREADY_APPLIED : ExistingLeaseAction.REPAIR;
    }

    public boolean restore(ServerLevel level, String leaseId) {
        requireServerThread(level);
        SettlementIndexSavedData persistence = SettlementIndexSavedData.get(level.m_7654_());
        StoredBlockSnapshot snapshot = persistence.blockSnapshot(leaseId).orElse(null);
        // A missing snapshot counts as restored, so restoring the same lease twice returns true
        // both times.
        if (snapshot == null) return true;
        // The snapshot must belong to this level's dimension; otherwise it stays stored and false
        // is returned.
        if (!snapshot.position().dimension().equals(level.m_46472_().m_135782_().toString())) return false;
        BlockPos position = snapshot.position().blockPos();
        if (!level.m_46805_(position)) return false;
        try {
            BlockState state = Port211.getOrThrow(BlockState.f_61039_.parse(
                    JsonOps.INSTANCE, JsonParser.parseString(snapshot.blockStateJson())));
            // A failed set is accepted when the block already holds the stored state, which lets a
            // retry finish after an earlier attempt failed on the block entity.
            if (!level.m_7731_(position, state, 3) && !level.m_8055_(position).equals(state)) return false;
            if (!snapshot.blockEntitySnbt().isBlank()) {
                // The block entity is only rebuilt when the snapshot has data for it, and a null
                // result reports failure while keeping the snapshot.
                BlockEntity entity = BlockEntity.m_155241_(position, state, NbtUtils.m_178024_(snapshot.blockEntitySnbt()));
                if (entity == null) return false;
                level.m_151523_(entity);
            }
            // The snapshot is deleted only after every step succeeded, so any earlier false or
            // exception leaves it in place for another attempt.
            persistence.removeBlockSnapshot(leaseId);
            return true;
        } catch (RuntimeException | CommandSyntaxException exception) {
            LOGGER.error("Failed to restore temporary DTC block lease {} at {}", leaseId, position, exception);
            return false;
        }
    }

    private static void requireServerThread(ServerLevel level) {
        if (!level.m_7654_().m_18695_()) throw new IllegalStateException("temporary mission blocks must be changed on the server thread");
    }
}
