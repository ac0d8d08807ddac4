/*
 * Brackets DtcV4PineCatalogPlan.projectAvailableRoles with Stadtzeiten.vor and Stadtzeiten.nach
 * under one shared label, so its run time is recorded.
 */
package de.calsator.leistung.mixin.start;

import de.calsator.leistung.pruef.Stadtzeiten;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Misst, wie lange die Einordnung der Stadtrollen braucht. Alles optional.
 */
@Mixin(targets = "com.ixnovik.cities.city.materialization.v4.DtcV4PineCatalogPlan")
public abstract class StadtzeitKatalogMixin {

    /**
     * require = 0 lets the mixin apply even if the method is missing, in which case no timing is
     * taken.
     */
    @Inject(method = "projectAvailableRoles", at = @At("HEAD"), require = 0)
    private static void b7leistung$vor(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.vor("PineCatalogPlan.projectAvailableRoles");
    }

    /**
     * Runs before each normal return only, so a throwing call records a vor without a nach.
     */
    @Inject(method = "projectAvailableRoles", at = @At("RETURN"), require = 0)
    private static void b7leistung$nach(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.nach("PineCatalogPlan.projectAvailableRoles");
    }
}
