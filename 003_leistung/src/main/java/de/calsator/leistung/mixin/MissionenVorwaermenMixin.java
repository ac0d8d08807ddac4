/*
 * Before projectInstances runs, prepares mission data for several buildings in parallel. It
 * indexes the catalog's buildings by id and gathers the distinct buildings named by owner
 * placements that Missionen has not yet recorded. For each, it runs decode and then prepare on the
 * Missionen executor. The calling thread waits for all tasks, then reports the count and elapsed
 * nanoseconds to Missionen.vorgewaermt. The value prepare returns is not used here. Every failure
 * is swallowed, and projectInstances then runs unchanged.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.compat.settlements.CitiesMissionPoiProjection;
import com.ixnovik.cities.compat.settlements.CityMissionTierPolicy;

import de.calsator.leistung.Missionen;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bereitet vor {@code projectInstances} die Missionsdaten mehrerer Bauwerke
 * parallel vor.
 */
@Mixin(targets = "com.ixnovik.cities.compat.settlements.CitiesMissionPoiProjection")
public abstract class MissionenVorwaermenMixin {
    /**
     * Shadows the target's private prepare; Mixin links calls to the real method, so this body
     * never executes.
     */
    @Shadow
    private static CitiesMissionPoiProjection.Prepared prepare(
            BuildingDefinition buildingDefinition,
            de.quavero.settlements.common.model.BuildingDefinition settlementBuilding,
            CatalogSnapshot catalog) {
        throw new AssertionError();
    }

    /**
     * Shadow of decode, which turns a catalog definition into the settlements model that prepare
     * takes as its second argument.
     */
    @Shadow
    private static de.quavero.settlements.common.model.BuildingDefinition decode(
            BuildingDefinition buildingDefinition) {
        throw new AssertionError();
    }

    /**
     * Injected at HEAD without cancelling, so projectInstances always runs afterwards with the
     * same arguments; this hook only does work ahead of it.
     */
    @Inject(method = "projectInstances", at = @At("HEAD"), require = 0)
    private static void b7leistung$vorwaermen(long worldSeed, CatalogSnapshot catalogSnapshot,
                                       List<CitiesMissionPoiProjection.PlacementOwner> owners,
                                       CitiesMissionPoiProjection.PlacementResolver resolver,
                                       boolean allowMetadataFallback,
                                       CityMissionTierPolicy policy,
                                       Consumer<CitiesMissionPoiProjection.UnverifiableMissionBuildingException> skippedHandler,
                                       CallbackInfoReturnable<List<CitiesMissionPoiProjection.Site>> rueckgabe) {
        if (!Missionen.vorwaermen()) {
            return;
        }
        // Ohne Katalog oder mit weniger als zwei Eigentuemern nichts tun.
        if (catalogSnapshot == null || owners == null || owners.size() < 2) {
            return;
        }
        try {
            // Je Bauwerkskennung gilt die erste Definition des Katalogs.
            Map<String, BuildingDefinition> nachId = new HashMap<>();
            // The double cast reinterprets the list without checking element types. A foreign
            // element would throw ClassCastException in the loop, and the outer catch absorbs it.
            for (BuildingDefinition eintrag : (List<BuildingDefinition>) (List<?>) catalogSnapshot.buildings()) {
                // Ids are keyed by their toString form so they can be matched against the String
                // buildingId of placements.
                nachId.putIfAbsent(eintrag.id().toString(), eintrag);
            }
            Map<String, BuildingDefinition> arbeit = new LinkedHashMap<>();
            for (CitiesMissionPoiProjection.PlacementOwner eintrag : owners) {
                // An owner without a placement is skipped rather than aborting the whole warm-up.
                if (eintrag == null || eintrag.placement() == null) {
                    continue;
                }
                // Haendler werden uebersprungen.
                String kategorie = eintrag.placement().category();
                if ("TRADER".equals(kategorie)) {
                    continue;
                }
                String bauwerk = eintrag.placement().buildingId();
                // Buildings named by a placement but absent from the catalog are ignored.
                BuildingDefinition datei = nachId.get(bauwerk);
                if (datei == null) {
                    continue;
                }
                // Bereits gemerkte Bauwerke ueberspringen.
                if (Missionen.gemerkt(catalogSnapshot, bauwerk)) {
                    continue;
                }
                // LinkedHashMap with putIfAbsent keeps each building once, in first-seen order.
                // For example, owners for A, B, A yield the work list A, B, so a repeated building
                // is prepared only once.
                arbeit.putIfAbsent(bauwerk, datei);
            }
            // Weniger als zwei Bauwerke: nichts vorwaermen.
            if (arbeit.size() < 2) {
                return;
            }
            long tempel = System.nanoTime();
            List<java.util.concurrent.CompletableFuture<?>> aufgaben
                    = new java.util.ArrayList<>(arbeit.size());
            for (Map.Entry<String, BuildingDefinition> eintrag : arbeit.entrySet()) {
                // Each task captures its own map entry and the shared catalog and runs on
                // Missionen.ausfuehrer, not the common pool.
                aufgaben.add(java.util.concurrent.CompletableFuture.runAsync(() -> {
                    // Each task catches everything itself, so one failing building never fails the
                    // combined future and the remaining tasks still finish.
                    try {
                        de.quavero.settlements.common.model.BuildingDefinition zerlegt
                                = decode(eintrag.getValue());
                        if (!zerlegt.missionCapabilities().isEmpty()) {
                            prepare(eintrag.getValue(), zerlegt, catalogSnapshot);
                        }
                    } catch (Throwable ignored) {
                        // Fehler beim Vorwaermen werden ignoriert.
                    }
                }, Missionen.ausfuehrer()));
            }
            // join blocks the projecting thread until every task ends. Since the tasks swallow
            // their own errors, join normally completes, and the measured time spans the whole
            // parallel batch.
            java.util.concurrent.CompletableFuture.allOf(
                    aufgaben.toArray(new java.util.concurrent.CompletableFuture[0])).join();
            // Reports the number of buildings submitted, which includes those skipped for lacking
            // mission capabilities and those that failed.
            Missionen.vorgewaermt(arbeit.size(),
                    System.nanoTime() - tempel);
        } catch (Throwable ignored) {
            // Fehler beim Vorwaermen werden ignoriert.
        }
    }
}
