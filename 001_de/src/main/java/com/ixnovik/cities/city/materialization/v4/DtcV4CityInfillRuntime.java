/*
 * Supplies the unplanned infill pass with a biome role for a chunk and with a column-reservation
 * lookup. roleAt samples one biome per chunk and matches it against DtcBiomeRole.ordered();
 * reservedColumns delegates to DtcV4NaturalGroundRuntime; anyReservedSample tests every column of
 * a chunk against such a lookup.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Optional;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;

/** Biome role lookup and reservation sampling for unplanned city infill. */
final class DtcV4CityInfillRuntime {
    private DtcV4CityInfillRuntime() {}

    /**
     * One sample per chunk, so a chunk straddling two biomes takes the role at its centre. For a
     * chunk whose minimum block corner is (32, -48), the sample lies at x 40, z -40. The first
     * role in ordered() whose key matches wins, and the result is empty when none matches.
     */
    static Optional<DtcBiomeRole> roleAt(
            WorldGenRegion region,
            DtcV4CatalogTemplatePlan.ChunkKey key) {
        // Sample the biome at the chunk centre, just above sea level.
        Holder<Biome> biome =
                region.m_204166_(new BlockPos(
                        key.minBlockX() + 8, region.m_5736_() + 8, key.minBlockZ() + 8));
        for (var role : DtcBiomeRole.ordered()) {
            if (biome.m_203565_(role.registryKey())) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }

    static IntBinaryOperator reservedColumns(WorldGenRegion region) {
        return DtcV4NaturalGroundRuntime.reservedColumns(region);
    }

    /**
     * Scans all 256 columns, x outer and z inner, and returns true at the first nonzero result. It
     * returns false only when every column gives 0.
     */
    static boolean anyReservedSample(
            IntBinaryOperator reserved,
            DtcV4CatalogTemplatePlan.ChunkKey key) {
        for (int luminanceX = 0; luminanceX < 16;
                luminanceX++) {
            for (int luminanceZ = 0; luminanceZ < 16;
                    luminanceZ++) {
                if (reserved.applyAsInt(
                        key.minBlockX() + luminanceX, key.minBlockZ() + luminanceZ) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

}
