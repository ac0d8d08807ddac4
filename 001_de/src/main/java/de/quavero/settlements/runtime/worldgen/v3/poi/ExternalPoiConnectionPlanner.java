/*
 * Turns confirmed structure starts into planned road connections to a blueprint's cities, and
 * separately into protected areas around those structures. plan walks the starts in start-id order
 * and rejects a repeated id. For each start it picks the profile with profileFor, skips NONE
 * profiles and centers outside the allowed zones, and lets connect choose the city and both road
 * end points. protection uses the same sorted and profileFor steps only to widen each box by its
 * safety distance, so a start gets the same profile in both outputs.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Plans connections from a blueprint's cities to the structure starts external planners confirm.
 *
 * <p>Each start takes the matching profile of highest priority (an exact structure selector
 * before a tag selector, then the lower selector id). Excluded profiles and starts outside the
 * profile's zones get no road. A connected start is joined to the nearest city whose protected
 * bounds lie within the profile's distance range; the road runs from the city's protected edge
 * to the structure entrance (the profile's entrance offset, turned with the start, or the box
 * edge facing the city).
 */
public final class ExternalPoiConnectionPlanner {
    private ExternalPoiConnectionPlanner() {
    }

    /** One structure start an adapter confirmed: its id, structure, tags, box and rotation. */
    public record ConfirmedStructureStart(
            String startId,
            String structureId,
            Set<String> structureTags,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            int quarterTurns) {
        /**
         * Null tags become an empty set and given tags an immutable copy, so tag selectors can
         * call contains without a null check. The box must not be inverted on any axis, though a
         * one-block box (min equal to max) is allowed. Quarter turns are reduced with floorMod, so
         * -1 becomes 3 and 5 becomes 1, which keeps later rotation in 0..3.
         */
        public ConfirmedStructureStart {
            Objects.requireNonNull(startId, "start id");
            Objects.requireNonNull(structureId, "structure id");
            structureTags = structureTags == null ? Set.of() : Set.copyOf(structureTags);
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("invalid confirmed structure box");
            }
            quarterTurns = Math.floorMod(quarterTurns, 4);
        }

        /**
         * Integer midpoint rounded toward the minimum: for minX 10 and maxX 13 it is 10 + 3/2 =
         * 11. Taking min plus half the span keeps the sum of both coordinates out of the
         * arithmetic.
         */
        public int centerX() {
            return minX + (maxX - minX) / 2;
        }

