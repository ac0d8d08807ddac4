/*
 * Measures CityBuildingMetadataAdapter.adapt by calling Stadtzeiten.vor at its head and
 * Stadtzeiten.nach at each return, both with the label "MetadataAdapter.adapt".
 */
package de.calsator.leistung.mixin.start;

import de.calsator.leistung.pruef.Stadtzeiten;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Misst, wie lange die Stadtmetadaten brauchen. Alles optional.
 */
@Mixin(targets = "com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter")
public abstract class StadtzeitProfileMixin {

    /**
     * Both hooks use require = 0, so a missing adapt only loses this measurement.
     */
    @Inject(method = "adapt", at = @At("HEAD"), require = 0)
    private static void b7leistung$vor(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.vor("MetadataAdapter.adapt");
    }

    /**
     * An exception thrown out of adapt skips this call, and the vor stays without a matching nach.
     */
    @Inject(method = "adapt", at = @At("RETURN"), require = 0)
    private static void b7leistung$nach(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.nach("MetadataAdapter.adapt");
    }
}
