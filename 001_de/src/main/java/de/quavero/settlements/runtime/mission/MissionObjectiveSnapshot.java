/*
 * Gathers, for objective checks, the tagged monsters around a POI's property and mission areas
 * along with the mission's group activation state, so several checks can be answered from one
 * entity query. capture builds both search boxes, queries their joint envelope once, and keeps the
 * result in an EntityView that filters that fixed list against each area on demand. A caller
 * holding a snapshot can use matches to see whether it still fits the current level, mission and
 * POI before reusing it.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

/** Precomputed mission-area and property-area entity truth for objective ticks. */
final class MissionObjectiveSnapshot {
    /**
     * Horizontal margin added around both the property and the mission box; the vertical margin is
     * the fixed 8.0 in searchBounds.
     */
    private static final double SEARCH_MARGIN = 32.0D;

    private final ServerLevel level;
    private final UUID missionUuid;
    private final UUID poiUuid;
    private final AABB propertySearch;
    private final AABB missionSearch;
    private final EntityView<Monster> monsters;
    private final Set<String> requiredGroups;
    /**
     * Immutable copy taken at capture, so later changes to the caller's set are not seen here.
     */
    private final Set<String> activatedGroups;

    private MissionObjectiveSnapshot(
            ServerLevel level,
            UUID missionUuid,
            UUID poiUuid,
            AABB propertySearch,
            AABB missionSearch,
            EntityView<Monster> monsters,
            Set<String> requiredGroups,
            Set<String> activatedGroups) {
        this.level = level;
        this.missionUuid = missionUuid;
        this.poiUuid = poiUuid;
        this.propertySearch = propertySearch;
        this.missionSearch = missionSearch;
        this.monsters = monsters;
        this.requiredGroups = requiredGroups;
        this.activatedGroups = activatedGroups;
    }

    static MissionObjectiveSnapshot capture(
            ServerLevel level,
            UUID missionUuid,
            PoiRecord poi,
            Set<String> activatedGroups) {
        AABB propertySearch = searchBounds(poi.propertyBounds());
        AABB missionSearch = searchBounds(poi.missionBounds());
        AABB envelope = envelope(propertySearch, missionSearch);
        String tag = MissionSleeperSpawner.missionTag(missionUuid);
        // Only monsters carrying this mission's tag and passing the m_6084_ check are kept; the
        // same predicate is tested again on every query.
        Predicate<Monster> candidate = monster -> monster.m_6084_()
                && monster.m_19880_().contains(tag);
        // One query over both search areas; each objective then filters in memory.
        EntityView<Monster> monsters = EntityView.capture(
                envelope,
                area -> level.m_6443_(Monster.class, area, candidate),
                candidate,
                Entity::m_20191_);
        // Required groups come from the POI's anchors at capture time, not from the activated set.
        Set<String> required = requiredMissionGroups(poi.sleeperAnchors());
        return new MissionObjectiveSnapshot(
                level,
                missionUuid,
                poi.poiUuid(),
                propertySearch,
                missionSearch,
                monsters,
                required,
                Set.copyOf(activatedGroups));
    }

    /**
     * Keeps group ids of anchors whose sleeper type supports a mission objective; null or blank
     * ids are dropped, duplicates collapse, and the result is immutable.
     */
    static Set<String> requiredMissionGroups(List<WorldSleeperAnchor> anchors) {
        Set<String> required = new HashSet<>();
        anchors.stream()
                .filter(anchor -> SleeperActivationService.supportsMissionObjective(anchor.sleeperType()))
                .map(WorldSleeperAnchor::groupId)
                .filter(groupId -> groupId != null && !groupId.isBlank())
                .forEach(required::add);
        return Set.copyOf(required);
    }

    /**
     * The level is compared by identity, while the mission and POI are compared by UUID equality.
     */
    boolean matches(ServerLevel level, UUID missionUuid, UUID poiUuid) {
        return this.level == level
                && this.missionUuid.equals(missionUuid)
                && this.poiUuid.equals(poiUuid);
    }

