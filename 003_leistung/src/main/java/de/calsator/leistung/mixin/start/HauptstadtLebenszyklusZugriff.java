/*
 * Exposes two private static helpers of CapitalSettlementPlanningLifecycle through Mixin invokers.
 * For a bound catalog, one gives its exact root path and the other its set of building
 * identifiers.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.runtime.CapitalSettlementPlanningLifecycle;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Zugriff auf private Helfer des Hauptstadt-Lebenszyklus: Wurzelpfad des
 * gebundenen Katalogs und dessen Gebaeude-Bezeichner.
 */
@Mixin(CapitalSettlementPlanningLifecycle.class)
public interface HauptstadtLebenszyklusZugriff {

    @Invoker("exactCatalogRoot")
    static String b7leistung$katalogWurzel(WorldCatalogPinResolver.BoundCatalog katalog) {
        // Mixin replaces this body at runtime, so the throw is reached only if the invoker was not
        // applied.
        throw new AssertionError();
    }

    @Invoker("catalogBuildingIds")
    static Set<ResourceLocation> b7leistung$gebaeudeIds(WorldCatalogPinResolver.BoundCatalog katalog) {
        throw new AssertionError();
    }
}
