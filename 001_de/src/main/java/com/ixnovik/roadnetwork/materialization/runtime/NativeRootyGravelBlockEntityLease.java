/*
 * Holds a rooty cell's block state and block-entity data through a footpath replacement so the
 * change can be undone. capture takes a Snapshot only when the cell is the expected rooty state
 * and any block entity is consistent. replace rechecks the cell with matches, writes the
 * replacement with flags 0, drops a leftover entity and verifies the result. restore writes the
 * captured state back, rebuilds the entity from a fresh copy of the captured data and rechecks
 * with matches. The intended order is capture, replace, then restore only if needed, with the
 * replacement as the expected state.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Lease on the block entity of one rooty soil cell while a footpath block replaces it inside a
 * transaction: the state and the block entity's saved data are captured first, the replacement
 * drops the block entity, and a rollback puts state and block entity back exactly as captured.
 */
final class NativeRootyGravelBlockEntityLease {

    /** Writes a state into the leased chunk with the given update flags. */
    @FunctionalInterface
    interface StateWriter {
        void set(BlockPos position, BlockState state, int flags);
    }

    /**
     * The rooty state and, when the cell had one, the full saved data of its block entity. The tag
     * is a private copy.
     */
    record Snapshot(BlockPos position, BlockState state, CompoundTag blockEntityData) {
        Snapshot {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(state, "state");
            blockEntityData = blockEntityData == null ? null : blockEntityData.m_6426_();
        }

        boolean hasBlockEntity() {
            return blockEntityData != null;
        }
    }

    private NativeRootyGravelBlockEntityLease() {
    }

    /**
     * Captures the cell when it holds exactly the expected rooty state and its block entity, if
     * any, is live (not pending, not removed, at this position). Null otherwise.
     */
    static Snapshot capture(LevelChunk chunk, BlockPos position, BlockState expected) {
        // Null inputs and any runtime exception from the chunk both read as no snapshot, so a
        // caller sees a single not-leasable outcome.
        if (chunk == null || position == null || expected == null) {
            return null;
        }
        try {
            BlockState live = chunk.m_8055_(position);
            // Besides equalling the expected state, the live state must pass the rooty-soil test,
            // and the chunk's m_8049_ lookup for the position must be null.
            if (!expected.equals(live) || !NativeRootyGravelFootpathWrite.exactNativeRootState(live)
                    || chunk.m_8049_(position) != null) {
                return null;
            }
            BlockEntity entity = chunk.m_7702_(position);
            if (entity == null) {
                // Without a block entity the cell is captured with null data, but a position the
                // chunk still lists as pending is refused.
                return chunk.m_5928_().contains(position) ? null : new Snapshot(position, live, null);
            }
            // An entity that is removed, or that reports another position, could not be restored
            // faithfully, so the capture is refused.
            if (entity.m_58901_() || !position.equals(entity.m_58899_())) {
                return null;
            }
            return new Snapshot(position, live, entity.m_187480_());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Whether the cell still holds the captured state and exactly the captured block entity data. */
    static boolean matches(LevelChunk chunk, BlockPos position, Snapshot snapshot) {
        // A snapshot taken at another position never matches, even when the states agree.
        if (chunk == null || position == null || snapshot == null || !snapshot.position().equals(position)) {
            return false;
        }
        try {
            if (!snapshot.state().equals(chunk.m_8055_(position)) || chunk.m_8049_(position) != null) {
                return false;
            }
            BlockEntity entity = chunk.m_7702_(position);
            if (!snapshot.hasBlockEntity()) {
                // Snapshot without entity data: matches only a cell with no block entity and none
                // pending.
                return entity == null && !chunk.m_5928_().contains(position);
            }
            // With data, the live entity must be present, not removed, at this position, and save
            // to a tag equal to the captured one. Any later change to its data breaks the match.
            return entity != null && !entity.m_58901_() && position.equals(entity.m_58899_())
                    && snapshot.blockEntityData().equals(entity.m_187480_());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Replaces the captured rooty cell by a state without block entity and drops the leased block
     * entity. Throws when the cell changed since capture or the block entity survives.
     */
    static void replace(LevelChunk chunk, BlockPos position, Snapshot snapshot, BlockState replacement,
            StateWriter writer) {
        Objects.requireNonNull(replacement, "replacement");
        Objects.requireNonNull(writer, "writer");
        // The recheck just before the write keeps a cell changed since capture from being
        // replaced, and later restored over that change.
        if (!matches(chunk, position, snapshot)) {
            throw new IllegalStateException("ROOTY_BE_CHANGED_BEFORE_REPLACEMENT");
        }
        // Refused before anything is written: a replacement that would bring its own block entity,
        // which this lease could not drop and restore.
        if (replacement.m_155947_()) {
            throw new IllegalStateException("ROOTY_BE_REPLACEMENT_HAS_BLOCK_ENTITY");
        }
        writer.set(position, replacement, 0);
        // If the chunk still lists the position after the write, the leased entity is dropped
        // explicitly.
        if (chunk.m_5928_().contains(position)) {
            chunk.m_8114_(position);
        }
        // The write stands only if the cell now holds exactly the replacement with nothing
        // pending. Otherwise the caller's transaction gets an exception rather than a
        // half-replaced cell.
        if (!replacement.equals(chunk.m_8055_(position)) || chunk.m_5928_().contains(position)
                || chunk.m_8049_(position) != null) {
            throw new IllegalStateException("ROOTY_BE_RETAINED_AFTER_REPLACEMENT");
        }
    }

    /**
     * Puts the captured state back over the replacement that is live now and restores the block
     * entity from the captured data. Throws when the live cell is not the expected replacement or
     * the restored cell does not match the snapshot.
     */
    static void restore(LevelChunk chunk, BlockPos position, Snapshot snapshot, BlockState expected,
            StateWriter writer) {
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(writer, "writer");
        // Restore runs only over the replacement this lease wrote: the live state must equal
        // expected and carry no block entity. A null expected state always throws.
        if (!snapshot.position().equals(position) || expected == null
                || !expected.equals(chunk.m_8055_(position))
                || chunk.m_7702_(position) != null) {
            throw new IllegalStateException("ROOTY_BE_RESTORE_SOURCE_CHANGED");
        }
        // The captured state goes back first, so the entity rebuilt below is attached to the
        // matching state.
        writer.set(position, snapshot.state(), 0);
        // Whatever entity the state write created is dropped; the captured one is restored.
        if (chunk.m_5928_().contains(position)) {
            chunk.m_8114_(position);
        }
        if (snapshot.hasBlockEntity()) {
            // Rebuilt from a fresh copy of the captured tag, so the snapshot's own data stays
            // intact for the final match and for any repeated restore.
            BlockEntity restored = BlockEntity.m_155241_(position, snapshot.state(),
                    snapshot.blockEntityData().m_6426_());
            if (restored == null) {
                throw new IllegalStateException("ROOTY_BE_RESTORE_FAILED");
            }
            chunk.m_142169_(restored);
        }
        // The final match proves state and saved data are back exactly as captured; any difference
        // throws ROOTY_BE_RESTORE_MISMATCH.
        if (!matches(chunk, position, snapshot)) {
            throw new IllegalStateException("ROOTY_BE_RESTORE_MISMATCH");
        }
    }
}
