/*
 * Builds the per-capital catalog plans of a V4 layout. projectAvailableRoles first checks that the
 * bound native catalog has the catalog and asset hashes the layout was made with. It then projects
 * every building of every capital through DtcV4CatalogPlacementProjector and records which
 * placements host missions. Each capital becomes a Plan keyed by its biome role. The Plan indexes
 * its slices by placement id and by every chunk they affect, and computes a SHA-256 binding
 * identity over its content.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/** Catalog buildings of the V4 capitals, projected from their capital layouts. */
public final class DtcV4PineCatalogPlan {
    private DtcV4PineCatalogPlan() {
    }

    /**
     * The catalog plans of every capital of the layout, each building placed unrotated at its
     * top-left chunk with its road surface on the capital's ground.
     */
    public static DtcV4CapitalCatalogPlanIndex projectAvailableRoles(
            PineCapitalLayoutV4 layout, CatalogSnapshot snapshot, NativeAssetCatalog nativeCatalog) {
        Objects.requireNonNull(layout, "V4 capital layout");
        Objects.requireNonNull(snapshot, "catalog snapshot");
        Objects.requireNonNull(nativeCatalog, "native asset catalog");
        CapitalSettlementLayout capitals = layout.fullLayout();
        // isBound is checked first, so the hash getters are read only from a bound catalog. Any
        // mismatch stops projection before any building is placed.
        if (!nativeCatalog.isBound() || !nativeCatalog.boundCatalogRootSha256().equals(capitals.catalogRootSha256())
                || !nativeCatalog.assetRootSha256().equals(capitals.nativeAssetRootSha256())) {
            throw new IllegalArgumentException("Native assets are not the ones the capitals were laid out with");
        }
        EnumMap<DtcBiomeRole, Plan> plans = new EnumMap<>(DtcBiomeRole.class);
        for (CapitalCity city : capitals.capitals()) {
            List<DtcV4CatalogTemplatePlan.BuildingSlice> buildings = new ArrayList<>();
            List<String> missions = new ArrayList<>();
            for (CityBuildingPlacement placement : city.buildings()) {
                // Each building is placed at its top-left chunk's absolute coordinates and on its
                // own city's ground. The layout's catalog root hash becomes the slice's catalog
                // root, and the world seed feeds its placement seed.
                buildings.add(DtcV4CatalogPlacementProjector.slice(capitals.catalogRootSha256(),
                        capitals.worldSeed(), city.id(), city.cityGroundY(), placement,
                        city.absoluteChunkX(placement.topLeft()), city.absoluteChunkZ(placement.topLeft()), snapshot));
                if (DtcV4CatalogPlacementProjector.hostsMissions(placement, snapshot)) {
                    missions.add(placement.placementId());
                }
            }
            // The EnumMap keeps plans in biome role order, whatever order the capitals arrive in.
            plans.put(city.biomeRole(), new Plan(city.id(), city.cityGroundY(), buildings, missions));
        }
        // Only an empty capital list reaches this; a capital with no buildings still produces a
        // Plan.
        if (plans.isEmpty()) {
            throw new IllegalArgumentException("The V4 capital layout has no capital");
        }
        return DtcV4CapitalCatalogPlanIndex.of(plans);
    }

    /** One placement reaching into a chunk. */
    public record PlacementSlice(String placementId, DtcV4CatalogTemplatePlan.BuildingSlice building) {
        public PlacementSlice {
            Objects.requireNonNull(placementId, "placement id");
            Objects.requireNonNull(building, "building");
            // The id must equal the slice's own placement id, so the extra field always names the
            // slice it carries.
            if (!placementId.equals(building.placementId())) {
                throw new IllegalArgumentException("Placement slice names another building");
            }
        }
    }

    /** The placed buildings of one capital. */
    public static final class Plan implements DtcV4CapitalCatalogPlan {
        private final String cityId;
        private final int groundY;
        private final Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement;
        private final Map<DtcV4CatalogTemplatePlan.ChunkKey, List<PlacementSlice>> buildingsByChunk;
        private final List<String> missionPlacementIds;
        private final String bindingIdentity;

