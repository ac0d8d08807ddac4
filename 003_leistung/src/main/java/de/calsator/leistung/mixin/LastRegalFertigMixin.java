/*
 * Wraps the chunk method of the shelf processor with a head hook and a tail hook. The head cancels
 * the whole call when Regalsicht.schonErledigt reports the chunk as done for the given guete. The
 * tail reports a completed run to Regalsicht.erledigt.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Regalsicht;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ueberspringt Abschnitte, die laut {@link Regalsicht#schonErledigt} schon bearbeitet sind, und
 * meldet jeden fertig bearbeiteten an {@link Regalsicht#erledigt}.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.immersiveloot.B7Regale", remap = false)
public abstract class LastRegalFertigMixin {

    @Inject(method = "chunk", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7leistung$schon(
            ServerLevel welt, LevelChunk abschnitt, int guete, CallbackInfo ci) {
        // Cancelling at the head skips the entire method body for this chunk.
        if (Regalsicht.schonErledigt(abschnitt, guete)) ci.cancel();
    }

    @Inject(method = "chunk", at = @At("TAIL"), require = 0)
    private static void b7leistung$fertig(
            ServerLevel welt, LevelChunk abschnitt, int guete, CallbackInfo ci) {
        // TAIL sits before the method's final return. A call cancelled at the head, or one that
        // leaves by an earlier return, therefore never reaches this report.
        Regalsicht.erledigt(abschnitt);
    }
}
