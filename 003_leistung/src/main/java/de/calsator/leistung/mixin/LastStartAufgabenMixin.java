/*
 * Passes the finished results of the tutorial catalog's createCatalog and presentationOrder
 * through StartAufgaben.katalog and StartAufgaben.reihenfolge. The target methods then return
 * whatever those give back. Both hooks sit at RETURN, so the original lists are fully built before
 * they are handed over.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.StartAufgaben;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Laesst {@link StartAufgaben} den Katalog der Start-Aufgaben und ihre Reihenfolge ersetzen.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.survival.challenge.TutorialChallengeCatalog", remap = false)
public abstract class LastStartAufgabenMixin {

    @Inject(method = "createCatalog", at = @At("RETURN"), cancellable = true, require = 0)
    private static void b7leistung$startKatalog(CallbackInfoReturnable<List<Object>> rueckgabe) {
        // The return value is set every time, so the original catalog is only ever the input and
        // katalog's result, even null, becomes the method's result.
        rueckgabe.setReturnValue(StartAufgaben.katalog(rueckgabe.getReturnValue()));
    }

    @Inject(method = "presentationOrder", at = @At("RETURN"), cancellable = true, require = 0)
    private static void b7leistung$startReihenfolge(CallbackInfoReturnable<List<Object>> rueckgabe) {
        // The order follows the same pattern: the original order is the input and is always
        // replaced.
        rueckgabe.setReturnValue(StartAufgaben.reihenfolge(rueckgabe.getReturnValue()));
    }
}
