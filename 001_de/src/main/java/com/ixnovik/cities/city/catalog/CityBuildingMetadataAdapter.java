/*
 * Turns catalog buildings into CityBuildingCandidate values for the city planner. candidates walks
 * the native catalog entries, which must be bound to the same root as the snapshot. For each entry
 * it looks up the catalog building and derives part bounds from part offsets and template sizes.
 * It merges those bounds into one envelope and passes it to adapt. adapt parses the building's
 * source JSON for category, access and trader metadata. Only string() reports a missing key by
 * name; a missing numeric or object field fails in Gson or with a NullPointerException.
 */
package com.ixnovik.cities.city.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.catalog.StructurePartDescriptor;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Reads the city-planning view of catalog buildings: the candidates a planner may place (one per
 * licensed native building, from the metadata of the catalog building it stands for),
 * building-local positions and bounds, and the bounds of each template part from its part offset
 * and the template's authored size.
 *
 * <p>Building metadata fields read: "category"; "road_frontage" {frontage_id, direction,
 * position{x,y,z}, road_surface_y, required_road_profile_id, connection_category, connector_width,
 * required_lot_width, distance_to_road_edge, entrance_anchor_id, entrance_position{x,y,z},
 * entrance_direction}; "allowed_rotations" [NORTH|EAST|SOUTH|WEST]; "trader_anchors"
 * [{anchor_id, building_id, position{x,y,z}}].</p>
 */
public final class CityBuildingMetadataAdapter {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private CityBuildingMetadataAdapter() {
    }

    /** A position in building-local catalog coordinates. */
    public record LocalPosition(int x, int y, int z) {
        public LocalPosition offset(int dx, int dy, int dz) {
            // addExact throws ArithmeticException on int overflow instead of wrapping, so an
            // offset cannot turn into a far-away coordinate.
            return new LocalPosition(Math.addExact(x, dx), Math.addExact(y, dy), Math.addExact(z, dz));
        }
    }

    /** Inclusive building-local bounds. */
    public record LocalBounds(LocalPosition minimum, LocalPosition maximum) {
        public LocalBounds {
            Objects.requireNonNull(minimum, "minimum");
            Objects.requireNonNull(maximum, "maximum");
            // Equal minimum and maximum are allowed and give a single block, size 1 on each axis.
            if (minimum.x() > maximum.x() || minimum.y() > maximum.y() || minimum.z() > maximum.z()) {
                throw new IllegalArgumentException("Local bounds minimum exceeds maximum");
            }
        }

        public int sizeX() {
            // The bounds are inclusive, hence the +1. For example, minimum x 2 and maximum x 5
            // cover x 2, 3, 4 and 5, a size of 4.
            return maximum.x() - minimum.x() + 1;
        }

        public int sizeY() {
            return maximum.y() - minimum.y() + 1;
        }

        public int sizeZ() {
            return maximum.z() - minimum.z() + 1;
        }

        public boolean contains(LocalPosition position) {
            return position.x() >= minimum.x() && position.x() <= maximum.x()
                    && position.y() >= minimum.y() && position.y() <= maximum.y()
                    && position.z() >= minimum.z() && position.z() <= maximum.z();
        }

        public LocalBounds union(LocalBounds other) {
            // Gives the smallest box holding both. For example, (0,0,0)-(3,2,3) united with
            // (2,0,-1)-(5,4,1) gives (0,0,-1)-(5,4,3).
            return new LocalBounds(
                    new LocalPosition(Math.min(minimum.x(), other.minimum.x()), Math.min(minimum.y(), other.minimum.y()),
                            Math.min(minimum.z(), other.minimum.z())),
                    new LocalPosition(Math.max(maximum.x(), other.maximum.x()), Math.max(maximum.y(), other.maximum.y()),
                            Math.max(maximum.z(), other.maximum.z())));
        }
    }

