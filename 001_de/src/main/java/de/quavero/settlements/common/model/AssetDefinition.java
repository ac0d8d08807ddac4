/*
 * Accessors shared by building and road definitions, the only permitted implementations, so
 * ContentHash and DtcJson can treat either alike.
 */
package de.quavero.settlements.common.model;

import java.util.List;

/** Common view of a decoded runtime asset definition. */
public sealed interface AssetDefinition permits BuildingDefinition, RoadDefinition {
    int schemaVersion();

    AssetType assetType();

    String assetId();

    ValidationStatus validationStatus();

    String contentHash();

    List<StructurePart> structureParts();

    List<String> dependencyMods();
}
