/*
 * Can turn a permitted connection into a refused one. After mayConnect returns, a true result
 * becomes false when Klient.halten agrees for the private-game flag. A false result is never
 * changed.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.prologue.client.PrologueWorldEntryGate;

import de.calsator.leistung.client.Klient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PrologueWorldEntryGate.class)
public abstract class PrologueWorldEntryGateMixin {
    @Inject(method = "mayConnect",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void b7leistung$vorbereitung(boolean neuerName, boolean privatesSpiel,
                                         boolean pruefungLaeuft,
                                         CallbackInfoReturnable<Boolean> rueckgabe) {
        // getReturnValueZ reads the boolean result unboxed; halten is only consulted when
        // mayConnect allowed the connection.
        if (rueckgabe.getReturnValueZ() && Klient.halten(privatesSpiel)) {
            rueckgabe.setReturnValue(false);
        }
    }
}
