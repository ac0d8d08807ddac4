/*
 * Wraps every ConfiguredFeature placement so that the V4 and legacy write scopes are open exactly
 * while the original placement runs. The scopes are entered in a fixed order and are always closed
 * afterwards, whether placement returns or throws.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcConfiguredFeatureWriteScope;
import com.ixnovik.cities.compat.lostcities.DtcV4ConfiguredFeatureWriteScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Opens the configured-feature write scopes around every placement, so the WorldGenRegion,
 * ProtoChunk and tick-access mixins know which feature writes and may veto it. The V4 scope opens
 * first and closes last, matching the order in which the write checks ask them.
 */
@Mixin(ConfiguredFeature.class)
abstract class DtcConfiguredFeaturePlaceMixin {

    /**
     * With require, expect and allow all 1, exactly one target method must be wrapped.
     */
    @WrapMethod(
            method = "m_224953_(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z",
            require = 1,
            expect = 1,
            allow = 1)
    private boolean dtcCities$placeInsideWriteScopes(
            final WorldGenLevel level,
            final ChunkGenerator generator,
            final RandomSource random,
            final BlockPos origin,
            final Operation<Boolean> original) {
        // At runtime the mixin's this is the target ConfiguredFeature; the cast through Object is
        // needed because the mixin class is not its subtype at compile time.
        final ConfiguredFeature<?, ?> feature = (ConfiguredFeature<?, ?>) (Object) this;
        // Both scopes are closed in reverse order even when placing throws.
        try (DtcV4ConfiguredFeatureWriteScope.Scope v4 =
                     DtcV4ConfiguredFeatureWriteScope.enter(feature, generator, level);
             DtcConfiguredFeatureWriteScope.Scope legacy =
                     DtcConfiguredFeatureWriteScope.enter(feature, level, origin)) {
            // The original arguments are passed through unchanged, and its result is returned only
            // after both scopes have closed.
            return original.call(level, generator, random, origin);
        }
    }
}
