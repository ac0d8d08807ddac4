/*
 * Computes world origins at which transformed assets land where a lot or target corner requires.
 * Each method transforms the authored bounds around the source origin onto the zero position with
 * CoordinateTransform.transformAround. It reads the resulting minimum corner or size and subtracts
 * to get the origin that moves that corner onto the target. The road-adjacent variant then shifts,
 * clamps and optionally realigns the result against a road band. Exact arithmetic turns overflow
 * into ArithmeticException, and the three public road-adjacent overloads only unpack their inputs
 * for the shared private implementation.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Dimensions;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels.RoadProfile;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.Plot;

import java.util.List;
import java.util.Objects;

/**
 * Shared world-origin arithmetic for settlement parts whose authored bounds are
 * relative to their source-model origin.
 */
public final class PlacementGeometry {
    /**
     * Transform target that yields origin-relative bounds, from which the required world origin
     * follows by subtraction.
     */
    private static final BlockPosition ZERO = new BlockPosition(0, 0, 0);

    private PlacementGeometry() {}

    /**
     * Transforms every authored part bound and returns the world origin whose
     * transformed part bounds start at the target minimum X and Z.
     */
    public static BlockPosition minAlignedAssetOrigin(
            int targetMinX,
            int targetMinY,
            int targetMinZ,
            List<Bounds> sourcePartBounds,
            BlockPosition sourceAssetOrigin,
            AssetTransform transform) {
        Objects.requireNonNull(sourcePartBounds, "sourcePartBounds");
        Objects.requireNonNull(sourceAssetOrigin, "sourceAssetOrigin");
        Objects.requireNonNull(transform, "transform");
        // An empty list would leave both minima at Integer.MAX_VALUE, so it is rejected.
        if (sourcePartBounds.isEmpty()) {
            throw new IllegalArgumentException("sourcePartBounds must contain at least one part");
        }
        // Only X and Z are aligned; targetMinY becomes the origin height unchanged.
        int bluePrintMinX = Integer.MAX_VALUE;
        int bluePrintMinZ = Integer.MAX_VALUE;
        // Minima are taken over all parts, so the overall transformed footprint starts at the
        // target. Example: transformed minimum X values of -3 and 2 with target X 100 give origin
        // X 103.
        for (Bounds part : sourcePartBounds) {
            Bounds world = CoordinateTransform.transformAround(
                    Objects.requireNonNull(part, "sourcePartBounds entry"),
                    sourceAssetOrigin,
                    ZERO,
                    transform);
            bluePrintMinX = Math.min(bluePrintMinX, world.min().x());
            bluePrintMinZ = Math.min(bluePrintMinZ, world.min().z());
        }
        return new BlockPosition(
                Math.subtractExact(targetMinX, bluePrintMinX),
                targetMinY,
                Math.subtractExact(targetMinZ, bluePrintMinZ));
    }

    /**
     * Calculates the min-aligned raw-asset world origin for a road definition.
     */
    public static BlockPosition minAlignedRoadOrigin(
            int targetMinX,
            int targetMinY,
            int targetMinZ,
            RoadDefinition definition,
            AssetTransform transform) {
        Objects.requireNonNull(definition, "definition");
        // ZERO is passed as the source origin, so the road part bounds are transformed as they are
        // given.
        return minAlignedAssetOrigin(
                targetMinX,
                targetMinY,
                targetMinZ,
                definition.structureParts().stream().map(StructurePart::bounds).toList(),
                ZERO,
                transform);
    }

    /**
     * Aligns the transformed authored property horizontally within one lot and
     * places its transformed origin at the requested ground level.
     */
    public static BlockPosition centeredBuildingOrigin(
            int lotMinX, int groundY, int lotMinZ, int lotSize, BuildingDefinition building,
            AssetTransform transform) {
        // Transformed around the building origin onto zero, so the bounds are relative to the
        // origin being computed.
        Bounds bounds = CoordinateTransform.transformAround(
                building.propertyBounds(), building.origin(), new BlockPosition(0, 0, 0), transform);
        Dimensions dimensions = bounds.dimensions();
        // Rotation can swap width and depth, so the fit check uses the transformed dimensions.
        if (dimensions.width() > lotSize || dimensions.depth() > lotSize) {
            throw new IllegalArgumentException(
                    building.assetId() + " does not fit the " + lotSize + " block lot");
        }
        // Integer division leaves an odd spare block on the high side. Example: lot 16 and width 9
        // give offset 3, covering blocks 3 to 11 with 3 free below and 4 above.
        int desiredMinX = Math.addExact(lotMinX, (lotSize - dimensions.width()) / 2);
        int desiredMinZ = Math.addExact(lotMinZ, (lotSize - dimensions.depth()) / 2);
        // Puts the authored ground level at groundY. Example: ground level 64 with origin Y 62
        // places the origin 2 blocks below groundY.
        int desiredOriginY = Math.subtractExact(
                groundY, Math.subtractExact(building.groundLevel(), building.origin().y()));
        return new BlockPosition(
                Math.subtractExact(desiredMinX, bounds.min().x()),
                desiredOriginY,
                Math.subtractExact(desiredMinZ, bounds.min().z()));
    }

