// Stand-in for net.minecraft.world.level.levelgen.carver.WorldCarver (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/**
 * Cuts open space into the terrain of a chunk: a walk of ellipsoids from a start, clipped to the
 * chunk, leaving fluids and air alone and marking what it cut in the carving mask.
 */
public abstract class WorldCarver<C extends CarverConfiguration> {
    /** CAVE. */
    public static final WorldCarver<CaveCarverConfiguration> f_64974_ = new CaveCarver(false);
    /** NETHER_CAVE. */
    public static final WorldCarver<CaveCarverConfiguration> f_64975_ = new CaveCarver(true);
    /** CANYON. */
    public static final WorldCarver<CanyonCarverConfiguration> f_64976_ = new CanyonCarver();

    /** isStartChunk. */
    public boolean m_224893_(C config, RandomSource random) {
        return random.m_188501_() <= config.f_67859_;
    }

    /** carve: true when anything was cut. */
    public abstract boolean m_224910_(WorldGenerationContext context, C config, ChunkAccess chunk, RandomSource random,
            ChunkPos startChunk, CarvingMask mask);

    /** Cuts an ellipsoid of replaceable blocks, clipped to the chunk; true when anything was cut. */
    protected static boolean carveEllipsoid(ChunkAccess chunk, CarvingMask mask, CarverConfiguration config,
            double centerX, double centerY, double centerZ, double horizontalRadius, double verticalRadius) {
        ChunkPos pos = chunk.m_7697_();
        int minX = Math.max(pos.m_45604_(), (int) Math.floor(centerX - horizontalRadius));
        int maxX = Math.min(pos.m_45604_() + 15, (int) Math.floor(centerX + horizontalRadius));
        int minZ = Math.max(pos.m_45605_(), (int) Math.floor(centerZ - horizontalRadius));
        int maxZ = Math.min(pos.m_45605_() + 15, (int) Math.floor(centerZ + horizontalRadius));
        int minY = Math.max(chunk.m_141937_() + 1, (int) Math.floor(centerY - verticalRadius));
        int maxY = Math.min(chunk.m_151558_() - 2, (int) Math.floor(centerY + verticalRadius));
        boolean carved = false;
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; ++x) {
            double dx = (x + 0.5 - centerX) / horizontalRadius;
            for (int z = minZ; z <= maxZ; ++z) {
                double dz = (z + 0.5 - centerZ) / horizontalRadius;
                for (int y = maxY; y >= minY; --y) {
                    double dy = (y + 0.5 - centerY) / verticalRadius;
                    if (dx * dx + dy * dy + dz * dz >= 1.0 || mask.m_187594_(x & 15, y, z & 15)) {
                        continue;
                    }
                    cursor.m_122178_(x, y, z);
                    BlockState state = chunk.m_8055_(cursor);
                    if (state.m_60795_() || !state.m_60819_().m_76178_()
                            || config.f_224830_ != null && !config.f_224830_.m_203333_(state.m_60734_().m_204297_())) {
                        continue;
                    }
                    mask.m_187585_(x & 15, y, z & 15);
                    // Every cut block becomes air here, whereas Minecraft's carvers fill cut space
                    // at or below the configuration's lava level with lava and let the aquifer
                    // choose the state elsewhere.
                    chunk.m_6978_(cursor, air, false);
                    carved = true;
                }
            }
        }
        return carved;
    }

    private static final class CaveCarver extends WorldCarver<CaveCarverConfiguration> {
        private final boolean nether;

        CaveCarver(boolean nether) {
            this.nether = nether;
        }

        @Override
        public boolean m_224910_(WorldGenerationContext context, CaveCarverConfiguration config, ChunkAccess chunk,
                RandomSource random, ChunkPos startChunk, CarvingMask mask) {
            // Each call cuts a single tunnel, whereas Minecraft's cave carver starts a random
            // number of tunnels and rooms that can branch as they go.
            double x = startChunk.m_45604_() + random.m_188503_(16);
            double y = config.f_159088_.m_213859_(random, context);
            double z = startChunk.m_45605_() + random.m_188503_(16);
            double yaw = random.m_188501_() * Math.PI * 2.0;
            double pitch = (random.m_188501_() - 0.5) * 0.5;
            double radius = (nether ? 2.0 : 1.5) + random.m_188501_() * 2.0;
            int length = 32 + random.m_188503_(48);
            boolean carved = false;
            for (int step = 0; step < length; ++step) {
                carved |= carveEllipsoid(chunk, mask, config, x, y, z, radius * config.f_159154_,
                        radius * config.f_159155_ * config.f_159089_);
                x += Math.cos(yaw) * Math.cos(pitch);
                y += Math.sin(pitch);
                z += Math.sin(yaw) * Math.cos(pitch);
                yaw += (random.m_188501_() - 0.5) * 0.4;
                pitch = pitch * 0.8 + (random.m_188501_() - 0.5) * 0.2;
            }
            return carved;
        }
    }

    private static final class CanyonCarver extends WorldCarver<CanyonCarverConfiguration> {
        @Override
        public boolean m_224910_(WorldGenerationContext context, CanyonCarverConfiguration config, ChunkAccess chunk,
                RandomSource random, ChunkPos startChunk, CarvingMask mask) {
            double x = startChunk.m_45604_() + random.m_188503_(16);
            double y = config.f_159088_.m_213859_(random, context);
            double z = startChunk.m_45605_() + random.m_188503_(16);
            double yaw = random.m_188501_() * Math.PI * 2.0;
            double width = (1.0 + random.m_188501_()) * config.f_158968_.f_159006_;
            double depth = 3.0 * config.f_158968_.f_159004_ * config.f_159089_;
            int length = (int) (64 * config.f_158968_.f_159003_);
            boolean carved = false;
            for (int step = 0; step < length; ++step) {
                carved |= carveEllipsoid(chunk, mask, config, x, y, z, width, depth * 3.0);
                x += Math.cos(yaw);
                z += Math.sin(yaw);
                yaw += (random.m_188501_() - 0.5) * 0.1;
            }
            return carved;
        }
    }
}
