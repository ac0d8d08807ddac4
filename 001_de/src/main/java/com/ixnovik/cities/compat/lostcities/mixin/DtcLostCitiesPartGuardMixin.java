/*
 * Checks, at the start of every Lost Cities part generation, whether the part belongs to the
 * b7_cities namespace and, if so, hands the feature, its driver, the building info and the part to
 * LostCitiesImcBridge before anything is placed. Other parts pass through untouched, and the
 * callback is never cancelled here, so an accepted DTC part generates as usual.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.LostCitiesImcBridge;

import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a DTC part ({@code b7_cities:} namespace) generate only in its exact authorised context:
 * the bridge checks feature, driver, chunk, private profile and the persisted decision, and fails
 * the native latch otherwise. Parts of other namespaces are left to Lost Cities.
 */
@Mixin(value = LostCityTerrainFeature.class, remap = false)
abstract class DtcLostCitiesPartGuardMixin {

    /**
     * Injected at HEAD with require = 1, so the check runs before any block of the part is
     * generated.
     */
    @Inject(
            method = "generatePart(Lmcjty/lostcities/worldgen/lost/BuildingInfo;Lmcjty/lostcities/worldgen/lost/cityassets/IBuildingPart;Lmcjty/lostcities/worldgen/lost/Transform;IIILmcjty/lostcities/worldgen/LostCityTerrainFeature$HardAirSetting;)I",
            at = @At("HEAD"),
            require = 1,
            remap = false)
    private void dtcCities$requireExactDtcPart(
            final BuildingInfo info,
            final IBuildingPart part,
            final Transform transform,
            final int ox,
            final int oy,
            final int oz,
            final LostCityTerrainFeature.HardAirSetting airWaterLevel,
            final CallbackInfoReturnable<Integer> callback) {
        // A null part, or a part whose name is null, skips the check.
        final String partId = part == null ? null : part.getName();
        // The prefix test is exact and case-sensitive, so only names beginning with exactly
        // "b7_cities:" reach the bridge.
        if (partId != null && partId.startsWith("b7_cities:")) {
            final LostCityTerrainFeature feature = (LostCityTerrainFeature) (Object) this;
            LostCitiesImcBridge.requireExactDtcPartContext(feature, feature.getDriver(), info, part);
        }
    }
}
