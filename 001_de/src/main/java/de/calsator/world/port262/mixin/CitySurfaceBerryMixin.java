/*
 * Replaces the BlockState passed to every call in put of the targeted inner class that matches the
 * descriptor taking a BlockPos, a BlockState and an int and returning a boolean. The replacement
 * is whatever CityBerrySafety.cityDecoration returns for that state.
 */
package de.calsator.world.port262.mixin;

import de.calsator.world.port262.city.CityBerrySafety;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(
        targets = "com.ixnovik.cities.city.materialization.v4.B7Freiflaechen$Lauf",
        remap = false
)
abstract class CitySurfaceBerryMixin {
    /**
     * index = 1 picks the BlockState, the second argument of that descriptor; the BlockPos and the
     * int pass through unchanged.
     */
    @ModifyArg(method = "put", at = @At(value = "INVOKE",
            target = "m_7731_(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"), index = 1)
    private BlockState b7$replaceCityBerries(BlockState state) {
        return CityBerrySafety.cityDecoration(state);
    }
}
