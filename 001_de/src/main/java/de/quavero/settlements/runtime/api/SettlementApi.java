/*
 * Declares the settlement service: lookups of settlements and mission POIs around a position,
 * per-settlement anchors, rooms and fetch candidates, POI reservation against a quest UUID, and
 * registration of settlements, POIs, external mission POIs and external capitals. The default
 * methods let an implementation leave out trader safezones and some of the external registrations.
 * The default getter reports no safezone, and the default registrations throw
 * UnsupportedOperationException.
 */
package de.quavero.settlements.runtime.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface SettlementApi {

    public List<SettlementRecord> findSettlementsAround(ServerLevel level, BlockPos center, int radius);

    public List<PoiRecord> findMissionPoisAround(ServerLevel level, BlockPos center, int radius, int maxCount);

    public Optional<PoiRecord> getPoiByUuid(UUID poiUuid);

    /**
     * Takes the same POI and quest UUID pair that releasePoi takes; what the boolean reports is up
     * to the implementation.
     */
    public boolean reservePoi(UUID poiUuid, UUID questUuid);

    public boolean releasePoi(UUID poiUuid, UUID questUuid);

    public Optional<WorldRallyAnchor> getRallyAnchor(UUID settlementUuid);

    public List<WorldSleeperAnchor> getSleeperAnchors(UUID settlementUuid);

    public List<WorldRoom> getRooms(UUID settlementUuid);

    public List<WorldFetchCandidate> getFetchCandidates(UUID settlementUuid);

    public Optional<WorldTraderAnchor> getTraderAnchor(UUID settlementUuid);

    /**
     * With only this default, every settlement reports no safezone, so callers must handle an
     * empty result.
     */
    default Optional<TraderSafezoneGeometry> getTraderSafezone(UUID settlementUuid) {
        return Optional.empty();
    }

    /**
     * By default this throws, so registering an external safezone needs an implementation that
     * overrides it.
     */
    default void registerExternalTraderSafezone(String key, TraderSafezoneGeometry geometry) {
        throw new UnsupportedOperationException("external trader safezones are not implemented");
    }

    /**
     * The caller supplies a predicate over fetch candidates, alongside a staffing rank; an empty
     * Optional means no assignment was produced.
     */
    public Optional<FetchAssignment> selectFetchCandidate(UUID settlementUuid, UUID npcUuid,
                                                          int staffingRank,
                                                          Predicate<WorldFetchCandidate> containerInfestationFilter);

    public void registerSettlement(SettlementRecord settlement);

    public void registerPoi(PoiRecord poi);

    public ExternalMissionPoiRegistration registerExternalMissionPoi(UUID ownerUuid, String contentId, PoiRecord poiRecord);

    /**
     * Throws by default, unlike registerExternalMissionPoi, which every implementation must
     * provide.
     */
    default ExternalMissionPoiRegistration registerExternalRegionalMissionPoi(UUID regionUuid,
            UUID ownerUuid, String contentId, PoiRecord poiRecord) {
        throw new UnsupportedOperationException("regional mission POI registration is not implemented");
    }

    public ExternalCapitalRegistration registerExternalCapital(String key, SettlementRecord settlement,
                                                               PoiRecord capital);

    /**
     * Throws by default, so the combined capital-and-safezone path exists only where an
     * implementation overrides it.
     */
    default ExternalCapitalRegistration registerExternalCapitalWithTraderSafezone(String key,
            SettlementRecord settlement, PoiRecord capital, TraderSafezoneGeometry traderSafezone) {
        throw new UnsupportedOperationException("combined external capital safezones are not implemented");
    }
}
