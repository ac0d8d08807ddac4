// Stand-in for net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Snow on top of every column of cold biomes in the chunk, ice on still water there. */
public class SnowAndFreezeFeature extends Feature<NoneFeatureConfiguration> {
    private static final float FREEZING = 0.15F;

    public SnowAndFreezeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        BlockPos origin = context.m_159777_();
        boolean placed = false;
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                int y = level.m_6924_(snowHeightmap(Heightmap.Types.MOTION_BLOCKING), x, z);
                BlockPos top = new BlockPos(x, y, z);
                BlockPos below = new BlockPos(x, y - 1, z);
                // This stub compares only the biome's base temperature with a fixed value, whereas
                // Minecraft asks the biome whether to freeze or snow, which also weighs height and
                // light.
                if (level.m_204166_(top).m_203334_().m_47554_() >= FREEZING) {
                    continue;
                }
                BlockState under = level.m_8055_(below);
                if (under.m_60713_(Blocks.f_49990_)) {
                    level.m_7731_(below, Blocks.f_50126_.m_49966_(), 2);
                    placed = true;
                } else if (level.m_8055_(top).m_60795_() && under.m_280555_()) {
                    level.m_7731_(top, Blocks.f_50125_.m_49966_(), 2);
                    placed = true;
                }
            }
        }
        // Here the result is true only when a block was set, whereas Minecraft's version returns
        // true whenever it runs.
        return placed;
    }

    /** The heightmap snow is laid on. */
    private Heightmap.Types snowHeightmap(Heightmap.Types requested) {
        return requested;
    }
}
