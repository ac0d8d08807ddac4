/*
 * Applies the same berry substitution in both apply and writeInfillPlant of the targeted
 * vegetation class. Each BlockState handed to a matching block-placing call is swapped for
 * CityBerrySafety.cityDecoration's result.
 */
package de.calsator.world.port262.mixin;

import de.calsator.world.port262.city.CityBerrySafety;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(
        targets = "com.ixnovik.cities.city.materialization.v4.DtcV4CityVegetation",
        remap = false
)
abstract class CityVegetationBerryMixin {
    /**
     * The handler is static to match the targeted methods, and index 1 is the BlockState in the
     * BlockPos, BlockState, int descriptor.
     */
    @ModifyArg(method = {"apply", "writeInfillPlant"}, at = @At(value = "INVOKE",
            target = "m_7731_(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"), index = 1)
    private static BlockState b7$replaceCityBerries(BlockState state) {
        return CityBerrySafety.cityDecoration(state);
    }
}
