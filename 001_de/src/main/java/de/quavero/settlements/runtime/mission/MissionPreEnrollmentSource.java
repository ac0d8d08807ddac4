/*
 * Checks that a contract-version 3 mission record and its progress record agree before enrollment,
 * filters loot contexts against the mission, and binds an observed state into a SHA-256 digest.
 * eligible cross-checks identities, revisions and phase pairs, acceptsLoot decides per loot
 * context, and observation fixes the exact bytes hashed. A thread-local Attempt chain, opened by
 * open and released by close, lets verify run a check only while its attempt is the sole live one
 * on the thread.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Checks whether a contract-version 3 mission and its progress form a consistent pre-enrollment state. */
final class MissionPreEnrollmentSource {
    /**
     * Only these mission types can pass eligible; any other type gives false.
     */
    private static final Set<String> KINDS = Set.of("FETCH_SUPPLIES", "FETCH_MEDICAL",
            "FETCH_TOOLS", "CLEAR", "CLEAR_AND_FETCH", "GENERATOR_AND_CLEAR", "BURIED_SUPPLIES");
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();
    private MissionPreEnrollmentSource() {}

    static boolean eligible(UUID player, TraderMissionSavedData.ActiveMission mission,
                            MissionProgress progress, boolean abandonRecord, boolean settlementRecord) {
        // An existing abandon or settlement record, a terminal phase on either side or a saturated
        // revision rejects outright, and both records must name the same quest, POI and
        // capability; player is dereferenced here, so it must not be null.
        if (mission == null || progress == null || abandonRecord || settlementRecord
                || !player.equals(mission.playerUuid()) || mission.contractVersion() != 3
                || !KINDS.contains(mission.type()) || mission.phase().terminal()
                || progress.phase().terminal() || mission.revision() == Long.MAX_VALUE
                || progress.revision() == Long.MAX_VALUE
                || !mission.missionUuid().equals(progress.questUuid())
                || !mission.poiUuid().equals(progress.poiUuid())
                || !TraderMissionBoardService.capability(mission.type()).equals(progress.capability())) {
            return false;
        }
        // Each clause holds when the type does not need that step or the step is done;
        // GENERATOR_AND_CLEAR and BURIED_SUPPLIES add explicit checks of generatorDone and
        // fetchDone.
        boolean workDone = (!TraderMissionBoardService.needsFetch(mission.type()) || mission.fetchDone())
                && (!TraderMissionBoardService.needsClear(mission.type()) || mission.clearDone())
                && (!mission.type().equals("GENERATOR_AND_CLEAR") || mission.generatorDone())
                && (!mission.type().equals("BURIED_SUPPLIES") || mission.fetchDone());
        // Before the objective nothing may be done and no generator run may exist; after it the
        // work must be done with progress RETURN_REQUIRED. REWARD_AVAILABLE needs exactly five
        // item choices, and OBJECTIVE_ACTIVE checks no work flags.
        return switch (mission.phase()) {
            case TRAVEL_TO_RALLY -> mission.itemChoices().isEmpty() && !mission.fetchDone()
                    && !mission.clearDone() && !mission.generatorDone()
                    && mission.generatorRun() == null
                    && (progress.phase() == MissionPhase.STARTED
                    || progress.phase() == MissionPhase.RALLY_ACTIVE);
            case OBJECTIVE_ACTIVE -> mission.itemChoices().isEmpty()
                    && progress.phase() == MissionPhase.OBJECTIVE_ACTIVE;
            case OBJECTIVE_COMPLETE -> workDone && mission.itemChoices().isEmpty()
                    && progress.phase() == MissionPhase.RETURN_REQUIRED;
            case RETURN_TO_TRADER -> workDone && progress.phase() == MissionPhase.RETURN_REQUIRED;
            case REWARD_AVAILABLE -> workDone && mission.itemChoices().size() == 5
                    && progress.phase() == MissionPhase.RETURN_REQUIRED;
            default -> false;
        };
    }

