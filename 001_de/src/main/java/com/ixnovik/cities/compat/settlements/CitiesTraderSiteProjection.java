/*
 * Turns a saved capital into what Settlements registers for it: one CITY settlement record and one
 * trader POI, both keyed by UUIDs derived from the capital id. When a V4 placement frame is given,
 * it also produces the trader building's cells in world space, as the full footprint and its
 * masonry subset, which must be observed before registration. project builds the anchors and calls
 * placementBounds and capitalBounds for the boxes. It takes the building-local cells from
 * CitiesMissionPoiProjection.prepared and moves each one through place, which turns orientation
 * properties by the frame's rotation. The tier comes from CityMissionTierPolicy, which must know
 * the capital.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.PrimaryTraderSite;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldAnchor;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The block geometry a projected capital site must show in the world before Settlements is told
 * about it. Each cell is one absolute block position with the expected block id and the state
 * properties that must match (by their serialized names).
 */
final class CitiesTraderSiteProjection {
    /** Trader POIs reach this far below and above the city ground. */
    static final int BELOW_GROUND = 16;
    /**
     * Both boxes span from ground minus 16 to ground plus 64, so a ground Y of 70 gives Y 54 to
     * 134.
     */
    static final int ABOVE_GROUND = 64;
    /**
     * Given to the trader anchor as its role.
     */
    static final String TRADER_ROLE = "b7_cities:primary_trader";
    /**
     * Masonry: a vanilla block whose path holds a stone-like part, leaving out redstone parts, buttons
     * and pressure plates.
     */
    private static final Pattern MASONRY = Pattern.compile("minecraft:(?!.*(?:redstone|button|pressure_plate))"
            + ".*(?:brick|stone|cobblestone|concrete|terracotta|_tiles|deepslate|andesite|diorite|granite|blackstone"
            + "|sandstone).*", Pattern.DOTALL);

    private CitiesTraderSiteProjection() {
    }

    /** One expected block: position, block id and the properties that must match. */
    record Cell(CityBlockPoint position, String block, Map<String, String> properties) {
        /**
         * The properties are copied into a TreeMap, so the stored map is sorted by key and
         * unmodifiable, and later changes to the caller's map do not reach it.
         */
        Cell {
            Objects.requireNonNull(position, "cell position");
            Objects.requireNonNull(block, "cell block");
            properties = java.util.Collections.unmodifiableMap(new TreeMap<>(
                    Objects.requireNonNull(properties, "cell properties")));
        }
    }

    /**
     * One capital as Settlements registers it: the occurrence key (the capital id), its settlement
     * record, the trader POI with its anchor, and the trader building's cells that must be proven
     * before the registration.
     */
    record Trader(String capitalId, int tier, SettlementRecord settlement, PoiRecord traderPoi,
            List<Cell> footprint, List<Cell> masonry) {
        /**
         * List.copyOf makes both cell lists immutable and rejects a null list or a null cell; the
         * tier is not checked here.
         */
        Trader {
            Objects.requireNonNull(capitalId, "capital id");
            Objects.requireNonNull(settlement, "settlement");
            Objects.requireNonNull(traderPoi, "trader POI");
            Objects.requireNonNull(traderPoi.traderAnchor(), "trader anchor");
            footprint = List.copyOf(footprint);
            masonry = List.copyOf(masonry);
        }
    }