    /**
     * Places the transformed property against the road band of the frontage
     * cell and, when a connector is authored, moves the connector into that band.
     */
    public static BlockPosition roadAdjacentBuildingOrigin(
            int lotMinX, int ground, int lotMinZ, int lotSize, BuildingDefinition building,
            AssetTransform transform, CardinalDirection frontage, RoadProfile roadProfile) {
        // The connector position is null when the definition has no road frontage, which skips
        // connector alignment.
        Objects.requireNonNull(building, "definition");
        return roadAdjacentBuildingOrigin(
                lotMinX, ground, lotMinZ, lotSize,
                building.propertyBounds(), building.origin(), building.groundLevel(),
                building.assetId(), transform, frontage, roadProfile,
                building.roadFrontage() == null ? null : building.roadFrontage().position());
    }

    /** Overload for a planned building placement of a captured asset. */
    public static BlockPosition roadAdjacentBuildingOrigin(
            int lotMinX, int ground, int lotMinZ, int lotSize, RuntimeBuildingAsset asset,
            BuildingPlacement placement, RoadProfile roadProfile) {
        Objects.requireNonNull(asset, "asset");
        Objects.requireNonNull(placement, "placement");
        // Rotation and mirror come from the planned placement, and the frontage from its plot.
        return roadAdjacentBuildingOrigin(
                lotMinX, ground, lotMinZ, lotSize,
                asset.propertyBounds(), asset.origin(), asset.groundLevel(), asset.id(),
                new AssetTransform(placement.rotation(), placement.mirror()),
                placement.plot().frontage(), roadProfile,
                asset.roadConnector().authored() ? asset.roadConnector().localPosition() : null);
    }

