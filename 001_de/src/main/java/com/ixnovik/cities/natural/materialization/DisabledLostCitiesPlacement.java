/*
 * A placement filter that rejects every position, so any feature whose placement includes it is
 * never placed. Its unit codec carries no fields, and its type resolves to the
 * DISABLED_LOST_CITIES registry entry.
 */
package com.ixnovik.cities.natural.materialization;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

public final class DisabledLostCitiesPlacement extends PlacementFilter {
    public static final MapCodec<DisabledLostCitiesPlacement> CODEC = MapCodec.unit(DisabledLostCitiesPlacement::new);

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource randomSource, BlockPos pos) {
        return false;
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return DtcCityPlacementModifiers.DISABLED_LOST_CITIES.get();
    }
}
