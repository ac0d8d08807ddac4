/*
 * At the head of the settlement door check, this takes over the decision for doors used by
 * adventure-mode players in a dimension whose key contains b7_prologue:town. For those doors the
 * answer is true only when both halves are loaded, inside the world border and allowed by
 * mayInteract. Every other case falls through to the original check. The first decision also
 * writes one log line, tracked by a static flag.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gibt Tueren in der Prolog-Stadt im Abenteuermodus frei: Statt der Siedlungs-Pruefung entscheidet
 * dort, ob beide Tuerhaelften geladen, im Weltrand und fuer den Spieler bedienbar sind.
 */
@Pseudo
@Mixin(targets = "de.quavero.settlements.runtime.interaction.DoorInteractionService", remap = false)
public abstract class LastPrologTuerMixin {

    /**
     * The flag is set after the first decision, so the info line appears once per class load
     * rather than on every door use.
     */
    @Unique private static boolean b7leistung$tuerGemeldet;

    @Inject(method = "mayUseAllProtectedPositions", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7leistung$prologTuer(ServerPlayer spieler, ServerLevel welt, BlockPos pos,
                                              BlockState vorBlock, CallbackInfoReturnable<Boolean> rueckgabe) {
        // Any exception before setReturnValue leaves the original check in charge, because the
        // callback is then not cancelled.
        try {
            // If any argument is null, the original method decides.
            if (spieler == null || welt == null || pos == null || vorBlock == null) return;
            if (!(vorBlock.getBlock() instanceof DoorBlock)) return;                            // nur Türen
            if (spieler.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) return;          // nur Abenteuermodus
            // The text form of the dimension key includes the dimension id, so a substring test
            // matches it.
            if (!welt.dimension().toString().contains("b7_prologue:town")) return;             // nur die Prolog-Stadt
            // die andere Tuerhaelfte ebenfalls pruefen
            BlockPos andererTeil = vorBlock.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    ? pos.above() : pos.below();
            // For example, using the lower half at y=64 also checks y=65. Setting the return value
            // cancels the original check.
            rueckgabe.setReturnValue(b7leistung$frei(spieler, welt, pos) && b7leistung$frei(spieler, welt, andererTeil));

            if (!b7leistung$tuerGemeldet) {
                b7leistung$tuerGemeldet = true;
                B7Leistung.LOGGER.info("B7LEISTUNG Prolog-Stadt: Tuer im Abenteuermodus per Interaktionstaste freigegeben (Siedlungs-Pruefung ohne Abenteuer-Sperre)");
            }
        } catch (Throwable ignoriert) {
            // Bei einem Fehler bleibt es bei der urspruenglichen Pruefung.
        }
    }

    @Unique
    private static boolean b7leistung$frei(ServerPlayer spieler, ServerLevel welt, BlockPos pos) {
        // The tests short-circuit, so mayInteract is only consulted for a loaded position inside
        // the border.
        return welt.isLoaded(pos) && welt.getWorldBorder().isWithinBounds(pos) && welt.mayInteract(spieler, pos);
    }
}
