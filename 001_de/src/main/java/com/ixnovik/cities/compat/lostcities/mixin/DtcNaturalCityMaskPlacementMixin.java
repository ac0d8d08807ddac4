/*
 * Lets the terraced-city rules decide NaturalCityMaskPlacement's placement test m_213917_ before
 * its own logic runs.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcConfiguredFeatureWriteScope;
import com.ixnovik.cities.compat.lostcities.DtcTerracedNativePlacement;
import com.ixnovik.cities.natural.materialization.NaturalCityMaskPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NaturalCityMaskPlacement.class)
abstract class DtcNaturalCityMaskPlacementMixin {
    /**
     * require, expect and allow of 1 make Mixin fail unless this injection applies exactly once;
     * cancellable is needed because setReturnValue cancels the original method.
     */
    @Inject(
            method = "m_213917_(Lnet/minecraft/world/level/levelgen/placement/PlacementContext;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$terracedNativePlacement(
            final PlacementContext context,
            final RandomSource random,
            final BlockPos position,
            final CallbackInfoReturnable<Boolean> callback) {
        // An observed placement wins outright, and its value is returned even when it is false, so
        // none of the halo or transition checks below run.
        final var captured = DtcTerracedNativePlacement.observe(context, position);
        if (captured.isPresent()) {
            callback.setReturnValue(captured.orElseThrow());
        } else if (DtcConfiguredFeatureWriteScope.permitsTerrainTransition(
                context,
                position)) {
            callback.setReturnValue(true);
        } else if (DtcConfiguredFeatureWriteScope.permitsProceduralHalo(context, position)) {
            callback.setReturnValue(true);
        } else if (DtcConfiguredFeatureWriteScope.permitsExteriorHalo(context, position)) {
            callback.setReturnValue(true);
        }
    }
}
