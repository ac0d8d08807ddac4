// Stand-in for net.minecraft.world.level.BlockAndTintGetter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A block getter that also answers light (from its light engine) and face shading. */
public interface BlockAndTintGetter extends BlockGetter {
    LevelLightEngine getLightEngine();

    default LevelLightEngine m_5518_() { return getLightEngine(); }
    /**
     * Abstract in Minecraft, where the level answers it and nether-like dimensions shade
     * differently; this stub always gives these fixed face values.
     */
    default float getShade(Direction face, boolean shade) {
        if (!shade) return 1.0F;
        return switch (face) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            default -> 0.6F;
        };
    }
    default float m_7717_(Direction face, boolean shade) { return getShade(face, shade); }
    default int getBrightness(LightLayer layer, BlockPos pos) { return getLightEngine().getLayerBrightness(layer, pos); }
    default int m_45517_(LightLayer layer, BlockPos pos) { return getBrightness(layer, pos); }
    default int getRawBrightness(BlockPos pos, int skyDarken) { return getLightEngine().getRawBrightness(pos, skyDarken); }
    default int m_45524_(BlockPos pos, int skyDarken) { return getRawBrightness(pos, skyDarken); }
    default boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) >= getMaxLightLevel(); }
    default boolean m_45527_(BlockPos pos) { return canSeeSky(pos); }
}