    static boolean acceptsLoot(TraderMissionSavedData.ActiveMission mission, MissionProgress progress,
                               LootNodeSavedData.MissionLootContext context) {
        boolean exact = context != null && context.lifecycleActive()
                && context.missionUuid().equals(mission.missionUuid())
                && context.missionType().equals(mission.type()) && context.tier() == mission.tier();
        // Only while travelling with progress STARTED may loot with no context, or bound to
        // another mission, pass; a context naming this mission must still be exact, so the same
        // UUID with another tier is refused.
        if (mission.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                && progress.phase() == MissionPhase.STARTED) {
            return context == null || !context.missionUuid().equals(mission.missionUuid()) || exact;
        }
        return exact;
    }

    static MissionRewardLimits.Bytes observation(
            TraderMissionSavedData.ActiveMission mission, MissionProgress progress,
            MissionRewardLimits.Bytes settlement, long gameTime,
            LootNodeSavedData.MissionLootContext loot,
            MissionRewardLimits.Bytes dispatch, MissionRewardLimits.Bytes activation) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(output)) {
                // The label comes first, then the fields in a fixed order, so changing the order,
                // the types or the label changes the digest; the three byte blocks are written
                // back to back with no lengths.
                data.writeUTF("DTC_PRE_ENROLLMENT_OBSERVATION_V1");
                data.write(settlement.copy()); data.write(dispatch.copy()); data.write(activation.copy());
                data.writeLong(mission.playerUuid().getMostSignificantBits());
                data.writeLong(mission.playerUuid().getLeastSignificantBits());
                data.writeLong(progress.questUuid().getMostSignificantBits());
                data.writeLong(progress.questUuid().getLeastSignificantBits());
                data.writeLong(progress.poiUuid().getMostSignificantBits());
                data.writeLong(progress.poiUuid().getLeastSignificantBits());
                data.writeUTF(progress.capability()); data.writeUTF(progress.phase().name());
                data.writeLong(progress.revision()); data.writeLong(gameTime);
                // The presence flag keeps a null loot context distinct from every encoded one.
                data.writeBoolean(loot != null);
                if (loot != null) {
                    data.writeLong(loot.missionUuid().getMostSignificantBits());
                    data.writeLong(loot.missionUuid().getLeastSignificantBits());
                    data.writeUTF(loot.missionType()); data.writeInt(loot.tier());
                    data.writeLong(loot.startDay()); data.writeBoolean(loot.lifecycleActive());
                }
            }
            return new MissionRewardLimits.Bytes(
                    MessageDigest.getInstance("SHA-256").digest(output.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot bind pre-enrollment observation", e);
        }
    }

    static Attempt open() {
        Attempt current = ACTIVE.get();
        // Nesting invalidates the outer attempt and the new one alike, so verify can pass only for
        // an attempt opened with none active.
        if (current != null) { current.invalid = true; }
        Attempt attempt = new Attempt(current, current != null);
        ACTIVE.set(attempt);
        return attempt;
    }

    static final class Attempt implements AutoCloseable {
        private final Attempt previous;
        private boolean invalid;
        private boolean closed;
        private Attempt(Attempt previous, boolean invalid) { this.previous = previous; this.invalid = invalid; }
        boolean current() { return !invalid && !closed && ACTIVE.get() == this; }
        /**
         * current() is checked again after the check runs, so a check that opens or closes an
         * attempt on this thread makes verify false.
         */
        boolean verify(BooleanSupplier check) { return current() && check.getAsBoolean() && current(); }
        @Override public void close() {
            if (closed) { return; }
            // An out-of-order close marks only this attempt invalid and leaves the thread-local as
            // it is.
            if (ACTIVE.get() != this) { invalid = true; }
            else if (previous == null) { ACTIVE.remove(); } else { ACTIVE.set(previous); }
            closed = true;
        }
    }
}
