/*
 * Places one sleeper entity at a world anchor for a mission or an exploration activation, and
 * repeating a call does not spawn a second entity. The entity UUID is derived from the operation,
 * the activation and the anchor, so a later call finds the earlier entity and checks it instead.
 * All three entry points share one private spawn method. That method rejects wrong dimensions,
 * tier or probability misses, unknown entity types and, for missions with a stored threat plan,
 * anchors whose POI lease is no longer held. Feral selections are applied through a Forge bus
 * event before insertion. Success requires the entity in the level to carry both tags and the
 * confirmed profile.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.MissionSleeperProfile;
import de.ixvenia.dtccore.api.MissionSleeperProfileEvent;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MissionSleeperSpawner {
    private static final Logger LOGGER = LoggerFactory.getLogger(MissionSleeperSpawner.class);

    /**
     * A tier or probability miss makes this plain mission spawn return false.
     */
    public boolean spawn(ServerLevel level, UUID missionId, int tier, WorldSleeperAnchor anchor) {
        return spawn(level, missionId, tier, anchor,
                "mission", "dtc_mission_sleeper", missionTag(missionId), false);
    }

    /**
     * Works like spawn, but with completesMissionFence set, so an anchor that fails the tier range
     * or the roll returns true instead of false.
     */
    boolean completeMissionActivation(
            ServerLevel level,
            UUID missionId,
            int tier,
            WorldSleeperAnchor anchor
    ) {
        return spawn(level, missionId, tier, anchor,
                "mission", "dtc_mission_sleeper", missionTag(missionId), true);
    }

    /**
     * The activation id is mapped through ExplorationSleeperService.activationId before it feeds
     * the roll and the entity UUID, while the exploration tag keeps the raw id.
     */
    public boolean spawnExploration(
            ServerLevel level,
            UUID activationId,
            int tier,
            WorldSleeperAnchor anchor
    ) {
        return spawn(level, ExplorationSleeperService.activationId(activationId),
                tier, anchor, "exploration", "dtc_exploration_sleeper",
                explorationTag(activationId), false);
    }

    private boolean spawn(
            ServerLevel level,
            UUID activationId,
            int tier,
            WorldSleeperAnchor anchor,
            String operation,
            String operationTag,
            String activationTag,
            boolean completesMissionFence
    ) {
        // Anchors belong to one dimension: the anchor's dimension string must equal the string
        // taken from the level, or the anchor is skipped with false.
        if (!anchor.blockPosition().dimension().equals(level.m_46472_().m_135782_().toString())) return false;
        BlockPos pos = anchor.blockPosition().blockPos();
        // The roll is seeded from a level value, the activation id and the anchor id, so repeating
        // the call gives the same outcome. A miss returns completesMissionFence, so mission
        // completion can treat skipped anchors as done.
        if (!eligible(anchor, tier, deterministicRoll(level.m_7328_(), activationId, anchor.anchorId())))
            return completesMissionFence;
        // These two level checks end with false and spawn nothing. Unlike a roll miss they never
        // count as success, so a later call can try again.
        if (!level.m_46805_(pos)) return false;
        ChunkPos chunk = new ChunkPos(pos);
        if (!level.m_143319_(chunk.m_45588_())) return false;
        EntityType<?> type;
        try {
            // A malformed resource location throws; it is folded into the same null path as an
            // unregistered id.
            type = BuiltInRegistries.f_256780_.m_6612_(ResourceLocation.parse(anchor.entityType())).orElse(null);
        } catch (RuntimeException malformed) { type = null; }
        if (type == null) {
            LOGGER.warn("DTC {} {} skipped missing sleeper entity type {} at {}",
                    operation, activationId, anchor.entityType(), pos);
            return false;
        }
        MissionSleeperProfile selection = null;
        SettlementIndexSavedData coordinator = null;
        // Only missions consult the saved threat plan. Exploration sleepers never get a selection,
        // so profileConfirmed passes for them.
        if (operation.equals("mission")) {
            coordinator = SettlementIndexSavedData.get(level.m_7654_());
            MissionSleeperThreatPlan plan =
                    coordinator.sleeperThreatPlan(activationId).orElse(null);
            if (plan != null) {
                // Losing the POI lease aborts the spawn. A mission with no stored plan goes on
                // without a selection.
                if (!coordinator.ownsObjectiveLease(plan.poiId(), activationId)) return false;
                // Unsupported entity types spawn without a profile; a supported type needs a
                // matching selection or nothing spawns.
                if (MissionSleeperProfile.supported(anchor.entityType())) {
                    selection = plan.selection(anchor).orElse(null);
                    if (selection == null) return false;
                }
            }
        }
        // This is a name-based UUID. For example, operation "mission", activation X and anchor
        // "a1" always give the same id, which makes repeated calls find the same entity.
        UUID id = sleeperEntityUuid(operation, activationId, anchor.anchorId());
        Entity existing = level.m_8791_(id);
        // An entity already holding the id is never replaced. It counts as success only with the
        // expected type, both tags and the selected profile.
        if (existing != null) {
            return existing.m_6095_() == type
                    && existing.m_19880_().contains(operationTag)
                    && existing.m_19880_().contains(activationTag)
                    && profileConfirmed(existing, selection);
        }
        var entity = type.m_20615_(level);
        if (entity == null) return false;
        entity.m_20084_(id);
        // The position is the block corner plus the anchor's offsets, with the anchor's body yaw
        // and pitch as rotation.
        entity.m_19890_(pos.m_123341_() + anchor.offsetX(), pos.m_123342_() + anchor.offsetY(),
                pos.m_123343_() + anchor.offsetZ(), (float) anchor.bodyYaw(), (float) anchor.pitch());
        // The existing-entity and concurrent checks look for these tags, and exactMissionUuid
        // reads the mission tags back.
        entity.m_20049_(operationTag);
        entity.m_20049_(activationTag);
        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
            mob.m_21530_();
        }
        if (entity instanceof LivingEntity living) {
            living.m_5618_((float) anchor.bodyYaw());
            living.m_5616_((float) anchor.headYaw());
        }
        // A feral profile must be applied before the entity enters the level, and the target must
        // be a Mob. The lease is checked before and after the event, so a lease lost while the
        // handlers run still aborts the spawn.
        if (selection != null && selection.profile() == MissionSleeperProfile.Profile.FERAL) {
            if (!(entity instanceof Mob target)
                    || coordinator == null
                    || !coordinator.ownsObjectiveLease(selection.poiId(), activationId))
                return false;
            try {
                var event = new MissionSleeperProfileEvent(level, target, selection);
                MinecraftForge.EVENT_BUS.post(event);
                // The event counts only if it ends up confirmed, the entity passes
                // profileConfirmed and the lease is still held.
                if (!event.confirmed()
                        || !profileConfirmed(entity, selection)
                        || !coordinator.ownsObjectiveLease(selection.poiId(), activationId)) return false;
            } catch (RuntimeException provider) {
                // Any runtime failure from a handler is logged with its cause and abandons the
                // spawn before insertion.
                LOGGER.warn("Mission {} sleeper {} profile was not confirmed before insertion",
                        activationId, anchor.anchorId(), provider);
                return false;
            }
        }
        // If adding fails, another call may already have inserted an entity with the same derived
        // UUID. That entity is accepted when it passes the same type, tag and profile checks.
        if (!level.m_8860_(entity)) {
            Entity concurrent = level.m_8791_(id);
            if (concurrent != null && concurrent.m_6095_() == type
                    && concurrent.m_19880_().contains(operationTag)
                    && concurrent.m_19880_().contains(activationTag)
                    && profileConfirmed(concurrent, selection)) return true;
            LOGGER.warn("DTC {} {} could not add sleeper {} ({}) at {}",
                    operation, activationId, anchor.anchorId(), anchor.entityType(), pos);
            return false;
        }
        // After a successful add, success also needs the level to return this exact instance for
        // the id and the profile to still hold.
        return entity.isAddedToWorld() && level.m_8791_(id) == entity
                && profileConfirmed(entity, selection);
    }

    /**
     * A null selection means no profile is required. Otherwise the persistent-data marker must be
     * accepted, and any profile other than NORMAL must also match the entity. Runtime errors count
     * as not confirmed.
     */
    private static boolean profileConfirmed(
            Entity entity,
            MissionSleeperProfile selection
    ) {
        if (selection == null) return true;
        try {
            return selection.acceptsMarker(entity.getPersistentData())
                    && (selection.profile() == MissionSleeperProfile.Profile.NORMAL
                    || selection.matches(entity));
        } catch (RuntimeException ill) {
            return false;
        }
    }

    /**
     * The tier range includes both ends, and the probability is clamped to 0..1. Mandatory anchors
     * pass any roll. For example, chance 0.25 fails roll 0.3 and passes roll 0.2; a probability of
     * 1.5 clamps to 1.0, so any roll below 1 passes.
     */
    static boolean eligible(WorldSleeperAnchor anchor, int tier, double roll) {
        if (tier < anchor.minimumTier() || tier > anchor.maximumTier()) return false;
        double chance = Math.max(0.0, Math.min(1.0, anchor.spawnProbability().doubleValue()));
        return anchor.mandatory() || roll < chance;
    }

    public static String missionTag(UUID missionId) { return "dtc_mission_" + missionId; }

    public static String explorationTag(UUID activationId) {
        return "dtc_exploration_" + activationId;
    }

    /**
     * Returns empty when the sleeper marker tag is absent, when no valid id tag exists, or when
     * two tags name different ids. Repeating the same id is allowed.
     */
    static java.util.Optional<UUID> exactMissionUuid(Set<String> tags) {
        if (tags == null || !tags.contains("dtc_mission_sleeper")) return java.util.Optional.empty();
        UUID result = null;
        for (String tag : tags) {
            if (tag == null
                    || !tag.startsWith("dtc_mission_")
                    || tag.equals("dtc_mission_sleeper")) continue;
            UUID parsed;
            try { parsed = UUID.fromString(tag.substring("dtc_mission_".length())); }
            catch (IllegalArgumentException malformed) { continue; }
            // This round trip drops tags whose suffix parses but is not in canonical form, such as
            // uppercase hex.
            if (!missionTag(parsed).equals(tag)) continue;
            if (result != null && !result.equals(parsed)) return java.util.Optional.empty();
            result = parsed;
        }
        return java.util.Optional.ofNullable(result);
    }

    static UUID sleeperEntityUuid(String operation, UUID activationId, String anchorId) {
        return UUID.nameUUIDFromBytes(("dtc-sleeper:" + operation + ":" + activationId + ":"
                + anchorId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The anchor hash is copied into both halves of a long, then XORed with the seed and both UUID
     * halves. The random source built from that value supplies the roll.
     */
    private static double deterministicRoll(long seed, UUID missionId, String anchorId) {
        long folded = anchorId.hashCode();
        return RandomSource.m_216335_(seed ^ missionId.getMostSignificantBits()
                ^ missionId.getLeastSignificantBits()
                ^ (folded << 32) ^ folded).m_188500_();
    }
}
