/*
 * Exposes the settlement index to other code through a SettlementApi view that holds only the
 * server and looks up SettlementIndexSavedData again on every call. Queries pass the level's
 * dimension string, POI UUIDs or settlement UUIDs straight to the index, while the safezone query
 * reads TraderSafezoneSavedData without creating it. Every external registration method first
 * rejects calls where the server's m_18695_ check is false. Registering a capital with a safezone
 * validates the binding, registers the capital with the index and only then runs the binder, which
 * in SavedDataApi must find the settlement and trader POI in the index.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Entry point to the settlement index API of a server. */
public final class DtcSettlementsApi {
    private DtcSettlementsApi() {
    }

    /**
     * Each call wraps the server in a new stateless view, so results always come from the server's
     * current saved data.
     */
    public static SettlementApi get(MinecraftServer server) {
        return new SavedDataApi(Objects.requireNonNull(server, "server"));
    }

    /**
     * Validates the safezone binding, registers the capital as requiring a safezone and then runs the binder.
     */
    static ExternalCapitalRegistration registerWithSafezone(SettlementIndexSavedData index, String occurrenceId,
            SettlementRecord settlement, PoiRecord traderPoi,
            TraderSafezoneGeometry geometry, Runnable bindSafezone) {
        // Validation runs before the index is touched, so an invalid binding throws with nothing
        // registered.
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(bindSafezone, "bind");
        TraderSafezoneSavedData.validateBinding(occurrenceId, settlement, traderPoi, geometry);
        ExternalCapitalRegistration registration = index.registerExternalCapitalRequiringSafezone(occurrenceId, settlement, traderPoi);
        // The binder runs after index registration; if it throws, the registration has already
        // happened and the exception reaches the caller.
        bindSafezone.run();
        return registration;
    }

    private record SavedDataApi(MinecraftServer server) implements SettlementApi {
        /**
         * Looked up on each call rather than cached, so the view keeps no reference to the saved
         * data itself.
         */
        private SettlementIndexSavedData index() {
            return SettlementIndexSavedData.get(server);
        }

        @Override
        public List<SettlementRecord> findSettlementsAround(ServerLevel level, BlockPos position, int maxDistance) {
            // The dimension key is the level's m_46472_().m_135782_() string, the same form
            // ExternalMissionResetSources compares with poi.dimension().
            return index().findSettlements(level.m_46472_().m_135782_().toString(), position, maxDistance);
        }

        @Override
        public List<PoiRecord> findMissionPoisAround(ServerLevel level, BlockPos position, int maxDistance,
                int minimumMissionTier) {
            return index().findPois(level.m_46472_().m_135782_().toString(), position, maxDistance,
                    minimumMissionTier);
        }

        @Override
        public Optional<PoiRecord> getPoiByUuid(UUID poiUuid) {
            return index().poi(poiUuid);
        }

        @Override
        public boolean reservePoi(UUID poiUuid, UUID questUuid) {
            return index().reserve(poiUuid, questUuid);
        }

        @Override
        public boolean releasePoi(UUID poiUuid, UUID ownerUuid) {
            return index().release(poiUuid, ownerUuid);
        }

        @Override
        public Optional<WorldRallyAnchor> getRallyAnchor(UUID poiUuid) {
            // Picks one anchor by sorting on primary in descending order with ties broken by
            // ascending anchorId, so the choice is deterministic; an unknown POI or an empty
            // anchor list gives empty.
            return index().poi(poiUuid)
                    .flatMap(poi -> poi.rallyAnchors().stream()
                            .sorted(Comparator.comparing(WorldRallyAnchor::primary).reversed()
                                    .thenComparing(WorldRallyAnchor::anchorId))
                            .findFirst());
        }

        @Override
        public List<WorldSleeperAnchor> getSleeperAnchors(UUID poiUuid) {
            // An unknown POI yields an empty list instead of an error; rooms and fetch candidates
            // below follow the same rule.
            return index().poi(poiUuid).map(PoiRecord::sleeperAnchors).orElse(List.of());
        }

        @Override
        public List<WorldRoom> getRooms(UUID poiUuid) {
            return index().poi(poiUuid).map(PoiRecord::rooms).orElse(List.of());
        }

        @Override
        public List<WorldFetchCandidate> getFetchCandidates(UUID poiUuid) {
            return index().poi(poiUuid).map(PoiRecord::fetchCandidates).orElse(List.of());
        }

