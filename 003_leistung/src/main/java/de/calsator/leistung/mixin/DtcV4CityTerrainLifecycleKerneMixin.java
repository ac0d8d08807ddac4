package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Ersetzt die Abfrage der verfügbaren Prozessoren durch die konfigurierte Kernzahl
 * für die Weltgenerierung.
 */
@Mixin(targets = "com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle")
public abstract class DtcV4CityTerrainLifecycleKerneMixin {

    /**
     * Returns the configured core count in place of the count reported by the Runtime instance.
     */
    private static int b7leistung$kerneStatisch(Runtime runtime) {
        return B7Leistung.weltgenKerne();
    }
}
