package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.b7overgrowth.B7Overgrowth;
import de.ixvenia.b7overgrowth.gen.Capture;
import de.ixvenia.b7overgrowth.gen.DecorFix;
import de.ixvenia.b7overgrowth.gen.Overgrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Laesst nach dem Schreiben eines Stadt-Chunks Overgrow und DecorFix ueber den Chunk laufen.
 * Das Ergebnis des Original-Aufrufs bleibt unveraendert; Fehler werden nur geloggt.
 * <p>
 * {@code require = 0}: fehlt das Aufrufziel, bleibt der Anbau still aus und die Stadt
 * erscheint wie bisher.
 */
@Pseudo
@Mixin(
    targets = "com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions$Binding",
    remap = false)
abstract class CityBindingMixin {

    @WrapOperation(
        method = "writeCurrentChunk(Lnet/minecraft/server/level/WorldGenRegion;)Z",
        at = @At(
            value = "INVOKE",
            target = "Lcom/ixnovik/cities/city/materialization/v4/"
                     + "DtcV4MaterializationSessions$CurrentChunkWriter;"
                     + "writeCurrentChunk(Lcom/ixnovik/cities/city/materialization/v4/"
                     + "DtcV4MaterializationSessions$CurrentChunkContext;)Z"),
        require = 0,
        remap = false)
    private boolean b7overgrowth$after(
        DtcV4MaterializationSessions.CurrentChunkWriter writer,
        DtcV4MaterializationSessions.CurrentChunkContext ctx,
        Operation<Boolean> original) {
        // Clear before the original write so records left over from an earlier chunk cannot feed
        // Overgrow or DecorFix for this one.
        Capture.clear();
        // The original write runs first, and its result is returned unchanged even when the passes
        // after it fail.
        boolean ok = original.call(writer, ctx);
        try {
            Overgrow.run(ctx);
            DecorFix.run(ctx);
        } catch (Throwable t) {
            B7Overgrowth.LOG.warn("b7 overgrowth skipped {}: {}", ctx.currentChunkPos(), t.toString());
        } finally {
            // Cleared again in finally so recorded inputs never outlive this chunk, even after an
            // error.
            Capture.clear();
        }
        return ok;
    }
}
