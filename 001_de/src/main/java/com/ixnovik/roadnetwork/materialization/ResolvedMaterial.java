/*
 * Holds one palette entry and copies its properties into key order, so canonicalState and
 * rootSha256 do not depend on the order of the caller's map. The block id and properties reach the
 * root only through the canonical text, alongside the role, the variant and the three verification
 * flags.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One slot of a road plan's material palette: the block id and properties a prepared write puts
 * down, its role and shape, the canonical block-state text, and whether the registry, the
 * properties and the shape were verified against the live game when the palette was resolved.
 */
public record ResolvedMaterial(
        MaterialSlot materialSlot,
        String blockId,
        Map<String, String> properties,
        boolean registryVerified,
        boolean propertiesVerified,
        boolean shapeVerified) {

    public ResolvedMaterial {
        Objects.requireNonNull(materialSlot, "materialSlot");
        Objects.requireNonNull(blockId, "blockId");
        // The TreeMap is a private copy sorted by key, and it is wrapped read-only, so later
        // changes to the caller's map never show through.
        properties = java.util.Collections.unmodifiableMap(new TreeMap<>(Objects.requireNonNull(properties, "properties")));
    }

    public MaterialRole role() {
        return materialSlot.role();
    }

    public MaterialVariant variant() {
        return materialSlot.variant();
    }

    /** {@code namespace:path[key=value,...]} with the properties in key order. */
    public String canonicalState() {
        // With no properties, the text is the block id alone, without brackets.
        if (properties.isEmpty()) {
            return blockId;
        }
        // For example, properties {half=top, facing=north} on ns:block give
        // ns:block[facing=north,half=top].
        StringBuilder text = new StringBuilder(blockId).append('[');
        boolean first = true;
        for (Map.Entry<String, String> property : properties.entrySet()) {
            if (!first) {
                text.append(',');
            }
            text.append(property.getKey()).append('=').append(property.getValue());
            first = false;
        }
        return text.append(']').toString();
    }

    public String rootSha256() {
        // The verification flags are part of the hash input, so the same block state resolved with
        // different verification gives a different input to the root.
        return new CanonicalSha256("dtc-road-network:resolved-material:v1")
                .put(role()).put(variant()).put(canonicalState())
                .put(registryVerified).put(propertiesVerified).put(shapeVerified)
                .finish();
    }
}
