/*
 * Asset kinds; DtcJson reads asset_type by these exact uppercase names.
 */
package de.quavero.settlements.common.model;

/** Kind of a runtime asset definition; each kind decodes to its own record. */
public enum AssetType {
    BUILDING,
    ROAD
}
