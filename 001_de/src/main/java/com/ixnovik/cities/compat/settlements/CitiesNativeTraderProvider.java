/*
 * Builds one session per server that turns a capital layout into trader sites, a tier-ordered
 * trader chain and mission POIs, and hands them to Settlements over server ticks. open checks the
 * thread and the catalog pin, pins the provider digest, projects every capital in ascending tier
 * order and stores the session in a static identity map, replacing any earlier one. tick drives
 * each PendingTrader through an incremental materialization proof that reads only loaded chunks,
 * registers the capital once the proof is confirmed, and otherwise schedules a retry. It then
 * publishes any pending regional plan and advances the missions. close unbinds the session and
 * resets all proofs.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityRegionalSource;
import com.ixnovik.cities.compat.RegistryIdentity;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/**
 * The Cities side of the Settlements trader provider. One session per server: it pins the
 * provider contract (catalog, capitals and trader sites) in the world, registers each capital and
 * its primary trader with Settlements once the trader building is proven in loaded chunks, and
 * registers the projected mission POIs of the capitals and, in V4 worlds, of the additional cities
 * as their regional plans are published. Reached by reflection from
 * {@link SettlementsTraderIntegration}; {@code tick} and {@code close} run on the server thread.
 */
public final class CitiesNativeTraderProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * First field hashed by providerRoot, so changing this string changes the pinned digest that
     * CitiesTraderProviderPin.bind compares against.
     */
    static final String PROVIDER_SCHEMA = "dtc-cities-native-trader-provider-v2";
    /** Retry distance of a trader whose building is not loaded or does not match yet. */
    static final long TRADER_RETRY_TICKS = 40L;
    /**
     * Retry distance after a MISMATCH, five times TRADER_RETRY_TICKS; the mismatch warning itself
     * is logged only once per trader.
     */
    static final long TRADER_MISMATCH_RETRY_TICKS = 200L;
    /** The session bound to each running server, by identity. */
    private static final Map<MinecraftServer, CitiesNativeTraderProvider> BOUND = new IdentityHashMap<>();

    private final MinecraftServer server;
    private final CapitalSettlementLayout capitalLayout;
    private final CatalogSnapshot catalog;
    private final RuntimeAssetCatalog.Snapshot runtimeAssets;
    private final CityMissionTierPolicy tierPolicy;
    /** Null outside V4 worlds with additional cities. */
    private final DtcV4AdditionalCityRegionalSource regionalSource;
    /**
     * Built in open in ascending tier order and never resized; each entry carries its own retry
     * state and proof.
     */
    private final List<PendingTrader> traders;
    private final CitiesNativeMissionProvider missions;
    /**
     * One chain Trader per capital, in the same tier order as traders; plannedChain(server)
     * returns it until the session is closed.
     */
    private final MacroPlanTraderChain.Chain plannedChain;
    /**
     * Set by close, or by open when a newer session replaces this one; once true, tick returns at
     * once.
     */
    private boolean closed;

    private CitiesNativeTraderProvider(MinecraftServer server, CapitalSettlementLayout capitalLayout,
            CatalogSnapshot catalog, RuntimeAssetCatalog.Snapshot runtimeAssets, CityMissionTierPolicy tierPolicy,
            DtcV4AdditionalCityRegionalSource regionalSource, List<PendingTrader> traders,
            CitiesNativeMissionProvider missions, MacroPlanTraderChain.Chain plannedChain) {
        this.server = server;
        this.capitalLayout = capitalLayout;
        this.catalog = catalog;
        this.runtimeAssets = runtimeAssets;
        this.tierPolicy = tierPolicy;
        this.regionalSource = regionalSource;
        this.traders = traders;
        this.missions = missions;
        this.plannedChain = plannedChain;
    }

    /** Legacy worlds: trader sites and mission frames come from the saved layout. */
    public static CitiesNativeTraderProvider bind(MinecraftServer server, CapitalSettlementLayout layout,
            CatalogSnapshot catalog) {
        // No slices, so every capital's traderFrame is empty and projectInstances is allowed to
        // frame buildings from the layout metadata.
        return open(server, layout, catalog, null, null, null);
    }

    public static CitiesNativeTraderProvider bindV4(MinecraftServer server, CapitalSettlementLayout layout,
            CatalogSnapshot catalog, Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        // regionalSource stays null here, so tick never publishes regional mission plans for this
        // session.
        return open(server, layout, catalog, Objects.requireNonNull(slices, "V4 building slices"), null, null);
    }

    public static CitiesNativeTraderProvider bindV4(MinecraftServer server, CapitalSettlementLayout layout,
            CatalogSnapshot catalog, Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
            DtcV4AdditionalCityRegionalSource regionalSource) {
        return open(server, layout, catalog, Objects.requireNonNull(slices, "V4 building slices"),
                Objects.requireNonNull(regionalSource, "regional mission source"), null);
    }

    /** V5 worlds: the capitals' buildings are the V5 town placements, keyed by capital id. */
    public static CitiesNativeTraderProvider bindV5(MinecraftServer server, CapitalSettlementLayout layout,
            CatalogSnapshot catalog, Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
            DtcV4AdditionalCityRegionalSource regionalSource, Map<String, List<CityBuildingPlacement>> placements) {
        // placements is non-null, so mission buildings come from this map; a capital id absent
        // from it contributes no buildings.
        return open(server, layout, catalog, Objects.requireNonNull(slices, "V5 building slices"),
                Objects.requireNonNull(regionalSource, "regional mission source"),
                Objects.requireNonNull(placements, "V5 placements"));
    }

    /** The trader chain the capitals form (tier 1 first), while a session is bound to the server. */
    public static Optional<MacroPlanTraderChain.Chain> plannedChain(MinecraftServer server) {
        synchronized (BOUND) {
            // A null server gives an empty result rather than a NullPointerException.
            CitiesNativeTraderProvider provider = server == null ? null : BOUND.get(server);
            return provider == null || provider.closed ? Optional.empty() : Optional.of(provider.plannedChain);
        }
    }

    private static CitiesNativeTraderProvider open(MinecraftServer server, CapitalSettlementLayout layout,
            CatalogSnapshot catalog, Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
            DtcV4AdditionalCityRegionalSource regionalSource, Map<String, List<CityBuildingPlacement>> placements) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(layout, "capital layout");
        Objects.requireNonNull(catalog, "catalog snapshot");
        // Checked before any pin or projection, so an off-thread call changes nothing.
        if (!server.m_18695_()) {
            throw new IllegalStateException("Trader provider binding requires server thread");
        }
        // The catalog signature must equal the layout's catalog root exactly; this is checked
        // before the pin, so a mismatch binds nothing.
        if (!layout.catalogRootSha256().equals(catalog.signature())) {
            throw new IllegalArgumentException("Trader provider requires the world's exact catalog pin");
        }
        // A changed contract refuses with TraderProviderUnavailableException before anything binds.
        CitiesTraderProviderPin.bind(server, providerRoot(layout));
        ServerLevel overworld = server.m_129783_();
        // Settlements pins a level as it loads only on its own generator (or with its candidate mod); a world of another
        // generator is pinned here to the same live epoch, so the missions read the context they are checked against.
        RuntimeAssetCatalog.Snapshot runtimeAssets = PinnedWorldgenContexts.get().context(overworld)
                .orElseGet(() -> PinnedWorldgenContexts.get().pinCurrent(overworld)).runtimeAssets();
        CityMissionTierPolicy tierPolicy = CityMissionTierPolicy.of(layout);
        Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> boundSlices = slices == null ? Map.of() : slices;

        // Ascending tier, so the chain starts at tier 1; the sort is stable, so capitals of equal
        // tier keep their layout order.
        List<CapitalCity> capitals = layout.capitals().stream()
                .sorted(Comparator.comparingInt(capital -> tierPolicy.tier(capital.id())))
                .toList();
        List<PendingTrader> traders = new ArrayList<>();
        List<MacroPlanTraderChain.Trader> chain = new ArrayList<>();
        List<CitiesMissionPoiProjection.PlacementOwner> owners = new ArrayList<>();
        for (CapitalCity capital : capitals) {
            // Present only when a slice is keyed by the primary trader's placement id; with bind
            // this is always empty.
            Optional<DtcV4CatalogTemplatePlan.PlacementFrame> traderFrame = Optional
                    .ofNullable(boundSlices.get(capital.primaryTrader().placementId()))
                    .map(DtcV4CatalogTemplatePlan.BuildingSlice::frame);
            CitiesTraderSiteProjection.Trader trader =
                    CitiesTraderSiteProjection.project(layout, capital, catalog, traderFrame, tierPolicy);
            traders.add(new PendingTrader(trader));
            // The trader entity UUID is derived from the settlement UUID, so the same settlement
            // always yields the same entity identity.
            chain.add(new MacroPlanTraderChain.Trader(trader.tier(),
                    TraderIdentity.entityUuid(trader.settlement().settlementUuid()),
                    trader.settlement().settlementUuid(), trader.traderPoi().poiUuid(),
                    trader.traderPoi().traderAnchor()));
            List<CityBuildingPlacement> buildings = placements == null
                    ? capital.buildings()
                    : placements.getOrDefault(capital.id(), List.of());
            for (CityBuildingPlacement placement : buildings) {
                // Converts the capital's absolute chunk index to a block coordinate by multiplying
                // by 16; for example, chunk 3 gives block x 48. multiplyExact throws
                // ArithmeticException on overflow instead of wrapping.
                owners.add(new CitiesMissionPoiProjection.PlacementOwner(placement, capital.id(), false, capital.id(),
                        Math.multiplyExact(capital.absoluteChunkX(placement.topLeft()), 16),
                        Math.multiplyExact(capital.absoluteChunkZ(placement.topLeft()), 16),
                        capital.cityGroundY()));
            }
        }
        // Shared by both projection steps; every skipped building becomes one warning line.
        Consumer<Object> skipped = CitiesNativeTraderProvider::reportSkipped;
        // Accepts a slice only when its building id string equals the placement's building id; a
        // slice under the same placement id but for another building yields no frame.
        CitiesMissionPoiProjection.PlacementResolver resolver = owner -> Optional
                .ofNullable(boundSlices.get(owner.placement().placementId()))
                .filter(slice -> slice.buildingId().toString().equals(owner.placement().buildingId()))
                .map(DtcV4CatalogTemplatePlan.BuildingSlice::frame);
        // Only legacy worlds, which have no slices, may frame buildings from the layout metadata.
        List<CitiesMissionPoiProjection.Site> sites = CitiesMissionPoiProjection.knownToSettlements(
                CitiesMissionPoiProjection.projectInstances(layout.worldSeed(), catalog, owners, resolver,
                        slices == null, tierPolicy, skipped),
                runtimeAssets, skipped);
        // The third argument records whether V4 slices were supplied.
        CitiesNativeMissionProvider missions = new CitiesNativeMissionProvider(sites, runtimeAssets, slices != null);
        CitiesNativeTraderProvider provider = new CitiesNativeTraderProvider(server, layout, catalog, runtimeAssets,
                tierPolicy, regionalSource, List.copyOf(traders), missions, new MacroPlanTraderChain.Chain(chain));
        // Regional publication is bound before the session enters BOUND, so it is ready by the
        // first tick.
        if (regionalSource != null) {
            regionalSource.bindMissionPublication(server);
        }
        synchronized (BOUND) {
            // The identity map keeps distinct server instances apart. A replaced session is only
            // flagged closed, not closed, so its proofs are not reset here.
            CitiesNativeTraderProvider previous = BOUND.put(server, provider);
            if (previous != null && previous != provider) {
                previous.closed = true;
            }
        }
        LOGGER.info("DTC_CITIES_TRADER_PROVIDER_BOUND capitals={} capital_mission_pois={} regional_missions={} "
                        + "v4_slices={} v5_placements={}",
                traders.size(), sites.size(), regionalSource != null, slices != null, placements != null);
        return provider;
    }

    /** Registers proven capitals, publishes the next regional mission plan and advances the missions. */
    public void tick() {
        if (closed) {
            return;
        }
        // Comes after the closed check, so a closed session's tick returns quietly even off the
        // server thread.
        if (!server.m_18695_()) {
            throw new IllegalStateException("Trader provider tick requires server thread");
        }
        ServerLevel level = server.m_129783_();
        SettlementApi api = DtcSettlementsApi.get(server);
        // Compared against each trader's nextAttempt, which starts at 0, so every trader is
        // attempted on the first tick.
        long now = server.m_129921_();
        for (PendingTrader pending : traders) {
            // registered and failed are terminal, so a trader that has finished either way is
            // never attempted again in this session.
            if (!pending.registered && !pending.failed && pending.nextAttempt <= now) {
                advanceTrader(pending, level, api, now);
            }
        }
        if (regionalSource != null) {
            // Each published plan comes back through bindRegionalMissions, which appends its sites
            // to the running mission provider.
            regionalSource.publishNextBoundMissionPlan(server, this::bindRegionalMissions);
        }
        // Missions advance on every tick whether or not any capital has been registered yet.
        missions.tick(level, api);
    }

    /** Ends the session; Settlements keeps what was registered. */
    public void close() {
        synchronized (BOUND) {
            closed = true;
            // remove(server, this) only removes the mapping if it still points to this session, so
            // closing a replaced session leaves the newer one bound.
            BOUND.remove(server, this);
        }
        missions.prepareForOuterRetry();
        // Resetting each proof means a later session for the same traders starts its
        // materialization proof from the beginning.
        traders.forEach(pending -> pending.proof.reset());
    }

    /** Projects one published additional city and adds its mission POIs to the session. */
    private void bindRegionalMissions(DtcV4AdditionalCityRegionalSource.BoundMissionPlan plan) {
        Consumer<Object> skipped = CitiesNativeTraderProvider::reportSkipped;
        // Uses the capital layout and tier policy captured at open, so additional cities are
        // tiered against the same capitals.
        List<CitiesMissionPoiProjection.Site> sites = CitiesMissionPoiProjection.projectV4AdditionalCity(
                capitalLayout, catalog, runtimeAssets, plan.layout(), plan.buildingSlices(), tierPolicy, skipped);
        // Adds to the sites already held; the capital sites projected in open are kept.
        missions.appendSites(sites, site -> LOGGER.debug("DTC_CITIES_REGIONAL_MISSION_BOUND city={} placement={}",
                plan.layout().cityId(), site.placementId()));
        LOGGER.info("DTC_CITIES_REGIONAL_MISSIONS_BOUND city={} binding={} mission_pois={}",
                plan.layout().cityId(), plan.bindingIdentity(), sites.size());
    }

    private void advanceTrader(PendingTrader pending, ServerLevel level, SettlementApi api, long now) {
        CitiesTraderSiteProjection.Trader trader = pending.trader;
        try {
            // A fresh LoadedCells on each attempt, so its chunk cache and mismatch detail never
            // carry over between ticks.
            LoadedCells world = new LoadedCells(level);
            // Checks at most CELLS_PER_TICK cells. A VERIFIED result is then rechecked in the same
            // tick with confirmNow, up to MAX_CONFIRMATION_CELLS, and that second result decides.
            CitiesMissionMaterializationCheck.Result result =
                    pending.proof.advance(world, CitiesNativeMissionProvider.CELLS_PER_TICK);
            if (result == CitiesMissionMaterializationCheck.Result.VERIFIED) {
                result = pending.proof.confirmNow(world, CitiesNativeMissionProvider.MAX_CONFIRMATION_CELLS);
            }
            switch (result) {
                case VERIFIED -> {
                    // If this call throws, registered stays false and the catch below marks the
                    // trader failed.
                    ExternalCapitalRegistration registration =
                            api.registerExternalCapital(trader.capitalId(), trader.settlement(), trader.traderPoi());
                    pending.registered = true;
                    LOGGER.info("DTC_CITIES_CAPITAL_REGISTERED capital={} tier={} settlement={} trader_poi={} outcome={}",
                            trader.capitalId(), trader.tier(), registration.settlementUuid(),
                            registration.traderPoiUuid(), registration.outcome());
                }
                // Example: with now 1000, the next attempt is at tick 1040.
                case UNLOADED -> pending.nextAttempt = now + TRADER_RETRY_TICKS;
                case MISMATCH -> {
                    // Example: with now 1000, the next attempt is at tick 1200; world.mismatch
                    // holds the last differing cell seen in this attempt.
                    pending.nextAttempt = now + TRADER_MISMATCH_RETRY_TICKS;
                    if (!pending.mismatchReported) {
                        pending.mismatchReported = true;
                        LOGGER.warn("DTC_CITIES_TRADER_GEOMETRY_PENDING capital={} detail={} No building or player "
                                + "edits will be overwritten", trader.capitalId(), world.mismatch);
                    }
                }
                case IN_PROGRESS -> {
                    // Continues with the next budget on the next tick.
                }
            }
        } catch (RuntimeException refused) {
            // A capital Settlements refuses stays unregistered; the other capitals continue.
            pending.failed = true;
            // The proof is reset even though failed already stops further attempts.
            pending.proof.reset();
            LOGGER.error("DTC_CITIES_CAPITAL_REJECTED capital={} Other capitals and missions remain enabled",
                    trader.capitalId(), refused);
        }
    }

    private static void reportSkipped(Object report) {
        LOGGER.warn("DTC_CITIES_MISSION_BUILDING_SKIPPED {}",
                report instanceof Throwable failure ? failure.getMessage() : report);
    }

    /** The digest the provider contract is pinned by: schema, catalog, anchors and trader sites. */
    static String providerRoot(CapitalSettlementLayout layout) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Header fields: schema, catalog root, anchor root and capital count, so adding or
            // removing a capital changes the digest.
            List<String> fields = new ArrayList<>(List.of(PROVIDER_SCHEMA, layout.catalogRootSha256(),
                    layout.capitalAnchorRootSha256(), Integer.toString(layout.capitals().size())));
            // Sorted by id, so the digest does not depend on the order of capitals in the layout.
            layout.capitals().stream().sorted(Comparator.comparing(CapitalCity::id)).forEach(capital -> {
                CityBlockPoint position = capital.primaryTrader().traderPosition();
                fields.add(capital.id());
                fields.add(capital.biomeRole().name());
                fields.add(capital.primaryTrader().id());
                fields.add(capital.primaryTrader().buildingId());
                fields.add(capital.primaryTrader().traderAnchorId());
                // Position encoded as "x,y,z", for example "12,64,-3".
                fields.add(position.x() + "," + position.y() + "," + position.z());
            });
            for (String field : fields) {
                byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
                // Each field is prefixed by its UTF-8 length as four big-endian bytes, so
                // boundaries are unambiguous; "ab" then "c" hashes differently from "a" then "bc".
                digest.update(java.nio.ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            // 32 digest bytes become 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missing) {
            // Every Java platform is required to provide SHA-256, so this wraps the checked
            // exception as unchecked.
            throw new IllegalStateException("SHA-256 is unavailable", missing);
        }
    }

    /**
     * Mutable per-trader state, read and written by tick, advanceTrader and close.
     */
    private static final class PendingTrader {
        final CitiesTraderSiteProjection.Trader trader;
        final CitiesMissionMaterializationCheck proof;
        /**
         * Server tick at or after which the next proof attempt may run; defaults to 0.
         */
        long nextAttempt;
        boolean registered;
        boolean failed;
        /**
         * Makes sure the geometry warning is logged at most once per trader per session, even
         * across many retries.
         */
        boolean mismatchReported;

        PendingTrader(CitiesTraderSiteProjection.Trader trader) {
            this.trader = trader;
            // Built with no block-entity cells, which is why LoadedCells can answer false for that
            // cell kind.
            this.proof = new CitiesMissionMaterializationCheck(trader.footprint(), trader.masonry(), List.of());
        }
    }

    /** Reads trader cells from chunks that are already loaded; never loads a chunk. */
    private static final class LoadedCells implements CitiesMissionMaterializationCheck.LoadedAccess {
        private final ServerLevel level;
        /**
         * Filled by loadedChunkIdentity; matches reads only chunks recorded here during the same
         * attempt.
         */
        private final Map<CityChunk, LevelChunk> loaded = new HashMap<>();
        /**
         * Detail of the most recent cell whose block or properties differed; it is reported in the
         * mismatch warning.
         */
        private String mismatch;

        LoadedCells(ServerLevel level) {
            this.level = level;
        }

        @Override
        public Object loadedChunkIdentity(CityChunk chunk) {
            // A null result is returned but not cached, so an unloaded chunk is never read by
            // matches.
            LevelChunk chunkState = level.m_7726_().m_7131_(chunk.x(), chunk.z());
            if (chunkState != null) {
                loaded.put(chunk, chunkState);
            }
            return chunkState;
        }

        @Override
        public boolean matches(CitiesTraderSiteProjection.Cell cell) {
            CityBlockPoint position = cell.position();
            // floorDiv maps negative coordinates correctly; for example, x = -1 gives chunk -1,
            // not 0.
            LevelChunk chunk = loaded.get(new CityChunk(Math.floorDiv(position.x(), 16),
                    Math.floorDiv(position.z(), 16)));
            if (chunk == null) {
                // Precondition: the proof must have requested this chunk's identity earlier in the
                // same attempt.
                throw new IllegalStateException("Trader proof read has no loaded chunk");
            }
            BlockState state = chunk.m_8055_(new BlockPos(position.x(), position.y(), position.z()));
            // exact starts as the block comparison and can only be cleared by the property checks
            // below.
            boolean exact = RegistryIdentity.sameBlock(state.m_60734_(), cell.block());
            for (Map.Entry<String, String> property : cell.properties().entrySet()) {
                Property<?> stateProperty = state.m_60734_().m_49965_().m_61081_(property.getKey());
                // A missing property or a different value name clears exact; extra properties on
                // the actual state are ignored.
                if (stateProperty == null || !valueName(state, stateProperty).equals(property.getValue())) {
                    exact = false;
                }
            }
            if (!exact) {
                // The detail is recorded even when the call below still accepts the cell.
                mismatch = position + " expected=" + cell.block() + cell.properties() + " actual=" + state;
            }
            // The returned answer is whatever B7Korrekturen.oderVerwittert gives for exact, the
            // level and the cell, not exact alone.
            return B7Korrekturen.oderVerwittert(exact, level, cell);
        }

        @Override
        public boolean matches(CitiesMissionPoiProjection.BlockEntityCell cell) {
            // Trader proofs carry no block-entity cells.
            return false;
        }

        /**
         * Binds the wildcard property to a concrete type T, so the value read from the state can
         * be passed back to the same property for its name.
         */
        private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
            return property.m_6940_(state.m_61143_(property));
        }
    }
}
