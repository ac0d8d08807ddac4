/*
 * Moves missions stored in SettlementIndexSavedData through OFFERED, STARTED, RALLY_ACTIVE,
 * OBJECTIVE_ACTIVE and RETURN_REQUIRED, ending in COMPLETED, FAILED or ABANDONED. Each step passes
 * the expected current phase and the next phase to transitionMission and returns its result.
 * Completion, failure and abandonment first restore temporary blocks and change phase only if that
 * restore returns true. The index is fetched from the server on every call rather than held.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Drives mission phase transitions; finishing phases restore temporary blocks before committing. */
public final class MissionLifecycleService {
    /**
     * Used only for non-wilderness sites in cleanup, where it restores both the rally sign and
     * satchel leases.
     */
    private final TemporaryBlockStateService temporaryBlocks;

    public MissionLifecycleService() {
        this(new TemporaryBlockStateService());
    }

    public MissionLifecycleService(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = temporaryBlocks;
    }

    /** Records a mission offer in the settlement index. */
    public Optional<MissionProgress> offer(ServerLevel level, UUID questUuid, UUID settlementUuid, String pack) {
        var data = SettlementIndexSavedData.get(level.m_7654_());
        return data.offerMission(questUuid, settlementUuid, pack);
    }

    public boolean start(ServerLevel level, UUID questUuid) {
        return transition(level, questUuid, MissionPhase.OFFERED, MissionPhase.STARTED);
    }

    public boolean activateRally(ServerLevel level, UUID questUuid) {
        return transition(level, questUuid, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE);
    }

    public boolean beginObjective(ServerLevel level, UUID questUuid) {
        return transition(level, questUuid, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE);
    }

    /** Moves to the return state; completion is claimed only by {@link #claimCompletion}. */
    public boolean completeObjective(ServerLevel level, UUID questUuid) {
        return transition(level, questUuid, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.RETURN_REQUIRED);
    }

    public boolean claimCompletion(ServerLevel level, UUID questUuid) {
        return finish(level, questUuid, MissionPhase.RETURN_REQUIRED, MissionPhase.COMPLETED);
    }

    public boolean fail(ServerLevel level, UUID questUuid) {
        return terminate(level, questUuid, MissionPhase.FAILED);
    }

    public boolean abandon(ServerLevel level, UUID questUuid) {
        return terminate(level, questUuid, MissionPhase.ABANDONED);
    }

    /** Restores temporary blocks when the given progress is still current and not returning or completed. */
    boolean preparePreEnrollmentAbandon(ServerLevel level, MissionProgress expected) {
        // Checks are chained with &&, so cleanup runs only after all of them pass. The ==
        // comparison is by reference: the caller must pass the very object the index currently
        // returns, and an equal copy fails. This method restores blocks but does not change the
        // phase.
        return level.m_7654_().m_18695_() && expected != null
                && expected.phase() != MissionPhase.RETURN_REQUIRED
                && expected.phase() != MissionPhase.COMPLETED
                && SettlementIndexSavedData.get(level.m_7654_()).missionProgress(expected.questUuid())
                        .orElse(null) == expected
                && cleanup(level, expected.questUuid());
    }

    public Optional<MissionProgress> progress(ServerLevel level, UUID questUuid) {
        return SettlementIndexSavedData.get(level.m_7654_()).missionProgress(questUuid);
    }

    private boolean transition(ServerLevel level, UUID questUuid, MissionPhase expected, MissionPhase next) {
        return SettlementIndexSavedData.get(level.m_7654_()).transitionMission(questUuid, expected, next);
    }

    private boolean finish(ServerLevel level, UUID questUuid, MissionPhase expected, MissionPhase terminal) {
        var current = SettlementIndexSavedData.get(level.m_7654_()).missionProgress(questUuid).orElse(null);
        // The phase is checked before cleanup so that no blocks are restored for a mission that is
        // not in the expected phase.
        if (current == null || current.phase() != expected || !cleanup(level, questUuid)) return false;
        return transition(level, questUuid, expected, terminal);
    }

    private boolean terminate(ServerLevel level, UUID questUuid, MissionPhase terminal) {
        var data = SettlementIndexSavedData.get(level.m_7654_());
        var current = data.missionProgress(questUuid).orElse(null);
        // Accepts any non-terminal phase and passes the phase just read as the expected value. A
        // mission that is already terminal returns false without running cleanup.
        if (current == null || current.phase().terminal() || !cleanup(level, questUuid)) return false;
        return data.transitionMission(questUuid, current.phase(), terminal);
    }

    private boolean cleanup(ServerLevel level, UUID questUuid) {
        var data = SettlementIndexSavedData.get(level.m_7654_());
        // Resolves the mission's POI through its poiUuid. If either the progress or the POI is
        // missing, null is handed to the wilderness check.
        if (BuriedSearchSite.wilderness(data.missionProgress(questUuid)
                .flatMap(progress -> data.poi(progress.poiUuid())).orElse(null))) {
            // Wilderness sites restore only the rally sign lease, passing the RALLY_SIGN block,
            // and no satchel lease.
            return WildernessTemporaryBlocks.restore(level, RallySignMissionService.leaseId(questUuid),
                    RuntimeBlocks.RALLY_SIGN.get());
        }
        // && short-circuits, so the satchel lease is restored only if the rally sign restore
        // returned true.
        return temporaryBlocks.restore(level, RallySignMissionService.leaseId(questUuid))
                && temporaryBlocks.restore(level, QuestSatchelMissionService.leaseId(questUuid));
    }
}
