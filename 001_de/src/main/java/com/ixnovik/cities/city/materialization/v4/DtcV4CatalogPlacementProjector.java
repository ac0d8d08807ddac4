/*
 * Turns one catalog building into a BuildingSlice for the template writer. Both slice methods look
 * the building up in the snapshot and read road_frontage.road_surface_y from its source JSON to
 * set the frame's vertical offset. Each then builds a PlacementFrame and places every structure
 * part through it. They differ only in where the origin, rotation and envelope size come from.
 * hostsMissions reads the same source JSON through the Settlements codec, and placementSeed gives
 * each placement its own seed derived from the world seed.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.catalog.StructurePartDescriptor;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.model.CityBuildingPlacement;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Places one catalog building of a city layout in the world the way the layout metadata implies:
 * unrotated at the corner of its top-left chunk, with the building's road surface on the city
 * ground, its parts at their catalog offsets.
 */
public final class DtcV4CatalogPlacementProjector {
    private DtcV4CatalogPlacementProjector() {
    }

    static DtcV4CatalogTemplatePlan.BuildingSlice slice(
            String catalogRoot, long worldSeed, String cityId, int cityGroundY,
            CityBuildingPlacement placement, int topLeftChunkX, int topLeftChunkZ, CatalogSnapshot snapshot) {
        BuildingDefinition building = snapshot.requireBuilding(ResourceLocation.parse(placement.buildingId()));
        JsonObject metadata = JsonParser.parseString(building.sourceJson()).getAsJsonObject();
        // The origin is the top-left chunk's minimum block and the envelope is the lot's size in
        // blocks, always unrotated: chunk (3, -2) with a 2 by 1 chunk lot gives origin (48, -32)
        // and an envelope of 32 by 16. Local y 0 sits road_surface_y below the city ground, so
        // ground 64 with road_surface_y 3 puts local zero at 61 and the road surface at 64. The
        // Exact methods throw ArithmeticException instead of wrapping.
        DtcV4CatalogTemplatePlan.PlacementFrame frame = new DtcV4CatalogTemplatePlan.PlacementFrame(
                Math.multiplyExact(topLeftChunkX, 16), Math.multiplyExact(topLeftChunkZ, 16),
                Math.subtractExact(cityGroundY, roadSurfaceY(building, metadata)),
                DtcV4CatalogTemplatePlan.QuarterTurn.NORTH,
                Math.multiplyExact(placement.widthChunks(), 16), Math.multiplyExact(placement.depthChunks(), 16));
        List<CityBuildingMetadataAdapter.LocalBounds> bounds = CityBuildingMetadataAdapter.partBounds(snapshot, building);
        List<DtcV4CatalogTemplatePlan.PartSlice> parts = new ArrayList<>(bounds.size());
        List<StructurePartDescriptor> descriptors = building.structureParts();
        // Parts are paired with bounds by position: descriptor i, its template and bounds.get(i)
        // form PartSlice i. This gives the index order that BuildingSlice insists on.
        for (int index = 0; index < descriptors.size(); index++) {
            parts.add(DtcV4CatalogTemplatePlan.PartSlice.place(index,
                    snapshot.requireTemplate(descriptors.get(index).templateId()), bounds.get(index), frame));
        }
        // Site preparation is NONE, there are no protected ground cells and no mailbox anchor, and
        // the ground mask comes from the same metadata, sized to the part count.
        return new DtcV4CatalogTemplatePlan.BuildingSlice(catalogRoot, building.id(), cityId, placement.placementId(),
                placementSeed(worldSeed, placement.placementId()), frame, cityGroundY, parts,
                DtcV4CatalogTemplatePlan.Preparation.NONE,
                DtcV4TemplateGroundMaskCatalog.fromMetadata(metadata, parts.size()),
                Set.of(), Optional.empty());
    }

