package com.ixnovik.roadnetwork.materialization;

/** What a written block is for in the road body. */
public enum MaterialRole {
    ROAD_SUBGRADE,
    BRIDGE_ABUTMENT,
    EXCAVATED_AIR
}
