/*
 * Rewrites the active mission shown in the tracker when the radar snapshot reports a safe-zone
 * mission. It swaps the mission's texts for translation keys and builds a live status line from
 * the snapshot's pipe-separated primary name. Any other mission, null input or failure returns the
 * mission unchanged.
 */
package de.quavero.settlements.runtime.client;

import de.ixvenia.dtccore.api.MissionTrackerApi;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Client-only B7 presentation decorator for the DTC-owned active mission. */
public final class B7HaendlerKlient {
    private B7HaendlerKlient() {}

    /** Replaces the safe-zone mission's texts with B7 keys and the live B7SZ status. */
    public static MissionTrackerApi.ActiveMission mission(MissionTrackerApi.ActiveMission mission,
            RadarSnapshotPayload payload) {
        try {
            // Only the B7_SAFEZONE snapshot type is decorated. All other types, or a missing
            // mission or snapshot, pass through untouched.
            if (mission == null || payload == null
                    || !"B7_SAFEZONE".equals(payload.missionType())) {
                return mission;
            }
            var teile = payload.primaryName().split("\\|");
            // The status line is built only when the name has at least four pipe-separated parts
            // and the first is B7SZ. Parts 1 to 3 fill the status key's placeholders, and any
            // other shape leaves the title empty.
            String liveTitle = teile.length >= 4 && teile[0].equals("B7SZ")
                    ? Component.m_237110_("gui.b7_settlements.b7_sz.status", teile[1], teile[2], teile[3]).getString()
                    : "";
            return new MissionTrackerApi.ActiveMission(mission.id(), MissionTrackerApi.Kind.MISSION,
                    "gui.b7_settlements.trader.mission.b7_safezone",
                    "gui.b7_settlements.trader.mission_description.b7_safezone",
                    "gui.b7_settlements.trader.mission_phase."
                            + payload.missionPhase().toLowerCase(Locale.ROOT),
                    liveTitle, mission.tier(), 0, 0, 0, 0,
                    mission.tracked());
        } catch (Throwable crashSchutz) {
            return mission;
        }
    }
}
