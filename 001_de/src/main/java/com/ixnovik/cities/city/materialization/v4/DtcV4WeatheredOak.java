/*
 * Recognises a weathered oak already standing at a desert site corner and returns the exact cells
 * of its wood. find first filters the corner by its position inside its 16-block cell, by biome
 * and by ground block. It then derives a hash from the desert role, the chunk coordinates and step
 * 26, and walks up to 30 attempts. Only an attempt whose derived offset equals the corner's local
 * position gets a layout, built from a seed alone. matches compares that layout with the blocks
 * around the corner, so a tree counts only if every wood cell and every free cell agrees.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Verwitterte Eichen auf Wuestenplaetzen. Lage und Form jedes Baums werden
 * deterministisch aus der Wuestenrolle, den Chunkkoordinaten und dem
 * Katalog-Step 26 berechnet; ein Baum wird nur anhand seiner Staemme und der
 * freien bzw. belaubten Umgebung im Bestand wiedererkannt.
 */
public final class DtcV4WeatheredOak {
    /**
     * Number of candidate offsets tried per chunk; each attempt derives its own offset and its own
     * layout seed from the same base hash.
     */
    private static final int ATTEMPTS = 30;
    /**
     * Together with MAX_HEIGHT this spans the checked box: x and z from -2 to 2, y from 0 to 8,
     * 225 cells in all.
     */
    private static final int REACH = 2;
    private static final int MAX_HEIGHT = 8;

    private DtcV4WeatheredOak() {
    }

    /** Die exakten Block-Positionen des Baums; leer, wenn keiner passt oder steht. */
    public static List<BlockPos> find(ServerLevel level, BlockPos siteCorner) {
        // Masking with 15 keeps the low four bits, giving the position inside the 16-block cell:
        // 37 gives 5, and -3 gives 13.
        int localX = siteCorner.m_123341_() & 15;
        int localZ = siteCorner.m_123343_() & 15;
        // With local x and z limited to 4..11, the ±REACH box stays within 2..13, so matches reads
        // every column from this one chunk; attempt offsets also only produce 4..11.
        if (localX < 4 || localX > 11
                || localZ < 4 || localZ > 11) {
            return List.of();
        }
        int chunkX = siteCorner.m_123341_() >> 4;
        int chunkZ = siteCorner.m_123343_() >> 4;
        LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
        // A null chunk, a biome other than the desert key or an unaccepted ground block each end
        // the search with an empty list.
        if (chunk == null
                || !level.m_204166_(siteCorner).m_203565_(DtcBiomeRole.DESERT.registryKey())) {
            return List.of();
        }
        BlockState ground = chunk.m_8055_(siteCorner.m_7495_());
        if (!ground.m_60713_(Blocks.f_49992_) && !ground.m_60713_(Blocks.f_49993_)) {
            return List.of();
        }
        // The base hash depends only on the desert role, the chunk coordinates and step 26, so
        // every corner in one chunk sees the same attempts.
        long hash = mix(0x7e570026L ^ DtcBiomeRole.DESERT.ordinal(), chunkX, chunkZ, 26);
        for (int attempt = 0; attempt < ATTEMPTS; ++attempt) {
            // Salt 2 yields the offset: bits 8..10 and bits 24..26 each give 0..7, added to 4; for
            // example, values 3 and 6 demand local position (7, 10).
            long offsetHash = hash(hash, 2, attempt);
            if (localX != 4L + (offsetHash >>> 8 & 7L)
                    || localZ != 4L + (offsetHash >>> 24 & 7L)) {
                continue;
            }
            // Salt 4 gives a separate layout seed. The first fully matched attempt wins, and its
            // key set is returned as an unmodifiable copy in no fixed order.
            Map<BlockPos, Direction.Axis> layout = layout(siteCorner, hash(hash, 4, attempt));
            if (matches(chunk, siteCorner, layout)) {
                return List.copyOf(layout.keySet());
            }
        }
        return List.of();
    }

    /**
     * Builds the expected wood cells with their pillar axis: a trunk column marked Y, then
     * horizontal branches marked with the branch direction's axis, each ending in one Y cell a
     * layer above its tip. putIfAbsent keeps whichever axis was placed first, so a branch never
     * overwrites the trunk or an earlier branch.
     */
    private static Map<BlockPos, Direction.Axis> layout(BlockPos siteCorner, long seed) {
        RandomSource random = RandomSource.m_216335_(seed);
        int height = 5 + random.m_188503_(4);
        Map<BlockPos, Direction.Axis> trunk = new HashMap<>();
        for (int layer = 0; layer < height; ++layer) {
            trunk.put(siteCorner.m_6630_(layer), Direction.Axis.Y);
        }
        int branches = 2 + random.m_188503_(2);
        for (int branch = 0; branch < branches; ++branch) {
            Direction direction = Direction.Plane.HORIZONTAL.m_235690_(random);
            // The attachment layer starts at height / 2 and adds a draw bounded by height / 2.
            int attachment = height / 2 + random.m_188503_(height / 2);
            int reach = 1 + random.m_188503_(2);
            for (int step = 1; step <= reach; ++step) {
                trunk.putIfAbsent(siteCorner.m_6630_(attachment).m_5484_(direction, step),
                        direction.m_122434_());
            }
            trunk.putIfAbsent(siteCorner.m_6630_(attachment + 1).m_5484_(direction, reach),
                    Direction.Axis.Y);
        }
        return trunk;
    }

    /**
     * Checks the whole box, not just the layout. A layout cell needs the expected wood block with
     * the matching pillar axis. Any other cell must pass m_60795_, or carry tag f_278411_ without
     * tag f_13035_; otherwise the tree is rejected.
     */
    private static boolean matches(
            LevelChunk chunk, BlockPos siteCorner, Map<BlockPos, Direction.Axis> trunk) {
        for (int y = 0; y <= MAX_HEIGHT; ++y) {
            for (int x = -REACH; x <= REACH; ++x) {
                for (int z = -REACH; z <= REACH; ++z) {
                    BlockPos position = siteCorner.m_7918_(x, y, z);
                    BlockState actual = chunk.m_8055_(position);
                    Direction.Axis axis = trunk.get(position);
                    if (axis == null) {
                        if (!actual.m_60795_()
                                && (!actual.m_204336_(BlockTags.f_278411_)
                                || actual.m_204336_(BlockTags.f_13035_))) {
                            return false;
                        }
                    } else if (!actual.m_60713_(Blocks.f_49999_)
                            || actual.m_61143_(RotatedPillarBlock.f_55923_) != axis) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Combines a seed with three ints in alternating xor and multiply rounds; each int widens to
     * long before multiplying, and a final shift by 31 folds the high bits down.
     */
    private static long mix(long seed, int a, int b, int c) {
        long value = seed ^ 0x9e3779b97f4a7c15L ^ a * -4658895280553007687L;
        value = value * -7723592293110705685L ^ b * -4658895280553007687L;
        value = value * -7723592293110705685L ^ c * -4658895280553007687L;
        value *= -7723592293110705685L;
        return value ^ value >>> 31;
    }

    /**
     * Derives a salted sub-hash: the seed is xored with products of a and b, then three rounds of
     * xor-shift by 33 and multiply spread every input bit across the result.
     */
    private static long hash(long seed, int a, int b) {
        long value = seed ^ a * -7046029254386353131L ^ b * -4417276706812531889L;
        value = (value ^ value >>> 33) * -49064778989728563L;
        value = (value ^ value >>> 33) * -4265267296055464877L;
        return value ^ value >>> 33;
    }
}
