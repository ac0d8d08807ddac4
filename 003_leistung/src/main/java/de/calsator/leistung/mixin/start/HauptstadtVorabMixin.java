/*
 * Starts the capital precompute also when an existing world is loaded, by taking over
 * DtcCities.startCapitalPrecompute. For the server recorded in v4FreshWorldServer, or when the
 * feature is off, the original method runs unchanged. Otherwise the original is cancelled, the
 * prepared terrain plans are read, their role keys are remapped, and the inputs are assembled. A
 * precompute is then started through the accessor, and the capitalPrecompute and
 * capitalPrecomputeServer fields are set together on success. Any RuntimeException clears both
 * fields and is logged as a warning, so world loading continues.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.WorldCatalogBinding;
import com.ixnovik.cities.city.runtime.V4CapitalPrecompute;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.start.HauptstadtVorab;

import java.util.EnumMap;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hauptstadt-Vorabrechnung auch beim Laden einer bestehenden Welt starten,
 * mit den bereits vorbereiteten Gelaendeplaenen.
 */
@Mixin(DtcCities.class)
public abstract class HauptstadtVorabMixin {

    /**
     * Compared by reference with the incoming server; a match means the world was freshly created.
     */
    @Shadow private static volatile MinecraftServer v4FreshWorldServer;

    @Shadow @Final private static WorldCatalogBinding WORLD_CATALOG;

    @Shadow @Final private static DtcV4CityTerrainLifecycle V4_TERRAIN;

    /**
     * This hook writes it only together with capitalPrecomputeServer: both are set on success and
     * both are nulled on failure.
     */
    @Shadow private V4CapitalPrecompute capitalPrecompute;

    @Shadow private MinecraftServer capitalPrecomputeServer;

    @Inject(method = "startCapitalPrecompute", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$auchBeimLaden(MinecraftServer server, CallbackInfo info) {
        // Bei einer frisch erzeugten Welt startet der Stadt-Mod selbst.
        if (v4FreshWorldServer == server) return;
        // Both HauptstadtVorab.AN and V4CapitalPrecompute.enabled() must be true; otherwise the
        // hook returns and the original method runs.
        if (!HauptstadtVorab.AN || !V4CapitalPrecompute.enabled()) return;
        // The cancel comes before the try, so past this point the original method never runs, not
        // even when no plans are prepared or an exception is caught.
        info.cancel();
        try {
            Optional<DtcV4CityTerrainLifecycle.PreparedCapitalPlans> prepared =
                    V4_TERRAIN.preparedCapitalPlans(server);
            // On this path only a log line is written; both fields keep whatever values they had
            // before.
            if (prepared.isEmpty()) {
                B7Leistung.LOGGER.info("B7LEISTUNG Hauptstadt-Vorabrechnung beim Laden: keine vorbereiteten Gel\u00e4nde-Pl\u00e4ne, Stadt-Mod rechnet selbst");
                return;
            }
            // Die Plaene kommen nach der Rolle des Lebenszyklus; umgeschluesselt auf DtcBiomeRole.
            EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> routenPlaene = new EnumMap<>(DtcBiomeRole.class);
            // DtcBiomeRole.valueOf throws IllegalArgumentException for a lifecycle role name it
            // lacks, and the catch below turns that into a warning.
            prepared.orElseThrow().detailPlansByRole().forEach(
                    (role, plan) -> routenPlaene.put(DtcBiomeRole.valueOf(role.name()), plan));
            V4CapitalPrecompute.Inputs inputs = new V4CapitalPrecompute.Inputs(
                    server,
                    WORLD_CATALOG.requireBound(server),
                    prepared.orElseThrow().regionalPlan(),
                    routenPlaene,
                    server.getResourceManager(),
                    server.registryAccess().lookupOrThrow(Registries.BLOCK));
            // Unlike the start wrapper, this passes a supplier built from
            // HauptstadtVorab.kapitalBestehend. The per-city step is passed only when
            // STAEDTE_PARALLEL is set, otherwise null.
            this.capitalPrecompute = V4CapitalPrecomputeZugriff.b7leistung$starten(
                    V4CapitalPrecomputeZugriff.b7leistung$neu(inputs,
                            () -> HauptstadtVorab.kapitalBestehend(inputs),
                            HauptstadtVorab.STAEDTE_PARALLEL
                                    ? capital -> HauptstadtVorab.staedte(inputs, capital) : null,
                            120_000L));
            // The server is recorded only after construction and start have both returned without
            // throwing.
            this.capitalPrecomputeServer = server;
        } catch (RuntimeException e) {
            // Ein Fehler darf das Laden der Welt nicht abbrechen.
            this.capitalPrecompute = null;
            this.capitalPrecomputeServer = null;
            B7Leistung.LOGGER.warn("B7LEISTUNG Hauptstadt-Vorabrechnung beim Laden nicht gestartet: {}", e.toString());
        }
    }
}
