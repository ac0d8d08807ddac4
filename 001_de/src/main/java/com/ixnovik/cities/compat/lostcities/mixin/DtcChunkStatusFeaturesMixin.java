/*
 * Wraps ChunkStatus's chunk generation method so that only for the status ChunkStatus.f_62322_ the
 * original work is held back behind readiness checks in TerracedChunkGenerationRuntime; every
 * other status calls straight through. The middle chunk of the region is checked by
 * beforeFeatureLayer, and a WAIT outcome chains a retry onto the gate's wake stage, passing on the
 * task epoch it returned, until some other outcome arrives. Then the runtime's feature-schedule
 * scope is opened, beforeGenerationFeature must admit the chunk, and only then is the original
 * method run through a supplier, whose future becomes the result of the whole chain.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.city.terrace.runtime.TerracedChunkGenerationRuntime;
import com.ixnovik.cities.city.terrace.runtime.TerracedPlanReadinessGate;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ChunkStatus.class)
abstract class DtcChunkStatusFeaturesMixin {

    @WrapMethod(method = "m_280308_(Ljava/util/concurrent/Executor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;Lnet/minecraft/server/level/ThreadedLevelLightEngine;Ljava/util/function/Function;Ljava/util/List;)Ljava/util/concurrent/CompletableFuture;")
    private CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> dtcCities$terracedGenerationFeatures(
            final Executor executor,
            final ServerLevel level,
            final ChunkGenerator chunkGenerator,
            final StructureTemplateManager structureManager,
            final ThreadedLevelLightEngine lightEngine,
            final Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> function,
            final List<ChunkAccess> region,
            final Operation<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> original) {
        // ChunkStatus.class.cast(this) gives the ChunkStatus this mixin is merged into; the
        // identity comparison matches one status, and all others keep the unchanged behaviour.
        if (ChunkStatus.class.cast(this) != ChunkStatus.f_62322_) {
            return original.call(executor, level, chunkGenerator, structureManager, lightEngine, function, region);
        }
        // Middle element of the neighbour list, e.g. index 9 / 2 = 4 for a list of nine chunks; an
        // empty list makes get(0) throw here.
        final var center = region.get(region.size() / 2);
        // The first attempt passes a null epoch, and the original call is wrapped in a supplier so
        // it runs only after every check passes, possibly in a later executor task.
        return dtcCities$featureLayer(center, level.m_7726_().f_8325_, null, () -> original.call(
                executor,
                level,
                chunkGenerator,
                structureManager,
                lightEngine,
                function,
                region), level, executor);
    }

    /**
     * Runs one readiness attempt for chunk and either schedules another attempt or runs action;
     * epoch is the value the previous attempt returned, so each retry hands the runtime what it
     * issued before.
     */
    @Unique
    private static CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> dtcCities$featureLayer(
            final ChunkAccess chunk,
            final ChunkMap chunkMap,
            final TerracedChunkGenerationRuntime.TaskEpoch epoch,
            final Supplier<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> action,
            final ServerLevel level,
            final Executor executor) {
        final var position = chunk.m_7697_();
        final var layer = TerracedChunkGenerationRuntime.INSTANCE.beforeFeatureLayer(
                chunk,
                chunkMap,
                epoch,
                position.f_45578_,
                position.f_45579_,
                0);
        // Read before the outcome check because both the retry path and the schedule scope use it;
        // an empty Optional becomes null.
        final var readinessEpoch = layer.taskEpoch().orElse(null);
        // A WAIT decision must carry a wake stage, or orElseThrow throws NoSuchElementException
        // here synchronously; thenComposeAsync runs the recursive attempt on executor, not on the
        // thread that completes the wake stage.
        if (layer.decision().outcome() == TerracedPlanReadinessGate.LayerOutcome.WAIT) {
            // Retry the layer once the readiness gate signals its wake-up.
            return layer.decision().wake().orElseThrow().toCompletableFuture().thenComposeAsync(ignored -> dtcCities$featureLayer(
                    chunk,
                    chunkMap,
                    readinessEpoch,
                    action,
                    level,
                    executor), executor);
        }
        // try-with-resources closes the scope when this method returns, right after action.get()
        // hands back its future or the failed future is built, not when the returned future later
        // completes.
        try (var scope = TerracedChunkGenerationRuntime.INSTANCE.enterFeatureSchedule(
                chunk,
                chunkMap,
                readinessEpoch)) {
            final var admission = TerracedChunkGenerationRuntime.INSTANCE.beforeGenerationFeature(
                    level.m_7654_(),
                    level,
                    chunkMap,
                    position.f_45578_,
                    position.f_45579_);
            // A refused admission becomes an already failed future rather than a thrown exception,
            // with the runtime's rejection as cause when present and no cause otherwise.
            if (!admission.permitted()) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "Terraced generation FEATURES readiness guard rejected chunk "
                                + position.f_45578_
                                + ","
                                + position.f_45579_,
                        admission.rejection().orElse(null)));
            }
            return action.get();
        }
    }
}
