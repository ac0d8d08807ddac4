// Stand-in for de.ixvenia.dtczombie.progression.MissionFeralProfileService (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.progression;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Feral profiles of mission sleepers: which zombie (by entity id) was made feral with which
 * profile. Classified entries are cached per entity.
 */
public final class MissionFeralProfileService {
    /** A cached feral profile of one entity. */
    public static final class CachedFeral {
        private final UUID entity;
        private final Identifier profile;

        CachedFeral(UUID entity, Identifier profile) {
            this.entity = Objects.requireNonNull(entity, "entity");
            this.profile = Objects.requireNonNull(profile, "profile");
        }

        public UUID entity() {
            return entity;
        }

        /** The profile key as currently applied. */
        public String current() {
            return profile.toString();
        }
    }

    private static final Map<UUID, CachedFeral> CACHE = new ConcurrentHashMap<>();

    private MissionFeralProfileService() {}

    /** Marks the entity feral with the profile and returns the profile key. */
    public static String classified(UUID entity, Identifier profile) {
        CachedFeral cached = new CachedFeral(entity, profile);
        CACHE.put(entity, cached);
        return profile.toString();
    }

    /** The entity's cached feral profile, or null. */
    public static CachedFeral cached(UUID entity) {
        return CACHE.get(entity);
    }

    public static void forget(UUID entity) {
        CACHE.remove(entity);
    }
}
