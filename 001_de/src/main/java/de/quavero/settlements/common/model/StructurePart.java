package de.quavero.settlements.common.model;

/** One structure template of an asset: its index, bundle path, bounds relative to the asset origin and payload digest. */
public record StructurePart(int index, String bundlePath, Geometry.Bounds bounds, String sha256) {
}
