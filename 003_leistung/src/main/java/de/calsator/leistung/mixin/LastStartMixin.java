/*
 * Calls Lastregler.start once the B7Leistung constructor returns, so the regulator starts only
 * after the mod object's own initialisation. Each constructed instance triggers one call.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Startet den {@link Lastregler}, sobald die Mod-Klasse erzeugt ist.
 */
@Mixin(targets = "de.calsator.leistung.B7Leistung")
public abstract class LastStartMixin {

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void b7leistung$lastStart(CallbackInfo ci) {
        Lastregler.start();
    }
}
