/*
 * At the head of Station.afterCandidate, this ends the search early once gesucht reaches
 * Lastregler.STATION_GRENZE without a find. It returns 2 when darf is true and 4 otherwise, then
 * reports the count and darf to Lastregler.stationGrenze.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Beendet die Kandidatensuche der Station vorzeitig, wenn nichts gefunden wurde und die Grenze
 * {@link Lastregler#STATION_GRENZE} erreicht ist.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.prologue.game.Station", remap = false)
public abstract class LastStationMixin {

    @Inject(method = "afterCandidate", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7leistung$genugGesucht(boolean gefunden, boolean darf, int gesucht, boolean wandfrei,
            CallbackInfoReturnable<Integer> rueckgabe) {
        // A find, or a count below the limit, lets the original method run; wandfrei is not
        // consulted.
        if (gefunden || gesucht < Lastregler.STATION_GRENZE) return;
        rueckgabe.setReturnValue(darf ? 2 : 4);
        // The report runs after the return value is set, so Lastregler learns of each early end.
        Lastregler.stationGrenze(gesucht, darf);
    }
}
