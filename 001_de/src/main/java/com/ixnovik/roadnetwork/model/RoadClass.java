/*
 * Four road classes carried by nodes, edges and connection records.
 */
package com.ixnovik.roadnetwork.model;

/** Road class of a connection, from the widest to none. */
public enum RoadClass {
    MAIN,
    SECONDARY,
    TRAIL,
    NONE
}
