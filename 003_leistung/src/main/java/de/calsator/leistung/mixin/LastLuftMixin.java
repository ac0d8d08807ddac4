package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Uebergibt den Faden der Luft-Abtastung an {@link Lastregler#luftAbtastung}, statt ihn selbst
 * zu starten.
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.environment.pocket.AirPocketScanner", remap = false)
public abstract class LastLuftMixin {

    private void b7leistung$ohneNeuenThread(@Coerce Thread thread) {
        Lastregler.luftAbtastung(thread);
    }
}