    /**
     * A catalog building placed with its source envelope's corner at a block origin and turned by
     * a quarter turn (a town lot), its road surface on the city ground, its parts at their catalog
     * offsets.
     */
    public static DtcV4CatalogTemplatePlan.BuildingSlice sliceAt(
            String catalogRoot, long worldSeed, String cityId, int cityGroundY, String placementId,
            ResourceLocation buildingId, int originX, int originZ, DtcV4CatalogTemplatePlan.QuarterTurn rotation,
            CatalogSnapshot snapshot) {
        BuildingDefinition building = snapshot.requireBuilding(buildingId);
        JsonObject metadata = JsonParser.parseString(building.sourceJson()).getAsJsonObject();
        List<CityBuildingMetadataAdapter.LocalBounds> bounds = CityBuildingMetadataAdapter.partBounds(snapshot, building);
        // The envelope's maximum plus one is used as its size, measured from local 0. A maximum x
        // of 11 gives a source width of 12 even if no part starts at x 0.
        CityBuildingMetadataAdapter.LocalBounds envelope = CityBuildingMetadataAdapter.envelope(bounds);
        DtcV4CatalogTemplatePlan.PlacementFrame frame = new DtcV4CatalogTemplatePlan.PlacementFrame(
                originX, originZ, Math.subtractExact(cityGroundY, roadSurfaceY(building, metadata)), rotation,
                Math.addExact(envelope.maximum().x(), 1), Math.addExact(envelope.maximum().z(), 1));
        List<DtcV4CatalogTemplatePlan.PartSlice> parts = new ArrayList<>(bounds.size());
        List<StructurePartDescriptor> descriptors = building.structureParts();
        for (int index = 0; index < descriptors.size(); index++) {
            parts.add(DtcV4CatalogTemplatePlan.PartSlice.place(index,
                    snapshot.requireTemplate(descriptors.get(index).templateId()), bounds.get(index), frame));
        }
        return new DtcV4CatalogTemplatePlan.BuildingSlice(catalogRoot, building.id(), cityId, placementId,
                placementSeed(worldSeed, placementId), frame, cityGroundY, parts,
                DtcV4CatalogTemplatePlan.Preparation.NONE,
                DtcV4TemplateGroundMaskCatalog.fromMetadata(metadata, parts.size()),
                Set.of(), Optional.empty());
    }

    /** Whether a placed building hosts missions: its Settlements asset names mission capabilities. */
    public static boolean hostsMissions(CityBuildingPlacement placement, CatalogSnapshot snapshot) {
        BuildingDefinition building = snapshot.requireBuilding(ResourceLocation.parse(placement.buildingId()));
        // Any decoded asset that is not a Settlements BuildingDefinition counts as hosting no
        // missions.
        AssetDefinition decoded = DtcJson.decodeAssetDefinition(building.sourceJson());
        return decoded instanceof de.quavero.settlements.common.model.BuildingDefinition settlementBuilding
                && !settlementBuilding.missionCapabilities().isEmpty();
    }

    private static int roadSurfaceY(BuildingDefinition building, JsonObject metadata) {
        JsonObject frontage = metadata.getAsJsonObject("road_frontage");
        // A missing road_frontage object or a missing road_surface_y key fails the whole
        // placement, because the frame's local-zero height cannot be derived without it.
        if (frontage == null || !frontage.has("road_surface_y")) {
            throw new IllegalArgumentException("Building metadata lacks its road surface: " + building.id());
        }
        return frontage.get("road_surface_y").getAsInt();
    }

    /** The same per-placement seed the mission projection derives for the placement. */
    static long placementSeed(long worldSeed, String placementId) {
        long seed = worldSeed;
        // Java bytes are signed, so a UTF-8 byte of 0x80 or above widens to a negative long and
        // flips the seed's high bits too. The multiplication wraps silently and never throws.
        for (byte value : placementId.getBytes(StandardCharsets.UTF_8)) {
            seed = (seed ^ value) * 0x100_0000_01B3L;
        }
        // Folds the high bits into the low half before the last multiplication.
        seed ^= seed >>> 31;
        return seed * 0x94D0_49BB_1331_11EBL;
    }
}
