/*
 * Static helpers that show a quest engine driving one fetch objective end to end: find a suitable
 * mission POI and reserve it, activate a fetch assignment on it for a player, then finish that
 * assignment. Each call first requires the server thread and throws IllegalStateException
 * otherwise. Reservation goes through the SettlementApi obtained for the level's server, while
 * activation and completion each use a new QuestSatchelMissionService instance and share no state
 * in this class. The expected order is reserve, then activate with the returned POI, then finish
 * with the assignment id that activation produced.
 */
package de.quavero.settlements.runtime.api.example;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.mission.QuestSatchelMissionService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Example calls for quest integrations using the settlements API. */
public final class QuestIntegrationExample {
    /**
     * No instances; all members are static.
     */
    private QuestIntegrationExample() {}

    /** Finds a mission POI with a fetch candidate for the tier and reserves the first one that accepts. */
    public static Optional<PoiRecord> reserveNearestFetchPoi(ServerLevel level,
            BlockPos origin, int radius, int questTier, UUID questEngineObjectiveId) {
        requireServerThread(level);
        SettlementApi api = DtcSettlementsApi.get(level.m_7654_());
        // POIs are tried in the order returned by findMissionPoisAround; the tier filter runs
        // first, so reservePoi is only called for POIs that have a matching fetch candidate.
        // Because the stream is lazy, findFirst stops after the first successful reservation and
        // no later POI is reserved. If every reservation fails, the result is empty.
        return api.findMissionPoisAround(level, origin, radius, questTier).stream()
                .filter(record -> record.fetchCandidates().stream()
                        .anyMatch(candidate -> candidate.supportsTier(questTier)))
                .filter(record -> api.reservePoi(record.poiUuid(), questEngineObjectiveId))
                .findFirst();
    }

    /** Activates a fetch assignment on the POI through the satchel mission service. */
    public static Optional<FetchAssignment> activateFetch(ServerLevel level, PoiRecord poi,
            UUID playerId, int questTier) {
        requireServerThread(level);
        // The selector candidate -> true accepts every candidate the service offers.
        return new QuestSatchelMissionService().activate(level, poi.poiUuid(), playerId,
                questTier, candidate -> true);
    }

    public static boolean finishFetch(ServerLevel level, UUID playerId, UUID assignmentId) {
        requireServerThread(level);
        return new QuestSatchelMissionService().finish(level, playerId, assignmentId);
    }

    private static void requireServerThread(ServerLevel level) {
        // Checked on the level's server through m_18695_; a false result throws before any
        // settlement state is read or changed.
        if (!level.m_7654_().m_18695_())
            throw new IllegalStateException("DTC quest integration calls must run on the server thread");
    }
}
