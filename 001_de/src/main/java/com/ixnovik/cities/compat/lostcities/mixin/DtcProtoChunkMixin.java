/*
 * Filters ProtoChunk's m_8113_ so that a position is passed on to the original method only when
 * both write scopes accept it; otherwise the call does nothing.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcConfiguredFeatureWriteScope;
import com.ixnovik.cities.compat.lostcities.DtcV4ConfiguredFeatureWriteScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ProtoChunk.class)
abstract class DtcProtoChunkMixin {
    private static final String MARK_POS_FOR_POSTPROCESSING =
            "markPosForPostprocessing(Lnet/minecraft/core/BlockPos;)V";

    @WrapMethod(
            method = "m_8113_(Lnet/minecraft/core/BlockPos;)V",
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$guardPostprocessingMark(
            final BlockPos position,
            final Operation<Void> original) {
        final var chunk = ProtoChunk.class.cast(this);
        // The V4 side-effect rule is checked first and on refusal returns before the second scope
        // is consulted; in either refusal the mark is dropped without any error.
        if (!DtcV4ConfiguredFeatureWriteScope.allowsSideEffect(position)) {
            return;
        }
        if (DtcConfiguredFeatureWriteScope.allowsPostprocessingMark(chunk, position)) {
            original.call(position);
        }
    }
}
