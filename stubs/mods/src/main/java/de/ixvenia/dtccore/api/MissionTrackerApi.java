// Stand-in for de.ixvenia.dtccore.api.MissionTrackerApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Client-side mission tracker: mods register providers of their current mission; the core's HUD
 * reads them. While an external HUD (another mod's tracker screen) is shown, providers may skip
 * drawing their own status.
 */
public final class MissionTrackerApi {
    public enum Kind { MISSION, TRADE_ROUTE }

    public record ActiveMission(String id, Kind kind, String titleKey, String descriptionKey, String phaseKey,
                                String targetName, int tier, int requiredObjectives, int objectiveMask,
                                int areaState, int areaSeconds, boolean tracked) {
        public ActiveMission {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(kind, "kind");
        }
    }

    public record CompletedMission(String id, Kind kind, String titleKey, String targetName, int tier) {}

    public record Snapshot(long revision, Optional<ActiveMission> active, List<CompletedMission> completed) {
        public static final Snapshot EMPTY = new Snapshot(0L, Optional.empty(), List.of());

        public Snapshot {
            Objects.requireNonNull(active, "active");
            completed = List.copyOf(completed);
        }
    }

    public interface Provider {
        Snapshot snapshot();

        void setTracked(String missionId, boolean tracked);
    }

    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();
    private static volatile boolean externalHudVisible;

    private MissionTrackerApi() {}

    public static synchronized void registerProvider(String modId, Provider provider) {
        PROVIDERS.put(Objects.requireNonNull(modId, "modId"), Objects.requireNonNull(provider, "provider"));
    }

    public static synchronized Map<String, Provider> providers() {
        return Map.copyOf(PROVIDERS);
    }

    /** Snapshots of every provider, by mod id. */
    public static Map<String, Snapshot> snapshots() {
        Map<String, Snapshot> result = new LinkedHashMap<>();
        providers().forEach((id, provider) -> result.put(id, provider.snapshot()));
        return result;
    }

    /** Forwards a tracking toggle to every provider; each ignores ids that are not its own. */
    public static void setTracked(String missionId, boolean tracked) {
        providers().values().forEach(provider -> provider.setTracked(missionId, tracked));
    }

    public static boolean externalHudVisible() {
        return externalHudVisible;
    }

    public static void setExternalHudVisible(boolean visible) {
        externalHudVisible = visible;
    }
}
