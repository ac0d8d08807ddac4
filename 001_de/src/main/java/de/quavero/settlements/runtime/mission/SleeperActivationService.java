/*
 * Turns mission events (first room entry, outdoor approach, an attack on a sleeper) into
 * activation of whole sleeper-anchor groups for one mission instance. Each event method first
 * checks that the mission holds the settlement's objective lease. It then picks the eligible group
 * ids and an anchor filter and hands them to activateMission. That method writes a receipt per
 * anchor into SettlementIndexSavedData and marks a group activated only when every filtered anchor
 * of the group has a receipt. The returned number is the anchor count of the groups newly
 * activated by that call.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

/** Activates complete sleeper-anchor groups once and reports how many anchors were newly activated. */
public final class SleeperActivationService {
    /**
     * The eligible groups are those listed on the room whose id equals roomId, and an unknown room
     * yields 0. Only indoor and both-type anchors take part, so an outdoor anchor in one of the
     * room's groups gets no receipt and is not counted.
     */
    public int onFirstRoomEntry(MinecraftServer server, UUID settlementId, UUID missionId, String roomId, Predicate<WorldSleeperAnchor> activationFilter) {
        SettlementIndexSavedData persistence = SettlementIndexSavedData.get(server);
        if (!persistence.ownsObjectiveLease(settlementId, missionId)) return 0;
        SettlementApi api = DtcSettlementsApi.get(server);
        WorldRoom room = api.getRooms(settlementId).stream().filter(candidate -> candidate.roomId().equals(roomId)).findFirst().orElse(null);
        if (room == null) return 0;
        return activateMission(persistence, settlementId, api.getSleeperAnchors(settlementId), missionId, Set.copyOf(room.sleeperGroups()), anchor -> supportsMission(anchor.sleeperType()), activationFilter);
    }

    public int onExplorationRoomEntry(MinecraftServer server, UUID settlementId, String roomId, java.util.function.Consumer<WorldSleeperAnchor> ordinaryLevelSurface) {
        return 0; // Exploration entry activates no sleepers.
    }

    /**
     * Activation is limited to the single groupId and to outdoor anchors that also pass the
     * caller's anchorFilter. Other anchors of that group play no part in deciding whether it is
     * complete.
     */
    public int onOutdoorApproach(MinecraftServer server, UUID settlementId, UUID missionId, String groupId, Predicate<WorldSleeperAnchor> anchorFilter, Predicate<WorldSleeperAnchor> activationFilter) {
        SettlementIndexSavedData persistence = SettlementIndexSavedData.get(server);
        if (!persistence.ownsObjectiveLease(settlementId, missionId)) return 0;
        return activateMission(persistence, settlementId, DtcSettlementsApi.get(server).getSleeperAnchors(settlementId), missionId,
                Set.of(groupId), anchor -> anchor.sleeperType() == de.quavero.settlements.common.model.SleeperType.OUTDOOR_SLEEPER && anchorFilter.test(anchor), activationFilter);
    }

    /**
     * The attacked anchor picks both the group and the sleeper type: only anchors of that group
     * with the attacked anchor's type are woken, so attacking an indoor anchor of a mixed group
     * leaves its outdoor anchors out. An unknown anchorId or an unsupported type yields 0.
     */
    public int onSleeperAttacked(MinecraftServer server, UUID settlementId, UUID missionId, String anchorId, Predicate<WorldSleeperAnchor> activationFilter) {
        SettlementIndexSavedData persistence = SettlementIndexSavedData.get(server);
        if (!persistence.ownsObjectiveLease(settlementId, missionId)) return 0;
        List<WorldSleeperAnchor> anchors = DtcSettlementsApi.get(server).getSleeperAnchors(settlementId);
        WorldSleeperAnchor attacked = anchors.stream().filter(candidate -> candidate.anchorId().equals(anchorId)).findFirst().orElse(null);
        if (attacked == null || !supportsMissionObjective(attacked.sleeperType())) return 0;
        return activateMission(persistence, settlementId, anchors, missionId, Set.of(attacked.groupId()),
                anchor -> supportsMissionObjective(anchor.sleeperType()) && anchor.sleeperType() == attacked.sleeperType(), activationFilter);
    }

