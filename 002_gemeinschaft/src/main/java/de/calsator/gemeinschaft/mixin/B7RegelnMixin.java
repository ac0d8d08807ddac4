/*
 * Runs at the end of the static initializer of B7Regeln and appends each rule from Regeln.ALLE
 * whose key is not yet in NACH_KEY, then appends the multiplayer and land-claim pages to SEITEN.
 * ALLE and SEITEN are rebuilt from mutable copies and then replaced with unmodifiable lists.
 * NACH_KEY is filled in place along with ALLE, so both always hold the same added rules.
 */
package de.calsator.gemeinschaft.mixin;

import com.ixnovik.survival.xp.B7Regeln;

import de.calsator.gemeinschaft.Regeln;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ergaenzt {@code B7Regeln} um die Mehrspieler- und die Landanspruch-Regeln
 * samt je einer eigenen Seite.
 */
@Mixin(value = B7Regeln.class, remap = false)
public abstract class B7RegelnMixin {

    /**
     * Mutable lets the injector reassign these final fields; the lists created by List.copyOf
     * cannot be added to directly, so they are replaced.
     */
    @Shadow @Final @Mutable public static List<B7Regeln.Regel> ALLE;
    @Shadow @Final @Mutable public static List<List<String>> SEITEN;
    @Shadow @Final private static Map<String, B7Regeln.Regel> NACH_KEY;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void b7g$mehrspieler(CallbackInfo ci) {
        List<B7Regeln.Regel> all = new ArrayList<>(ALLE);
        for (Regeln.Regel regel : Regeln.ALLE) {
            if (NACH_KEY.containsKey(regel.key())) {
                continue; // schon registriert – nicht doppelt anlegen
            }
            // Art codes 1, 2 and 3 map to TAGE, ANZAHL and MINUTEN; any other value, for example 0
            // or 7, falls back to BENANNT.
            B7Regeln.Art art = switch (regel.art()) {
                case 1 -> B7Regeln.Art.TAGE;
                case 2 -> B7Regeln.Art.ANZAHL;
                case 3 -> B7Regeln.Art.MINUTEN;
                default -> B7Regeln.Art.BENANNT;
            };
            B7Regeln.Regel neu = new B7Regeln.Regel(regel.key(), regel.standard(),
                    regel.standard(), regel.werte(), art, true);
            all.add(neu);
            NACH_KEY.put(regel.key(), neu);
        }
        ALLE = List.copyOf(all);
        List<List<String>> seiten = new ArrayList<>(SEITEN);
        seiten.add(Regeln.SEITE_MEHRSPIELER);
        seiten.add(Regeln.SEITE_LANDANSPRUCH);
        SEITEN = List.copyOf(seiten);
    }
}
