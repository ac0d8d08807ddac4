/*
 * Enumerates the roles a PhysicalStructureClaim can carry; the chosen role goes into its hash.
 */
package com.ixnovik.roadnetwork.structure.physical;

/** The part of a physical road structure a claimed cell belongs to. */
public enum PhysicalStructureRole {
    TUNNEL_INTERIOR,
    TUNNEL_BOX_FOUNDATION,
    TUNNEL_BOX_PORTAL_RING
}
