/*
 * Replaces the processor count read by the DTC capital region planner with
 * B7Leistung.weltgenKerne. This applies both in its static initializer and in
 * planWithStableConstructiveHeights.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Getrennte Nebenarbeiterzahl fuer die DTC-Regionenberechnung. */
@Mixin(targets = "com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionPlannerV4")
public abstract class MandatoryCapitalRegionPlannerV4KerneMixin {
    /**
     * The static initializer runs once at class loading, so the count read there is fixed from
     * that moment on. The second redirect asks weltgenKerne again on each call.
     */
    @Redirect(method = "<clinit>", at = @At(value = "INVOKE", target = "Ljava/lang/Runtime;availableProcessors()I"), require = 0)
    private static int b7leistung$kerneStatisch(Runtime laufzeit) {
        return B7Leistung.weltgenKerne();
    }

    @Redirect(method = "planWithStableConstructiveHeights", at = @At(value = "INVOKE", target = "Ljava/lang/Runtime;availableProcessors()I"), require = 0)
    private int b7leistung$kerne(Runtime laufzeit) {
        return B7Leistung.weltgenKerne();
    }
}
