/*
 * Two values: a structure is either DRIVABLE or PEDESTRIAN_ONLY, never both.
 */
package com.ixnovik.roadnetwork.profile;

/** Whether vehicles can reach a structure's entrance. */
public enum VehicleAccess {
    DRIVABLE,
    PEDESTRIAN_ONLY
}
