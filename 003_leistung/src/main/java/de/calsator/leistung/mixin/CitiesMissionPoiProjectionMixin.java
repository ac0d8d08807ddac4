/*
 * Wraps the prepare method of the mission POI projection with a lookup before it runs and a store
 * after it returns. Both steps are keyed by the catalog snapshot and by the building definition's
 * id turned into a string. The HEAD hook can skip the method body, and the RETURN hook passes each
 * computed result to Missionen.lege.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;

import de.calsator.leistung.Missionen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Merkt sich das Ergebnis von {@code prepare} je {@code CatalogSnapshot} und Gebaeude-ID
 * und liefert es bei einem erneuten Aufruf mit denselben Eingaben direkt zurueck.
 * Der Zwischenspeicher haengt am Schnappschuss und endet damit mit jedem Katalog-Neuaufbau.
 */
@Mixin(targets = "com.ixnovik.cities.compat.settlements.CitiesMissionPoiProjection")
public abstract class CitiesMissionPoiProjectionMixin {

    /**
     * Full descriptor of the target method, shared by both injections so they bind to the same
     * overload. Because require = 0, a descriptor that matches nothing leaves the target unchanged
     * and raises no error.
     */
    private static final String ZIEL = "prepare(Lcom/ixnovik/cities/catalog/BuildingDefinition;Lde/quavero/settlements/common/model/BuildingDefinition;Lcom/ixnovik/cities/catalog/CatalogSnapshot;)Lcom/ixnovik/cities/compat/settlements/CitiesMissionPoiProjection$Prepared;";

    @Inject(method = ZIEL, at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7leistung$gemerkt(
            BuildingDefinition definition,
            de.quavero.settlements.common.model.BuildingDefinition modell,
            CatalogSnapshot snapshot,
            CallbackInfoReturnable<Object> rueckgabe) {
        // Any non-null value from Missionen.hole is returned in place of running prepare; a null
        // lets the original body run.
        Object vorhanden = Missionen.hole(snapshot, definition.id().toString());
        if (vorhanden != null) {
            rueckgabe.setReturnValue(vorhanden);
        }
    }

    @Inject(method = ZIEL, at = @At("RETURN"), require = 0)
    private static void b7leistung$merken(
            BuildingDefinition definition,
            de.quavero.settlements.common.model.BuildingDefinition modell,
            CatalogSnapshot snapshot,
            CallbackInfoReturnable<Object> rueckgabe) {
        // Stores whatever prepare returned under the same snapshot and id string that the lookup
        // uses.
        Missionen.lege(snapshot, definition.id().toString(), rueckgabe.getReturnValue());
    }
}
