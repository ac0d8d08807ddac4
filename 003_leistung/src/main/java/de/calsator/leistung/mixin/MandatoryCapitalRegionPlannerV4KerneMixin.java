package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;

import org.spongepowered.asm.mixin.Mixin;

/** Getrennte Nebenarbeiterzahl fuer die DTC-Regionenberechnung. */
@Mixin(targets = "com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionPlannerV4")
public abstract class MandatoryCapitalRegionPlannerV4KerneMixin {
    /**
     * The Runtime argument is ignored in both forms, so static and instance call sites both get
     * their worker count only from B7Leistung.weltgenKerne.
     */
    private static int b7leistung$kerneStatisch(Runtime laufzeit) {
        return B7Leistung.weltgenKerne();
    }

    private int b7leistung$kerne(Runtime laufzeit) {
        return B7Leistung.weltgenKerne();
    }
}
