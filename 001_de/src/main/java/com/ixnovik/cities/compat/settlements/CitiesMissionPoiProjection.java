/*
 * Turns the building placements of a capital or an additional city into mission POI sites for
 * Settlements. projectInstances skips traders and buildings without mission capabilities, reads
 * each building's templates into local cells with prepare and readTemplate, and picks the exact
 * materialization frame or, when allowed, a frame derived from layout metadata. site then moves
 * bounds, entrances, markers, loot nodes and proof cells into world coordinates and builds the
 * PoiRecord. projectV4AdditionalCity runs this for one additional city, exact frames only, after
 * checking the catalog pin, and knownToSettlements drops sites the runtime assets do not know;
 * unprovable buildings go to the skipped handler.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.catalog.StructurePartDescriptor;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.zerfall.ZerfallOverlay;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionPoiRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldAnchor;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;

/**
 * Mission POIs projected from the capital layout: for each eligible building placement the POI
 * record handed to Settlements, the settlement (or region) it belongs to, its stable content id
 * and the geometry that must be verified in loaded chunks first (footprint, masonry and the
 * block entities carrying loot).
 */
public final class CitiesMissionPoiProjection {
    /**
     * Every projected POI, point and box is placed in this one dimension.
     */
    static final String DIMENSION = "minecraft:overworld";
    /** Stable content ids of projected mission POIs start with this. */
    static final String STABLE_POI_PREFIX = "b7_cities:mission/";
    /** Same bound as the template writer: decoded template NBT above 128 MiB is refused. */
    private static final long MAX_TEMPLATE_NBT_BYTES = 128L * 1024L * 1024L;
    /** Every site must fit one in-tick confirmation of the mission provider. */
    static final int MAX_SITE_CELLS = CitiesNativeMissionProvider.MAX_CONFIRMATION_CELLS;
    /**
     * Blocks with these ids are skipped outright in prepare: they become neither footprint,
     * masonry nor block-entity cells.
     */
    private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air",
            "minecraft:structure_void");
    /**
     * Blocks the materializer may exchange for the natural ground of the site; they never count as
     * building geometry.
     */
    private static final Set<String> NATURAL_GROUND = Set.of("minecraft:dirt", "minecraft:grass_block",
            "minecraft:coarse_dirt", "minecraft:podzol", "minecraft:sand", "minecraft:red_sand", "minecraft:gravel",
            "minecraft:snow_block", "minecraft:snow", "minecraft:water", "minecraft:lava");

    private CitiesMissionPoiProjection() {
    }

    /** One projected mission site. */
    public record Site(String placementId, PoiRecord poi, UUID settlementUuid, String stablePoiId, String capitalId,
            boolean regional, List<CitiesTraderSiteProjection.Cell> footprint,
            List<CitiesTraderSiteProjection.Cell> masonry, List<BlockEntityCell> blockEntities) {
        /**
         * Lists are frozen on creation; a site without footprint cells is rejected, so every proof
         * starts with at least one footprint cell.
         */
        public Site {
            Objects.requireNonNull(placementId, "placement id");
            Objects.requireNonNull(poi, "POI record");
            Objects.requireNonNull(settlementUuid, "settlement UUID");
            Objects.requireNonNull(stablePoiId, "stable POI id");
            Objects.requireNonNull(capitalId, "capital id");
            footprint = List.copyOf(footprint);
            masonry = List.copyOf(masonry);
            blockEntities = List.copyOf(blockEntities);
            if (footprint.isEmpty()) {
                throw new IllegalArgumentException("Mission site " + placementId + " has no footprint");
            }
        }
    }

    /**
     * One expected block entity: the block cell, the block-entity type, the authored NBT keys that
     * must be present and, for loot containers, the loot table.
     */
    public record BlockEntityCell(CityBlockPoint position, String block, Map<String, String> properties,
            String blockEntityType, Set<String> authoredDataKeys, Optional<String> lootTable) {
        /**
         * Properties are copied into a TreeMap, so they are ordered by key and cannot change
         * afterwards; lootTable must be a non-null Optional, empty when there is no loot table.
         */
        public BlockEntityCell {
            Objects.requireNonNull(position, "cell position");
            Objects.requireNonNull(block, "cell block");
            Objects.requireNonNull(blockEntityType, "block-entity type");
            properties = java.util.Collections.unmodifiableMap(new TreeMap<>(
                    Objects.requireNonNull(properties, "cell properties")));
            authoredDataKeys = Set.copyOf(authoredDataKeys);
            Objects.requireNonNull(lootTable, "loot table");
        }
    }

    /**
     * A building placement together with whom its missions belong to: the capital whose trader
     * hands them out, whether it lies in an additional (regional) city, and the metadata corner
     * (block x/z of its top-left chunk and the city ground) used when no exact frame exists.
     */
    public record PlacementOwner(CityBuildingPlacement placement, String capitalId, boolean regional, String cityId,
            int cornerBlockX, int cornerBlockZ, int cityGroundY) {
        public PlacementOwner {
            Objects.requireNonNull(placement, "placement");
            Objects.requireNonNull(capitalId, "capital id");
            Objects.requireNonNull(cityId, "city id");
        }
    }

    /** The exact world frame a placement was materialized with, if one is bound. */
    @FunctionalInterface
    public interface PlacementResolver {
        Optional<DtcV4CatalogTemplatePlan.PlacementFrame> exactFrame(PlacementOwner owner);
    }

    /**
     * A mission building whose geometry cannot be proven (no frame, unreadable templates, no
     * footprint, unknown to Settlements). It is reported and left out; other sites continue.
     */
    public static final class UnverifiableMissionBuildingException extends RuntimeException {
        private final String placementId;
        private final String buildingId;

        /**
         * The message joins building, placement and reason; cause is null when the reason is a
         * rule rather than a caught exception.
         */
        public UnverifiableMissionBuildingException(String placementId, String buildingId, String reason,
                Throwable cause) {
            super("Mission building " + buildingId + " at " + placementId + " cannot be verified: " + reason, cause);
            this.placementId = placementId;
            this.buildingId = buildingId;
        }

        public String placementId() {
            return placementId;
        }

        public String buildingId() {
            return buildingId;
        }
    }

    /** One template block in building-local coordinates, properties by serialized name. */
    record LocalCell(CityBuildingMetadataAdapter.LocalPosition position, String block, Map<String, String> properties) {
        /**
         * Properties are re-sorted by key and made unmodifiable, so equal blocks compare equal
         * whatever order their properties were read in.
         */
        LocalCell {
            properties = java.util.Collections.unmodifiableMap(new TreeMap<>(properties));
        }
    }

    /** One template block entity in building-local coordinates. */
    record LocalBlockEntity(LocalCell cell, String blockEntityType, Set<String> authoredDataKeys,
            Optional<String> lootTable) {
        LocalBlockEntity {
            authoredDataKeys = Set.copyOf(authoredDataKeys);
        }
    }

    /**
     * The placement-independent part of a mission building: its templates read once into
     * building-local footprint, masonry and block-entity cells.
     */
    public record Prepared(String buildingId, int roadSurfaceY, List<LocalCell> footprint, List<LocalCell> masonry,
            List<LocalBlockEntity> blockEntities) {
        public Prepared {
            footprint = List.copyOf(footprint);
            masonry = List.copyOf(masonry);
            blockEntities = List.copyOf(blockEntities);
        }
    }

    /**
     * Projects the mission sites of a list of placements. Trader buildings and buildings without
     * mission capabilities are no missions; buildings that cannot be proven go to
     * {@code skippedHandler}.
     */
    public static List<Site> projectInstances(long worldSeed, CatalogSnapshot catalogSnapshot,
            List<PlacementOwner> owners, PlacementResolver resolver, boolean allowMetadataFallback,
            CityMissionTierPolicy policy, Consumer<? super UnverifiableMissionBuildingException> skippedHandler) {
        Objects.requireNonNull(catalogSnapshot, "catalog snapshot");
        Objects.requireNonNull(resolver, "placement resolver");
        Objects.requireNonNull(policy, "tier policy");
        Objects.requireNonNull(skippedHandler, "skipped handler");
        // Catalog buildings indexed by id string; on duplicate ids putIfAbsent keeps the first one
        // in the snapshot.
        Map<String, BuildingDefinition> byId = new HashMap<>();
        for (BuildingDefinition building : catalogSnapshot.buildings()) {
            byId.putIfAbsent(building.id().toString(), building);
        }
        List<Site> sites = new ArrayList<>();
        for (PlacementOwner owner : owners) {
            CityBuildingPlacement placement = owner.placement();
            // Trader placements are skipped by their exact category string before any decoding.
            if ("TRADER".equals(placement.category())) {
                continue;
            }
            BuildingDefinition definition = byId.get(placement.buildingId());
            // A building absent from the catalog throws here, outside the try, so it ends the
            // whole projection rather than skipping one site.
            if (definition == null) {
                throw new IllegalArgumentException("Mission placement names a building absent from the pinned catalog: "
                        + placement.buildingId());
            }
            // decode also runs outside the try, so a building that fails to decode ends the whole
            // call instead of being reported to the handler.
            de.quavero.settlements.common.model.BuildingDefinition settlementBuilding = decode(definition);
            if (settlementBuilding.missionCapabilities().isEmpty()) {
                continue;
            }
            try {
                Prepared prepared = prepare(definition, settlementBuilding, catalogSnapshot);
                // The exact frame always wins; the metadata frame is used only when
                // allowMetadataFallback is true, and projectV4AdditionalCity passes false.
                Optional<DtcV4CatalogTemplatePlan.PlacementFrame> exact = resolver.exactFrame(owner);
                DtcV4CatalogTemplatePlan.PlacementFrame frame;
                if (exact.isPresent()) {
                    frame = exact.get();
                } else if (allowMetadataFallback) {
                    frame = metadataFrame(owner, prepared);
                } else {
                    skippedHandler.accept(new UnverifiableMissionBuildingException(placement.placementId(),
                            placement.buildingId(), "no exact placement frame", null));
                    continue;
                }
                // An empty footprint is reported here as a skip, so the Site constructor never
                // sees one.
                if (prepared.footprint().isEmpty()) {
                    skippedHandler.accept(new UnverifiableMissionBuildingException(placement.placementId(),
                            placement.buildingId(), "templates have no footprint", null));
                    continue;
                }
                sites.add(site(worldSeed, owner, settlementBuilding, prepared, frame, policy));
            } catch (IllegalArgumentException | IllegalStateException | ArithmeticException failure) {
                skippedHandler.accept(new UnverifiableMissionBuildingException(placement.placementId(),
                        placement.buildingId(), String.valueOf(failure.getMessage()), failure));
            }
        }
        return List.copyOf(sites);
    }

    /**
     * The mission sites of one additional city of the V4 world, owned by the capital the tier
     * policy assigns to it and framed by the city's bound building slices only.
     */
    public static List<Site> projectV4AdditionalCity(CapitalSettlementLayout capitals, CatalogSnapshot catalog,
            RuntimeAssetCatalog.Snapshot runtimeAssets, NaturalSettlementLayout layout,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices, CityMissionTierPolicy policy,
            Consumer<? super UnverifiableMissionBuildingException> skippedHandler) {
        Objects.requireNonNull(capitals, "capital layout");
        Objects.requireNonNull(layout, "additional city layout");
        Objects.requireNonNull(buildingSlices, "building slices");
        // Both layouts must carry the snapshot's signature as their catalog root hash; otherwise
        // the call throws before any site is built.
        if (!layout.catalogRootSha256().equals(catalog.signature())
                || !capitals.catalogRootSha256().equals(catalog.signature())) {
            throw new IllegalArgumentException("Additional-city missions require the world's exact catalog pin");
        }
        // All placements of this city are owned by the one capital the policy assigns to the
        // layout, and each owner is marked regional.
        String capitalId = policy.owningCapital(layout);
        List<PlacementOwner> owners = new ArrayList<>();
        for (CityBuildingPlacement placement : layout.buildings()) {
            // The corner is the absolute chunk of the top-left cell times 16, with multiplyExact
            // throwing instead of wrapping.
            owners.add(new PlacementOwner(placement, capitalId, true, layout.cityId(),
                    Math.multiplyExact(layout.absoluteChunkX(placement.topLeft()), 16),
                    Math.multiplyExact(layout.absoluteChunkZ(placement.topLeft()), 16),
                    layout.cityGroundY()));
        }
        // A slice is used only if it is bound to this placement id and also names the same
        // building and city; any mismatch gives empty, which with fallback off becomes a "no exact
        // placement frame" skip.
        PlacementResolver resolver = owner -> Optional.ofNullable(buildingSlices.get(owner.placement().placementId()))
                .filter(slice -> slice.buildingId().toString().equals(owner.placement().buildingId())
                        && slice.cityId().equals(owner.cityId()))
                .map(DtcV4CatalogTemplatePlan.BuildingSlice::frame);
        List<Site> sites = projectInstances(layout.worldSeed(), catalog, owners, resolver, false, policy,
                skippedHandler);
        return knownToSettlements(sites, runtimeAssets, skippedHandler);
    }

    /** Drops (and reports) sites whose building the pinned Settlements catalog does not know. */
    static List<Site> knownToSettlements(List<Site> sites, RuntimeAssetCatalog.Snapshot runtimeAssets,
            Consumer<? super UnverifiableMissionBuildingException> skippedHandler) {
        Objects.requireNonNull(runtimeAssets, "pinned runtime assets");
        List<Site> known = new ArrayList<>(sites.size());
        for (Site site : sites) {
            // Checked by the POI's building id, which decode has already matched to the catalog
            // building id.
            if (runtimeAssets.buildingDefinitions().containsKey(site.poi().buildingId())) {
                known.add(site);
            } else {
                skippedHandler.accept(new UnverifiableMissionBuildingException(site.placementId(),
                        site.poi().buildingId(), "building unknown to the pinned Settlements catalog", null));
            }
        }
        return List.copyOf(known);
    }

    /** Decodes and prepares one catalog building (used for the capitals' trader buildings). */
    static Prepared prepared(BuildingDefinition building, CatalogSnapshot catalog) {
        return prepare(building, decode(building), catalog);
    }

    /** The Settlements model of a catalog building, read from the JSON the catalog validated. */
    private static de.quavero.settlements.common.model.BuildingDefinition decode(BuildingDefinition buildingDefinition) {
        // The source JSON is decoded into a Settlements asset; an asset of another kind is
        // refused.
        AssetDefinition decoded = DtcJson.decodeAssetDefinition(buildingDefinition.sourceJson());
        if (!(decoded instanceof de.quavero.settlements.common.model.BuildingDefinition building)) {
            throw new IllegalArgumentException("Catalog building is not a Settlements building: "
                    + buildingDefinition.id());
        }
        // The asset id must equal the catalog id exactly, so later lookups by either id find the
        // same building.
        if (!building.buildingId().equals(buildingDefinition.id().toString())) {
            throw new IllegalArgumentException("Catalog building id differs from its Settlements asset id: "
                    + buildingDefinition.id());
        }
        return building;
    }

    /**
     * Reads the building's templates (with the same decay overlay, remap and data fix as the
     * template writer) into building-local cells. Later parts overwrite earlier ones where they
     * overlap. The footprint is the lowest built block of each column at or above the road
     * surface; masonry are the remaining stone-like blocks, thinned evenly so the whole site fits
     * one confirmation; cells B7 corrected in the shipped builds are left out.
     */
    private static Prepared prepare(BuildingDefinition buildingDefinition,
            de.quavero.settlements.common.model.BuildingDefinition settlementBuilding, CatalogSnapshot catalog) {
        // A missing road surface throws IllegalArgumentException; inside projectInstances that
        // becomes a skip for this building.
        int roadSurfaceY = roadSurfaceY(buildingDefinition);
        // Part bounds are indexed in step with structureParts; each template position is offset by
        // its part's bounds minimum.
        List<CityBuildingMetadataAdapter.LocalBounds> partBounds =
                CityBuildingMetadataAdapter.partBounds(catalog, buildingDefinition);
        // Keyed by local position: a later part's block replaces an earlier one at the same
        // position, while iteration keeps the order in which each position was first seen.
        Map<CityBuildingMetadataAdapter.LocalPosition, TemplateBlock> blocks = new LinkedHashMap<>();
        for (int index = 0; index < buildingDefinition.structureParts().size(); index++) {
            StructurePartDescriptor part = buildingDefinition.structureParts().get(index);
            BuildingNbtTemplate template = catalog.requireTemplate(part.templateId());
            CityBuildingMetadataAdapter.LocalPosition minimum = partBounds.get(index).minimum();
            CompoundTag structure = readTemplate(template);
            ListTag palette = Port211.getListOrEmpty(structure, "palette");
            ListTag entries = Port211.getListOrEmpty(structure, "blocks");
            for (int entry = 0; entry < entries.size(); entry++) {
                CompoundTag block = Port211.getCompoundOrEmpty(entries, entry);
                ListTag pos = Port211.getListOrEmpty(block, "pos");
                int state = Port211.getIntOr(block, "state", -1);
                // Each entry needs three coordinates and a state index inside the palette; for
                // example state 5 with a five-entry palette throws, which skips the building.
                if (pos.size() < 3 || state < 0 || state >= palette.size()) {
                    throw new IllegalStateException("Catalog template block is malformed: " + template.id());
                }
                CityBuildingMetadataAdapter.LocalPosition local = minimum.offset(
                        Port211.getIntOr(pos, 0, 0), Port211.getIntOr(pos, 1, 0), Port211.getIntOr(pos, 2, 0));
                CompoundTag paletteEntry = Port211.getCompoundOrEmpty(palette, state);
                // A palette entry without a Name reads as air and is then ignored.
                String name = Port211.getStringOr(paletteEntry, "Name", "minecraft:air");
                Map<String, String> properties = new TreeMap<>();
                CompoundTag stateProperties = Port211.getCompoundOrEmpty(paletteEntry, "Properties");
                for (String key : stateProperties.m_128431_()) {
                    properties.put(key, Port211.getStringOr(stateProperties, key, ""));
                }
                blocks.put(local, new TemplateBlock(template, block, new LocalCell(local, name, properties),
                        Port211.getCompound(block, "nbt")));
            }
        }
        // Lowest eligible block per column; the TreeMap keyed by the packed column gives the
        // footprint a fixed order.
        Map<Long, TemplateBlock> lowest = new TreeMap<>();
        List<LocalBlockEntity> blockEntities = new ArrayList<>();
        for (TemplateBlock block : blocks.values()) {
            String id = block.cell().block();
            if (AIR.contains(id)) {
                continue;
            }
            // Any block carrying nbt becomes a block-entity cell, unless B7Korrekturen.geaendert
            // reports it for "block_entity", and never joins footprint or masonry, whatever its
            // height.
            if (block.nbt().isPresent()) {
                if (!B7Korrekturen.geaendert(block.template(), "block_entity", block.tag())) {
                    blockEntities.add(blockEntity(block));
                }
                continue;
            }
            CityBuildingMetadataAdapter.LocalPosition position = block.cell().position();
            // Blocks below the road surface and natural-ground blocks cannot count: with road
            // surface 3, a stone block at y 2 is not footprint.
            if (position.y() < roadSurfaceY || NATURAL_GROUND.contains(id)) {
                continue;
            }
            // Packs x into the high 32 bits and z into the low 32; for example x 1, z -1 gives
            // 0x1_FFFF_FFFF, so every column has its own key.
            long column = ((long) position.x() << 32) ^ (position.z() & 0xFFFF_FFFFL);
            // Keeps the lower of two blocks in a column; at equal height the block seen first
            // stays.
            lowest.merge(column, block, (left, right) ->
                    right.cell().position().y() < left.cell().position().y() ? right : left);
        }
        List<LocalCell> footprint = new ArrayList<>();
        Set<CityBuildingMetadataAdapter.LocalPosition> footprintCells = new java.util.HashSet<>();
        for (TemplateBlock block : lowest.values()) {
            // The correction check comes after the lowest block is chosen, so a corrected lowest
            // block leaves its column without any footprint cell.
            if (!B7Korrekturen.geaendert(block.template(), "footprint", block.tag())) {
                footprint.add(block.cell());
                footprintCells.add(block.cell().position());
            }
        }
        List<LocalCell> masonry = new ArrayList<>();
        for (TemplateBlock block : blocks.values()) {
            LocalCell cell = block.cell();
            // Masonry excludes block entities and footprint cells, counts only at or above the
            // road surface, and uses the trader projection's test for stone-like blocks.
            if (block.nbt().isEmpty() && !footprintCells.contains(cell.position()) && isMasonry(cell.block())
                    && cell.position().y() >= roadSurfaceY
                    && !B7Korrekturen.geaendert(block.template(), "masonry", block.tag())) {
                masonry.add(cell);
            }
        }
        // Footprint and block-entity cells are always kept and masonry fills what is left of
        // MAX_SITE_CELLS; negative room throws, which becomes a skip.
        int room = MAX_SITE_CELLS - footprint.size() - blockEntities.size();
        if (room < 0) {
            throw new IllegalStateException("Mission building has more proof cells than one confirmation reads: "
                    + buildingDefinition.id());
        }
        if (masonry.size() > room) {
            List<LocalCell> thinned = new ArrayList<>(room);
            for (int index = 0; index < room; index++) {
                // Takes evenly spaced samples: slot i takes element i * size / room, computed in
                // long. Example: 10 masonry cells with room 4 keep indices 0, 2, 5 and 7; room 0
                // keeps none.
                thinned.add(masonry.get((int) ((long) index * masonry.size() / room)));
            }
            masonry = thinned;
        }
        return new Prepared(buildingDefinition.id().toString(), roadSurfaceY, footprint, masonry, blockEntities);
    }

    private record TemplateBlock(BuildingNbtTemplate template, CompoundTag tag, LocalCell cell,
            Optional<CompoundTag> nbt) {
    }

    private static LocalBlockEntity blockEntity(TemplateBlock block) {
        CompoundTag data = block.nbt().orElseThrow();
        // A block entity without an id string throws, which skips the building.
        String type = Port211.getString(data, "id").orElseThrow(() -> new IllegalStateException(
                "Catalog template block entity has no type at " + block.cell().position()));
        Set<String> keys = new TreeSet<>(data.m_128431_());
        // The id and position keys are removed; the remaining keys are those the placed block
        // entity is expected to carry.
        keys.removeAll(Set.of("id", "x", "y", "z"));
        Optional<String> lootTable = Optional.empty();
        // The first of these keys for which m_128441_ holds supplies the loot table; later keys
        // are not looked at.
        for (String key : List.of("LootTable", "loot_table", "loot_table_id")) {
            if (data.m_128441_(key)) {
                lootTable = Port211.getString(data, key);
                break;
            }
        }
        return new LocalBlockEntity(block.cell(), type, keys, lootTable);
    }

    private static CompoundTag readTemplate(BuildingNbtTemplate template) {
        byte[] compressed = ZerfallOverlay.compressedPayload(template);
        // Reading is bounded by an NbtAccounter of MAX_TEMPLATE_NBT_BYTES; an IOException is
        // rethrown as IllegalStateException, which projectInstances turns into a skip.
        try {
            CompoundTag structure = Catalog211Remap.convertStructure(ZerfallOverlay.readCompressed(
                    new ByteArrayInputStream(compressed), new NbtAccounter(MAX_TEMPLATE_NBT_BYTES)));
            return DataFixTypes.STRUCTURE.m_264218_(DataFixers.m_14512_(), structure,
                    NbtUtils.m_264487_(structure, 500));
        } catch (IOException failure) {
            throw new IllegalStateException("Catalog template cannot be read: " + template.id(), failure);
        }
    }

    static boolean isMasonry(String blockId) {
        return CitiesTraderSiteProjection.isMasonry(blockId);
    }

    private static int roadSurfaceY(BuildingDefinition building) {
        // road_surface_y is read from the road_frontage object of the building's source JSON.
        JsonObject metadata = JsonParser.parseString(building.sourceJson()).getAsJsonObject();
        JsonObject frontage = metadata.getAsJsonObject("road_frontage");
        if (frontage == null || !frontage.has("road_surface_y")) {
            throw new IllegalArgumentException("Building metadata lacks its road surface: " + building.id());
        }
        return frontage.get("road_surface_y").getAsInt();
    }

    /** The frame the layout metadata implies: unrotated at the chunk corner, road surface on city ground. */
    private static DtcV4CatalogTemplatePlan.PlacementFrame metadataFrame(PlacementOwner owner, Prepared prepared) {
        CityBuildingPlacement placement = owner.placement();
        // The y offset is city ground minus road surface, so the road surface lands on the ground:
        // ground 64 and road surface 3 give offset 61. Width and depth are chunks times 16, so 2
        // by 3 chunks give 32 by 48 blocks.
        return new DtcV4CatalogTemplatePlan.PlacementFrame(owner.cornerBlockX(), owner.cornerBlockZ(),
                Math.subtractExact(owner.cityGroundY(), prepared.roadSurfaceY()),
                DtcV4CatalogTemplatePlan.QuarterTurn.NORTH,
                Math.multiplyExact(placement.widthChunks(), 16), Math.multiplyExact(placement.depthChunks(), 16));
    }

    private static Site site(long worldSeed, PlacementOwner owner,
            de.quavero.settlements.common.model.BuildingDefinition building, Prepared prepared,
            DtcV4CatalogTemplatePlan.PlacementFrame frame, CityMissionTierPolicy policy) {
        CityBuildingPlacement placement = owner.placement();
        String capitalId = owner.capitalId();
        // The settlement UUID is derived from the capital id alone, so all sites of one capital
        // share it.
        UUID settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(capitalId);
        String stablePoiId = stablePoiId(placement.placementId());
        // Regional POIs are keyed under the capital's trader, the same way the index derives them.
        UUID poiUuid = owner.regional()
                ? ExternalMissionPoiRegistration.stablePoiUuid(
                        ExternalCapitalRegistration.stableTraderPoiUuid(capitalId), stablePoiId)
                : ExternalMissionPoiRegistration.stablePoiUuid(settlementUuid, stablePoiId);
        // The rotation's ordinal serves as the quarter-turn count for the loot nodes, the record
        // and every rotated facing.
        int turns = frame.rotation().ordinal();
        BlockBox worldBounds = box(frame, building.bounds());
        // Property and mission bounds fall back to the world bounds when the building defines
        // none.
        BlockBox propertyBounds = building.propertyBounds() == null ? worldBounds : box(frame, building.propertyBounds());
        BlockBox missionBounds = building.missionBounds() == null ? worldBounds : box(frame, building.missionBounds());
        List<WorldAnchor> entrances = building.entrances().stream()
                .map(entrance -> new WorldAnchor(entrance.entranceId(), point(frame, entrance.position()),
                        facing(entrance.facing(), turns)))
                .toList();
        List<WorldMissionMarker> markers = building.missionMarkers().stream()
                .map(marker -> new WorldMissionMarker(marker.markerId(), marker.markerType(),
                        point(frame, marker.position()), facing(marker.facing(), turns), marker.settings()))
                .toList();
        List<WorldLootNode> lootNodes = new ArrayList<>();
        for (de.quavero.settlements.common.model.BuildingDefinition.LootNode node : building.lootNodes()) {
            List<WorldPoint> components = node.componentPositions().stream().map(position -> point(frame, position))
                    .toList();
            WorldInteractionBox interaction = node.interactionBox() == null
                    ? new WorldInteractionBox(0, 0, 0, 16, 16, 16)
                    : new WorldInteractionBox(node.interactionBox().minXSixteenths(),
                            node.interactionBox().minYSixteenths(), node.interactionBox().minZSixteenths(),
                            node.interactionBox().maxXSixteenths(), node.interactionBox().maxYSixteenths(),
                            node.interactionBox().maxZSixteenths());
            lootNodes.add(new WorldLootNode(poiUuid, node.localNodeId(), node.lootClass(), building.buildingId(),
                    point(frame, node.anchor()), components, turns, false, interaction, node.groupingRule(), 1,
                    node.mode()));
        }
        // The same tier fills both tier slots of the record, and the POI tier comes separately
        // from the policy.
        int tier = policy.tier(capitalId);
        // Fields this projection does not fill stay empty lists or null; the generation seed
        // combines the world seed with the placement id, so each placement gets its own repeatable
        // seed.
        PoiRecord poi = new PoiRecord(poiUuid, settlementUuid, building.buildingId(), DIMENSION, worldBounds,
                propertyBounds, missionBounds, entrances, List.of(), List.of(), List.of(), List.of(),
                building.missionCapabilities(), markers, lootNodes, null, null, turns, false,
                generationSeed(worldSeed, placement.placementId()), tier, tier, policy.poiTier(capitalId));
        List<CitiesTraderSiteProjection.Cell> footprint = prepared.footprint().stream()
                .map(cell -> CitiesTraderSiteProjection.place(frame, cell)).toList();
        List<CitiesTraderSiteProjection.Cell> masonry = prepared.masonry().stream()
                .map(cell -> CitiesTraderSiteProjection.place(frame, cell)).toList();
        List<BlockEntityCell> blockEntities = prepared.blockEntities().stream()
                .map(entity -> {
                    CitiesTraderSiteProjection.Cell cell = CitiesTraderSiteProjection.place(frame, entity.cell());
                    // Block-entity cells take their world position, block and properties from the
                    // placed cell, so rotation is applied exactly as for footprint and masonry.
                    return new BlockEntityCell(cell.position(), cell.block(), cell.properties(),
                            entity.blockEntityType(), entity.authoredDataKeys(), entity.lootTable());
                })
                .toList();
        return new Site(placement.placementId(), poi, settlementUuid, stablePoiId, capitalId, owner.regional(),
                footprint, masonry, blockEntities);
    }

    /** The canonical lowercase content id of a placement's mission POI. */
    static String stablePoiId(String placementId) {
        // Example: "Capital:North Gate" becomes "b7_cities:mission/capital/north_gate":
        // lowercased, colons turned into slashes, and anything outside a-z, 0-9, slash, dot,
        // underscore and hyphen turned into an underscore.
        String path = placementId.toLowerCase(Locale.ROOT).replace(':', '/').replaceAll("[^a-z0-9/._-]", "_");
        return STABLE_POI_PREFIX + path;
    }

    private static long generationSeed(long worldSeed, String placementId) {
        // Folds each UTF-8 byte of the placement id into the world seed by xor and then
        // multiplication, followed by a final xor-shift by 31 and one more multiplication. Bytes
        // are signed, so non-ASCII bytes are xored in as negative values; the same seed and id
        // always give the same result.
        long seed = worldSeed;
        for (byte value : placementId.getBytes(StandardCharsets.UTF_8)) {
            seed = (seed ^ value) * 0x100_0000_01B3L;
        }
        seed ^= seed >>> 31;
        return seed * 0x94D0_49BB_1331_11EBL;
    }

    private static WorldPoint point(DtcV4CatalogTemplatePlan.PlacementFrame frame, Geometry.BlockPosition position) {
        DtcV4CatalogTemplatePlan.WorldPoint world = frame.transformWorldPoint(
                new CityBuildingMetadataAdapter.LocalPosition(position.x(), position.y(), position.z()));
        return new WorldPoint(DIMENSION, world.x(), world.y(), world.z());
    }

    private static BlockBox box(DtcV4CatalogTemplatePlan.PlacementFrame frame, Geometry.Bounds bounds) {
        // The two corners are transformed separately and then reordered per axis, since a rotation
        // can swap which corner is smaller.
        WorldPoint a = point(frame, bounds.min());
        WorldPoint b = point(frame, bounds.max());
        return new BlockBox(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()),
                Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }

    private static String facing(Geometry.Facing facing, int turns) {
        // A null facing stays null; otherwise the facing is rotated clockwise by the given turns
        // and its name is returned.
        return facing == null ? null : facing.clockwise(turns).name();
    }
}
