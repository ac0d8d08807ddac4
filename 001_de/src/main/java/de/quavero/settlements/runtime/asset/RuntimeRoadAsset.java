/*
 * Describes one road piece template. The compact constructor requires an id, a non-blank profile
 * and a positive weight, and turns null or empty collections into unmodifiable defaults;
 * EnumSet.copyOf rejects null set elements.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public record RuntimeRoadAsset(String id,
                               String roadProfile,
                               Set<CardinalDirection> connectors,
                               String variantGroup,
                               int weight,
                               SettlementSize minimumSize,
                               SettlementSize maximumSize,
                               Set<QuarterRotation> allowedRotations,
                               List<TemplatePart> structureParts) {
    public RuntimeRoadAsset {
        if (id == null || id.isBlank() || roadProfile == null || roadProfile.isBlank()) {
            throw new IllegalArgumentException("road id and profile are required");
        }
        if (weight <= 0) throw new IllegalArgumentException("road weight must be positive");
        // An absent connector set stays empty, whereas absent rotations below default to NORTH
        // alone.
        connectors = connectors == null || connectors.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(connectors));
        allowedRotations = allowedRotations == null || allowedRotations.isEmpty()
                ? Set.of(QuarterRotation.NORTH) : Set.copyOf(EnumSet.copyOf(allowedRotations));
        structureParts = structureParts == null ? List.of() : List.copyOf(structureParts);
        // A null variant group becomes an empty string; other values are kept untrimmed.
        variantGroup = variantGroup == null ? "" : variantGroup;
    }
}
