/*
 * Makes the city terrain lifecycle take its thread count from B7Leistung.weltgenKerne() instead of
 * the JVM's processor count, both in the static initializer and in planDetails.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Ersetzt die Abfrage der verfügbaren Prozessoren durch die konfigurierte Kernzahl
 * für die Weltgenerierung.
 */
@Mixin(targets = "com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle")
public abstract class DtcV4CityTerrainLifecycleKerneMixin {

    @Redirect(method = {"<clinit>", "planDetails"}, at = @At(value = "INVOKE", target = "Ljava/lang/Runtime;availableProcessors()I"), require = 0)
    private static int b7leistung$kerneStatisch(Runtime runtime) {
        // The Runtime receiver is ignored, and the configured value goes straight to the caller.
        return B7Leistung.weltgenKerne();
    }
}
