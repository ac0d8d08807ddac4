/*
 * Placement of an asset as a quarter rotation plus a mirror flag; a null rotation fails
 * construction.
 */
package de.quavero.settlements.common.model;

import java.util.Objects;

/** How an authored asset is placed: mirrored across X (front to back) first, then turned. */
public record AssetTransform(Geometry.QuarterRotation rotation, boolean mirror) {
    public AssetTransform {
        Objects.requireNonNull(rotation, "rotation");
    }
}