    /**
     * One candidate per licensed native building of the bound native catalog, in native catalog
     * order. Every native building must name a catalog building of this snapshot.
     */
    public static List<CityBuildingCandidate> candidates(CatalogSnapshot snapshot, NativeAssetCatalog nativeCatalog) {
        Objects.requireNonNull(snapshot, "catalog snapshot");
        Objects.requireNonNull(nativeCatalog, "native asset catalog");
        // Candidates built from a native catalog bound to a different snapshot are refused before
        // any entry is read.
        if (!snapshot.signature().equals(nativeCatalog.boundCatalogRootSha256())) {
            throw new IllegalArgumentException("Native asset catalog is bound to another catalog root");
        }
        List<CityBuildingCandidate> candidates = new ArrayList<>();
        for (NativeAssetCatalog.Entry entry : nativeCatalog.entries()) {
            // A native entry naming a building that is not in the snapshot throws
            // CatalogLoadException, and no partial list is returned.
            BuildingDefinition building = snapshot.requireBuilding(entry.catalogBuildingId());
            candidates.add(adapt(building, entry, envelope(partBounds(snapshot, building))));
        }
        return List.copyOf(candidates);
    }

    /**
     * The candidate of one catalog building standing for one native building; templateEnvelope is
     * the union of its part bounds, used as source bounds unless the metadata declares its own.
     */
    public static CityBuildingCandidate adapt(BuildingDefinition building, NativeAssetCatalog.Entry entry,
                                              LocalBounds templateEnvelope) {
        Objects.requireNonNull(building, "building");
        Objects.requireNonNull(entry, "native entry");
        // Guards direct callers of adapt: the entry must point at this very building.
        if (!building.id().equals(entry.catalogBuildingId())) {
            throw new IllegalArgumentException("Native building " + entry.buildingId() + " stands for another catalog building");
        }
        JsonObject metadata;
        try {
            // getAsJsonObject throws IllegalStateException when the text parses but is not an
            // object, such as an array. That is why both exceptions are caught and rethrown as one
            // error.
            metadata = JsonParser.parseString(building.sourceJson()).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new IllegalArgumentException("Catalog building metadata is not a JSON object: " + building.id(), exception);
        }
        // A building without a category is treated as RESIDENTIAL.
        String category = metadata.has("category") ? metadata.get("category").getAsString() : "RESIDENTIAL";
        return new CityBuildingCandidate(building.id().toString(), entry.multiBuildingId(), category,
                entry.dimX(), entry.dimZ(), entry.tiles(), access(metadata, templateEnvelope),
                trader(metadata, building));
    }

    private static Optional<CityBuildingCandidate.BuildingAccessMetadata> access(JsonObject metadata,
                                                                               LocalBounds templateEnvelope) {
        // Without road_frontage there is no access metadata at all, and allowed_rotations and
        // source_bounds are not read.
        if (!metadata.has("road_frontage")) {
            return Optional.empty();
        }
        JsonObject frontage = metadata.getAsJsonObject("road_frontage");
        Set<PrimaryTraderSite.Direction> rotations = EnumSet.noneOf(PrimaryTraderSite.Direction.class);
        // A missing allowed_rotations list gives an empty rotation set. The EnumSet drops repeated
        // directions.
        JsonArray allowed = metadata.has("allowed_rotations") ? metadata.getAsJsonArray("allowed_rotations") : new JsonArray();
        for (JsonElement rotation : allowed) {
            rotations.add(direction(rotation.getAsString()));
        }
        // Declared source_bounds replace the template envelope. The envelope must be non-null only
        // when no bounds are declared. Declared bounds with minimum above maximum fail in the
        // LocalBounds constructor.
        LocalBounds source = metadata.has("source_bounds")
                ? new LocalBounds(position(metadata.getAsJsonObject("source_bounds").getAsJsonObject("minimum")),
                position(metadata.getAsJsonObject("source_bounds").getAsJsonObject("maximum")))
                : Objects.requireNonNull(templateEnvelope, "template envelope");
        // connection_category is the only optional frontage field and defaults to an empty string.
        // The four width and height values must be present and numeric.
        return Optional.of(new CityBuildingCandidate.BuildingAccessMetadata(
                string(frontage, "entrance_anchor_id"),
                point(position(frontage.getAsJsonObject("entrance_position"))),
                direction(string(frontage, "entrance_direction")),
                string(frontage, "frontage_id"),
                direction(string(frontage, "direction")),
                point(position(frontage.getAsJsonObject("position"))),
                string(frontage, "required_road_profile_id"),
                frontage.has("connection_category") ? frontage.get("connection_category").getAsString() : "",
                frontage.get("connector_width").getAsInt(),
                frontage.get("required_lot_width").getAsInt(),
                frontage.get("distance_to_road_edge").getAsInt(),
                frontage.get("road_surface_y").getAsInt(),
                rotations,
                point(source.minimum()),
                point(source.maximum())));
    }

