/*
 * Converts one placed building definition into the POI record that indexes it. build derives a
 * stable POI id. It maps bounds, entrances, rally and trader anchors and loot nodes through the
 * same around-origin transform using point, box and facing, and it fills the record's fixed tier
 * fields. Loot interaction boxes go through transformInteractionBox, which works in sixteenths of
 * a block about each block's centre rather than about the definition origin.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Facing;
import de.quavero.settlements.common.model.LootInteractionBox;
import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldAnchor;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Turns a placed building definition into its POI record: every authored position, box, facing
 * and loot node is moved from the definition's own coordinates into the world the way the
 * structure template is placed (around the definition origin, mirrored, turned, then moved to the
 * placed origin).
 */
public final class PoiMetadataBuilder {
    /** Rally anchors of generated buildings activate within this many blocks. */
    static final double RALLY_ACTIVATION_RADIUS = 3.0D;
    /**
     * Sixteenths per block: interaction boxes are authored in sixteenths, and world boxes are the
     * block position times this plus the turned local offset.
     */
    private static final int SIXTEENTHS = 16;

    public PoiRecord build(
            UUID settlementId,
            String plotId,
            String dimension,
            BuildingDefinition definition,
            BlockPosition origin,
            AssetTransform transform,
            long generationSeed) {
        // Every argument but the seed is required; a null fails at once with a
        // NullPointerException naming the missing part.
        Objects.requireNonNull(settlementId, "settlement id");
        Objects.requireNonNull(plotId, "plot id");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(definition, "building definition");
        Objects.requireNonNull(origin, "placed origin");
        Objects.requireNonNull(transform, "asset transform");
        BlockPosition source = Objects.requireNonNull(definition.origin(), "definition origin");
        // The id depends only on where and what was built, so rebuilding the same plan gives the
        // same POI.
        UUID poiUuid = UUID.nameUUIDFromBytes(("b7-settlement-poi-v1:" + settlementId + ':' + plotId
                + ':' + definition.buildingId() + ':' + dimension).getBytes(StandardCharsets.UTF_8));

        // Property bounds fall back to the world bounds and mission bounds fall back to the
        // property bounds, so a definition with neither gives three equal boxes.
        BlockBox worldBounds = box(CoordinateTransform.transformAround(
                definition.bounds(), source, origin, transform));
        BlockBox propertyBounds = definition.propertyBounds() == null ? worldBounds
                : box(CoordinateTransform.transformAround(definition.propertyBounds(), source, origin, transform));
        BlockBox missionBounds = definition.missionBounds() == null ? propertyBounds
                : box(CoordinateTransform.transformAround(definition.missionBounds(), source, origin, transform));

        List<WorldAnchor> entrances = new ArrayList<>();
        // Entrances keep their authored order; each position and facing goes through the
        // building's transform, and the facing is stored by enum name.
        for (BuildingDefinition.Entrance entrance : definition.entrances()) {
            entrances.add(new WorldAnchor(entrance.entranceId(),
                    point(dimension, entrance.position(), source, origin, transform),
                    facing(entrance.facing(), transform).name()));
        }
        // The front faces the way the first entrance opens; without one it is the authored north.
        BuildingDefinition.Entrance front = definition.entrances().isEmpty() ? null : definition.entrances().get(0);
        Facing frontFacing = facing(front == null ? null : front.facing(), transform);

        // At most one rally anchor, always named rally_1, looking along the front facing. Its
        // entrance id is empty when there is no entrance or the first entrance has no id.
        List<WorldRallyAnchor> rallyAnchors = definition.rallyAnchor() == null ? List.of()
                : List.of(new WorldRallyAnchor("rally_1",
                        point(dimension, definition.rallyAnchor(), source, origin, transform),
                        frontFacing.name(), frontFacing.name(), RALLY_ACTIVATION_RADIUS, true,
                        front == null || front.entranceId() == null ? "" : front.entranceId()));

        WorldTraderAnchor traderAnchor = null;
        // Only the first authored trader anchor is used, and its yaw follows the front facing: a
        // front that faces north after the transform gives yaw 180. Its type is the lower-case
        // category name, or trader without a category, and its area is the building's world
        // bounds.
        if (!definition.traderAnchors().isEmpty()) {
            double yaw = yaw(frontFacing);
            // The trader is meant to stand in its building, with the default free space.
            traderAnchor = new WorldTraderAnchor("trader_1",
                    point(dimension, definition.traderAnchors().get(0), source, origin, transform),
                    yaw, yaw, definition.category() == null ? "trader" : definition.category().name().toLowerCase(java.util.Locale.ROOT),
                    definition.buildingId(), 1, 2, 1,
                    new WorldTraderArea("trader_building", dimension, worldBounds, "trader_building"));
        }

        // The version is never below 1, whatever the catalog snapshot reports.
        int lootGenerationVersion = Math.max(1,
                LootObjectProfileCatalog.get().snapshot().lootGenerationVersion());
        List<WorldLootNode> lootNodes = new ArrayList<>();
        for (BuildingDefinition.LootNode node : definition.lootNodes()) {
            // The node anchor stays a block position because the interaction box is measured from
            // it. Components become world points, and a null component list counts as empty.
            BlockPosition anchor = CoordinateTransform.transformAround(node.anchor(), source, origin, transform);
            List<WorldPoint> components = new ArrayList<>();
            for (BlockPosition component : node.componentPositions() == null
                    ? List.<BlockPosition>of() : node.componentPositions()) {
                components.add(point(dimension, component, source, origin, transform));
            }
            // The asset id is the audited registry id when the node has one, otherwise the
            // building id.
            String assetId = node.audit() != null && node.audit().registryId() != null
                    ? node.audit().registryId() : definition.buildingId();
            // The facing is stored by ordinal, with the mirror flag beside it.
            lootNodes.add(new WorldLootNode(
                    poiUuid,
                    node.localNodeId(),
                    node.lootClass(),
                    assetId,
                    new WorldPoint(dimension, anchor.x(), anchor.y(), anchor.z()),
                    components,
                    facing(node.facing(), transform).ordinal(),
                    transform.mirror(),
                    transformInteractionBox(anchor, node.interactionBox(), transform),
                    node.groupingRule(),
                    lootGenerationVersion,
                    node.mode()));
        }

        // Rotation is stored as clockwise quarter turns. Every POI built here starts at tier 1
        // with the number of PoiTier values beside it, and the lists this builder does not fill
        // are empty.
        return new PoiRecord(
                poiUuid,
                settlementId,
                definition.buildingId(),
                dimension,
                worldBounds,
                propertyBounds,
                missionBounds,
                entrances,
                rallyAnchors,
                List.of(),
                List.of(),
                List.of(),
                definition.missionCapabilities(),
                List.of(),
                lootNodes,
                traderAnchor,
                null,
                transform.rotation().quarterTurnsClockwise(),
                transform.mirror(),
                generationSeed,
                PoiTier.TIER_1.level(),
                PoiTier.values().length,
                null);
    }

