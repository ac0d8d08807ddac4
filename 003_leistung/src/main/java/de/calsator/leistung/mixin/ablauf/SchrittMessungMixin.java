/*
 * When AblaufMessung.AN is set, this wraps GenerationChunkHolder.applyStep and takes a start time
 * before the call. Once the returned future completes, it reports the target status name, the
 * packed chunk position and that start time through AblaufMessung.ende. The reported span
 * therefore covers the asynchronous completion, not only the time until the call returns.
 */
package de.calsator.leistung.mixin.ablauf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.AblaufMessung;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.GeneratingChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Messen der Dauer eines Erzeugungsschritts vom Aufruf bis zur Fertigstellung
 * seines Ergebnisses.
 */
@Mixin(GenerationChunkHolder.class)
public abstract class SchrittMessungMixin {

    /** Position des Chunks. */
    @Shadow
    @Final
    protected ChunkPos pos;

    /** Einen Erzeugungsschritt ausführen und sein Ende melden. */
    @WrapMethod(method = "applyStep", require = 0)
    private CompletableFuture<ChunkResult<ChunkAccess>> b7leistung$messen(ChunkStep schritt, GeneratingChunkMap speicher,
            StaticCache2D<GenerationChunkHolder> bereich, Operation<CompletableFuture<ChunkResult<ChunkAccess>>> weiter) {
        // With measuring off, the step runs unchanged and no completion callback is attached.
        if (!AblaufMessung.AN)
            return weiter.call(schritt, speicher, bereich);

        // The lambda captures only these locals: the packed position, the start time and the
        // status name, so it does not read the holder's fields later.
        final long pos = this.pos.pack();
        final long start = System.nanoTime();
        CompletableFuture<ChunkResult<ChunkAccess>> ergebnis = weiter.call(schritt, speicher, bereich);
        // A null future is returned without any report, because no callback can be attached to it.
        final String ziel = schritt.targetStatus().getName();
        // Wird auch ausgeführt, wenn das Ergebnis mit einer Ausnahme endet.
        if (ergebnis != null)
            ergebnis.whenComplete((e, ausnahme) -> AblaufMessung.ende(ziel, pos, start));
        return ergebnis;
    }
}
