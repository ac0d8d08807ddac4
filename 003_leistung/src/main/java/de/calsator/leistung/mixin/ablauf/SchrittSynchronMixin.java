/*
 * This wraps ChunkStep.apply inside ChunkMap.applyStep and measures only the synchronous time
 * until the call returns its future, not the time until the future completes. It reports that time
 * through AblaufMessung.synchron under a label made of the status and the thread. If the calling
 * thread is the one FolgeMessungMixin stored in AblaufMessung.aktiv during a worldgen task,
 * AblaufMessung.schritt holds the target status name for the length of the call.
 */
package de.calsator.leistung.mixin.ablauf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.AblaufMessung;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Messen der synchronen Dauer eines Erzeugungsschritts, getrennt nach Stufe
 * und ausführendem Thread.
 */
@Mixin(ChunkMap.class)
public abstract class SchrittSynchronMixin {

    /** Den Aufruf eines Erzeugungsschritts ausführen und seine Dauer melden. */
    @WrapOperation(method = "applyStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/status/ChunkStep;apply(Lnet/minecraft/world/level/chunk/status/WorldGenContext;Lnet/minecraft/util/StaticCache2D;Lnet/minecraft/world/level/chunk/ChunkAccess;)Ljava/util/concurrent/CompletableFuture;"), require = 0)
    private CompletableFuture<ChunkAccess> b7leistung$messen(ChunkStep schritt, WorldGenContext speicher,
            StaticCache2D<GenerationChunkHolder> bereich, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> weiter) {
        // With measuring off, the step runs unchanged.
        if (!AblaufMessung.AN)
            return weiter.call(schritt, speicher, bereich, chunk);

        var start = System.nanoTime();
        // Läuft der Schritt im gerade gemessenen Erzeugungsthread, die laufende Stufe vermerken.
        boolean erzeugung = Thread.currentThread() == AblaufMessung.aktiv;
        if (erzeugung)
            AblaufMessung.schritt = schritt.targetStatus().getName();
        // The finally block resets schritt and reports the time even when apply throws, so a
        // failed step does not stay recorded as the running status.
        try {
            return weiter.call(schritt, speicher, bereich, chunk);
        } finally {
            if (erzeugung)
                AblaufMessung.schritt = null;
            // The regex strips trailing digits, together with one optional preceding '-' or '#'.
            // This groups the threads of a pool under one label. For example, a thread named
            // "Worker-7" becomes "Worker", so the label reads "noise [Worker]".
            AblaufMessung.synchron(
                    schritt.targetStatus().getName() + " [" + Thread.currentThread().getName().replaceAll("[-#]?\\d+$", "") + "]",
                    System.nanoTime() - start);
        }
    }
}
