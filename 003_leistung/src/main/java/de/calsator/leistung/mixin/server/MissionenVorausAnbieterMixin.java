/*
 * Feeds MissionenVoraus from CitiesNativeTraderProvider and routes the provider's mission
 * projection through it. At the head of each tick, while MissionenVoraus.AN is set, the four
 * shadowed inputs go to MissionenVoraus.kontext together with a callback; given a plan and a sink,
 * that callback runs projectV4AdditionalCity with the plan's layout and building slices. Inside
 * bindRegionalMissions, the projectV4AdditionalCity call is wrapped. With the switch on,
 * MissionenVoraus.nimm receives the same arguments plus a supplier that performs the unmodified
 * call. With the switch off, both the tick hook and the wrapped call behave as the original.
 */
package de.calsator.leistung.mixin.server;

import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.compat.settlements.CitiesMissionPoiProjection;
import com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider;
import com.ixnovik.cities.compat.settlements.CityMissionTierPolicy;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.server.MissionenVoraus;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Eingaben und Durchgang von {@link MissionenVoraus}: {@code tick} reicht die Eingaben des Anbieters
 * weiter, und die Projektion in {@code bindRegionalMissions} laeuft ueber {@code MissionenVoraus.nimm}.
 */
@Mixin(CitiesNativeTraderProvider.class)
public abstract class MissionenVorausAnbieterMixin {

    /**
     * Together with a plan and a sink, these four final fields are every argument the callback's
     * projectV4AdditionalCity call uses.
     */
    @Shadow @Final private CapitalSettlementLayout capitalLayout;
    @Shadow @Final private CatalogSnapshot catalog;
    @Shadow @Final private RuntimeAssetCatalog.Snapshot runtimeAssets;
    @Shadow @Final private CityMissionTierPolicy tierPolicy;

    /** Die Eingaben samt Projektions-Aufruf zu Beginn jedes Takts an {@link MissionenVoraus} geben. */
    @Inject(method="tick",
            at=@At("HEAD"), require=0)
    private void b7leistung$eingaben(final CallbackInfo ci) {
        // Checked first, so with the switch off tick gains no work and kontext is never called.
        if (!MissionenVoraus.AN) return;
        // Copying the fields into locals makes the lambda capture these four references rather
        // than the provider instance.
        final CapitalSettlementLayout cap = this.capitalLayout;
        final CatalogSnapshot cat = this.catalog;
        final RuntimeAssetCatalog.Snapshot assets = this.runtimeAssets;
        final CityMissionTierPolicy policy = this.tierPolicy;
        MissionenVoraus.kontext(cap, cat, assets, policy,
            (plan, sink) -> CitiesMissionPoiProjection.projectV4AdditionalCity(
                cap, cat, assets, plan.layout(), plan.buildingSlices(), policy, sink));
    }

    /** Das Ergebnis der Projektion ueber {@link MissionenVoraus} holen, mit dem Original als Rueckfall. */
    @WrapOperation(method="bindRegionalMissions",
                   at=@At(value="INVOKE",
                          target="Lcom/ixnovik/cities/compat/settlements/CitiesMissionPoiProjection;projectV4AdditionalCity("
                                  + "Lcom/ixnovik/cities/city/model/CapitalSettlementLayout;"
                                  + "Lcom/ixnovik/cities/catalog/CatalogSnapshot;"
                                  + "Lde/quavero/settlements/runtime/asset/RuntimeAssetCatalog$Snapshot;"
                                  + "Lcom/ixnovik/cities/city/model/NaturalSettlementLayout;"
                                  + "Ljava/util/Map;"
                                  + "Lcom/ixnovik/cities/compat/settlements/CityMissionTierPolicy;"
                                  + "Ljava/util/function/Consumer;)Ljava/util/List;"),
                   require=0)
    private List b7leistung$vorausErgebnis(
        final CapitalSettlementLayout cap, final CatalogSnapshot cat,
        final RuntimeAssetCatalog.Snapshot assets, final NaturalSettlementLayout layout,
        final Map slices, final CityMissionTierPolicy policy,
        final Consumer sink, final Operation<List> original
    ) {
        // AN is read again here instead of being remembered from tick, so turning it off between
        // tick and bindRegionalMissions sends this call straight to the original.
        if (!MissionenVoraus.AN) return original.call(cap, cat, assets, layout, slices, policy, sink);
        // The supplier defers the original projection. It runs only if nimm invokes it, and then
        // with the exact arguments of this call site.
        return MissionenVoraus.nimm(cap, cat, assets, layout, slices, policy, sink,
            () -> original.call(cap, cat, assets, layout, slices, policy, sink));
    }
}
