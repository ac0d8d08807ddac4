/*
 * Redirects the start call in the air pocket scanner's constructor. The scanner is handed as a
 * Thread to Lastregler.luftAbtastung instead of starting itself, so whether and when it runs is
 * decided there.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Uebergibt den Faden der Luft-Abtastung an {@link Lastregler#luftAbtastung}, statt ihn selbst
 * zu starten.
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.environment.pocket.AirPocketScanner", remap = false)
public abstract class LastLuftMixin {

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lteam/creative/ambientsounds/environment/pocket/AirPocketScanner;start()V"), require = 0)
    private void b7leistung$ohneNeuenThread(@Coerce Thread thread) {
        Lastregler.luftAbtastung(thread);
    }
}
