/*
 * Replaces the position argument of FurnitureService.info with its immutable form before the
 * method body runs. A mutable position that the caller changes later therefore cannot shift the
 * one info works with. A null argument stays null.
 */
package de.calsator.leistung.mixin;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * {@code FurnitureService.info} bekommt eine unveraenderliche Kopie der uebergebenen Position.
 */
@Pseudo
@Mixin(targets = "de.calsator.physik.server.FurnitureService", remap = false)
public abstract class LastMoebelPosMixin {

    @ModifyVariable(method = "info", at = @At("HEAD"), argsOnly = true, require = 0)
    private static BlockPos b7leistung$festePos(BlockPos pos) {
        return pos == null ? null : pos.immutable();
    }
}
