/*
 * A plain enum with three authoring states and no behaviour of its own.
 */
package de.quavero.settlements.common.model;

/** Authoring status written into an asset definition by the export tooling. */
public enum ValidationStatus {
    VALID,
    VALID_WITH_WARNINGS,
    INVALID
}
