/*
 * Builds a per-player radar snapshot from saved trader missions, trader progression, trade routes
 * and the settlement index, then sends it as a RadarSnapshotPayload. It sends only when the
 * content differs from the last one sent, when the caller forces it, or when
 * B7Haendler.radarErneuern asks for it. snapshot() resolves the active mission and drops it if its
 * trader no longer matches the macro plan chain. It then picks the primary marker: a trade route,
 * the rally point, an objective target, or otherwise the trader. objectiveTarget() chooses that
 * objective waypoint in a fixed priority order. The lastSent cache is keyed by player UUID and
 * keeps each entry until one of the clear methods removes it.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.world.port201.J17Lists;
import de.calsator.world.port201.NetworkRegistry;
import de.calsator.world.port201.PacketDistributor;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.safezone.B7Haendler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;

public final class TraderRadarService {
    /**
     * Static, so revisions keep rising across every service instance; seeding from
     * System.nanoTime() starts the counter at an arbitrary large value instead of at 1.
     */
    private static final AtomicLong NEXT_REVISION = new AtomicLong(System.nanoTime());
    /**
     * Last content sent per player, compared with record equals over every component, including
     * the completed-mission list; the revision is not part of it, so a new revision alone never
     * counts as a change.
     */
    private final Map<UUID, SnapshotContent> lastSent = new HashMap<>();

    /**
     * Passes no precomputed objective snapshot, so objectiveTarget captures one itself when a
     * clear objective needs it.
     */
    public void send(ServerPlayer player, boolean fresh) {
        send(player, fresh, null);
    }

    void send(ServerPlayer player, boolean fresh, MissionObjectiveSnapshot objectiveSnapshot) {
        // Players without a handle or without the radar channel are skipped before any snapshot is
        // built, and their cache entry is left untouched.
        if (player.f_8906_ == null || !NetworkRegistry.hasChannel(player.f_8906_, RadarSnapshotPayload.TYPE.id()))
            return;
        SnapshotContent content = snapshot(player, objectiveSnapshot);
        var previous = lastSent.get(player.m_20148_());
        // Unchanged content is only resent when forced or when the trader radar asks for a refresh
        if (fresh || B7Haendler.radarErneuern(player) || !content.equals(previous)) {
            lastSent.put(player.m_20148_(), content);
            // A new revision is drawn only when a packet is really sent, and the payload passes
            // through B7Haendler.radar before it reaches the player.
            PacketDistributor.sendToPlayer(
                player,
                B7Haendler.radar(content.payload(NEXT_REVISION.incrementAndGet()), player)
            );
        }
    }

    public void clear(ServerPlayer player) {
        lastSent.remove(player.m_20148_());
    }

    /**
     * Clears every player's cached radar state.
     */
    public void clear() {
        lastSent.clear();
    }

    public void refreshAll(MinecraftServer server) {
        // Uses fresh=false, so only players whose snapshot changed, or whom B7Haendler flags for a
        // refresh, receive a packet.
        server.m_6846_().m_11314_().forEach(player -> send(player, false));
    }

    int cachedSnapshotCount() {
        return lastSent.size();
    }

    /**
     * Resolves the mission, marker and history state into one comparable record; every field gets
     * a neutral default ("" or 0) so that packets without a mission stay equal to each other.
     */
    private SnapshotContent snapshot(ServerPlayer player, MissionObjectiveSnapshot objectiveSnapshot) {
        MinecraftServer server = player.m_9236_().m_7654_();
        TraderMissionSavedData data = TraderMissionSavedData.get(server);
        TraderMissionSavedData.ActiveMission active = data.active(player.m_20148_());
        List<TraderMissionSavedData.CompletedMissionEntry> all = data.completedMissionHistory(player.m_20148_());
        // With an active mission, the marker comes from that mission's settlement; without one, it
        // comes from the player's responsible trader.
        TraderProgressionService.MarkerView markerView = active == null
            ? DtcSettlements.progression().responsibleTraderMarker(player).orElse(null)
            : DtcSettlements.progression().markerForSettlement(player, active.settlementUuid()).orElse(null);
        // The chain lookup must agree with the mission on tier and trader entity, and the chain
        // anchor must sit at the marker position; if any check fails, the mission is ignored for
        // this snapshot and the responsible-trader marker is used.
        if (active != null) {
            int activeTier = active.tier();
            UUID activeSettlement = active.settlementUuid();
            UUID activeTrader = active.traderUuid();
            MacroPlanTraderChain.Trader markerTrader = SettlementIndexSavedData.get(server).macroPlanTraderChain()
                .flatMap(chain -> chain.trader(activeTier, activeSettlement, activeTrader))
                .orElse(null);
            // Drop a mission whose trader no longer matches the macro plan chain
            if (markerView == null
                || markerTrader == null
                || markerTrader.tier() != active.tier()
                || !markerTrader.traderEntityUuid().equals(active.traderUuid())
                || !markerTrader.anchor().position().equals(markerView.position())) {
                active = null;
                markerView = DtcSettlements.progression().responsibleTraderMarker(player).orElse(null);
            }
        }
        MarkerData trader = markerView == null ? null : marker(markerView);
        // A mission in a terminal phase still supplies its revision, but it is not shown as an
        // active mission.
        boolean mission = active != null && !active.phase().terminal();
        MarkerData primary = trader;
        String missionIdText = "";
        String missionType = "";
        int missionTier = 0;
        String phase = "";
        int objectiveMask = 0;
        MissionBoundaryTracker.Status areaStatus = MissionBoundaryTracker.Status.none();
        int objectiveTargetKind = 0;
        // A route is looked up only when there is no non-terminal mission, so route data and
        // active-mission data never mix; a route replaces the trader marker and leaves the mask at
        // 0 and the area status at none.
        MarkerData route = mission ? null : DtcSettlements.progression().activeRouteMarker(player)
            .map(TraderRadarService::marker)
            .orElse(null);
        if (route != null) {
            primary = route;
            trader = null;
            mission = true;
            missionIdText = route.targetKey();
            missionType = "TRADE_ROUTE";
            missionTier = route.tier();
            phase = "TRADE_ROUTE";
        }
        if (mission && active != null && !active.phase().terminal()) {
            missionIdText = active.missionUuid().toString();
            missionType = active.type();
            missionTier = active.tier();
            phase = active.phase().name();
            objectiveMask = objectiveMask(active);
            areaStatus = DtcSettlements.missionBoard().boundaryStatus(player, active);
            // The rally marker uses the mission's stored target coordinates; phases other than
            // rally and objective keep the trader marker as primary.
            if (active.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY) {
                primary = new MarkerData(
                    missionKey(active, "rally"),
                    active.poiName(),
                    "RALLY",
                    active.tier(),
                    new WorldPoint(active.targetDimension(), active.targetX(), active.targetY(), active.targetZ())
                );
            } else if (active.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) {
                ObjectiveTarget objective = objectiveTarget(player, active, objectiveSnapshot);
                // The target kind is part of the marker key, so a switch from, for example, a
                // zombie to a sleeper hint changes the key as well as the position.
                primary = new MarkerData(
                    missionKey(active, "objective/" + objective.kind()),
                    active.poiName(),
                    "OBJECTIVE",
                    active.tier(),
                    objective.position()
                );
                objectiveTargetKind = objective.kind();
            }
        }
        // Latest 16 completed missions, newest first
        List<RadarSnapshotPayload.CompletedMissionView> completedMissions = J17Lists.reversed(all.subList(Math.max(0, all.size() - 16), all.size()))
            .stream()
            .map(entry -> new RadarSnapshotPayload.CompletedMissionView(
                entry.missionUuid().toString(),
                entry.type(),
                entry.tier(),
                entry.poiName()
            ))
            .toList();
        return new SnapshotContent(
            trader,
            mission,
            missionIdText,
            missionType,
            missionTier,
            phase,
            objectiveMask,
            areaStatus.state().networkId(),
            Math.max(0, areaStatus.remainingSeconds()),
            objectiveTargetKind,
            primary,
            active == null ? 0L : active.revision(),
            completedMissions
        );
    }

    private static MarkerData marker(TraderProgressionService.MarkerView view) {
        return new MarkerData(view.targetKey(), view.name(), view.symbol(), view.tier(), view.position());
    }

    /**
     * Gives keys such as "b7_settlements:mission/<missionUuid>/rally" or ".../objective/2".
     */
    private static String missionKey(TraderMissionSavedData.ActiveMission active, String objective) {
        return "b7_settlements:mission/" + active.missionUuid() + "/" + objective;
    }

    // Bits of open objectives: 1 clear, 2 fetch, 4 generator
    private static int objectiveMask(TraderMissionSavedData.ActiveMission active) {
        int mask = 0;
        // The bits are ORed, so BURIED_SUPPLIES sets bit 2 even if needsFetch also covers it; for
        // example, a GENERATOR_AND_CLEAR mission for which needsClear is true, with neither step
        // done, yields 1|4 = 5.
        if ("BURIED_SUPPLIES".equals(active.type()) && !active.fetchDone()) mask |= 2;
        if (TraderMissionBoardService.needsClear(active.type()) && !active.clearDone()) mask |= 1;
        if (TraderMissionBoardService.needsFetch(active.type())
            && !active.fetchDone()) {
            mask |= 2;
        }
        if (active.type().equals("GENERATOR_AND_CLEAR")
            && !active.generatorDone()) {
            mask |= 4;
        }
        return mask;
    }

    /**
     * Priority order: buried target (kind 0), nearest living monster (2), nearest unactivated
     * sleeper anchor (1), fetch assignment (0), generator (0), mission-bounds center (3 while
     * clearing is pending, otherwise 0), and finally the mission's stored target (0).
     */
    private static ObjectiveTarget objectiveTarget(
        ServerPlayer player,
        TraderMissionSavedData.ActiveMission active,
        MissionObjectiveSnapshot objectiveSnapshot
    ) {
        if ("BURIED_SUPPLIES".equals(active.type()) && !active.fetchDone()) {
            WorldPoint buriedTarget = BuriedMissionService.target(player, active);
            if (buriedTarget != null) return new ObjectiveTarget(buriedTarget, 0);
        }
        SettlementIndexSavedData index = SettlementIndexSavedData.get(player.m_9236_().m_7654_());
        PoiRecord poi = index.poi(active.poiUuid()).orElse(null);
        // A caller's snapshot is reused only if it matches this player's level, mission and POI;
        // otherwise it is discarded and captured again only if the clear branch needs it.
        MissionObjectiveSnapshot usableSnapshot = objectiveSnapshot;
        if (usableSnapshot != null && !usableSnapshot.matches(
            player.m_284548_(),
            active.missionUuid(),
            active.poiUuid()
        )) {
            usableSnapshot = null;
        }
        if (poi != null && TraderMissionBoardService.needsClear(active.type()) && !active.clearDone()) {
            // The POI dimension string is compared with the player's level key, so a monster
            // search only happens in the POI's own dimension; in another dimension the code falls
            // through to the sleeper hint.
            if (poi.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) {
                if (usableSnapshot == null) {
                    usableSnapshot = MissionObjectiveSnapshot.capture(
                        player.m_284548_(),
                        active.missionUuid(),
                        poi,
                        index.activatedSleeperGroups(active.missionUuid())
                    );
                }
                // The nearest candidate is chosen using candidate.m_20280_(player) as the key; a
                // null result means no living monster, so the sleeper hint is tried next.
                Monster zombie = usableSnapshot.nearestLivingInProperty(candidate -> candidate.m_20280_(player));
                if (zombie != null) {
                    BlockPos position = zombie.m_20183_();
                    return new ObjectiveTarget(
                        new WorldPoint(
                            poi.dimension(),
                            position.m_123341_(),
                            position.m_123342_(),
                            position.m_123343_()
                        ),
                        2
                    );
                }
            }
            if (DtcSettlements.missionBoard().sleeperHintVisible(
                active,
                player.m_9236_().m_7654_().m_129921_()
            )) {
                // Activated groups come from the snapshot when one exists; otherwise, for example
                // when the player is in another dimension, they are read from the index.
                Set<String> activated = usableSnapshot == null
                    ? index.activatedSleeperGroups(active.missionUuid())
                    : usableSnapshot.activatedGroups();
                // Nearest sleeper anchor whose group has not been activated yet
                WorldSleeperAnchor sleeper = poi.sleeperAnchors().stream()
                    .filter(anchor -> !activated.contains(anchor.groupId()))
                    .min(Comparator.comparingDouble(anchor -> anchor.blockPosition().blockPos().m_123331_(player.m_20183_())))
                    .orElse(null);
                if (sleeper != null) return new ObjectiveTarget(
                    sleeper.blockPosition(),
                    1
                );
            }
        }
        if ((active.type().startsWith("FETCH_") || active.type().equals("CLEAR_AND_FETCH")) && !active.fetchDone()) {
            FetchAssignment assignment = index.fetchAssignment(active.missionUuid()).orElse(null);
            if (assignment != null) {
                // A missing assignment falls through to the generator and bounds-center fallbacks
                // rather than failing.
                return assignedFetchTarget(assignment);
            }
        }
        if (
            active.type().equals("GENERATOR_AND_CLEAR")
                && !active.generatorDone()
        ) {
            // The POI may be null here; when generatorPosition returns null, the bounds or
            // stored-target fallback is used instead.
            WorldPoint generator = TraderMissionBoardService.generatorPosition(poi);
            if (generator != null) {
                return new ObjectiveTarget(generator, 0);
            }
        }
        // Kind 3 is reached only when clearing is still pending but no monster or sleeper target
        // was found, or no sleeper hint was visible.
        if (poi != null) {
            BlockPos center = poi.missionBounds().center();
            return new ObjectiveTarget(
                new WorldPoint(poi.dimension(), center.m_123341_(), center.m_123342_(), center.m_123343_()),
                TraderMissionBoardService.needsClear(active.type()) && !active.clearDone()
                    ? 3
                    : 0
            );
        }
        // With no POI in the index, the mission's stored target coordinates serve as the last
        // fallback.
        return new ObjectiveTarget(
            new WorldPoint(active.targetDimension(), active.targetX(), active.targetY(), active.targetZ()),
            0
        );
    }

    static ObjectiveTarget assignedFetchTarget(FetchAssignment assignment) {
        return new ObjectiveTarget(assignment.position(), 0);
    }

    /**
     * Kind codes: 0 plain target, 1 sleeper anchor, 2 living monster, 3 area center while clearing
     * is pending; these are sent as objectiveTargetKind.
     */
    record ObjectiveTarget(WorldPoint position, int kind) {
    }

    private record MarkerData(String targetKey, String name, String symbol, int tier, WorldPoint position) {
    }

    /**
     * Holds everything that decides whether a resend is needed; the per-packet revision is
     * supplied only when a payload is built.
     */
    private record SnapshotContent(
        MarkerData trader,
        boolean missionActive,
        String missionId,
        String missionType,
        int missionTier,
        String phase,
        int objectiveMask,
        int areaState,
        int areaRemainingSeconds,
        int objectiveTargetKind,
        MarkerData primary,
        long missionRevision,
        List<RadarSnapshotPayload.CompletedMissionView> completedMissions
    ) {
        RadarSnapshotPayload payload(long revision) {
            // Missing trader or primary markers are flattened to "" strings and zero coordinates,
            // because the payload has no optional fields.
            WorldPoint traderPosition = trader == null ? null : trader.position();
            WorldPoint primaryPosition = primary == null ? null : primary.position();
            return new RadarSnapshotPayload(
                revision,
                trader == null ? "" : trader.targetKey(),
                trader == null ? "" : trader.name(),
                trader == null ? "" : trader.symbol(),
                trader == null ? 0 : trader.tier(),
                traderPosition == null ? "" : traderPosition.dimension(),
                traderPosition == null ? 0 : traderPosition.x(),
                traderPosition == null ? 0 : traderPosition.y(),
                traderPosition == null ? 0 : traderPosition.z(),
                missionActive,
                missionId,
                missionType,
                missionTier,
                phase,
                objectiveMask,
                areaState,
                areaRemainingSeconds,
                objectiveTargetKind,
                primary == null ? "" : primary.targetKey(),
                primary == null ? "" : primary.name(),
                primary == null ? "" : primary.symbol(),
                primary == null ? 0 : primary.tier(),
                primaryPosition == null ? "" : primaryPosition.dimension(),
                primaryPosition == null ? 0 : primaryPosition.x(),
                primaryPosition == null ? 0 : primaryPosition.y(),
                primaryPosition == null ? 0 : primaryPosition.z(),
                completedMissions
            );
        }
    }
}
