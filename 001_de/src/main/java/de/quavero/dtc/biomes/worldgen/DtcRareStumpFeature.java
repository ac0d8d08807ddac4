/*
 * Decides whether a stump fits at the feature origin and places at most one block. It may step
 * down one block into thin snow, then checks the origin, the block above and the supporting block
 * below. It then maps the position's biome to one of four stump blocks; desert and every non-DTC
 * biome place nothing. Every rejection returns false without changing the world.
 */
package de.quavero.dtc.biomes.worldgen;

import de.quavero.dtc.biomes.DtcBiomeKeys;
import de.quavero.dtc.biomes.DtcStumpRegistries;
import de.quavero.dtc.biomes.block.DtcStumpBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Places one natural stump whose block depends on the DTC biome at the position. */
public final class DtcRareStumpFeature extends Feature<NoneFeatureConfiguration> {
    public DtcRareStumpFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        final WorldGenLevel level = context.m_159774_();
        BlockPos origin = context.m_159777_();
        BlockState current = level.m_8055_(origin);
        // If the origin is air above a thin snow layer, place the stump in place of that snow layer.
        if (current.m_60795_() && isThinSnow(level.m_8055_(origin.m_7495_()))) {
            origin = origin.m_7495_();
            current = level.m_8055_(origin);
        }
        // After the optional step-down, the origin must be air or thin snow; for example, an
        // origin holding a snow layer of 3 stops here.
        if (!current.m_60795_() && !isThinSnow(current)) {
            return false;
        }
        // The origin and the block above must both pass the m_76178_ checks, the block above must
        // be air, and the origin must pass m_180807_.
        if (!level.m_6425_(origin).m_76178_()
                || !level.m_8055_(origin.m_7494_()).m_60795_()
                || !level.m_6425_(origin.m_7494_()).m_76178_()
                || !level.m_180807_(origin)) {
            return false;
        }
        final BlockPos supportPos = origin.m_7495_();
        final BlockState support = level.m_8055_(supportPos);
        // The support must be one of the listed natural blocks, pass the m_76178_ check, and pass
        // m_60783_ on its upward face.
        if (!isNaturalSupport(support)
                || !support.m_60819_().m_76178_()
                || !support.m_60783_(level, supportPos, Direction.UP)) {
            return false;
        }
        final Holder<Biome> biome = level.m_204166_(origin);
        final Block stump;
        // Desert has no stump, so it falls to the final branch along with native and unknown
        // biomes.
        if (biome.m_203565_(DtcBiomeKeys.PINE_FOREST)) {
            stump = DtcStumpRegistries.PINE_STUMP.get();
        } else if (biome.m_203565_(DtcBiomeKeys.BURNT_FOREST)) {
            stump = DtcStumpRegistries.BURNT_STUMP.get();
        } else if (biome.m_203565_(DtcBiomeKeys.SNOW)) {
            stump = DtcStumpRegistries.SNOW_STUMP.get();
        } else if (biome.m_203565_(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            stump = DtcStumpRegistries.WASTELAND_STUMP.get();
        } else {
            return false;
        }
        // Places the default state with DtcStumpBlock.NATURAL set to true, using flag 2, and
        // reports the result of that call.
        return level.m_7731_(origin, stump.m_49966_().m_61124_(DtcStumpBlock.NATURAL, true), 2);
    }

    /**
     * Accepts only block f_50125_ with SnowLayerBlock.f_56581_ at most 2, so a value of 2 passes
     * and 3 fails.
     */
    static boolean isThinSnow(final BlockState state) {
        return state.m_60713_(Blocks.f_50125_) && state.m_61143_(SnowLayerBlock.f_56581_) <= 2;
    }

    /**
     * Support list of seventeen blocks; any block not listed rejects placement, whatever its
     * shape.
     */
    static boolean isNaturalSupport(final BlockState state) {
        return state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_50546_)
                || state.m_60713_(Blocks.f_152544_)
                || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_50069_)
                || state.m_60713_(Blocks.f_152496_)
                || state.m_60713_(Blocks.f_50137_)
                || state.m_60713_(Blocks.f_50730_)
                || state.m_60713_(Blocks.f_152550_)
                || state.m_60713_(Blocks.f_50352_)
                || state.m_60713_(Blocks.f_50299_)
                || state.m_60713_(Blocks.f_50294_)
                || state.m_60713_(Blocks.f_50288_)
                || state.m_60713_(Blocks.f_49993_)
                || state.m_60713_(Blocks.f_50127_);
    }
}
