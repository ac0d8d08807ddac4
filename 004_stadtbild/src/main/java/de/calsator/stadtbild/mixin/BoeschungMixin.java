/*
 * Intercepts the road corridor's target ground height at the start of the call. While
 * Boeschung.an() holds, the result of Boeschung.ziel for the same arguments replaces the original
 * computation. Otherwise the original runs unchanged.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.Boeschung;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.List;
import java.util.OptionalInt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ersetzt die Zielhoehe der Strassen-Boeschung durch {@link Boeschung#ziel}, solange
 * {@link Boeschung#an()} gilt; sonst bleibt das Original-Ergebnis bestehen.
 */
@Mixin(DtcV4RoadCorridorContract.class)
public abstract class BoeschungMixin {
    /**
     * require = 0 lets the mixin apply without error if targetGroundY is not found. cancellable is
     * needed because setReturnValue skips the original body.
     */
    @Inject(method = "targetGroundY", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7stadtbild$ziel(List<DtcV4RoadCorridorContract.Piece> heading, int midX, int midZ, int fallback,
                                         CallbackInfoReturnable<OptionalInt> cir) {
        if (Boeschung.an()) cir.setReturnValue(Boeschung.ziel(heading, midX, midZ, fallback));
    }
}
