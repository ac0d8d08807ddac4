/*
 * Builds and checks the binding that ties a mission reward receipt to the trader mission it came
 * from. acceptDigest hashes, with SHA-256, a fixed-order serialization of the mission's stable
 * terms, and it writes the accept-time phase, revision and progress values as constants.
 * newMission binds a freshly accepted mission at revision 1 with that digest. preEnrollment binds
 * an existing mission at its current revision, hashing a label, the revision and the accept
 * digest. matches checks the identity fields, then recomputes whichever digest applies and
 * compares it with the stored one.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;

final class MissionRewardSourceBinding {
    private MissionRewardSourceBinding() {}

    /**
     * True when there is no mission at all, or when the mission was abandoned and the
     * progress (if any) belongs to it and ended abandoned or failed.
     */
    static boolean noUnresolvedMission(TraderMissionSavedData.ActiveMission mission, MissionProgress progress) {
        // With no mission, only an absent progress counts as resolved, so leftover progress
        // without a mission returns false.
        if (mission == null) return progress == null;
        // Every phase other than ABANDONED, including a still-running mission, counts as
        // unresolved.
        if (mission.phase() != TraderMissionSavedData.Phase.ABANDONED) return false;
        if (progress == null) return true;
        // The progress must name the same mission and POI UUIDs and must have ended ABANDONED or
        // FAILED; for example, an abandoned mission with completed progress returns false.
        return progress.questUuid().equals(mission.missionUuid())
                && progress.poiUuid().equals(mission.poiUuid())
                && (progress.phase() == MissionPhase.ABANDONED || progress.phase() == MissionPhase.FAILED);
    }

    /**
     * A new reward may be allocated only for a real, unclaimed contract-3 mission
     * at its empty accepted state.
     */
    static MissionRewardReceipt.Binding newMission(TraderMissionSavedData.ActiveMission mission) {
        Objects.requireNonNull(mission);
        // acceptDigest writes the accept-time state as constants rather than reading it, so this
        // check is what makes the digest describe the mission as it actually stands when the
        // receipt is allocated.
        if (mission.contractVersion() != 3 || mission.revision() != 1L
                || mission.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                || !mission.itemChoices().isEmpty()
                || mission.fetchDone() || mission.clearDone() || mission.generatorDone()
                || mission.generatorRun() != null) {
            throw new IllegalArgumentException("Only a real new contract-three mission may allocate a receipt");
        }
        return new MissionRewardReceipt.Binding(
                mission.traderUuid(), mission.settlementUuid(), mission.poiUuid(),
                MissionRewardReceipt.MissionKind.valueOf(mission.type()), mission.tier(), 3, 1L,
                acceptDigest(mission));
    }

    /** Binds an existing unclaimed contract-three mission at its current revision. */
    static MissionRewardReceipt.Binding preEnrollment(TraderMissionSavedData.ActiveMission mission) {
        Objects.requireNonNull(mission);
        // Nothing here checks phase or progress; acceptDigest still rejects a mission whose
        // contract version is not 3, and preEnrollmentDigest rejects a revision below 1.
        return new MissionRewardReceipt.Binding(
                mission.traderUuid(), mission.settlementUuid(), mission.poiUuid(),
                MissionRewardReceipt.MissionKind.valueOf(mission.type()), mission.tier(), 3,
                mission.revision(), preEnrollmentDigest(mission, mission.revision()));
    }

    /**
     * The separate label keeps this digest apart from a plain accept digest, and folding in the
     * revision means a binding made at revision 5 only verifies when recomputed with 5.
     */
    private static MissionRewardLimits.Bytes preEnrollmentDigest(
            TraderMissionSavedData.ActiveMission mission, long revision) {
        if (revision < 1L) throw new IllegalArgumentException("Missing source revision");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                text(out, "DTC_EXISTING_UNCLAIMED_CONTRACT3_V1");
                out.writeLong(revision);
                out.write(acceptDigest(mission).copy());
            }
            return new MissionRewardLimits.Bytes(MessageDigest.getInstance("SHA-256")
                    .digest(bytes.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot bind existing mission", e);
        }
    }

    static boolean matches(MissionRewardReceipt.Binding binding, TraderMissionSavedData.ActiveMission mission) {
        if (binding == null || mission == null || mission.contractVersion() != 3) return false;
        if (!binding.trader().equals(mission.traderUuid())
                || !binding.settlement().equals(mission.settlementUuid())
                || !binding.poi().equals(mission.poiUuid())
                || !binding.kind().name().equals(mission.type())
                || binding.tier() != mission.tier()
                || binding.contract() != 3
                || mission.revision() < binding.missionRevision()) return false;
        // Revision-1 bindings from newMission store the raw accept digest; if that comparison
        // fails, the pre-enrollment form at revision 1 is tried next. Invalid stable fields make
        // acceptDigest throw here instead of returning false.
        if (binding.missionRevision() == 1L && binding.sourceMissionDigest().equals(acceptDigest(mission))) {
            return true;
        }
        return binding.sourceMissionDigest().equals(preEnrollmentDigest(mission, binding.missionRevision()));
    }

    /** Digest of the stable mission terms as they stood at acceptance. */
    static MissionRewardLimits.Bytes acceptDigest(TraderMissionSavedData.ActiveMission mission) {
        Objects.requireNonNull(mission);
        if (mission.contractVersion() != 3 || mission.moneyReward() <= 0
                || mission.tier() < 1 || mission.tier() > 6
                || !Double.isFinite(mission.activationRadius())
                || mission.activationRadius() <= 0) {
            throw new IllegalArgumentException("Invalid stable mission fields");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                // Each string is written as UTF-16 code units, two bytes per char, which is what
                // the label names.
                text(out, "DTC_MISSION_ACCEPT_V1_UTF16");
                uuid(out, mission.playerUuid());
                uuid(out, mission.missionUuid());
                uuid(out, mission.traderUuid());
                uuid(out, mission.settlementUuid());
                uuid(out, mission.poiUuid());
                text(out, mission.type());
                out.writeInt(mission.tier());
                text(out, mission.poiName());
                text(out, mission.targetDimension());
                out.writeInt(mission.targetX());
                out.writeInt(mission.targetY());
                out.writeInt(mission.targetZ());
                // The exact bit pattern is hashed; the finite check above keeps NaN and infinities
                // out.
                out.writeLong(Double.doubleToLongBits(mission.activationRadius()));
                text(out, mission.traderDimension());
                out.writeInt(mission.traderX());
                out.writeInt(mission.traderY());
                out.writeInt(mission.traderZ());
                out.writeInt(mission.moneyReward());
                // From here on, constants stand in for the accept-time contract, phase, revision
                // and progress values, so the digest stays the same as the mission advances and
                // matches can recompute it later.
                out.writeInt(3);
                text(out, TraderMissionSavedData.Phase.TRAVEL_TO_RALLY.name());
                out.writeLong(1L);
                out.writeInt(0);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeBoolean(false);
            }
            return new MissionRewardLimits.Bytes(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot bind mission accept", e);
        }
    }

    /**
     * Sixteen big-endian bytes per UUID; a null UUID throws NullPointerException.
     */
    private static void uuid(DataOutputStream out, UUID uuid) throws IOException {
        Objects.requireNonNull(uuid);
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    /**
     * The length prefix keeps adjacent strings unambiguous: "ab" then "c" hashes differently from
     * "a" then "bc". The cap of 4096 chars bounds each string at 8196 bytes.
     */
    private static void text(DataOutputStream out, String s) throws IOException {
        Objects.requireNonNull(s);
        if (s.length() > 4096) {
            throw new IllegalArgumentException("Mission text exceeds canonical bound");
        }
        out.writeInt(s.length());
        for (int i = 0; i < s.length(); i++) out.writeChar(s.charAt(i));
    }
}
