/*
 * Wraps the per-status chunk step so that, when Nebenlauf.fuer accepts the status and the middle
 * chunk, the step is handed to Nebenlauf.starte instead of running directly. Both paths reach the
 * original body only through normal.call, with the arguments unchanged.
 */
package de.calsator.leistung.mixin.ablauf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Either;

import de.calsator.leistung.Nebenlauf;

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

/**
 * Laesst Weltbild-Schritte, die {@link Nebenlauf} auswaehlt, ueber {@link Nebenlauf} laufen.
 */
@Mixin(value = ChunkStatus.class, priority = 900)
public abstract class SchrittNebenlaufMixin {

    /**
     * require = 0 lets the mixin load without error when the target method is missing, and the
     * step then stays unwrapped.
     */
    @WrapMethod(method = "m_280308_", require = 0)
    private CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> b7leistung$nebenlauf(
            Executor warteschlange, ServerLevel welt, ChunkGenerator generator,
            StructureTemplateManager vorlagen, ThreadedLevelLightEngine licht,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> laden,
            List<ChunkAccess> gruppe,
            Operation<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> normal) {
        ChunkStatus art = (ChunkStatus) (Object) this;
        // Der mittlere Chunk der Gruppe ist der bearbeitete.
        ChunkAccess bezug = gruppe.get(gruppe.size() / 2);
        // gruppe must not be empty, because size 0 makes get(0) above throw; with nine chunks the
        // index is 9 / 2 = 4.
        if (!Nebenlauf.fuer(art, bezug)) {
            return normal.call(warteschlange, welt, generator, vorlagen, licht, laden, gruppe);
        }
        // starte receives the status, two fields of the middle chunk's m_7697_() and a supplier;
        // the original step is not invoked here, only inside that supplier.
        return Nebenlauf.starte(art, bezug.m_7697_().f_45578_, bezug.m_7697_().f_45579_,
                () -> normal.call(warteschlange, welt, generator, vorlagen, licht, laden, gruppe));
    }
}
