/*
 * Builds water supply regions from town surface plans. For each surface it takes the first lot
 * whose building id contains a waterworks word and the first that contains a treatment word, and
 * skips the town if either is missing. It then works out each facility's building box and spreads
 * that facility's fault components over it. It also finds the gate in front of each lot and, when
 * a storage lot exists, a spare-store spot just inside that lot's front. Every position uses one
 * height, and the result is an unmodifiable list in surface order.
 */
package com.ixnovik.cities.water;

import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Derives the water supply regions from the V5 town plans: a town with both a waterworks and a
 * treatment plant lot is one region covering the town plane. Each facility is entered through the
 * middle of its lot front; each fault's component sits inside its facility building (its placed
 * catalog bounds when a slice is known, its lot otherwise); the spare parts go to a storage lot
 * when the town has one.
 */
public final class WaterSupplyRegions {
    /**
     * The words are matched as case-sensitive substrings of the building id, so a building id must
     * contain them in lower case as written here.
     */
    static final List<String> WATERWORKS_WORDS = List.of("wasserwerk", "waterworks");
    static final List<String> TREATMENT_WORDS = List.of("klaerwerk", "klaeranlage", "treatment");
    static final List<String> STORE_WORDS = List.of("lager", "warehouse");

    private WaterSupplyRegions() {
    }

    public static List<WaterSupplyRegion> of(Collection<V5SurfacePlan> surfaces,
                                             Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        List<WaterSupplyRegion> regions = new ArrayList<>();
        for (V5SurfacePlan surface : surfaces) {
            Optional<V5TownPlan.Lot> waterworks = lot(surface.plan(), WATERWORKS_WORDS);
            Optional<V5TownPlan.Lot> plant = lot(surface.plan(), TREATMENT_WORDS);
            if (waterworks.isEmpty() || plant.isEmpty()) {
                continue;
            }
            // Components, gates and the store all share this single floor height: the block above
            // the surface's ground level.
            int y = surface.groundY() + 1;
            Map<WaterFault, WaterSupplyRegion.Pos> components = new EnumMap<>(WaterFault.class);
            placeComponents(components, WaterSupplyRegion.FacilityKind.WATERWORKS,
                    box(surface, waterworks.get(), slices), y);
            placeComponents(components, WaterSupplyRegion.FacilityKind.TREATMENT_PLANT,
                    box(surface, plant.get(), slices), y);
            // Without a storage lot the store stays empty, which the region constructor accepts.
            Optional<WaterSupplyRegion.Pos> store = lot(surface.plan(), STORE_WORDS)
                    .map(lot -> inside(surface, lot, y));
            // The region is keyed by the surface's city id and spans the whole surface plane, not
            // just the facility lots.
            regions.add(new WaterSupplyRegion(surface.cityId(), surface.biomeRole().name(),
                    surface.minX(), surface.minZ(), surface.maxX(), surface.maxZ(),
                    gate(surface, waterworks.get(), y), gate(surface, plant.get(), y), components, store));
        }
        // Unmodifiable. The list is empty when no town has both facilities.
        return List.copyOf(regions);
    }

    /**
     * When several lots match, their order in the plan decides which one is used.
     */
    private static Optional<V5TownPlan.Lot> lot(V5TownPlan plan, List<String> words) {
        return plan.lots().stream()
                .filter(lot -> words.stream().anyMatch(word -> lot.buildingId().contains(word)))
                .findFirst();
    }

    /** World x/z box {minX, minZ, maxX, maxZ} of a facility building. */
    private static int[] box(V5SurfacePlan surface, V5TownPlan.Lot lot,
                             Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        // The placed catalog bounds are preferred. Without a slice for the placement id, the lot
        // rectangle shifted by the surface origin is used instead.
        DtcV4CatalogTemplatePlan.BuildingSlice slice = slices.get(lot.placementId());
        if (slice != null) {
            DtcV4CatalogTemplatePlan.WorldBox bounds = slice.worldBounds();
            return new int[]{bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ()};
        }
        int minX = surface.originX() + lot.x0();
        int minZ = surface.originZ() + lot.z0();
        // Lot sizes count blocks, so the max corner is start plus size minus one. A lot 10 wide at
        // x0 4 with origin 100 spans x 104 to 113.
        return new int[]{minX, minZ, minX + lot.w() - 1, minZ + lot.h() - 1};
    }

    /**
     * The facility's faults get distinct spots inside its building: the on-site restart spot at the
     * centre, the others at the quarter points, in fault order.
     */
    private static void placeComponents(Map<WaterFault, WaterSupplyRegion.Pos> components,
                                        WaterSupplyRegion.FacilityKind facility, int[] box, int y) {
        int centerX = (box[0] + box[2]) / 2;
        int centerZ = (box[1] + box[3]) / 2;
        // The spacing is at least one block, so quarter spots never fall on the centre even in a
        // tiny box. A box from 0 to 20 gives centre 10, quarter 5 and spots at 5 and 15.
        int quarterX = Math.max(1, (box[2] - box[0]) / 4);
        int quarterZ = Math.max(1, (box[3] - box[1]) / 4);
        int[][] spots = {
                {centerX, centerZ},
                {centerX - quarterX, centerZ - quarterZ},
                {centerX + quarterX, centerZ + quarterZ},
                {centerX - quarterX, centerZ + quarterZ},
                {centerX + quarterX, centerZ - quarterZ}};
        int next = 0;
        for (WaterFault fault : WaterFault.values()) {
            if (fault.facility() != facility) {
                continue;
            }
            // On-site faults share the centre spot. The others cycle through the four quarter
            // spots in fault declaration order, so a fifth off-site fault of one facility would
            // reuse the first spot. For a box from 0..20 by 0..20, the two current off-site faults
            // of a facility land on (5,5) and (15,15).
            int[] spot = fault.onSite() ? spots[0] : spots[1 + next++ % 4];
            components.put(fault, new WaterSupplyRegion.Pos(spot[0], y, spot[1]));
        }
    }

    /** The middle of the lot's front edge, one block outside it. */
    private static WaterSupplyRegion.Facility gate(V5SurfacePlan surface, V5TownPlan.Lot lot, int y) {
        int minX = surface.originX() + lot.x0();
        int minZ = surface.originZ() + lot.z0();
        int maxX = minX + lot.w() - 1;
        int maxZ = minZ + lot.h() - 1;
        // The gate lies one block beyond the front edge on the side the lot faces. For a
        // north-facing lot spanning x 104..113 and z 200..209, the gate is at x 108, z 199.
        return switch (lot.facing()) {
            case N -> new WaterSupplyRegion.Facility((minX + maxX) / 2, y, minZ - 1);
            case S -> new WaterSupplyRegion.Facility((minX + maxX) / 2, y, maxZ + 1);
            case W -> new WaterSupplyRegion.Facility(minX - 1, y, (minZ + maxZ) / 2);
            case E -> new WaterSupplyRegion.Facility(maxX + 1, y, (minZ + maxZ) / 2);
        };
    }

    /** Just inside the middle of the lot's front edge. */
    private static WaterSupplyRegion.Pos inside(V5SurfacePlan surface, V5TownPlan.Lot lot, int y) {
        WaterSupplyRegion.Facility gate = gate(surface, lot, y);
        // Moves two blocks back from the gate against the facing's dx/dz. When that offset points
        // the way the lot faces, as the gate offsets do, this lands one block inside the front
        // edge.
        return new WaterSupplyRegion.Pos(gate.gateX() - lot.facing().dx * 2, y, gate.gateZ() - lot.facing().dz * 2);
    }
}