        public Plan(String cityId, int groundY, List<DtcV4CatalogTemplatePlan.BuildingSlice> buildings,
                    List<String> missionPlacementIds) {
            this.cityId = Objects.requireNonNull(cityId, "city id");
            this.groundY = groundY;
            // byPlacement keeps the order of the buildings list, and that order feeds
            // bindingIdentity. The same buildings in a different order therefore give a different
            // identity.
            LinkedHashMap<String, DtcV4CatalogTemplatePlan.BuildingSlice> byPlacement = new LinkedHashMap<>();
            TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, List<PlacementSlice>> byChunk = new TreeMap<>();
            for (DtcV4CatalogTemplatePlan.BuildingSlice building : buildings) {
                if (!building.cityId().equals(cityId)) {
                    throw new IllegalArgumentException("Building " + building.placementId() + " belongs to another city");
                }
                // put returns the earlier slice when a placement id repeats, and that case is
                // rejected. The map has already been overwritten, but the exception abandons the
                // whole Plan.
                if (byPlacement.put(building.placementId(), building) != null) {
                    throw new IllegalArgumentException("Duplicate building placement " + building.placementId());
                }
                // A building is filed under every chunk it affects, including chunks touched only
                // by its preparation boxes. The TreeMap keeps the chunks in x-then-z order.
                for (DtcV4CatalogTemplatePlan.ChunkKey chunk : building.affectedChunks()) {
                    byChunk.computeIfAbsent(chunk, key -> new ArrayList<>())
                            .add(new PlacementSlice(building.placementId(), building));
                }
            }
            // Mission ids must name placed buildings. Duplicates are not removed, and each one is
            // hashed.
            this.missionPlacementIds = List.copyOf(missionPlacementIds);
            for (String mission : this.missionPlacementIds) {
                if (!byPlacement.containsKey(mission)) {
                    throw new IllegalArgumentException("Mission placement " + mission + " is not placed");
                }
            }
            // Freezing each per-chunk list and wrapping both maps leaves no way to change the
            // Plan's indexes after construction.
            byChunk.replaceAll((chunk, list) -> List.copyOf(list));
            this.buildingsByPlacement = Collections.unmodifiableMap(byPlacement);
            this.buildingsByChunk = Collections.unmodifiableMap(byChunk);
            this.bindingIdentity = identity(cityId, groundY, byPlacement.values(), this.missionPlacementIds);
        }

        @Override
        public String cityId() {
            return cityId;
        }

        @Override
        public int groundY() {
            return groundY;
        }

        @Override
        public Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement() {
            return buildingsByPlacement;
        }

        @Override
        public List<PlacementSlice> buildingsFor(DtcV4CatalogTemplatePlan.ChunkKey chunk) {
            // A chunk with no building gives an empty list, never null.
            return buildingsByChunk.getOrDefault(chunk, List.of());
        }

        @Override
        public SortedSet<DtcV4CatalogTemplatePlan.ChunkKey> affectedChunks() {
            // Builds a new sorted copy on every call.
            return Collections.unmodifiableSortedSet(new TreeSet<>(buildingsByChunk.keySet()));
        }

        @Override
        public List<String> missionPlacementIds() {
            return missionPlacementIds;
        }

        @Override
        public String bindingIdentity() {
            return bindingIdentity;
        }
    }

    /** SHA-256 over a capital's id, ground and every placement with its frame and parts. */
    static String identity(String cityId, int groundY,
                           Iterable<DtcV4CatalogTemplatePlan.BuildingSlice> buildings, List<String> missions) {
        // The text starts with a fixed version tag and then has one line per building: id, catalog
        // root, seed, frame origin, local-zero height, rotation, road height and part count.
        // Envelope size and the parts' bounds and templates are not included, so only changes to
        // the listed fields alter the hash.
        StringBuilder text = new StringBuilder("dtc-cities:v4-capital-catalog-plan:v1\n")
                .append(cityId).append(' ').append(groundY).append('\n');
        for (DtcV4CatalogTemplatePlan.BuildingSlice building : buildings) {
            DtcV4CatalogTemplatePlan.PlacementFrame frame = building.frame();
            text.append(building.placementId()).append(' ').append(building.buildingId()).append(' ')
                    .append(building.catalogRoot()).append(' ').append(building.placementSeed()).append(' ')
                    .append(frame.originX()).append(',').append(frame.originZ()).append(',')
                    .append(frame.localZeroWorldY()).append(',').append(frame.rotation()).append(' ')
                    .append(building.worldRoadSurfaceY()).append(' ').append(building.parts().size()).append('\n');
        }
        missions.forEach(mission -> text.append("mission ").append(mission).append('\n'));
        try {
            // The digest is written as 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