    int sumLivingInProperty(ToIntFunction<Monster> scorer) {
        return monsters.sum(propertySearch, scorer);
    }

    boolean hasLivingInMission() {
        return monsters.any(missionSearch);
    }

    Monster nearestLivingInProperty(ToDoubleFunction<Monster> distance) {
        return monsters.nearest(propertySearch, distance);
    }

    boolean allRequiredGroupsActivated() {
        return allRequiredGroupsActivated(requiredGroups, activatedGroups);
    }

    /**
     * An empty required set counts as not activated, so a POI with no qualifying anchors never
     * satisfies this; for example required {a, b} with activated {a, b, c} gives true, and with
     * activated {a} gives false.
     */
    static boolean allRequiredGroupsActivated(Set<String> required, Set<String> activated) {
        return !required.isEmpty() && activated.containsAll(required);
    }

    Set<String> activatedGroups() {
        return activatedGroups;
    }

    /**
     * Block boxes are inclusive, so each max gets +1.0 to reach the far face; a box spanning x 0
     * to 9 becomes 0.0 to 10.0 before the margins are applied.
     */
    private static AABB searchBounds(BlockBox bounds) {
        return new AABB(
                        bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX() + 1.0D, bounds.maxY() + 1.0D, bounds.maxZ() + 1.0D)
                .m_82377_(SEARCH_MARGIN, 8.0D, SEARCH_MARGIN);
    }

    /**
     * Takes the smaller of the first three coordinates and the larger of the last three, matching
     * the argument order used in searchBounds; for example x ranges 0 to 10 and 5 to 20 give 0 to
     * 20.
     */
    private static AABB envelope(AABB a, AABB b) {
        return new AABB(
                Math.min(a.f_82288_, b.f_82288_), Math.min(a.f_82289_, b.f_82289_),
                Math.min(a.f_82290_, b.f_82290_), Math.max(a.f_82291_, b.f_82291_),
                Math.max(a.f_82292_, b.f_82292_), Math.max(a.f_82293_, b.f_82293_));
    }

    /** Entities of one tick, filtered in memory against each objective area. */
    static final class EntityView<T> {
        private final List<T> candidates;
        private final Predicate<T> active;
        private final Function<T, AABB> bounds;

        private EntityView(List<T> candidates, Predicate<T> active, Function<T, AABB> bounds) {
            this.candidates = candidates;
            this.active = active;
            this.bounds = bounds;
        }

        static <T> EntityView<T> capture(
                AABB envelope,
                Function<AABB, List<T>> finder,
                Predicate<T> active,
                Function<T, AABB> bounds) {
            // The finder runs once over the envelope and its result is copied into a fixed list,
            // so every later area query filters only these entities.
            return new EntityView<>(List.copyOf(finder.apply(envelope)), active, bounds);
        }

        boolean any(AABB area) {
            return candidates.stream().anyMatch(candidate -> matches(candidate, area));
        }

        int sum(AABB area, ToIntFunction<T> scorer) {
            return candidates.stream()
                    .filter(candidate -> matches(candidate, area))
                    .mapToInt(scorer)
                    .sum();
        }

        /**
         * Returns null when no candidate matches; the comparison is strict, so on equal distances
         * the earlier candidate in the list is kept.
         */
        T nearest(AABB area, ToDoubleFunction<T> distance) {
            T best = null;
            double bestDistance = 0.0D;
            for (T candidate : candidates) {
                if (!matches(candidate, area)) {
                    continue;
                }
                double current = distance.applyAsDouble(candidate);
                if (best == null || Double.compare(current, bestDistance) < 0) {
                    best = candidate;
                    bestDistance = current;
                }
            }
            return best;
        }

        /**
         * Re-tests the active predicate at query time, so an entity that stopped qualifying after
         * capture is left out even though it is still in the list.
         */
        private boolean matches(T candidate, AABB area) {
            return active.test(candidate) && bounds.apply(candidate).m_82381_(area);
        }
    }
}
