/*
 * Carries one radar HUD state to the client: the trader target, the active mission with its
 * objective and area values, the primary target, and up to 16 completed missions. write and read
 * walk the record's components in one fixed order, and each string has the same length cap (48, 64
 * or 256) on both sides, so any added or reordered component must change in both. The compact
 * constructors normalize nulls and bound the list size and tiers, and decoding passes through them
 * as well.
 */
package de.quavero.settlements.runtime.network;

import de.calsator.world.port201.CustomPacketPayload;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.calsator.world.port201.StreamCodec;
import de.quavero.settlements.runtime.DtcSettlements;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Revisioned radar HUD state sent to the client. */
public record RadarSnapshotPayload(long revision,
                                   String traderTargetKey, String traderName, String traderSymbol, int traderTier,
                                   String traderDimension, int traderX, int traderY, int traderZ,
                                   boolean missionPresent, String missionId, String missionType,
                                   int missionTier, String missionPhase, int objectiveMask,
                                   int areaState, int areaSeconds, int objectiveTargetKind,
                                   String primaryTargetKey, String primaryName, String primarySymbol,
                                   int primaryTier, String primaryDimension,
                                   int primaryX, int primaryY, int primaryZ,
                                   List<CompletedMissionView> completedMissions) implements CustomPacketPayload {
    /**
     * Summary of one finished mission. Nulls become "" or "UNKNOWN", and the tier is clamped to
     * 0..6, so 9 becomes 6 and -2 becomes 0.
     */
    public record CompletedMissionView(String id, String type, int tier, String poiName) {
        public CompletedMissionView {
            id = Objects.requireNonNullElse(id, "");
            type = Objects.requireNonNullElse(type, "UNKNOWN");
            tier = Math.max(0, Math.min(6, tier));
            poiName = Objects.requireNonNullElse(poiName, "");
        }

        /**
         * The length caps 64, 48 and 256 match those used in write, and the arguments follow the
         * record's component order.
         */
        private static CompletedMissionView read(RegistryFriendlyByteBuf buffer) {
            return new CompletedMissionView(buffer.m_130136_(64), buffer.m_130136_(48),
                    buffer.m_130242_(), buffer.m_130136_(256));
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130072_(id, 64);
            buffer.m_130072_(type, 48);
            buffer.m_130130_(tier);
            buffer.m_130072_(poiName, 256);
        }
    }

    public static final CustomPacketPayload.Type<RadarSnapshotPayload> TYPE = new CustomPacketPayload.Type<>(DtcSettlements.id("radar_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RadarSnapshotPayload> STREAM_CODEC = StreamCodec.ofMember(RadarSnapshotPayload::write, RadarSnapshotPayload::read);
    public static final int MAX_COMPLETED_HISTORY = 16;

    public RadarSnapshotPayload {
        // Only missionId is null-normalized here; the other strings are stored as given.
        missionId = Objects.requireNonNullElse(missionId, "");
        // Null becomes an empty list, and a longer list keeps its first 16 entries, so a list of
        // 20 keeps indices 0 to 15. List.copyOf stores an unmodifiable copy and rejects null
        // entries.
        completedMissions = completedMissions == null ? List.of() : List.copyOf(
                completedMissions.subList(0, Math.min(MAX_COMPLETED_HISTORY, completedMissions.size())));
    }

    /**
     * Arguments are read in the exact component order of the record, matching write field for
     * field. The revision uses m_130258_, which pairs with m_130103_.
     */
    private static RadarSnapshotPayload read(RegistryFriendlyByteBuf b) {
        return new RadarSnapshotPayload(b.m_130258_(), b.m_130136_(256), b.m_130136_(256),
                b.m_130136_(48), b.m_130242_(), b.m_130136_(256), b.readInt(), b.readInt(), b.readInt(),
                b.readBoolean(), b.m_130136_(256), b.m_130136_(48), b.m_130242_(), b.m_130136_(48), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                b.m_130136_(256), b.m_130136_(256), b.m_130136_(48), b.m_130242_(), b.m_130136_(256),
                b.readInt(), b.readInt(), b.readInt(), readCompletedMissions(b));
    }
    private void write(RegistryFriendlyByteBuf b) {
        b.m_130103_(revision);
        b.m_130072_(traderTargetKey, 256); b.m_130072_(traderName, 256); b.m_130072_(traderSymbol, 48); b.m_130130_(traderTier); b.m_130072_(traderDimension, 256);
        b.writeInt(traderX); b.writeInt(traderY); b.writeInt(traderZ); b.writeBoolean(missionPresent); b.m_130072_(missionId, 256);
        b.m_130072_(missionType, 48); b.m_130130_(missionTier); b.m_130072_(missionPhase, 48); b.m_130130_(objectiveMask); b.m_130130_(areaState);
        b.m_130130_(areaSeconds); b.m_130130_(objectiveTargetKind);
        b.m_130072_(primaryTargetKey, 256); b.m_130072_(primaryName, 256); b.m_130072_(primarySymbol, 48); b.m_130130_(primaryTier); b.m_130072_(primaryDimension, 256);
        b.writeInt(primaryX); b.writeInt(primaryY); b.writeInt(primaryZ);
        // The count is written first so readCompletedMissions knows how many entries follow. The
        // constructor's cap keeps it at 16 or below.
        b.m_130130_(completedMissions.size());
        completedMissions.forEach(entry -> entry.write(b));
    }

    private static List<CompletedMissionView> readCompletedMissions(RegistryFriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        // A count below 0 or above 16 aborts decoding, which also bounds the list allocation
        // below. This matches the cap the constructor applies on the sending side.
        if (size < 0 || size > MAX_COMPLETED_HISTORY) {
            throw new IllegalArgumentException("invalid completed mission history size: " + size);
        }
        List<CompletedMissionView> entries = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            entries.add(CompletedMissionView.read(buffer));
        }
        return List.copyOf(entries);
    }
    @Override public Type<RadarSnapshotPayload> type() { return TYPE; }
}
