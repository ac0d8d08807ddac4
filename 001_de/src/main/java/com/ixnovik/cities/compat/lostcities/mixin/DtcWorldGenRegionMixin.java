/*
 * Wraps five WorldGenRegion methods. The chunk lookup m_6522_ is bracketed by hooks of
 * DtcNativeDriverObservationScope and DtcNativePostTodoScope that see the coordinates before and
 * the returned chunk after. The other four methods each ask DtcV4ConfiguredFeatureWriteScope first
 * and DtcConfiguredFeatureWriteScope second, and run the original only when both allow it,
 * answering false or null otherwise.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcConfiguredFeatureWriteScope;
import com.ixnovik.cities.compat.lostcities.DtcNativeDriverObservationScope;
import com.ixnovik.cities.compat.lostcities.DtcNativePostTodoScope;
import com.ixnovik.cities.compat.lostcities.DtcV4ConfiguredFeatureWriteScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(WorldGenRegion.class)
abstract class DtcWorldGenRegionMixin {
    private static final String GET_CHUNK =
            "getChunk(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;";

    private static final String ENSURE_CAN_WRITE =
            "ensureCanWrite(Lnet/minecraft/core/BlockPos;)Z";

    private static final String SET_BLOCK =
            "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z";

    private static final String GET_BLOCK_ENTITY =
            "getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;";

    private static final String ADD_FRESH_ENTITY =
            "addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z";

    /**
     * require, expect and allow of 1 on each wrapper make Mixin fail unless the target method is
     * found and wrapped exactly once.
     */
    @WrapMethod(
            method = "m_6522_(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            require = 1,
            expect = 1,
            allow = 1)
    private ChunkAccess dtcCities$observeExactNativeChunkAccess(
            final int chunkX,
            final int chunkZ,
            final ChunkStatus requiredStatus,
            final boolean mustExist,
            final Operation<ChunkAccess> original) {
        final var region = WorldGenRegion.class.cast(this);
        DtcNativeDriverObservationScope.beforeRegionChunkAccess(region, chunkX, chunkZ);
        DtcNativePostTodoScope.beforeRegionChunkAccess(region, chunkX, chunkZ);
        final var materialized = original.call(chunkX, chunkZ, requiredStatus, mustExist);
        DtcNativePostTodoScope.afterRegionChunkAccess(region, materialized);
        DtcNativeDriverObservationScope.afterRegionChunkAccess(region, materialized);
        return materialized;
    }

    @WrapMethod(
            method = "m_180807_(Lnet/minecraft/core/BlockPos;)Z",
            require = 1,
            expect = 1,
            allow = 1)
    private boolean dtcCities$guardEnsureCanWrite(
            final BlockPos position,
            final Operation<Boolean> original) {
        final var region = WorldGenRegion.class.cast(this);
        // && short-circuits, so a refusal by the V4 scope skips the second check and the original,
        // and either refusal returns false.
        return DtcV4ConfiguredFeatureWriteScope.allowsEnsureCanWrite(region, position)
                && DtcConfiguredFeatureWriteScope.allowsEnsureCanWrite(region, position)
                && original.call(position);
    }

    @WrapMethod(
            method = "m_6933_(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            require = 1,
            expect = 1,
            allow = 1)
    private boolean dtcCities$guardSetBlock(
            final BlockPos position,
            final BlockState state,
            final int flags,
            final int recursionLeft,
            final Operation<Boolean> original) {
        final var region = WorldGenRegion.class.cast(this);
        // The same order as the check above, except that the V4 scope also sees the new block
        // state; flags and recursionLeft reach only the original.
        return DtcV4ConfiguredFeatureWriteScope.allowsSetBlock(region, position, state)
                && DtcConfiguredFeatureWriteScope.allowsSetBlock(region, position)
                && original.call(position, state, flags, recursionLeft);
    }

    @WrapMethod(
            method = "m_7702_(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;",
            require = 1,
            expect = 1,
            allow = 1)
    private BlockEntity dtcCities$guardBlockEntityAccess(
            final BlockPos position,
            final Operation<BlockEntity> original) {
        final var region = WorldGenRegion.class.cast(this);
        // A denied lookup yields null, the same answer as a position without a block entity.
        if (!DtcV4ConfiguredFeatureWriteScope.allowsWrite(region, position)) {
            return null;
        }
        // Block-entity access is judged by the setBlock rule of DtcConfiguredFeatureWriteScope, so
        // a position closed to block writes also hides its block entity.
        return DtcConfiguredFeatureWriteScope.allowsSetBlock(region, position)
                ? original.call(position)
                : null;
    }

    @WrapMethod(
            method = "m_7967_(Lnet/minecraft/world/entity/Entity;)Z",
            require = 1,
            expect = 1,
            allow = 1)
    private boolean dtcCities$guardAddFreshEntity(
            final Entity entity,
            final Operation<Boolean> original) {
        final var region = WorldGenRegion.class.cast(this);
        // The entity's position from m_20183_() is what both scopes judge; a refused entity is not
        // added and false is returned.
        if (!DtcV4ConfiguredFeatureWriteScope.allowsWrite(
                region,
                entity.m_20183_())) {
            return false;
        }
        return DtcConfiguredFeatureWriteScope.allowsAddFreshEntity(
                        region,
                        entity.m_20183_())
                && original.call(entity);
    }
}
