/*
 * Holds per-player PlayerState entries keyed by the player's id, and removes sleeper monsters
 * around a POI when its mission is reset. onPropertyCheck, remove and clear only drop map entries.
 * resetForMission clears the POI's activation marker in the settlement index and discards nearby
 * monsters tagged for it. It then forgets players whose tracked POI matches.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

/** Tracks per-player property-check state and resets exploration sleepers per POI. */
public final class ExplorationSleeperService {
    private static final String ACTIVATION_DOMAIN = "dtc-exploration-sleepers:";
    /**
     * Plain HashMap with no synchronization, so all calls must come from one thread.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();

    /** Drops the player's tracked state on a property check. */
    public void onPropertyCheck(ServerPlayer player, PoiRecord record) {
        players.remove(player.m_20148_());
    }

    /** Clears this POI's activation marker, discards its sleepers and forgets players tracked on it. */
    public void resetForMission(ServerLevel level, PoiRecord record) {
        var data = SettlementIndexSavedData.get(level.m_7654_());
        data.clearMissionActivation(activationId(record.poiUuid()));
        String tag = MissionSleeperSpawner.explorationTag(record.poiUuid());
        var bounds = record.propertyBounds();
        // Block bounds are inclusive, so +1.0 extends the box to the far face of the last block.
        // For example, minX 10 and maxX 12 give 10.0..13.0, covering three blocks. The box is then
        // passed through m_82377_ with 64, 16, 64 before the search.
        var area = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0).m_82377_(64.0, 16.0, 64.0);
        // A monster matches if it carries this POI's exploration tag or a tag naming a terminal
        // mission on this same property. Each match is passed to m_146870_.
        level.m_6443_(Monster.class, area,
                monster -> monster.m_19880_().contains(tag)
                        || terminalMissionSleeper(data, record.poiUuid(), monster.m_19880_()))
                .forEach(Entity::m_146870_);
        // Runs after the monster sweep and removes every player entry whose poiUuid equals the
        // reset POI.
        players.entrySet().removeIf(entry -> record.poiUuid().equals(entry.getValue().poiUuid()));
    }

    /** True when the tags name a mission on this property that has reached a terminal phase. */
    static boolean terminalMissionSleeper(SettlementIndexSavedData data, UUID propertyId, Set<String> tags) {
        // Chains two lookups: the tag set must yield a mission UUID, and the index must hold
        // progress for it. Even then the result is true only when that progress belongs to
        // propertyId and its phase reports terminal.
        return MissionSleeperSpawner.exactMissionUuid(tags).flatMap(data::missionProgress)
                .filter(progress -> progress.poiUuid().equals(propertyId) && progress.phase().terminal())
                .isPresent();
    }

    public void remove(ServerPlayer player) { players.remove(player.m_20148_()); }
    public void clear() { players.clear(); }

    static UUID activationId(UUID propertyId) {
        // Prefixing the property id with ACTIVATION_DOMAIN gives an id that cannot collide with
        // name-based UUIDs built from other prefixes over the same property id.
        return UUID.nameUUIDFromBytes((ACTIVATION_DOMAIN + propertyId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * sameCheck compares every field except rooms, while sameProperty compares only dimension and
     * POI. Objects.equals lets two null POI ids match, but a null dimension would throw in
     * dimension.equals.
     */
    private record PlayerState(String dimension, UUID poiUuid, long blockPosition, boolean suppressed,
            boolean spectator, java.util.Set<String> rooms) {
        boolean sameCheck(String currentDimension, UUID currentPoiUuid, long currentPosition,
                boolean currentSuppressed, boolean currentSpectator) {
            return dimension.equals(currentDimension) && Objects.equals(poiUuid, currentPoiUuid)
                    && blockPosition == currentPosition && suppressed == currentSuppressed && spectator == currentSpectator;
        }
        boolean sameProperty(String currentDimension, UUID currentPoiUuid) {
            return dimension.equals(currentDimension) && Objects.equals(poiUuid, currentPoiUuid);
        }
    }
}
