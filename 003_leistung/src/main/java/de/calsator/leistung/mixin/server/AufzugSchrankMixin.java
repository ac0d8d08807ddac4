package de.calsator.leistung.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.Geladen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Aufzug-Schrank: die Lade-Prüfungen in {@code verknuepfen} und {@code antrieb} laufen über
 * {@link Geladen} statt direkt über die Welt.
 */
@Mixin(targets = "de.calsator.aufzug.logik.SchrankBlockEntity")
public abstract class AufzugSchrankMixin {

    /** {@code ServerLevel.hasChunk} in {@code verknuepfen} über {@code Geladen.chunk}. */
    @WrapOperation(
        method="verknuepfen",
        at=@At(value="INVOKE",
               target="Lnet/minecraft/server/level/ServerLevel;hasChunk(II)Z"),
        require=0
    )
    private boolean b7leistung$chunkDa(final ServerLevel stufe, final int cx, final int cz, final Operation<Boolean> original) {
        // The original hasChunk is never called, so Geladen.chunk alone decides. The cast only
        // widens ServerLevel to Level.
        return Geladen.chunk((Level) stufe, cx, cz);
    }

    /** {@code Level.isLoaded} in {@code verknuepfen} und {@code antrieb} über {@code Geladen.pos}. */
    @WrapOperation(
        method={"verknuepfen", "antrieb"},
        at=@At(value="INVOKE",
               target="Lnet/minecraft/world/level/Level;isLoaded(Lnet/minecraft/core/BlockPos;)Z"),
        require=0
    )
    private boolean b7leistung$posDa(final Level stufe, final BlockPos pos, final Operation<Boolean> original) {
        // Matches calls compiled against Level. The original isLoaded never runs, so Geladen.pos
        // alone decides.
        return Geladen.pos(stufe, pos);
    }

    /** Dito für den Aufruf über {@code ServerLevel.isLoaded} in {@code verknuepfen}. */
    @WrapOperation(
        method="verknuepfen",
        at=@At(value="INVOKE",
               target="Lnet/minecraft/server/level/ServerLevel;isLoaded(Lnet/minecraft/core/BlockPos;)Z"),
        require=0
    )
    private boolean b7leistung$posDaServer(final ServerLevel stufe, final BlockPos pos, final Operation<Boolean> original) {
        // A call compiled against ServerLevel has ServerLevel as its owner and is not matched by
        // the Level target above, hence this second wrapper.
        return Geladen.pos((Level) stufe, pos);
    }
}
