/*
 * Swaps the no-argument MutableBlockPos created in DtcConnectedGround.exposed for the instance
 * returned by Lastregler.biomPos(). The method then changes that object instead of allocating a
 * new one on each call.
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
@Mixin(targets = "de.quavero.dtc.biomes.client.render.DtcConnectedGround", remap = false)
public abstract class LastBiomGrundMixin {

    @Redirect(method = "exposed(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;)Z", at = @At(value = "NEW", target = "()Lnet/minecraft/core/BlockPos$MutableBlockPos;"), require = 0)
    private static BlockPos.MutableBlockPos b7leistung$pos() {
        return Lastregler.biomPos();
    }
}
