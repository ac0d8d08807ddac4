package com.ixnovik.cities.compat.lostcities;

import de.calsator.world.port211.Port211;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Strict native flush preflight for already existing targets.
 *
 * <p>Every exact supplemental target must lie inside the chunk's own column and height bounds,
 * and no target may coincide with an existing block entity position.</p>
 *
 * <p>An existing entry is only retained when its current state has a block entity and its
 * pending data is either absent, marked {@code DUMMY}, or names a block entity type that accepts
 * the current state. Any other existing entry would be lost by the flush, so the guard fails.</p>
 */
final class DtcNativeSupplementalBlockEntityGuard {
    /**
     * Upper limit on how many targets or existing entries one preflight will walk, applied even
     * when the chunk's height would allow more.
     */
    static final int MAX_BLOCK_ENTITIES_PER_CHUNK = 65_536;

    private DtcNativeSupplementalBlockEntityGuard() {
    }

    static void preflight(ChunkAccess protoChunk, Set<BlockPos> targets) {
        Objects.requireNonNull(protoChunk, "already supplied own chunk");
        Objects.requireNonNull(targets, "exact supplemental targets");

        int minY = protoChunk.m_141937_();
        int height = protoChunk.m_141928_();
        // addExact throws on int overflow instead of wrapping to a bogus upper bound.
        int maxExclusiveY = Math.addExact(minY, height);
        // The chunk's own upper bound must agree with minY plus height, so every position check
        // below uses one range; zero or negative height fails here.
        require(height > 0 && (protoChunk.m_151558_() - 1) == (maxExclusiveY - 1),
                "Supplemental BE guard requires consistent chunk height bounds");
        // One slot per block in the column, e.g. height 384 gives 384 × 256 = 98,304, which the
        // 65,536 cap then lowers.
        int localCapacity = Math.multiplyExact(height, 16 * 16);
        int traversalBudget = Math.min(localCapacity, MAX_BLOCK_ENTITIES_PER_CHUNK);

        // Re-qualify every target immediately before the native flush.
        require(targets.size() <= traversalBudget,
                "Supplemental BE guard target budget exceeded");
        int targetScanned = 0;
        for (BlockPos target : targets) {
            // The running count also stops a set whose iteration yields more elements than its
            // size reported.
            require(++targetScanned <= traversalBudget,
                    "Supplemental BE guard target traversal budget exceeded");
            requireOwnPosition(protoChunk, target, minY, maxExclusiveY);
        }

        Set<BlockPos> existingBlockEntities = protoChunk.m_5928_();
        int existingBudget = Math.min(localCapacity, MAX_BLOCK_ENTITIES_PER_CHUNK);
        require(existingBlockEntities.size() <= existingBudget,
                "Supplemental BE guard existing-entry budget exceeded");
        int existingScanned = 0;
        for (BlockPos existing : existingBlockEntities) {
            require(++existingScanned <= existingBudget,
                    "Supplemental BE guard existing-entry traversal budget exceeded");
            requireOwnPosition(protoChunk, existing, minY, maxExclusiveY);
            // A target on an existing entry fails even when that entry would otherwise be kept.
            if (targets.contains(existing)) {
                throw new IllegalStateException("Supplemental target would overwrite an existing block entity at " + existing);
            }
            BlockState current = protoChunk.m_8055_(existing);
            CompoundTag pending = protoChunk.m_8049_(existing);
            // A null pending tag keeps the entry as long as the current state has a block entity.
            if (current.m_155947_() && (pending == null || retainedPending(pending, current))) {
                continue;
            }
            throw new IllegalStateException(
                    "Native flush would remove an unrelated block entity at " + existing);
        }
    }

    private static boolean retainedPending(CompoundTag pending, BlockState current) {
        String id = Port211.getStringOr(pending, "id", "");
        if ("DUMMY".equals(id)) {
            return true;
        }
        // An id that yields no key, or no registered type, means the entry is not kept, so the
        // guard fails.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        BlockEntityType<?> type = key == null ? null : BuiltInRegistries.f_257049_.m_7745_(key);
        return type != null && type.m_155262_(current);
    }

    private static void requireOwnPosition(
            ChunkAccess protoChunk, BlockPos position, int minY, int maxExclusiveY) {
        // floorDiv keeps negative coordinates in the right chunk: x = -1 maps to chunk -1, where
        // plain division gives 0.
        if (position == null
                || Math.floorDiv(position.m_123341_(), 16) != protoChunk.m_7697_().f_45578_
                || Math.floorDiv(position.m_123343_(), 16) != protoChunk.m_7697_().f_45579_
                || position.m_123342_() < minY || position.m_123342_() >= maxExclusiveY) {
            throw new IllegalStateException(
                    "Supplemental BE guard cannot inspect a foreign/out-of-height position: " + position);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
