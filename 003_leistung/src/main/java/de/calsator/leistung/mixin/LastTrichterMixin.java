/*
 * Sends every block-entity lookup made inside the Lithium hopper helper through Fertig.blockEntity
 * instead of asking the level directly.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Fertig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Block-Entity-Abfrage des Lithium-Trichters ueber die Fertig-Merkhilfe.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.lithium.common.hopper.HopperHelper", remap = false)
public abstract class LastTrichterMixin {
    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;"), require = 0)
    private static BlockEntity b7leistung$nurFertig(@Coerce Object welt, BlockPos ort) {
        return Fertig.blockEntity(welt, ort);
    }
}
