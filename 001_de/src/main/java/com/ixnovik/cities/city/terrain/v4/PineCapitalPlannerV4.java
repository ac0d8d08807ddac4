/*
 * Turns one capital of a validated regional plan into a per-column terrain grid covering its
 * reservation. Gateway strips and a core disk are set to the capital's ground height, and every
 * other column is left unplanned. The Pine capital also gets a row of spawn columns beside its
 * west gateway. The caller's surface function is used only to check that the regional ground is
 * not below the stable height of that surface, and the result is tied to the regional plan through
 * its canonical root.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.IntBinaryOperator;

/**
 * Plans the terrain detail of one capital of the regional plan: the flat core disk and the four
 * gateway strips at the capital's ground height, and for the Pine capital the arrival pad just
 * beyond its west gateway.
 */
public final class PineCapitalPlannerV4 {
    public CapitalTerrainPlanV4 plan(
            MandatoryCapitalRegionsV4 regionalPlan,
            MandatoryCapitalRegionsV4.BiomeRole role,
            IntBinaryOperator constructiveSurface) {
        Objects.requireNonNull(regionalPlan, "regional plan");
        Objects.requireNonNull(role, "biome role");
        Objects.requireNonNull(constructiveSurface, "constructive surface");
        // Indexing by ordinal works because the regional plan's constructor requires the anchors
        // in BiomeRole order.
        MandatoryCapitalRegionsV4.CapitalRegion anchor = regionalPlan.anchors().get(role.ordinal());
        CapitalTerrainProfileV4 profile = regionalPlan.terrainProfile();
        // Integer halving: a nominal diameter of 97 gives a radius of 48.
        int coreRadius = profile.nominalCoreDiameterBlocks() / 2;
        int groundY = anchor.groundY();
        // The regional height is the stable median of this same surface, raised only above water.
        if (groundY < MandatoryCapitalRegionPlannerV4.stableCoreGroundY(
                constructiveSurface, anchor.centerX(), anchor.centerZ(), coreRadius)) {
            throw new CapitalTerrainPlanFormatException(
                    "Regional ground of " + role + " is below its stable constructive height");
        }
        MandatoryCapitalRegionsV4.Bounds reservation = anchor.terrainReservation();
        CapitalTerrainPlanV4.Bounds bounds = new CapitalTerrainPlanV4.Bounds(
                reservation.minX(), reservation.minZ(), reservation.maxX(), reservation.maxZ());
        int width = reservation.maxX() - reservation.minX() + 1;
        // The product is taken in long, so Math.toIntExact throws ArithmeticException instead of
        // wrapping when the reservation holds more columns than an int can count.
        int size = Math.toIntExact((long) width * (reservation.maxZ() - reservation.minZ() + 1));
        int[] ys = new int[size];
        byte[] zones = new byte[size];
        int[] masks = new int[size];
        // Columns not reached below keep NO_COLUMN, zone OUTSIDE and mask 0.
        Arrays.fill(ys, CapitalTerrainPlanV4.NO_COLUMN);
        Arrays.fill(zones, (byte) CapitalTerrainPlanV4.Zone.OUTSIDE.ordinal());
        long coreSquared = (long) coreRadius * coreRadius;
        for (int z = reservation.minZ(); z <= reservation.maxZ(); z++) {
            for (int x = reservation.minX(); x <= reservation.maxX(); x++) {
                // These copies exist because the gateway lambda can only capture effectively final
                // variables.
                final int columnX = x;
                final int columnZ = z;
                // Row-major by z: column (minX + 3, minZ + 2) in a 100-wide reservation is index
                // 203.
                int i = (z - reservation.minZ()) * width + (x - reservation.minX());
                long dx = x - anchor.centerX();
                long dz = z - anchor.centerZ();
                // The gateway test comes first, so a gateway column inside the disk becomes
                // GATEWAY with the gateway bit, while core columns keep mask 0.
                boolean gateway = anchor.gateways().stream().anyMatch(g -> g.bounds().contains(columnX, columnZ));
                if (gateway) {
                    ys[i] = groundY;
                    zones[i] = (byte) CapitalTerrainPlanV4.Zone.GATEWAY.ordinal();
                    masks[i] = CapitalTerrainPlanV4.Reservation.GATEWAY.bit();
                } else if (dx * dx + dz * dz <= coreSquared) {
                    ys[i] = groundY;
                    zones[i] = (byte) CapitalTerrainPlanV4.Zone.CORE.ordinal();
                }
            }
        }
        if (role == MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST) {
            // The arrival pad: the column row just west of the west gateway, level with it.
            anchor.gateways().stream()
                    .filter(g -> g.direction() == MandatoryCapitalRegionsV4.Direction.WEST)
                    .forEach(g -> {
                        int x = g.bounds().minX() - 1;
                        for (int z = g.bounds().minZ(); z <= g.bounds().maxZ(); z++) {
                            // These columns take the west gateway's own ground height and have
                            // their mask replaced by the SPAWN bit; their zone stays as the main
                            // loop set it.
                            int i = (z - reservation.minZ()) * width + (x - reservation.minX());
                            ys[i] = g.groundY();
                            masks[i] = CapitalTerrainPlanV4.Reservation.SPAWN.bit();
                        }
                    });
        }
        return new CapitalTerrainPlanV4(regionalPlan.canonicalRootSha256(), role, bounds,
                anchor.spawnX(), anchor.spawnZ(), ys, zones, masks);
    }
}
