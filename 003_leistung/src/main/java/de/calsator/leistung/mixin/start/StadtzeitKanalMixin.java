/*
 * Times V5Sewers.of by calling Stadtzeiten.vor on entry and Stadtzeiten.nach before each return,
 * both under the label "V5Sewers.of".
 */
package de.calsator.leistung.mixin.start;

import de.calsator.leistung.pruef.Stadtzeiten;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Misst, wie lange der Kanalplaner der Stadt braucht. Alles optional.
 */
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V5Sewers")
public abstract class StadtzeitKanalMixin {

    @Inject(method = "of", at = @At("HEAD"), require = 0)
    private static void b7leistung$vor(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.vor("V5Sewers.of");
    }

    /**
     * RETURN hooks run only on normal returns, so an exception thrown out of of leaves its vor
     * call unmatched. With require = 0, a missing target drops only this timing.
     */
    @Inject(method = "of", at = @At("RETURN"), require = 0)
    private static void b7leistung$nach(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.nach("V5Sewers.of");
    }
}
