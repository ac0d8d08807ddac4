package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;

/** Quarter-rotated road module assigned to one road cell. */
public record RoadPlacement(String roadAssetId, GridPos cell, Geometry.QuarterRotation rotation,
                            long placementSeed) {}
