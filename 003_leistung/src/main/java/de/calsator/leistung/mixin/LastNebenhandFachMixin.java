package de.calsator.leistung.mixin;

import de.calsator.leistung.Nebenhand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Aktiviert das Nebenhand-Fach im Charaktermenue auch dann, wenn es sonst inaktiv waere und
 * {@link Nebenhand#auchBeiRuestung} es erlaubt.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.survival.menu.DTCCharacterMenu$1", remap = false)
public abstract class LastNebenhandFachMixin {

    /**
     * Both method names are listed with remapping off, so whichever name the class carries at
     * runtime is hooked.
     */
    @Inject(method = {"isActive", "m_6659_"}, at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void b7leistung$auchBeiRuestung(CallbackInfoReturnable<Boolean> rueckgabe) {
        try {
            // Only false can be raised to true; a slot that is already active is never switched
            // off here.
            if (!rueckgabe.getReturnValueZ() && Nebenhand.auchBeiRuestung(this)) rueckgabe.setReturnValue(true);
        } catch (Throwable ignoriert) {
            // Fehler still uebergehen: dann bleibt es beim urspruenglichen Ergebnis.
        }
    }
}