    /**
     * Delegates to clearMissionActivation for the whole settlement; unlike the event methods, no
     * objective lease is checked here.
     */
    public void finishMission(MinecraftServer server, UUID settlementId) {
        SettlementIndexSavedData.get(server).clearMissionActivation(settlementId);
    }

    static boolean supportsMission(de.quavero.settlements.common.model.SleeperType sleeperType) {
        return sleeperType == de.quavero.settlements.common.model.SleeperType.INDOOR_SLEEPER
                || sleeperType == de.quavero.settlements.common.model.SleeperType.BOTH_SLEEPER;
    }

    /**
     * Widens supportsMission with outdoor sleepers, which makes this the type set an attack may
     * wake.
     */
    static boolean supportsMissionObjective(de.quavero.settlements.common.model.SleeperType sleeperType) {
        return supportsMission(sleeperType)
                || sleeperType == de.quavero.settlements.common.model.SleeperType.OUTDOOR_SLEEPER;
    }

    private static int activateMission(SettlementIndexSavedData persistence, UUID settlementId, List<WorldSleeperAnchor> anchors, UUID missionInstanceId, Set<String> eligibleGroups, Predicate<WorldSleeperAnchor> anchorFilter, Predicate<WorldSleeperAnchor> activationFilter) {
        // The lease is checked again here and once more under the lock, so a lost lease stops the
        // work before any receipt is written.
        if (!persistence.ownsObjectiveLease(settlementId, missionInstanceId)) return 0;
        Set<String> previouslyActivated = persistence.activatedSleeperGroups(missionInstanceId);
        // Candidate groups are the ids of filtered anchors that are eligible and not yet
        // activated, deduplicated and sorted so groups are handled in a stable order.
        List<String> toComplete = anchors.stream().filter(anchorFilter).map(WorldSleeperAnchor::groupId)
                .filter(eligibleGroups::contains).filter(groupId -> !previouslyActivated.contains(groupId)).distinct().sorted().toList();
        int spawnStarts = 0;
        for (String groupId : toComplete) {
            List<WorldSleeperAnchor> groupAnchors = anchors.stream().filter(anchorFilter)
                    .filter(anchor -> groupId.equals(anchor.groupId())).sorted(Comparator.comparing(WorldSleeperAnchor::anchorId)).toList();
            // One anchor that has no receipt and fails activationFilter keeps the group
            // incomplete, but receipts are still written for the others. Example: for a1, a2, a3
            // where a2 fails, a1 and a3 get receipts and nothing is counted. A later call skips
            // both, records a2 and then adds 3.
            boolean allCommitted = true;
            for (WorldSleeperAnchor anchor : groupAnchors) {
                if (persistence.hasSleeperAnchorReceipt(settlementId, missionInstanceId, anchor.groupId(), anchor.anchorId())) continue;
                if (!activationFilter.test(anchor)) {
                    allCommitted = false;
                    continue;
                }
                // A failed receipt write ends the whole call, and only the groups counted before
                // it are returned.
                if (!persistence.recordSleeperAnchorReceipt(settlementId, missionInstanceId, anchor.groupId(), anchor.anchorId())) return spawnStarts;
            }
            if (!allCommitted) continue;
            // The lease check and the activation run together under the persistence lock, so
            // losing the lease after the receipts were written activates nothing.
            synchronized (persistence) {
                if (!persistence.ownsObjectiveLease(settlementId, missionInstanceId)) return spawnStarts;
                Set<String> newlyCompleted = persistence.activateSleeperGroups(missionInstanceId, Set.of(groupId));
                // Only a group that activateSleeperGroups reports as newly completed adds its
                // anchors, so a group already activated elsewhere is not counted twice.
                if (newlyCompleted.contains(groupId)) spawnStarts += groupAnchors.size();
            }
        }
        return spawnStarts;
    }
}
