/*
 * Replaces the no-argument MutableBlockPos constructions in baseSideExposed and groundVisualBiome
 * with the position object from Lastregler.biomPos(). This is the same source the connected-ground
 * mixin uses.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Liefert die veränderliche Blockposition aus dem Lastregler.
 */
@Pseudo
@Mixin(targets = "de.quavero.dtc.biomes.client.render.DtcBiomeAwareBlockStateModel", remap = false)
public abstract class LastBiomModellMixin {

    /**
     * Matched by full descriptor, so only this overload of baseSideExposed is affected, and every
     * no-argument MutableBlockPos built inside it is redirected.
     */
    @Redirect(method = "baseSideExposed(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;Lde/quavero/dtc/biomes/client/render/DtcVisualBiome;)Z", at = @At(value = "NEW", target = "()Lnet/minecraft/core/BlockPos$MutableBlockPos;"), require = 0)
    private static BlockPos.MutableBlockPos b7leistung$pos() {
        return Lastregler.biomPos();
    }

    /**
     * groundVisualBiome is matched by name alone, so any overload with that name is covered.
     */
    @Redirect(method = "groundVisualBiome", at = @At(value = "NEW", target = "()Lnet/minecraft/core/BlockPos$MutableBlockPos;"), require = 0)
    private static BlockPos.MutableBlockPos b7leistung$pos2() {
        return Lastregler.biomPos();
    }
}
