/*
 * Post-processes the thread count the chunk builder computes for itself. The returned value is
 * passed to Leistungsprofil.chunkBau, and the result replaces the original only when the two
 * differ.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Leistungsprofil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Laesst {@link Leistungsprofil#chunkBau} die Zahl der Chunk-Bau-Faeden nachrechnen und uebernimmt
 * sie, wenn sie vom Rohwert abweicht.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder", remap = false)
public abstract class LastMeshMixin {

    @Inject(method = "getOptimalThreadCount", at = @At("RETURN"), cancellable = true, require = 0)
    private static void b7leistung$chunkBau(CallbackInfoReturnable<Integer> rueckgabe) {
        // getReturnValueI reads the primitive int directly, without unboxing an Integer.
        int roh = rueckgabe.getReturnValueI();
        int faeden = Leistungsprofil.chunkBau(roh);
        // When chunkBau returns the raw value, for example 4 gives 4, the return value is left
        // untouched. When it returns 2 instead, the method returns 2.
        if (faeden != roh) rueckgabe.setReturnValue(faeden);
    }
}