    /**
     * Projects the trader site of a capital. With a frame (V4 slice) the trader building's cells
     * are placed exactly; without one only the saved trader position is known, and the capital is
     * registered from the saved layout without a geometry proof.
     */
    static Trader project(CapitalSettlementLayout layout, CapitalCity capital, CatalogSnapshot catalog,
            Optional<DtcV4CatalogTemplatePlan.PlacementFrame> frame, CityMissionTierPolicy policy) {
        Objects.requireNonNull(layout, "capital layout");
        Objects.requireNonNull(catalog, "catalog");
        PrimaryTraderSite site = capital.primaryTrader();
        // Both ids are computed from the capital id alone, so projecting the same capital again
        // yields the same settlement and POI ids.
        UUID settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(capital.id());
        UUID traderPoiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(capital.id());
        String dimension = CitiesMissionPoiProjection.DIMENSION;
        CityBlockPoint trader = site.traderPosition();
        // The same entrance-derived yaw is passed twice, and the anchor also carries the trader
        // building id.
        WorldTraderAnchor anchor = new WorldTraderAnchor(site.traderAnchorId(),
                new WorldPoint(dimension, trader.x(), trader.y(), trader.z()), yaw(site.entranceDirection()),
                yaw(site.entranceDirection()), TRADER_ROLE, site.buildingId());
        CityBlockPoint entrance = site.entrancePosition();
        WorldAnchor entranceAnchor = new WorldAnchor(site.entranceAnchorId(),
                new WorldPoint(dimension, entrance.x(), entrance.y(), entrance.z()), site.entranceDirection().name());
        // The trader box covers the placement's whole chunk span and is used for all three box
        // arguments of the POI.
        BlockBox traderBounds = placementBounds(capital, site.placementId());
        BlockBox settlementBounds = capitalBounds(capital);
        // The seed mixes the world seed with the high 64 bits of the settlement UUID and is shared
        // by the POI and the settlement record.
        long seed = layout.worldSeed() ^ settlementUuid.getMostSignificantBits();
        // Only the entrance anchor is listed and the other anchor lists stay empty; the policy
        // tier is passed twice and throws if the capital has no tier.
        PoiRecord traderPoi = new PoiRecord(traderPoiUuid, settlementUuid, site.buildingId(), dimension,
                traderBounds, traderBounds, traderBounds, List.of(entranceAnchor), List.of(), List.of(), List.of(),
                List.of(), List.of(), List.of(), anchor, null, 0, false, seed, policy.tier(capital.id()),
                policy.tier(capital.id()));
        // The trader POI is the settlement's only POI and is also passed as the separate POI id
        // argument.
        SettlementRecord settlement = new SettlementRecord(settlementUuid, SettlementSize.CITY, dimension,
                settlementBounds, seed, List.of(traderPoiUuid), traderPoiUuid);
        List<Cell> footprint;
        List<Cell> masonry;
        // The building is matched by comparing its id's string form with the saved building id;
        // the first match wins, and a missing one throws instead of projecting without cells.
        if (frame.isPresent()) {
            BuildingDefinition building = catalog.buildings().stream()
                    .filter(candidate -> candidate.id().toString().equals(site.buildingId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Saved trader building is absent from the pinned catalog"));
            CitiesMissionPoiProjection.Prepared prepared = CitiesMissionPoiProjection.prepared(building, catalog);
            // Every cell goes through the same frame, so the footprint and masonry lists share one
            // rotation and offset.
            footprint = prepared.footprint().stream().map(cell -> place(frame.get(), cell)).toList();
            masonry = prepared.masonry().stream().map(cell -> place(frame.get(), cell)).toList();
        } else {
            // Without a frame there are no cells to prove, so the Trader carries empty lists.
            footprint = List.of();
            masonry = List.of();
        }
        return new Trader(capital.id(), policy.tier(capital.id()), settlement, traderPoi, footprint, masonry);
    }

    /** Whether a template block id counts as masonry a site must show before it is registered. */
    static boolean isMasonry(String blockId) {
        // matches() needs the whole id to fit, including the minecraft: namespace;
        // "minecraft:stone_bricks" matches, while "minecraft:stone_button" and
        // "minecraft:redstone_block" are refused by the leading lookahead.
        return MASONRY.matcher(blockId).matches();
    }

    /** Places one building-local cell; orientation properties turn with the frame. */
    static Cell place(DtcV4CatalogTemplatePlan.PlacementFrame frame, CitiesMissionPoiProjection.LocalCell cell) {
        // The frame maps the building-local position to an absolute block position.
        DtcV4CatalogTemplatePlan.WorldPoint world = frame.transformWorldPoint(cell.position());
        // The rotation's ordinal is used as a turn count, and each turn advances a facing one step
        // in the order north, east, south, west.
        int turns = frame.rotation().ordinal();
        Map<String, String> properties = new TreeMap<>();
        for (Map.Entry<String, String> property : cell.properties().entrySet()) {
            String key = property.getKey();
            String value = property.getValue();
            // Without a turn, every property is kept as it is, including the ones listed in
            // ORIENTED.
            if (turns == 0) {
                properties.put(key, value);
            } else if (key.equals("facing") || key.equals("horizontal_facing")) {
                // For example, facing=south with one turn becomes west; a value outside the four
                // directions, such as up, is kept.
                properties.put(key, rotateFacing(value, turns));
            } else if (key.equals("axis")) {
                // An axis swaps x and z only on odd turn counts; y never changes. For example,
                // three turns map x to z.
                properties.put(key, turns % 2 == 1 && !value.equals("y") ? (value.equals("x") ? "z" : "x") : value);
            } else if (!ORIENTED.contains(key)) {
                // Shapes, connections and sign rotations change with the turn; they are not proven.
                properties.put(key, value);
            }
        }
        // The block id is carried over unchanged; only the position and properties depend on the
        // frame.
        return new Cell(new CityBlockPoint(world.x(), world.y(), world.z()), cell.block(), properties);
    }

    /**
     * On a turned placement these keys are dropped, so a placed cell never requires them to match.
     */
    private static final java.util.Set<String> ORIENTED = java.util.Set.of("shape", "rotation", "north", "east",
            "south", "west", "type", "hinge", "attachment");

    /**
     * floorMod keeps the index in 0 to 3, so west (3) with two turns gives index 5 mod 4 = 1,
     * which is east.
     */
    private static String rotateFacing(String value, int turns) {
        List<String> order = List.of("north", "east", "south", "west");
        int index = order.indexOf(value);
        return index < 0 ? value : order.get(Math.floorMod(index + turns, 4));
    }

    /**
     * Follows Minecraft's yaw convention, in which 0 faces south and 90 faces west.
     */
    private static double yaw(PrimaryTraderSite.Direction facing) {
        return switch (facing) {
            case SOUTH -> 0.0;
            case WEST -> 90.0;
            case NORTH -> 180.0;
            case EAST -> -90.0;
        };
    }

    /**
     * The box is the placement's chunk rectangle in blocks; multiplyExact throws on overflow. For
     * example, top-left chunk X 10 with width 2 gives X 160 to 191.
     */
    private static BlockBox placementBounds(CapitalCity capital, String placementId) {
        CityBuildingPlacement placement = capital.building(placementId)
                .orElseThrow(() -> new IllegalArgumentException("Saved trader placement is absent from its capital"));
        int minX = Math.multiplyExact(capital.absoluteChunkX(placement.topLeft()), 16);
        int minZ = Math.multiplyExact(capital.absoluteChunkZ(placement.topLeft()), 16);
        return new BlockBox(minX, capital.cityGroundY() - BELOW_GROUND, minZ,
                minX + placement.widthChunks() * 16 - 1, capital.cityGroundY() + ABOVE_GROUND,
                minZ + placement.depthChunks() * 16 - 1);
    }

    /**
     * Builds the union of all the capital's chunk squares, then widens it to include the trader
     * position.
     */
    private static BlockBox capitalBounds(CapitalCity capital) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (CityChunk chunk : capital.shape().chunks()) {
            int x = Math.multiplyExact(capital.absoluteChunkX(chunk), 16);
            int z = Math.multiplyExact(capital.absoluteChunkZ(chunk), 16);
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x + 15);
            maxZ = Math.max(maxZ, z + 15);
        }
        // The minimum still at its sentinel means the loop saw no chunk.
        if (minX == Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Capital has no chunks: " + capital.id());
        }
        // The trader site may stand outside the border (up to 128 blocks): the settlement covers it.
        CityBlockPoint trader = capital.primaryTrader().traderPosition();
        // Only the trader column is added. For example, chunks spanning X 0 to 31 with the trader
        // at x = -40 give minX -40.
        minX = Math.min(minX, trader.x());
        minZ = Math.min(minZ, trader.z());
        maxX = Math.max(maxX, trader.x());
        maxZ = Math.max(maxZ, trader.z());
        return new BlockBox(minX, capital.cityGroundY() - BELOW_GROUND, minZ, maxX,
                capital.cityGroundY() + ABOVE_GROUND, maxZ);
    }
}
