/*
 * Post-processes the result of the client state's bereit method at every return.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Meldet den Zustand als nicht bereit, solange der Lastregler wegen der Strassen anhaelt.
 */
@Mixin(targets = "de.calsator.leistung.client.Oberflaeche$Zustand")
public abstract class LastBereitMixin {

    @Inject(method = "bereit", at = @At("RETURN"), cancellable = true, require = 0)
    private void b7leistung$lastBereit(CallbackInfoReturnable<Boolean> rueckgabe) {
        // Only a true result can be turned into false, so a false result stays false whatever the
        // Lastregler reports. Boolean.TRUE.equals also handles a null return without unboxing.
        if (Boolean.TRUE.equals(rueckgabe.getReturnValue())
                && Lastregler.haltenFuerStrassen()) {
            rueckgabe.setReturnValue(false);
        }
    }
}