        public int centerZ() {
            return minZ + (maxZ - minZ) / 2;
        }
    }

    /**
     * Returns a plan stamped with the plan version and the blueprint's plan hash. A null start
     * list yields no connections and a null element throws in sorted. A repeated start id throws
     * IllegalArgumentException even after earlier starts were already accepted.
     */
    public static ExternalPoiConnectionPlan plan(
            WorldBlueprintV3 blueprint,
            List<ConfirmedStructureStart> starts,
            List<ExternalPoiConnectionProfile> profiles) {
        Objects.requireNonNull(blueprint, "C3 blueprint");
        List<ExternalPoiConnectionPlan.Connection> connections = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Sorting by start id makes the connection order independent of the caller's list order,
        // so the same inputs always give the same plan.
        for (ConfirmedStructureStart start : sorted(starts)) {
            if (!seen.add(start.startId())) {
                throw new IllegalArgumentException("duplicate confirmed structure start " + start.startId());
            }
            Optional<ExternalPoiConnectionProfile> profile = profileFor(start, profiles);
            if (profile.isEmpty() || profile.get().connectionType() == ExternalPoiConnectionProfile.ConnectionType.NONE) {
                continue;
            }
            // The zone is sampled only at the box center, so a box that straddles a zone border is
            // judged by that one column.
            MacroZone zone = blueprint.zoneTopology().sample(start.centerX(), start.centerZ());
            // An empty allowed-zone set means every zone is allowed.
            if (!profile.get().allowedZones().isEmpty() && !profile.get().allowedZones().contains(zone)) {
                continue;
            }
            connect(blueprint, start, profile.get()).ifPresent(connections::add);
        }
        return new ExternalPoiConnectionPlan(ExternalPoiConnectionPlan.PLAN_VERSION, blueprint.planHash(), connections);
    }

    /** The protected areas of the starts: each box widened by its profile's safety distance. */
    public static ForeignStructureProtectionIndex protection(
            List<ConfirmedStructureStart> starts,
            List<ExternalPoiConnectionProfile> profiles) {
        // Every start gets an area, even one with no matching profile (margin 0) or a NONE
        // profile. For example, a box spanning x 0..9 with a safety distance of 4 becomes -4..13.
        // The box's vertical extent is dropped, and a null start list gives the empty index.
        List<ForeignStructureProtectionIndex.ProtectedArea> areas = new ArrayList<>();
        for (ConfirmedStructureStart start : sorted(starts)) {
            int margin = profileFor(start, profiles)
                    .map(profile -> profile.accessRules().safetyDistanceBlocks())
                    .orElse(0);
            areas.add(new ForeignStructureProtectionIndex.ProtectedArea(start.startId(),
                    start.minX() - margin, start.minZ() - margin, start.maxX() + margin, start.maxZ() + margin));
        }
        return ForeignStructureProtectionIndex.of(areas);
    }

    /**
     * A null list counts as empty, and null elements are rejected before sorting. Stream sorting
     * of an ordered stream is stable, so starts with equal ids keep their input order; plan then
     * rejects them as duplicates.
     */
    private static List<ConfirmedStructureStart> sorted(List<ConfirmedStructureStart> starts) {
        return starts == null ? List.of() : starts.stream()
                .map(start -> Objects.requireNonNull(start, "confirmed structure start"))
                .sorted(Comparator.comparing(ConfirmedStructureStart::startId))
                .toList();
    }

    /**
     * A tag profile matches when the start carries its selector as a tag; any other profile
     * matches when its selector equals the structure id. min over the negated priority picks the
     * highest priority. Ties go to exact selectors because false sorts before true, then to the
     * lexically smaller selector. So a tag profile and an exact profile both at priority 5 resolve
     * to the exact one, while a tag profile at 7 beats an exact one at 5. A null profile list
     * gives empty.
     */
    static Optional<ExternalPoiConnectionProfile> profileFor(
            ConfirmedStructureStart start,
            List<ExternalPoiConnectionProfile> profiles) {
        if (profiles == null) {
            return Optional.empty();
        }
        return profiles.stream()
                .filter(profile -> profile.structureTag()
                        ? start.structureTags().contains(profile.selector())
                        : profile.selector().equals(start.structureId()))
                .min(Comparator.comparingInt((ExternalPoiConnectionProfile profile) -> -profile.priority())
                        .thenComparing(ExternalPoiConnectionProfile::structureTag)
                        .thenComparing(ExternalPoiConnectionProfile::selector));
    }

    /**
     * Picks the city whose protected bounds leave the smallest gap to the start's box. Only gaps
     * inside the inclusive minimum..maximum distance range count. On equal gaps the city that
     * comes first in blueprint order wins, since only a strictly smaller gap replaces it. The
     * result is empty when no city qualifies.
     */
    private static Optional<ExternalPoiConnectionPlan.Connection> connect(
            WorldBlueprintV3 blueprint,
            ConfirmedStructureStart start,
            ExternalPoiConnectionProfile profile) {
        WorldBlueprintV3.CitySpec best = null;
        double bestDistance = Double.MAX_VALUE;
        for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
            WorldBlueprintV3.Bounds box = new WorldBlueprintV3.Bounds(start.minX(), start.minZ(), start.maxX(), start.maxZ());
            double distance = city.protectedBounds().gap(box);
            if (distance < profile.accessRules().minimumDistanceBlocks()
                    || distance > profile.accessRules().maximumDistanceBlocks()) {
                continue;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city;
            }
        }
        if (best == null) {
            return Optional.empty();
        }
        WorldBlueprintV3.Bounds city = best.protectedBounds();
        // An authored offset is turned by the start's quarter turns so it follows the rotated
        // structure; without one, the entrance is the side of the box facing the chosen city.
        ExternalPoiConnectionProfile.EntranceOffset entrance = profile.entrance()
                .map(offset -> offset.rotate(start.quarterTurns()))
                .orElseGet(() -> facingEntrance(start, city));
        // The entrance is an offset from the box center, not from the box corner.
        WorldBlueprintV3.Point poiEntrance = new WorldBlueprintV3.Point(
                start.centerX() + entrance.x(), start.centerZ() + entrance.z());
        // The city end is the point of the protected edge nearest the entrance.
        WorldBlueprintV3.Point cityPoint = new WorldBlueprintV3.Point(
                Math.max(city.minX(), Math.min(city.maxX(), poiEntrance.x())),
                Math.max(city.minZ(), Math.min(city.maxZ(), poiEntrance.z())));
        // Manhattan length from the entrance to its clamped city point. An entrance at (120, 40)
        // against a city spanning x 0..100 and z 0..50 clamps to (100, 40), giving 20. The length
        // is zero when the entrance already lies inside the city bounds.
        int distance = Math.abs(poiEntrance.x() - cityPoint.x()) + Math.abs(poiEntrance.z() - cityPoint.z());
        return Optional.of(new ExternalPoiConnectionPlan.Connection(
                start.startId(),
                start.structureId(),
                best.id(),
                profile.category(),
                profile.connectionType(),
                cityPoint,
                poiEntrance,
                entrance.outward(),
                distance,
                profile.accessRules().roadWidthBlocks(),
                profile.accessRules().surfaceMaterial(),
                profile.accessRules().maximumGradePermille(),
                profile.accessRules().bridgeAllowed()));
    }

    /** Without an authored entrance, the middle of the box side facing the city. */
    private static ExternalPoiConnectionProfile.EntranceOffset facingEntrance(
            ConfirmedStructureStart start,
            WorldBlueprintV3.Bounds city) {
        // Compares the city center with the box center. When both offsets have the same size the x
        // axis wins, and a zero offset counts as positive, so a city centered exactly on the start
        // gets the east side. Example: a box 0..10 on both axes has center (5, 5); for a city
        // center at (50, 20), dx 45 beats dz 15, so the offset is (10 - 5, 0) = (5, 0) facing
        // east.
        int cityX = city.minX() + (city.maxX() - city.minX()) / 2;
        int cityZ = city.minZ() + (city.maxZ() - city.minZ()) / 2;
        int dx = cityX - start.centerX();
        int dz = cityZ - start.centerZ();
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0
                    ? new ExternalPoiConnectionProfile.EntranceOffset(start.maxX() - start.centerX(), 0,
                    ExternalPoiConnectionProfile.Direction.EAST)
                    : new ExternalPoiConnectionProfile.EntranceOffset(start.minX() - start.centerX(), 0,
                    ExternalPoiConnectionProfile.Direction.WEST);
        }
        return dz >= 0
                ? new ExternalPoiConnectionProfile.EntranceOffset(0, start.maxZ() - start.centerZ(),
                ExternalPoiConnectionProfile.Direction.SOUTH)
                : new ExternalPoiConnectionProfile.EntranceOffset(0, start.minZ() - start.centerZ(),
                ExternalPoiConnectionProfile.Direction.NORTH);
    }
}
