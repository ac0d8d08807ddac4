/*
 * Declaration order matters: CompleteNativeEvidenceDemand.Cell keeps purposes in this order, and
 * that order shapes demand roots.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

/** Why a cell must be observed before a write: its state, its protection, or a bridge's needs. */
public enum PhysicalEvidencePurpose {
    WRITE_STATE,
    WRITE_PROTECTION,
    BRIDGE_CLEARANCE,
    PIER_COLUMN,
    BRIDGE_UNDERDECK
}
