// Stand-in for de.ixvenia.dtccore.api.DangerZoneApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

/**
 * Danger zone per column. Mods register providers by mod id; the zone at a column is the most
 * dangerous one any provider reports, START_FOREST when there is none.
 */
public final class DangerZoneApi {
    @FunctionalInterface
    public interface Provider {
        DangerZone zoneAt(ServerLevel level, int x, int z);
    }

    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    private DangerZoneApi() {}

    public static synchronized void registerProvider(String modId, Provider provider) {
        PROVIDERS.put(Objects.requireNonNull(modId, "modId"), Objects.requireNonNull(provider, "provider"));
    }

    public static DangerZone zoneAt(ServerLevel level, int x, int z) {
        List<Provider> providers;
        synchronized (DangerZoneApi.class) {
            providers = List.copyOf(PROVIDERS.values());
        }
        DangerZone worst = DangerZone.START_FOREST;
        for (Provider provider : providers) {
            DangerZone zone = provider.zoneAt(level, x, z);
            if (zone != null && zone.ordinal() > worst.ordinal()) worst = zone;
        }
        return worst;
    }
}
