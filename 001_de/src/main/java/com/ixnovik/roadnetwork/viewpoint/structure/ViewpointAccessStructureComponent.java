package com.ixnovik.roadnetwork.viewpoint.structure;

/** The part of a viewpoint structure a cell claim belongs to. */
public enum ViewpointAccessStructureComponent {
    /** The lookout platform itself. */
    PLATFORM,
    /** Footpath and stairs from the road to the platform. */
    PEDESTRIAN_ACCESS,
    /** A drivable approach from the road to the platform. */
    VEHICLE_ACCESS
}