    /** Overload for a captured asset on a plot with an explicit rotation and mirror. */
    public static BlockPosition roadAdjacentBuildingOrigin(
            int lotMinX, int ground, int lotMinZ, int lotSize, RuntimeBuildingAsset asset,
            Plot plot, QuarterRotation rotation, boolean mirror, RoadProfile roadProfile) {
        Objects.requireNonNull(asset, "asset");
        Objects.requireNonNull(plot, "plot");
        // Unpacks like the placement overload, but takes the rotation and mirror as separate
        // arguments.
        return roadAdjacentBuildingOrigin(
                lotMinX, ground, lotMinZ, lotSize,
                asset.propertyBounds(), asset.origin(), asset.groundLevel(), asset.id(),
                new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirror),
                plot.frontage(), roadProfile,
                asset.roadConnector().authored() ? asset.roadConnector().localPosition() : null);
    }

    private static BlockPosition roadAdjacentBuildingOrigin(
            int lotMinX, int ground, int lotMinZ, int lotSize, Bounds propertyBounds,
            BlockPosition origin, int groundLevel, String assetId, AssetTransform transform,
            CardinalDirection frontage, RoadProfile roadProfile,
            BlockPosition authoredConnectorPosition) {
        Objects.requireNonNull(propertyBounds, "propertyBounds");
        Objects.requireNonNull(origin, "sourceOrigin");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(frontage, "frontage");
        Objects.requireNonNull(roadProfile, "profile");
        // Band offsets are computed within one cell of lot size, so the profile's grid cell size
        // must equal it.
        if (roadProfile.gridCellSize() != lotSize) {
            throw new IllegalArgumentException("road profile grid does not match settlement grid");
        }
        // The first pass repeats the centring of centeredBuildingOrigin; its world bounds are the
        // reference for the frontage shift.
        Bounds transformed = CoordinateTransform.transformAround(
                propertyBounds, origin, new BlockPosition(0, 0, 0), transform);
        Dimensions dimensions = transformed.dimensions();
        int centeredMinX = Math.addExact(lotMinX, (lotSize - dimensions.width()) / 2);
        int centeredMinZ = Math.addExact(lotMinZ, (lotSize - dimensions.depth()) / 2);
        int desiredOriginY = Math.subtractExact(
                ground, Math.subtractExact(groundLevel, origin.y()));
        BlockPosition roughOrigin = new BlockPosition(
                Math.subtractExact(centeredMinX, transformed.min().x()),
                desiredOriginY,
                Math.subtractExact(centeredMinZ, transformed.min().z()));
        Bounds roughBounds = CoordinateTransform.transformAround(
                propertyBounds, origin, roughOrigin, transform);
        // The band is the road plus both sidewalks, centred in a cell. Example: lot 16, road 5 and
        // sidewalks 2 and 2 give band 9, start 3 and end 11.
        int roadBand = Math.addExact(roadProfile.roadWidth(), Math.addExact(
                roadProfile.sidewalkWidthLeft(), roadProfile.sidewalkWidthRight()));
        int roadStart = (lotSize - roadBand) / 2;
        int roadEnd = roadStart + roadBand - 1;
        // Minimum corner of the cell one lot away in the frontage direction, in whose coordinates
        // the band is measured.
        int frontageCellX = Math.addExact(lotMinX, Math.multiplyExact(frontage.stepX(), lotSize));
        int frontageCellZ = Math.addExact(lotMinZ, Math.multiplyExact(frontage.stepZ(), lotSize));
        // Shift the property so its frontage edge touches the road band of the
        // neighbouring frontage cell.
        int requiredShiftX = 0;
        int requiredShiftZ = 0;
        // NORTH and WEST put the property's minimum edge one block past the band's end; SOUTH and
        // EAST put its maximum edge one block before the band's start. Example: SOUTH with a
        // frontage cell at Z 16 and band start 3 puts the maximum Z at 18.
        switch (frontage) {
            case NORTH -> requiredShiftZ = Math.subtractExact(
                    Math.addExact(frontageCellZ, roadEnd + 1), roughBounds.min().z());
            case SOUTH -> requiredShiftZ = Math.subtractExact(
                    Math.addExact(frontageCellZ, roadStart - 1), roughBounds.max().z());
            case EAST -> requiredShiftX = Math.subtractExact(
                    Math.addExact(frontageCellX, roadStart - 1), roughBounds.max().x());
            case WEST -> requiredShiftX = Math.subtractExact(
                    Math.addExact(frontageCellX, roadEnd + 1), roughBounds.min().x());
        }
        BlockPosition adjustedOrigin = new BlockPosition(
                Math.addExact(roughOrigin.x(), requiredShiftX),
                roughOrigin.y(),
                Math.addExact(roughOrigin.z(), requiredShiftZ));
        // Bounds are recomputed at the shifted origin, because the shift can push the property
        // wholly outside its own lot.
        Bounds adjustedBounds = CoordinateTransform.transformAround(
                propertyBounds, origin, adjustedOrigin, transform);
        int lotMaxX = Math.addExact(lotMinX, lotSize - 1);
        int lotMaxZ = Math.addExact(lotMinZ, lotSize - 1);
        // A property lying entirely beyond its lot on the frontage side is pulled back so its
        // nearer edge sits on the lot's boundary block, keeping one column or row inside.
        // Otherwise the clamp is zero.
        int clampX = switch (frontage) {
            case EAST -> adjustedBounds.min().x() > lotMaxX ? lotMaxX - adjustedBounds.min().x() : 0;
            case WEST -> adjustedBounds.max().x() < lotMinX ? lotMinX - adjustedBounds.max().x() : 0;
            default -> 0;
        };
        int clampZ = switch (frontage) {
            case NORTH -> adjustedBounds.max().z() < lotMinZ ? lotMinZ - adjustedBounds.max().z() : 0;
            case SOUTH -> adjustedBounds.min().z() > lotMaxZ ? lotMaxZ - adjustedBounds.min().z() : 0;
            default -> 0;
        };
        BlockPosition withinLot = new BlockPosition(
                Math.addExact(adjustedOrigin.x(), clampX),
                adjustedOrigin.y(),
                Math.addExact(adjustedOrigin.z(), clampZ));
        // Without an authored connector, the lot-clamped origin is final.
        if (authoredConnectorPosition == null) {
            return withinLot;
        }
        // The connector is placed in world space at the clamped origin to measure how far it lies
        // outside the band.
        BlockPosition worldConnector = CoordinateTransform.transformAround(
                authoredConnectorPosition, origin, withinLot, transform);
        int connectorAdjustX = 0;
        int connectorAdjustZ = 0;
        // The connector is clamped into the band's span on the axis along the frontage edge, X for
        // NORTH and SOUTH and Z otherwise. The whole building moves by the same amount, after the
        // lot clamp, and is not checked against the lot again.
        if (frontage == CardinalDirection.NORTH || frontage == CardinalDirection.SOUTH) {
            int minX = Math.addExact(frontageCellX, roadStart);
            int maxX = Math.addExact(frontageCellX, roadEnd);
            int clampedX = clamp(worldConnector.x(), minX, maxX);
            connectorAdjustX = Math.subtractExact(clampedX, worldConnector.x());
        } else {
            int minZ = Math.addExact(frontageCellZ, roadStart);
            int maxZ = Math.addExact(frontageCellZ, roadEnd);
            int clampedZ = clamp(worldConnector.z(), minZ, maxZ);
            connectorAdjustZ = Math.subtractExact(clampedZ, worldConnector.z());
        }
        return new BlockPosition(
                Math.addExact(withinLot.x(), connectorAdjustX),
                withinLot.y(),
                Math.addExact(withinLot.z(), connectorAdjustZ));
    }

    /**
     * Applies max before min, so the result is min whenever min exceeds max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
