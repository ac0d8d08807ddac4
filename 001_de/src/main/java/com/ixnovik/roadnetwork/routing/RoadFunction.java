/*
 * Maps each functional road category to the road classes it may run on and the one vehicle access
 * it demands, then combines both in a single compatibility test.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.VehicleAccess;

import java.util.Objects;

/** Functional road category, matched against road classes and vehicle access. */
public enum RoadFunction {
    INTERREGIONAL_HIGHWAY,
    REGIONAL_MAIN,
    CITY_APPROACH,
    LOCAL_SECONDARY,
    PEDESTRIAN_TRAIL;

    /**
     * Null throws NullPointerException naming "effectiveRoadClass"; CITY_APPROACH is the only
     * category that accepts two classes, MAIN and SECONDARY.
     */
    public boolean supports(RoadClass roadClass) {
        Objects.requireNonNull(roadClass, "effectiveRoadClass");
        return switch (this) {
            case INTERREGIONAL_HIGHWAY, REGIONAL_MAIN -> roadClass == RoadClass.MAIN;
            case CITY_APPROACH -> roadClass == RoadClass.MAIN || roadClass == RoadClass.SECONDARY;
            case LOCAL_SECONDARY -> roadClass == RoadClass.SECONDARY;
            case PEDESTRIAN_TRAIL -> roadClass == RoadClass.TRAIL;
        };
    }

    public VehicleAccess requiredVehicleCapability() {
        return this == PEDESTRIAN_TRAIL ? VehicleAccess.PEDESTRIAN_ONLY : VehicleAccess.DRIVABLE;
    }

    /**
     * Capability must equal the required value exactly: PEDESTRIAN_TRAIL with TRAIL and DRIVABLE
     * gives false, CITY_APPROACH with SECONDARY and DRIVABLE gives true.
     */
    public boolean isCompatible(RoadClass roadClass, VehicleAccess capability) {
        Objects.requireNonNull(capability, "capability");
        return supports(roadClass) && capability == requiredVehicleCapability();
    }
}