    private static Optional<CityBuildingCandidate.TraderMetadata> trader(JsonObject metadata, BuildingDefinition building) {
        if (!metadata.has("trader_anchors")) {
            return Optional.empty();
        }
        // Returns the first anchor whose building_id equals this building's id text; anchors for
        // other buildings are skipped. If none matches, the result is empty.
        for (JsonElement element : metadata.getAsJsonArray("trader_anchors")) {
            JsonObject anchor = element.getAsJsonObject();
            if (anchor.get("building_id").getAsString().equals(building.id().toString())) {
                return Optional.of(new CityBuildingCandidate.TraderMetadata(string(anchor, "anchor_id"),
                        point(position(anchor.getAsJsonObject("position")))));
            }
        }
        return Optional.empty();
    }

    private static PrimaryTraderSite.Direction direction(String name) {
        // Locale.ROOT makes the upper-casing independent of the default locale, so "north" maps to
        // NORTH everywhere. An unknown name makes valueOf throw IllegalArgumentException.
        return PrimaryTraderSite.Direction.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static LocalPosition position(JsonObject position) {
        // A missing coordinate makes get return null, and the getAsInt call on it throws.
        return new LocalPosition(position.get("x").getAsInt(), position.get("y").getAsInt(), position.get("z").getAsInt());
    }

    private static CityBuildingCandidate.LocalPoint point(LocalPosition position) {
        return new CityBuildingCandidate.LocalPoint(position.x(), position.y(), position.z());
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Any JSON primitive passes, so a number or boolean comes back as its text form. Objects,
        // arrays, JSON null and absent keys throw with the key's name.
        if (value == null || !value.isJsonPrimitive()) {
            throw new IllegalArgumentException("Building metadata lacks \"" + key + "\"");
        }
        return value.getAsString();
    }

    /** The local bounds of each part of a building, in part order. */
    public static List<LocalBounds> partBounds(CatalogSnapshot snapshot, BuildingDefinition building) {
        Objects.requireNonNull(snapshot, "catalog snapshot");
        Objects.requireNonNull(building, "building");
        List<LocalBounds> bounds = new ArrayList<>(building.structureParts().size());
        for (StructurePartDescriptor part : building.structureParts()) {
            // The template size is read as [x, y, z]. For example, offset (0,0,4) with size
            // [5,3,2] gives bounds (0,0,4)-(4,2,5). A size of 0 on any axis puts the maximum below
            // the minimum, so LocalBounds throws.
            List<Integer> size = snapshot.requireTemplate(part.templateId()).size();
            LocalPosition minimum = new LocalPosition(part.offsetX(), part.offsetY(), part.offsetZ());
            bounds.add(new LocalBounds(minimum, minimum.offset(size.get(0) - 1, size.get(1) - 1, size.get(2) - 1)));
        }
        return List.copyOf(bounds);
    }

    /** The envelope of all parts of a building. */
    public static LocalBounds envelope(List<LocalBounds> parts) {
        // An empty part list has no envelope to start from, so it is refused.
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("A building needs at least one part");
        }
        // The envelope starts from the first part. The loop also unites that part with itself,
        // which leaves it unchanged.
        LocalBounds envelope = parts.get(0);
        for (LocalBounds part : parts) {
            envelope = envelope.union(part);
        }
        return envelope;
    }
}
