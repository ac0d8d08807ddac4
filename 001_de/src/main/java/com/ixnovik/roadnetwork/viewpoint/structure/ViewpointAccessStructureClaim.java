/*
 * Describes one cell claim as a value with a fixed total order and a digest. The constructor
 * allows a stair direction only on pedestrian traversable claims, and the two factories build the
 * plain case and the stair case.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/**
 * One cell a viewpoint structure component wants: walk on it (TRAVERSABLE), carry what is above it
 * (SUPPORT), keep it free (CLEARANCE) or fence it (GUARD). Traversable pedestrian cells may be
 * stair steps ascending toward a direction.
 */
public record ViewpointAccessStructureClaim(
        RoadPosition position,
        ViewpointAccessStructureComponent component,
        Role role,
        Optional<StairPlanner.Direction> stairDirection) implements Comparable<ViewpointAccessStructureClaim> {
    /** By position, then component, role and stair direction (none first). */
    public static final Comparator<ViewpointAccessStructureClaim> CANONICAL_ORDER =
            Comparator.comparing(ViewpointAccessStructureClaim::position, RoadPosition.CANONICAL_ORDER)
                    .thenComparing(ViewpointAccessStructureClaim::component)
                    .thenComparing(ViewpointAccessStructureClaim::role)
                    .thenComparing(claim -> claim.stairDirection().map(direction -> direction.ordinal() + 1).orElse(0));

    /**
     * All four components are required; an absent direction must be Optional.empty(), not null.
     */
    public ViewpointAccessStructureClaim {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(component, "component");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(stairDirection, "stairDirection");
        // Only a pedestrian step can be a stair.
        if (stairDirection.isPresent()
                && (component != ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS || role != Role.TRAVERSABLE)) {
            throw new IllegalArgumentException("STAIR_DIRECTION_ON_NON_PEDESTRIAN_STEP");
        }
    }

    public static ViewpointAccessStructureClaim of(RoadPosition position, ViewpointAccessStructureComponent component,
            Role role) {
        // Builds a claim with no stair direction, which any component and role accept.
        return new ViewpointAccessStructureClaim(position, component, role, Optional.empty());
    }

    public static ViewpointAccessStructureClaim stair(RoadPosition position, StairPlanner.Direction ascending) {
        // Always pedestrian and traversable, so the constructor's stair check never rejects it.
        return new ViewpointAccessStructureClaim(position, ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS,
                Role.TRAVERSABLE, Optional.of(ascending));
    }

    public String rootSha256() {
        // Position enters as dimension and three coordinates. An absent direction is hashed as the
        // string NONE and a present one by its constant name, so renaming a direction constant
        // changes the digest.
        return new CanonicalSha256("dtc-road-network:viewpoint-access-structure-claim:v1")
                .put(position.dimension()).put(position.x()).put(position.y()).put(position.z())
                .put(component).put(role)
                .put(stairDirection.map(Enum::name).orElse("NONE"))
                .finish();
    }

    @Override
    public int compareTo(ViewpointAccessStructureClaim other) {
        // Delegates to CANONICAL_ORDER, where a missing stair direction maps to 0 and a present
        // one to its ordinal plus one. A claim without a direction therefore sorts before an
        // otherwise equal stair.
        return CANONICAL_ORDER.compare(this, other);
    }

    /** What the claiming component needs of the cell. */
    public enum Role {
        /**
         * CANONICAL_ORDER uses this declaration order for roles. Moving a constant changes which
         * claim of a pair comes first, and with it a resolution's source order and digest.
         */
        TRAVERSABLE,
        SUPPORT,
        CLEARANCE,
        GUARD
    }
}
