/*
 * Names the rule behind each classification. It is stored next to the road class in a decision.
 */
package com.ixnovik.roadnetwork.classification;

/** Why the classifier chose a road class. */
public enum ClassificationReason {
    EXPLICIT_OVERRIDE,
    EXPLICIT_OVERRIDE_INFEASIBLE,
    MAIN_ROLE_AND_SCALE,
    MAIN_FIXED_FACTS,
    SECONDARY_ROLE,
    SECONDARY_FIXED_FACTS,
    REQUIRED_VEHICLE_ROAD_UNAVAILABLE,
    NO_SAFE_CONNECTION,
    TRAIL_FALLBACK
}