        @Override
        public Optional<WorldTraderAnchor> getTraderAnchor(UUID settlementUuid) {
            // A settlement with a null trader POI UUID, a missing POI, or a POI whose traderAnchor
            // is null all give empty, since Optional.map turns a null result into empty.
            return index().settlement(settlementUuid).map(SettlementRecord::traderPoiUuid)
                    .flatMap(poiUuid -> poiUuid == null ? Optional.empty() : index().poi(poiUuid))
                    .map(PoiRecord::traderAnchor);
        }

        @Override
        public Optional<TraderSafezoneGeometry> getTraderSafezone(UUID settlementUuid) {
            Objects.requireNonNull(settlementUuid, "settlement UUID");
            // find may return null when no safezone data exists; that gives empty instead of
            // creating the data, unlike the get used when binding.
            TraderSafezoneSavedData data = TraderSafezoneSavedData.find(server);
            return data == null ? Optional.empty()
                    : data.state(settlementUuid).map(TraderSafezoneSavedData.View::geometry);
        }

        @Override
        public void registerExternalTraderSafezone(String occurrenceId, TraderSafezoneGeometry geometry) {
            // Rejected unless m_18695_ holds, before anything is read or written.
            if (!server.m_18695_()) {
                throw new IllegalStateException("external trader safezones require the Minecraft server thread");
            }
            // Both UUIDs derive from occurrenceId alone, so an ID outside the namespaced pattern
            // throws IllegalArgumentException here; the capital and its canonical trader must
            // already be in the index, else IllegalStateException.
            UUID settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(occurrenceId);
            UUID traderPoiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(occurrenceId);
            SettlementRecord settlement = index().settlement(settlementUuid)
                    .orElseThrow(() -> new IllegalStateException("safezone capital is not registered"));
            PoiRecord canonicalTrader = index().poi(traderPoiUuid)
                    .orElseThrow(() -> new IllegalStateException("safezone canonical trader is not registered"));
            // get creates the safezone data if needed; the service is notified only after bind
            // returns.
            TraderSafezoneSavedData.get(server).bind(occurrenceId, settlement, canonicalTrader, geometry);
            TraderSafezoneService.onGeometryBound(server);
        }

        @Override
        public Optional<FetchAssignment> selectFetchCandidate(UUID questUuid, UUID poiUuid, int partIndex,
                Predicate<WorldFetchCandidate> isCanonicallyAvailable) {
            return index().selectFetch(questUuid, poiUuid, partIndex, isCanonicallyAvailable);
        }

        @Override
        public void registerSettlement(SettlementRecord settlement) {
            index().registerSettlement(settlement);
        }

        @Override
        public void registerPoi(PoiRecord poi) {
            index().registerPoi(poi);
        }

        @Override
        public ExternalMissionPoiRegistration registerExternalMissionPoi(UUID settlementUuid, String stableId,
                PoiRecord poi) {
            if (!server.m_18695_()) {
                throw new IllegalStateException("external mission POIs may only be registered on the Minecraft server thread");
            }
            return index().registerExternalMissionPoi(settlementUuid, stableId, poi);
        }

        @Override
        public ExternalMissionPoiRegistration registerExternalRegionalMissionPoi(UUID settlementUuid, UUID regionUuid,
                String stableId, PoiRecord poi) {
            if (!server.m_18695_()) {
                throw new IllegalStateException("external regional mission POIs may only be registered on the Minecraft server thread");
            }
            return index().registerExternalRegionalMissionPoi(settlementUuid, regionUuid, stableId, poi);
        }

        @Override
        public ExternalCapitalRegistration registerExternalCapital(String stableId, SettlementRecord settlement, PoiRecord traderPoi) {
            if (!server.m_18695_()) {
                throw new IllegalStateException("external capitals may only be registered on the Minecraft server thread");
            }
            return index().registerExternalCapital(stableId, settlement, traderPoi);
        }

        @Override
        public ExternalCapitalRegistration registerExternalCapitalWithTraderSafezone(String occurrenceId,
                SettlementRecord settlement, PoiRecord traderPoi, TraderSafezoneGeometry safezone) {
            if (!server.m_18695_()) {
                throw new IllegalStateException("external capital safezones require the Minecraft server thread");
            }
            // The runnable reuses registerExternalTraderSafezone, so its thread check and index
            // lookups run after the capital has been registered.
            return registerWithSafezone(index(), occurrenceId, settlement, traderPoi, safezone,
                    () -> registerExternalTraderSafezone(occurrenceId, safezone));
        }
    }
}
