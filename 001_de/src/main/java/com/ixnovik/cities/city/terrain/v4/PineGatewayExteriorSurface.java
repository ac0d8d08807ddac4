/*
 * Decides where road surface may be placed during world generation, and which column next to a
 * pine forest gateway is claimed. ownsColumn scans the capital regions for a pine forest region's
 * west gateway, then checks the column just west of it against the terrain plan and the feature
 * reservation session. allowsSurface filters placements: it keeps writes inside the region's
 * centre chunk and to states without fluid. It then uses surfaceKind to classify the block as full
 * road or road slab and checks the cells above, the current block, the support and the heightmap.
 * Both methods read only what they are given and keep no state.
 */
package com.ixnovik.cities.city.terrain.v4;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class PineGatewayExteriorSurface {
    private PineGatewayExteriorSurface() {
    }

    /*
     * The column directly west of a pine forest region's west gateway, if it
     * lies outside the district, is reserved only for spawn, and the column
     * beyond it holds no foreign feature.
     */
    static boolean ownsColumn(
            MandatoryCapitalRegionsV4 regions,
            CapitalTerrainPlanV4 plan,
            int x,
            int z
    ) {
        // Regions are scanned in anchor order, and the first west gateway whose z range holds the
        // column returns at once. Later regions and gateways are never consulted for that column.
        for (MandatoryCapitalRegionsV4.CapitalRegion region : regions.anchors()) {
            if (region.biomeRole()
                    != MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST) {
                continue;
            }
            for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : region.gateways()) {
                if (gateway.direction()
                        != MandatoryCapitalRegionsV4.Direction.WEST) {
                    continue;
                }
                MandatoryCapitalRegionsV4.Bounds bounds = gateway.bounds();
                // The long addition keeps x + 1 from overflowing at the int edge. Example: a
                // gateway with minX 100 and z from 40 to 48 matches x 99 for any z in 40..48,
                // while x 100 or z 49 moves on.
                if (x + 1L != bounds.minX()
                        || z < bounds.minZ()
                        || z > bounds.maxZ()) {
                    continue;
                }
                // A column that the plan does not cover counts as not owned.
                CapitalTerrainPlanV4.Column column =
                        plan.columnAt(x, z).orElse(null);
                // Because this is equality with the spawn bit, a mask that has any further
                // reservation bit fails.
                return column != null
                        && column.zone() == CapitalTerrainPlanV4.Zone.OUTSIDE
                        && column.reservationMask()
                                == CapitalTerrainPlanV4.Reservation.SPAWN.bit()
                        && !DtcV4FeatureReservationSession.blocksForeignFeatureAt(
                                regions,
                                x - 1,
                                z
                        );
            }
        }
        return false;
    }

    /*
     * Only road blocks inside the region's own chunk with two air cells above
     * may be placed: slabs go into air on top of full road blocks, full blocks
     * replace ground or road at the top of the column on a sturdy support.
     */
    public static boolean allowsSurface(
            WorldGenRegion level,
            BlockPos pos,
            BlockState attemptedState
    ) {
        // Block x and z become chunk coordinates by a right shift of four, so only blocks in the
        // region's centre chunk pass. A state that carries any fluid is refused as well.
        ChunkPos chunk = level.m_143488_();
        if (SectionPos.m_123171_(pos.m_123341_()) != chunk.f_45578_
                || SectionPos.m_123171_(pos.m_123343_()) != chunk.f_45579_
                || !attemptedState.m_60819_().m_76178_()) {
            return false;
        }

        // A state that is not a road block has kind 0 and is refused before any neighbour is read.
        // For either kind, both cells above pos must be air.
        int kind = surfaceKind(attemptedState);
        if (kind == 0
                || !level.m_8055_(pos.m_7494_()).m_60795_()
                || !level.m_8055_(pos.m_6630_(2)).m_60795_()) {
            return false;
        }

        BlockState current = level.m_8055_(pos);
        BlockState support = level.m_8055_(pos.m_7495_());
        // For a slab, the target must be air and the block below must be a full road block, so
        // slabs never stack on slabs or sit on ground.
        if (kind == 2) {
            return current.m_60795_() && surfaceKind(support) == 1;
        }
        // A full block may replace one of three vanilla ground blocks or an existing full road
        // block, and the support's top face must be sturdy. The heightmap gives the y just above
        // the topmost motion-blocking non-leaf block, so with the top block at y 64 the height is
        // 65 and only pos y 64 passes.
        return (current.m_60713_(Blocks.f_50440_)
                || current.m_60713_(Blocks.f_50493_)
                || current.m_60713_(Blocks.f_50546_)
                || surfaceKind(current) == 1)
                && support.m_60783_(level, pos.m_7495_(), Direction.UP)
                && level.m_6924_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        pos.m_123341_(),
                        pos.m_123343_()
                ) == pos.m_123342_() + 1;
    }

    /**
     * Classifies a state by its block's registry id: 1 for a full road block, 2 for a road slab.
     * Anything outside the b7_roads namespace, an unregistered block or an unlisted path gets 0.
     */
    private static int surfaceKind(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_
                .m_7981_(state.m_60734_());
        if (id == null || !id.m_135827_().equals("b7_roads")) {
            return 0;
        }
        return switch (id.m_135815_()) {
            case "asphalt", "asphalt_marking", "sidewalk" -> 1;
            case "asphalt_slab", "asphalt_marking_slab", "sidewalk_slab" -> 2;
            default -> 0;
        };
    }
}
