/*
 * Times DtcV4PineMaterializer.decode by pairing Stadtzeiten.vor at entry with Stadtzeiten.nach at
 * each normal return, under the label "PineMaterializer.decode".
 */
package de.calsator.leistung.mixin.start;

import de.calsator.leistung.pruef.Stadtzeiten;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Misst, wie lange das Dekodieren der Vorlagen braucht. Alles optional.
 */
@Mixin(targets = "com.ixnovik.cities.city.materialization.v4.DtcV4PineMaterializer")
public abstract class StadtzeitVorlagenMixin {

    /**
     * With require = 0, a renamed or missing decode leaves the mixin in effect but untimed.
     */
    @Inject(method = "decode", at = @At("HEAD"), require = 0)
    private static void b7leistung$vor(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.vor("PineMaterializer.decode");
    }

    /**
     * This does not run if decode throws, so that vor has no nach.
     */
    @Inject(method = "decode", at = @At("RETURN"), require = 0)
    private static void b7leistung$nach(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.nach("PineMaterializer.decode");
    }
}
