package de.quavero.settlements.common.model;

import java.util.Objects;

/** How an authored asset is placed: mirrored across X (front to back) first, then turned. */
public record AssetTransform(Geometry.QuarterRotation rotation, boolean mirror) {
    public static final AssetTransform IDENTITY = new AssetTransform(Geometry.QuarterRotation.NORTH, false);

    public AssetTransform {
        Objects.requireNonNull(rotation, "rotation");
    }
}
