/*
 * Rewrites the state parameter of setBlockIfChanged at method entry, so the whole body of the
 * targeted writer works with CityBerrySafety.cityDecoration's result instead of the caller's
 * state.
 */
package de.calsator.world.port262.mixin;

import de.calsator.world.port262.city.CityBerrySafety;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(
        targets = "com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter",
        remap = false
)
abstract class CityTemplateBerryMixin {
    /**
     * With no ordinal or index given, this relies on the method having exactly one BlockState
     * parameter.
     */
    @ModifyVariable(method = "setBlockIfChanged", at = @At("HEAD"), argsOnly = true)
    private static BlockState b7$replaceCityBerries(BlockState state) {
        return CityBerrySafety.cityDecoration(state);
    }
}
