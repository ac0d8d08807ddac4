/*
 * Chooses a road class for a structure by trying an explicit override first and then MAIN,
 * SECONDARY and TRAIL in that order. It returns the first class that is both eligible and
 * feasible, together with the reason it was chosen. Eligibility depends on the structure role,
 * footprint area and cluster size. Feasibility checks corridor distance, slope, entrance width and
 * vehicle clearances against limits set for each class. A role that requires a vehicle road never
 * falls back to TRAIL and ends at NONE instead.
 */
package com.ixnovik.roadnetwork.classification;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureRole;
import com.ixnovik.roadnetwork.profile.VehicleAccess;

import java.util.Objects;

/**
 * Converts immutable road facts into a concrete class. Classifier code never generates positions.
 */
public final class RoadClassifier {
    public ClassificationDecision classify(StructureConnectionProfile profile) {
        // Rejects a null profile, reduces it to facts and classifies those, so both overloads give
        // the same decision.
        return classify(ClassificationFacts.from(Objects.requireNonNull(profile, "profile")));
    }

    public ClassificationDecision classify(ClassificationFacts facts) {
        Objects.requireNonNull(facts, "facts");
        // An override skips the role and size rules: NONE is always accepted, TRAIL for a role
        // that needs a vehicle road becomes NONE, and any other requested class is kept only if it
        // passes the feasibility limits.
        if (facts.explicitOverride().isPresent()) {
            RoadClass requested = facts.explicitOverride().orElseThrow();
            if (requiresVehicleRoad(facts.role()) && requested == RoadClass.TRAIL) {
                return new ClassificationDecision(
                    RoadClass.NONE, ClassificationReason.REQUIRED_VEHICLE_ROAD_UNAVAILABLE);
            }
            if (requested == RoadClass.NONE || feasible(requested, facts)) {
                return new ClassificationDecision(requested, ClassificationReason.EXPLICIT_OVERRIDE);
            }
            return new ClassificationDecision(
                RoadClass.NONE, ClassificationReason.EXPLICIT_OVERRIDE_INFEASIBLE);
        }

        // Example: a MEDIUM_POI with area 5,000 and entrance width 4 is MAIN-eligible by area but
        // fails the MAIN width of 5. It is then SECONDARY-eligible by role and becomes SECONDARY
        // if it is drivable, within a distance of 32,768 and at most 250 per mille of slope.
        if (mainEligible(facts) && feasible(RoadClass.MAIN, facts)) {
            ClassificationReason reason = mainRole(facts.role())
                ? ClassificationReason.MAIN_ROLE_AND_SCALE
                : ClassificationReason.MAIN_FIXED_FACTS;
            return new ClassificationDecision(RoadClass.MAIN, reason);
        }
        if (secondaryEligible(facts) && feasible(RoadClass.SECONDARY, facts)) {
            ClassificationReason reason = secondaryRole(facts.role())
                ? ClassificationReason.SECONDARY_ROLE
                : ClassificationReason.SECONDARY_FIXED_FACTS;
            return new ClassificationDecision(RoadClass.SECONDARY, reason);
        }
        // Reached only when no vehicle class fits; the reason separates a missing safe corridor
        // from a corridor that only fails the vehicle limits.
        if (requiresVehicleRoad(facts.role())) {
            return new ClassificationDecision(RoadClass.NONE, facts.terrain().hasSafeLocalCorridor()
                ? ClassificationReason.REQUIRED_VEHICLE_ROAD_UNAVAILABLE
                : ClassificationReason.NO_SAFE_CONNECTION);
        }
        if (feasible(RoadClass.TRAIL, facts)) {
            return new ClassificationDecision(RoadClass.TRAIL, ClassificationReason.TRAIL_FALLBACK);
        }
        return new ClassificationDecision(RoadClass.NONE, ClassificationReason.NO_SAFE_CONNECTION);
    }

    /**
     * Without a safe local corridor only NONE passes. The distance limits do not grow with the
     * class: a connection of 50,000 can be TRAIL or MAIN but never SECONDARY.
     */
    private static boolean feasible(RoadClass roadClass, ClassificationFacts facts) {
        if (!facts.terrain().hasSafeLocalCorridor()) {
            return roadClass == RoadClass.NONE;
        }
        return switch (roadClass) {
            case MAIN -> drivable(facts)
                && facts.entranceWidth() >= 5
                && facts.terrain().connectionDistance() <= 131_072
                && facts.terrain().slopePerMille() <= 166;
            case SECONDARY -> drivable(facts)
                && facts.entranceWidth() >= 3
                && facts.terrain().connectionDistance() <= 32_768
                && facts.terrain().slopePerMille() <= 250;
            // TRAIL needs no drivable access, only an entrance width of 1 and a clearance height
            // of 2.
            case TRAIL -> facts.entranceWidth() >= 1
                && facts.vehicle().clearanceHeight() >= 2
                && facts.terrain().connectionDistance() <= 65_536
                && facts.terrain().slopePerMille() <= 500;
            case NONE -> true;
        };
    }

    private static boolean drivable(ClassificationFacts facts) {
        return facts.vehicle().access() == VehicleAccess.DRIVABLE
            && facts.vehicle().clearanceWidth() >= 3
            && facts.vehicle().clearanceHeight() >= 4;
    }

    private static boolean mainEligible(ClassificationFacts facts) {
        if (mainRole(facts.role())) {
            // LARGE_COMPLEX also needs an area of 1,024; the other main roles qualify at any size.
            return facts.role() != StructureRole.LARGE_COMPLEX || facts.footprint().horizontalArea() >= 1_024L;
        }
        // Other roles qualify by size alone: an area of 4,096, or an area of 256 inside a cluster
        // of at least 8 members.
        return facts.footprint().horizontalArea() >= 4_096L
            || (facts.cluster().memberCount() >= 8 && facts.footprint().horizontalArea() >= 256L);
    }

    private static boolean secondaryEligible(ClassificationFacts facts) {
        return secondaryRole(facts.role())
            || facts.footprint().horizontalArea() >= 256L
            || facts.cluster().memberCount() >= 2;
    }

    private static boolean mainRole(StructureRole role) {
        // The switch has no default, so a new StructureRole constant will not compile until it is
        // placed in one of these cases.
        return switch (role) {
            case CAPITAL, CITY, SETTLEMENT, TRADER_HUB, LARGE_COMPLEX -> true;
            case MEDIUM_POI, SMALL_POI, PEDESTRIAN_SITE -> false;
        };
    }

    private static boolean secondaryRole(StructureRole role) {
        return role == StructureRole.LARGE_COMPLEX || role == StructureRole.MEDIUM_POI;
    }

    private static boolean requiresVehicleRoad(StructureRole role) {
        return role == StructureRole.LARGE_COMPLEX;
    }
}