    /**
     * Turns an authored box, in sixteenths relative to its block, with the block about the block's
     * centre, then moves it to the world position of that block. A missing box covers the block.
     */
    public static WorldInteractionBox transformInteractionBox(
            BlockPosition worldAnchor,
            LootInteractionBox box,
            AssetTransform transform) {
        Objects.requireNonNull(worldAnchor, "world anchor");
        Objects.requireNonNull(transform, "asset transform");
        LootInteractionBox local = box == null ? new LootInteractionBox(0, 0, 0, SIXTEENTHS, SIXTEENTHS, SIXTEENTHS) : box;
        // Doubling keeps the block centre (8, 8) on whole numbers: corners relative to the centre
        // are turned with the same rule as block positions, then moved back.
        BlockPosition a = CoordinateTransform.transform(new BlockPosition(
                2 * local.minXSixteenths() - SIXTEENTHS, 0, 2 * local.minZSixteenths() - SIXTEENTHS), transform);
        BlockPosition b = CoordinateTransform.transform(new BlockPosition(
                2 * local.maxXSixteenths() - SIXTEENTHS, 0, 2 * local.maxZSixteenths() - SIXTEENTHS), transform);
        // Taking min and max again keeps min below max after a flip. Example for a transform that
        // maps x to -x: a strip from 0 to 4 sixteenths doubles to -16 and -8, turns to 16 and 8,
        // and halves back to (8 + 16) / 2 = 12 and (16 + 16) / 2 = 16, the same strip on the
        // opposite side.
        int minX = (Math.min(a.x(), b.x()) + SIXTEENTHS) / 2;
        int maxX = (Math.max(a.x(), b.x()) + SIXTEENTHS) / 2;
        int minZ = (Math.min(a.z(), b.z()) + SIXTEENTHS) / 2;
        int maxZ = (Math.max(a.z(), b.z()) + SIXTEENTHS) / 2;
        // The world box is also in sixteenths: the anchor block times 16 plus the turned offsets,
        // with Y taken unturned from the authored box. Each step throws ArithmeticException
        // instead of wrapping on overflow.
        int baseX = Math.multiplyExact(worldAnchor.x(), SIXTEENTHS);
        int baseY = Math.multiplyExact(worldAnchor.y(), SIXTEENTHS);
        int baseZ = Math.multiplyExact(worldAnchor.z(), SIXTEENTHS);
        return new WorldInteractionBox(
                Math.addExact(baseX, minX),
                Math.addExact(baseY, local.minYSixteenths()),
                Math.addExact(baseZ, minZ),
                Math.addExact(baseX, maxX),
                Math.addExact(baseY, local.maxYSixteenths()),
                Math.addExact(baseZ, maxZ));
    }

    private static WorldPoint point(String dimension, BlockPosition position, BlockPosition source,
            BlockPosition origin, AssetTransform transform) {
        // Moves an authored position by the building's transform around the definition origin and
        // tags the result with the dimension.
        BlockPosition placed = CoordinateTransform.transformAround(position, source, origin, transform);
        return new WorldPoint(dimension, placed.x(), placed.y(), placed.z());
    }

    private static BlockBox box(Bounds bounds) {
        // Copies the transformed bounds' two corners unchanged into a world box.
        return new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z());
    }

    /** The final facing of an authored side; an unset side counts as authored north. */
    private static Facing facing(Facing authored, AssetTransform transform) {
        return CoordinateTransform.transform(authored == null ? Facing.NORTH : authored, transform);
    }

    /** Minecraft yaw of a facing: south 0, west 90, north 180, east 270. */
    private static double yaw(Facing facing) {
        // The switch has no default, so it must cover every Facing constant; any further constant
        // would stop this from compiling.
        return switch (facing) {
            case SOUTH -> 0.0D;
            case WEST -> 90.0D;
            case NORTH -> 180.0D;
            case EAST -> 270.0D;
        };
    }
}
