/*
 * Times three V5Capitals methods: planV6Town, finish and one overload of build. Each is bracketed
 * with Stadtzeiten.vor at entry and Stadtzeiten.nach before each normal return, using one label
 * per method. Every injection has require = 0, so a missing target silently drops only its own
 * pair of hooks while the rest still apply.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.city.v5.runtime.V5Capitals;

import de.calsator.leistung.pruef.Stadtzeiten;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Misst die Planzeit der Städte. Nichts hier ist unverzichtbar: fehlt eine
 * Stelle, fällt nur die Zeitmessung dafür aus.
 */
@Mixin(V5Capitals.class)
public abstract class StadtzeitenMixin {

    /**
     * The same label string is passed to vor and nach in this pair and in every pair below.
     */
    @Inject(method = "planV6Town", at = @At("HEAD"), require = 0)
    private static void b7leistung$v6vor(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.vor("planV6Town");
    }

    @Inject(method = "planV6Town", at = @At("RETURN"), require = 0)
    private static void b7leistung$v6nach(CallbackInfoReturnable<Object> info) {
        // A planV6Town call that ends in an exception never reaches this hook, so its vor is left
        // unmatched.
        Stadtzeiten.nach("planV6Town");
    }

    @Inject(method = "finish", at = @At("HEAD"), require = 0)
    private static void b7leistung$finVor(CallbackInfoReturnable<Object> info) {
        // finish is timed under the plain label "finish", separate from the build timing.
        Stadtzeiten.vor("finish");
    }

    @Inject(method = "finish", at = @At("RETURN"), require = 0)
    private static void b7leistung$finNach(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.nach("finish");
    }

    /**
     * The full descriptor selects the build overload that takes a layout, catalog snapshot, native
     * asset catalog, plan index, Supplier and mandatory regions, and returns V5Capitals.Result.
     * Other build overloads are not timed.
     */
    @Inject(
            method = "build(Lcom/ixnovik/cities/city/planning/PineCapitalLayoutV4;"
                    + "Lcom/ixnovik/cities/catalog/CatalogSnapshot;"
                    + "Lcom/ixnovik/cities/natural/runtime/NativeAssetCatalog;"
                    + "Lcom/ixnovik/cities/city/materialization/v4/DtcV4CapitalCatalogPlanIndex;"
                    + "Ljava/util/function/Supplier;"
                    + "Lcom/ixnovik/cities/city/terrain/v4/MandatoryCapitalRegionsV4;)"
                    + "Lcom/ixnovik/cities/city/v5/runtime/V5Capitals$Result;",
            at = @At("HEAD"), require = 0)
    private static void b7leistung$buildVor(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.vor("V5Capitals.build");
    }

    /**
     * The descriptor must stay identical to the HEAD injection. If only one of the two matched,
     * vor would run without nach, or the reverse.
     */
    @Inject(
            method = "build(Lcom/ixnovik/cities/city/planning/PineCapitalLayoutV4;"
                    + "Lcom/ixnovik/cities/catalog/CatalogSnapshot;"
                    + "Lcom/ixnovik/cities/natural/runtime/NativeAssetCatalog;"
                    + "Lcom/ixnovik/cities/city/materialization/v4/DtcV4CapitalCatalogPlanIndex;"
                    + "Ljava/util/function/Supplier;"
                    + "Lcom/ixnovik/cities/city/terrain/v4/MandatoryCapitalRegionsV4;)"
                    + "Lcom/ixnovik/cities/city/v5/runtime/V5Capitals$Result;",
            at = @At("RETURN"), require = 0)
    private static void b7leistung$buildNach(CallbackInfoReturnable<Object> info) {
        Stadtzeiten.nach("V5Capitals.build");
    }
}
