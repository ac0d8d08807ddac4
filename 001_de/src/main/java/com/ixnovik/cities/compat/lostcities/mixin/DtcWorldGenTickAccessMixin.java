/*
 * Filters WorldGenTickAccess's m_183393_ so a scheduled tick is passed on only when both write
 * scopes accept the tick's f_193377_() value; refused ticks are dropped without error.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcConfiguredFeatureWriteScope;
import com.ixnovik.cities.compat.lostcities.DtcV4ConfiguredFeatureWriteScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.WorldGenTickAccess;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(WorldGenTickAccess.class)
abstract class DtcWorldGenTickAccessMixin {
    private static final String SCHEDULE = "schedule(Lnet/minecraft/world/ticks/ScheduledTick;)V";

    @WrapMethod(
            method = "m_183393_(Lnet/minecraft/world/ticks/ScheduledTick;)V",
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$guardScheduledTick(
            final ScheduledTick<?> tick,
            final Operation<Void> original) {
        final var access = WorldGenTickAccess.class.cast(this);
        // The V4 side-effect rule is checked first and returns early; only then does
        // DtcConfiguredFeatureWriteScope see the access object along with the value.
        if (!DtcV4ConfiguredFeatureWriteScope.allowsSideEffect(tick.f_193377_())) {
            return;
        }
        if (DtcConfiguredFeatureWriteScope.allowsScheduledTick(
                access,
                tick.f_193377_())) {
            original.call(tick);
        }
    }
}
