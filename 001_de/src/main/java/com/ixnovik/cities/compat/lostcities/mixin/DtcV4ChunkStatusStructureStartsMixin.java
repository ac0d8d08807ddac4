/*
 * Wraps ChunkStatus's chunk generation method a second time and lets DtcV4StructureStepFailure
 * decide, from the level, generator and status, whether it takes charge. When it does not, the
 * call goes straight to the original method with its arguments unchanged. When it does, the
 * original call is handed over as a supplier to invoke, and the outcome passes through complete
 * together with level.m_7654_() before it reaches the caller.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcV4StructureStepFailure;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ChunkStatus.class)
abstract class DtcV4ChunkStatusStructureStartsMixin {
    @WrapMethod(
            method = "m_280308_(Ljava/util/concurrent/Executor;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;Lnet/minecraft/server/level/ThreadedLevelLightEngine;Ljava/util/function/Function;Ljava/util/List;)Ljava/util/concurrent/CompletableFuture;")
    private CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>
    dtcCities$v4StructureStepFailure(
            final Executor executor,
            final ServerLevel level,
            final ChunkGenerator generator,
            final StructureTemplateManager templateManager,
            final ThreadedLevelLightEngine lightEngine,
            final Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> action,
            final List<ChunkAccess> neighborhood,
            final Operation<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> original) {
        // ChunkStatus.class.cast(this) supplies the status currently being run, so appliesTo can
        // pick statuses as well as levels and generators.
        if (!DtcV4StructureStepFailure.appliesTo(
                level,
                generator,
                ChunkStatus.class.cast(this))) {
            return original.call(executor, level, generator, templateManager,
                    lightEngine, action, neighborhood);
        }
        // handle runs on both normal and exceptional completion, giving complete the result with a
        // null failure, or a null result with the failure, so complete alone decides what the
        // caller's future yields.
        return DtcV4StructureStepFailure.invoke(
                        () -> original.call(executor, level, generator, templateManager,
                                lightEngine, action, neighborhood))
                .handle((result, failure) -> DtcV4StructureStepFailure.complete(
                        result, failure, level.m_7654_()));
    }
}
