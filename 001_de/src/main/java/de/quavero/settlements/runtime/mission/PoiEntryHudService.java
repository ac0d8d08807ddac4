/*
 * On each tick call, checks which PoI every online player stands in and sends a PoiTierHudPayload
 * only when that PoI or the dimension changed since the last call. Per-player EntryState keeps the
 * last seen PoI and dimension plus the last PoI shown and when, which shouldShow uses to hold back
 * repeats of one PoI within SAME_PROPERTY_COOLDOWN_TICKS. remove and clear drop this in-memory
 * state and forward to ExplorationSleeperService.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.world.port201.PacketDistributor;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/// Sends a PoI-tier HUD payload when a player enters a PoI with a mission tier.
///
/// The service stores only transient per-player current-PoI and same-PoI display
/// state. It does not persist HUD state and does not mutate durable mission data.
public final class PoiEntryHudService {
    /**
     * Ticks between two displays of the same PoI; a different PoI is shown at once.
     */
    static final int SAME_PROPERTY_COOLDOWN_TICKS = 60;

    private final ExplorationSleeperService explorationSleepers;
    private final Map<UUID, EntryState> states = new HashMap<>();

    public PoiEntryHudService() {
        this(new ExplorationSleeperService());
    }

    public PoiEntryHudService(ExplorationSleeperService explorationSleepers) {
        this.explorationSleepers = explorationSleepers;
    }

    public void tick(MinecraftServer server) {
        // The server tick counter serves as the clock for the cooldown.
        int now = server.m_129921_();
        SettlementIndexSavedData index = SettlementIndexSavedData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerUuid = player.m_20148_();
            EntryState previous = states.getOrDefault(playerUuid, EntryState.empty());
            String dimension = player.m_9236_().m_46472_().m_135782_().toString();
            PoiRecord current = index.propertyAt(dimension, player.m_20183_())
                    .orElse(null);
            UUID currentPoi = current == null ? null : current.poiUuid();
            // Staying in the same PoI, or staying outside any PoI, in the same dimension leaves
            // the state untouched.
            if (Objects.equals(previous.currentPoi(), currentPoi)
                    && previous.dimension().equals(dimension)) {
                continue;
            }
            // The new location is recorded even when nothing is sent, so leaving a PoI and
            // entering it again counts as a fresh entry.
            EntryState updated = previous.withCurrent(dimension, currentPoi);
            // Sent only for a PoI with a mission tier, once the cooldown allows and while f_8906_
            // is non-null; otherwise the last-shown fields keep their old values.
            if (current != null
                    && current.missionTier() != null
                    && shouldShow(
                    current.poiUuid(), previous.lastShownPoi(), now, previous.lastShownTick())
                    && player.f_8906_ != null) {
                PacketDistributor.sendToPlayer(
                        player, new PoiTierHudPayload(current.missionTier().level()));
                updated = updated.withShown(current.poiUuid(), now);
            }
            states.put(playerUuid, updated);
        }
    }

    public void remove(ServerPlayer player) {
        states.remove(player.m_20148_());
        explorationSleepers.remove(player);
    }

    public void clear() {
        states.clear();
        explorationSleepers.clear();
    }

    int trackedPlayers() {
        return states.size();
    }

    static boolean shouldShow(
            UUID currentPoi,
            UUID lastShownPoi,
            int now,
            int lastShownTick) {
        // PoI A shown at tick 100 and re-entered at tick 140 gives 40, under 60, so nothing is
        // sent; re-entering at 160 gives 60 and it is shown. currentPoi must be non-null.
        return !currentPoi.equals(lastShownPoi)
                || now - lastShownTick >= SAME_PROPERTY_COOLDOWN_TICKS;
    }

    private record EntryState(
            String dimension,
            UUID currentPoi,
            UUID lastShownPoi,
            int lastShownTick) {
        static EntryState empty() {
            // The empty dimension differs from any real one, so a player's first tick always
            // records state; MIN_VALUE / 2 keeps now - lastShownTick from overflowing while now
            // stays below about 2^30.
            return new EntryState("", null, null, Integer.MIN_VALUE / 2);
        }

        EntryState withCurrent(String dimension, UUID currentPoi) {
            return new EntryState(dimension, currentPoi, lastShownPoi, lastShownTick);
        }

        EntryState withShown(UUID shownPoi, int tick) {
            return new EntryState(dimension, currentPoi, shownPoi, tick);
        }
    }
}
