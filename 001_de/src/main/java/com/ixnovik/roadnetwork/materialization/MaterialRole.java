/*
 * Names what a written block is for; declaration order sets how MaterialSlot and
 * PreparedBlockWrite sort roles, so inserting or reordering constants changes write order.
 */
package com.ixnovik.roadnetwork.materialization;

/**
 * What a written block is for in the road body. The construction roles are the props that mark the
 * end of a road section under construction ({@link ConstructionEndAssetPalette}).
 */
public enum MaterialRole {
    ROAD_SUBGRADE,
    BRIDGE_ABUTMENT,
    EXCAVATED_AIR,
    CONSTRUCTION_WARNING_SIGN,
    CONSTRUCTION_CEMENT_BAGS
}
