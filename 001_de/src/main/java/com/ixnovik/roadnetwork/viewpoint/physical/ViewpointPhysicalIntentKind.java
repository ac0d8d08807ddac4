/*
 * Maps one structure claim to a physical intent kind by its component and role. decode never
 * returns the three UNRESOLVED_MIXED kinds. Decoded pairs the kind with the claim's stair
 * direction unchanged.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;

import java.util.Objects;
import java.util.Optional;

/** What a viewpoint cell physically becomes; the UNRESOLVED_MIXED kinds mark merged transitions. */
public enum ViewpointPhysicalIntentKind {
    PLATFORM_DECK,
    PLATFORM_SUPPORT,
    PLATFORM_CLEARANCE,
    PLATFORM_GUARD,
    PEDESTRIAN_PATH,
    STAIR_STEP,
    PEDESTRIAN_SUPPORT,
    PEDESTRIAN_CLEARANCE,
    VEHICLE_SURFACE,
    VEHICLE_SUPPORT,
    VEHICLE_CLEARANCE,
    ACCESS_GUARD,
    UNRESOLVED_MIXED_TRAVERSABLE,
    UNRESOLVED_MIXED_SUPPORT,
    UNRESOLVED_MIXED_CLEARANCE;

    /** The kind of a single claim, with the stair direction a stair step carries. */
    public record Decoded(ViewpointPhysicalIntentKind kind, Optional<StairPlanner.Direction> stairDirection) {
        public Decoded {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(stairDirection, "stairDirection");
        }
    }

    public static Decoded decode(ViewpointAccessStructureClaim claim) {
        Objects.requireNonNull(claim, "claim");
        // Both switch expressions list every constant with no default, so a newly added component
        // or role stops this from compiling until it is mapped.
        ViewpointPhysicalIntentKind kind = switch (claim.component()) {
            case PLATFORM -> switch (claim.role()) {
                case TRAVERSABLE -> PLATFORM_DECK;
                case SUPPORT -> PLATFORM_SUPPORT;
                case CLEARANCE -> PLATFORM_CLEARANCE;
                case GUARD -> PLATFORM_GUARD;
            };
            case PEDESTRIAN_ACCESS -> switch (claim.role()) {
                // A pedestrian traversable claim becomes STAIR_STEP only when it carries a stair
                // direction; vehicle traversable claims never look at the direction.
                case TRAVERSABLE -> claim.stairDirection().isPresent() ? STAIR_STEP : PEDESTRIAN_PATH;
                case SUPPORT -> PEDESTRIAN_SUPPORT;
                case CLEARANCE -> PEDESTRIAN_CLEARANCE;
                // Pedestrian and vehicle guards share ACCESS_GUARD, while platform guards keep
                // PLATFORM_GUARD.
                case GUARD -> ACCESS_GUARD;
            };
            case VEHICLE_ACCESS -> switch (claim.role()) {
                case TRAVERSABLE -> VEHICLE_SURFACE;
                case SUPPORT -> VEHICLE_SUPPORT;
                case CLEARANCE -> VEHICLE_CLEARANCE;
                case GUARD -> ACCESS_GUARD;
            };
        };
        // The claim's stair direction is passed on for every kind, not only STAIR_STEP.
        return new Decoded(kind, claim.stairDirection());
    }
}
