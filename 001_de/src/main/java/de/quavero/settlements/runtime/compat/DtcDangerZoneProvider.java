/*
 * Answers DangerZoneApi position queries by sampling the level's selected zone layout at the given
 * x and z with MacroZoneSampler, then translating the sampled MacroZone one-to-one into a
 * DangerZone.
 */
package de.quavero.settlements.runtime.compat;

import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.DangerZoneApi;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutRuntime;

import net.minecraft.server.level.ServerLevel;

/** Maps authored macro zones into danger-zone values. */
public final class DtcDangerZoneProvider implements DangerZoneApi.Provider {
    @Override
    public DangerZone zoneAt(ServerLevel level, int x, int z) {
        // Without a selected zone layout the position counts as Start Forest.
        return ZoneLayoutRuntime.selectedLayout(level)
                .map(layout -> map(MacroZoneSampler.sample(layout, level.m_7328_(), x, z)))
                .orElse(DangerZone.START_FOREST);
    }

    /**
     * The switch expression has no default, so it must cover every MacroZone constant; adding a
     * constant without a case here stops compilation.
     */
    public static DangerZone map(MacroZone zone) {
        return switch (zone) {
            case START_FOREST -> DangerZone.START_FOREST;
            case BURNT_FOREST -> DangerZone.BURNT_FOREST;
            case DESERT -> DangerZone.DESERT;
            case SNOW -> DangerZone.SNOW;
            case RADIOACTIVE -> DangerZone.RADIOACTIVE;
        };
    }
}
