/*
 * Denies natural and chunk-generation spawn placements for entity types in the blocked-zombie tag
 * when the position lies in a settlement property. decide holds the same rule as a pure function
 * that returns a named outcome.
 */
package de.quavero.settlements.runtime.spawn;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;

/** Verweigert natürliche und Chunk-Generation-Spawns markierter Zombies in Grundstücken. */
public final class NaturalPropertySpawnGuard {
    public static final TagKey<EntityType<?>> BLOCKED_ZOMBIES = TagKey.m_203882_(
            Registries.f_256939_, DtcSettlements.id("natural_property_spawn_blocked_zombies"));

    public void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        MobSpawnType type = event.getSpawnType();
        // The reason and tag checks come first, so the property index is queried only for spawns
        // that could be blocked.
        if (!isNaturalReason(type) || !event.getEntityType().m_204041_().m_203656_(BLOCKED_ZOMBIES)) return;
        ServerLevel level = event.getLevel().m_6018_();
        if (decide(type, true, SettlementIndexSavedData.get(level.m_7654_())
                .hasPropertyAt(level.m_46472_().m_135782_(), event.getPos())) == Decision.BLOCK_PROPERTY) {
            // Only DENY is set; every other case leaves the result unchanged.
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * The first check that fails names the outcome; for example, an untagged mob outside any
     * property gives PASS_UNTAGGED_ENTITY.
     */
    static Decision decide(MobSpawnType type, boolean tagged, boolean inProperty) {
        if (!isNaturalReason(type)) return Decision.PASS_NON_NATURAL_REASON;
        if (!tagged) return Decision.PASS_UNTAGGED_ENTITY;
        if (!inProperty) return Decision.PASS_OUTSIDE_PROPERTY;
        return Decision.BLOCK_PROPERTY;
    }

    private static boolean isNaturalReason(MobSpawnType type) {
        return type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION;
    }

    enum Decision { PASS_NON_NATURAL_REASON, PASS_UNTAGGED_ENTITY, PASS_OUTSIDE_PROPERTY, BLOCK_PROPERTY }
}
