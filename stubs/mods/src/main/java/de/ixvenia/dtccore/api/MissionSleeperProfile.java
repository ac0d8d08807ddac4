// Stand-in for de.ixvenia.dtccore.api.MissionSleeperProfile (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * The profile chosen for one sleeping zombie of a mission: which anchor, which entity id it will
 * have, and whether it spawns NORMAL or FERAL. A FERAL sleeper carries a marker in its persistent
 * data once the profile was applied.
 */
public record MissionSleeperProfile(int schemaVersion, int policyVersion, UUID missionId, UUID poiId, UUID ownerId,
                                    String dimension, String anchorId, String groupId, String entityType,
                                    UUID entityId, Profile profile) {
    public enum Profile { NORMAL, FERAL }

    /** Key of the marker compound in an entity's persistent data. */
    public static final String MARKER = "dtccore:mission_sleeper";

    private static final Set<String> SUPPORTED = Set.of("minecraft:zombie", "minecraft:husk", "minecraft:drowned",
            "minecraft:zombie_villager");

    public MissionSleeperProfile {
        Objects.requireNonNull(missionId, "missionId");
        Objects.requireNonNull(poiId, "poiId");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(anchorId, "anchorId");
        Objects.requireNonNull(groupId, "groupId");
        Objects.requireNonNull(entityType, "entityType");
        Objects.requireNonNull(entityId, "entityId");
        Objects.requireNonNull(profile, "profile");
        if (schemaVersion != 1 || policyVersion != 1) throw new IllegalArgumentException("Unknown sleeper profile version");
        if (!supported(entityType)) throw new IllegalArgumentException("Unsupported sleeper type " + entityType);
    }

    /** Whether the entity type can carry a sleeper profile: the vanilla zombie family and the zombie mod's types. */
    public static boolean supported(String entityType) {
        return entityType != null && (SUPPORTED.contains(entityType) || entityType.startsWith("b7_zombies:"));
    }

    /** The stable entity id of the sleeper at an anchor of a mission. */
    public static UUID entityId(UUID missionId, String anchorId) {
        return UUID.nameUUIDFromBytes(("dtccore:mission_sleeper:" + missionId + ":" + anchorId)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Writes this profile's marker into an entity's persistent data. */
    public void writeMarker(CompoundTag persistentData) {
        CompoundTag marker = new CompoundTag();
        marker.m_128362_("mission", missionId);
        marker.m_128362_("entity", entityId);
        marker.m_128359_("profile", profile.name());
        persistentData.m_128365_(MARKER, marker);
    }

    /**
     * Without a marker only a NORMAL profile is accepted; a marker must name this mission, this
     * entity id and this profile.
     */
    public boolean acceptsMarker(CompoundTag persistentData) {
        if (persistentData == null || !persistentData.m_128441_(MARKER)) return profile == Profile.NORMAL;
        CompoundTag marker = persistentData.m_128469_(MARKER);
        return marker.m_128403_("mission") && missionId.equals(marker.m_128342_("mission"))
                && marker.m_128403_("entity") && entityId.equals(marker.m_128342_("entity"))
                && profile.name().equals(marker.m_128461_("profile"));
    }

    /** The entity is this sleeper: its id is the profile's entity id and its marker matches. */
    public boolean matches(Entity entity) {
        return entity != null && entityId.equals(entity.m_20148_()) && acceptsMarker(entity.getPersistentData());
    }
}
