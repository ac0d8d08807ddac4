/*
 * Puts a cache around estimatedNaturalGroundY. The HEAD hook returns a height Merker already holds
 * for the column, and the RETURN hook passes each computed height to Merker.merkeHoehe. Both hooks
 * key by random state, minimum and maximum Y, and block X and Z, and both do nothing while
 * Merker.an() is false.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Merker;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Merkt sich die geschätzte natürliche Bodenhöhe je Spalte und liefert sie bei erneuter
 * Abfrage aus dem Zwischenspeicher; sonst läuft der ursprüngliche Pfad.
 */
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class DtcV4ChunkGeneratorHoeheMixin {

    @Inject(
        method = "estimatedNaturalGroundY",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void b7leistung$gemerkt(
            int blockX,
            int blockZ,
            LevelHeightAccessor heightLimit,
            RandomState randomState,
            CallbackInfoReturnable<Integer> rueckgabe) {
        if (!Merker.an()) return;

        // A null result means no stored height, so the original method runs and the RETURN hook
        // records its value.
        Integer bekannt = Merker.hoehe(randomState,
            heightLimit.getMinY(), heightLimit.getMaxY(), blockX, blockZ);
        if (bekannt != null) rueckgabe.setReturnValue(bekannt);
    }

    @Inject(
        method = "estimatedNaturalGroundY",
        at = @At("RETURN"),
        require = 0
    )
    private void b7leistung$merken(
            int blockX,
            int blockZ,
            LevelHeightAccessor heightLimit,
            RandomState randomState,
            CallbackInfoReturnable<Integer> rueckgabe) {
        if (!Merker.an()) return;

        // getReturnValueI reads the primitive int return value without boxing it.
        Merker.merkeHoehe(randomState,
            heightLimit.getMinY(), heightLimit.getMaxY(),
            blockX, blockZ, rueckgabe.getReturnValueI());
    }
}
