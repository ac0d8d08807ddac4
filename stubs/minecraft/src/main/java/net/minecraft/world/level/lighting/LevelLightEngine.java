// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Light without sideways spreading: sky light is 15 above the highest light-blocking block of the column and comes
 * straight down below it, one level less through each block that lets some light through (leaves, water), none
 * through a solid one; block light is the emission of the block itself. Real light spreading is engine work not
 * done here.
 */
public class LevelLightEngine {
    private final BlockGetter level;
    private final boolean hasSkyLight;
    private final boolean hasBlockLight;
    private final SkyHeight skyHeight;

    /** The highest y that blocks sky light in a column (exclusive top), as the level's heightmap knows it. */
    @FunctionalInterface
    public interface SkyHeight {
        int top(int x, int z);
    }

    /**
     * This stub's constructor takes a BlockGetter and a SkyHeight callback rather than Minecraft's
     * chunk source, and brightness is worked out on every call with nothing stored.
     */
    public LevelLightEngine(BlockGetter level, boolean hasBlockLight, boolean hasSkyLight, SkyHeight skyHeight) {
        this.level = level;
        this.hasBlockLight = hasBlockLight;
        this.hasSkyLight = hasSkyLight;
        this.skyHeight = skyHeight;
    }

    public int getLayerBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            if (!hasSkyLight) return 0;
            int light = 15;
            BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
            for (int y = skyHeight.top(pos.getX(), pos.getZ()) - 1; y >= pos.getY() && light > 0; y--) {
                above.set(pos.getX(), y, pos.getZ());
                BlockState state = level.getBlockState(above);
                light -= state.isSolidRender(level, above) ? 15 : state.propagatesSkylightDown(level, above) ? 0 : 1;
            }
            return Math.max(0, light);
        }
        return hasBlockLight && level != null ? level.getLightEmission(pos) : 0;
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getLayerBrightness(LightLayer.SKY, pos) - skyDarken, getLayerBrightness(LightLayer.BLOCK, pos));
    }
    public int m_75831_(BlockPos pos, int skyDarken) { return getRawBrightness(pos, skyDarken); }

    /**
     * Always false in this stub, because no light updates are ever queued, while Minecraft reports
     * whether light updates are still pending.
     */
    public boolean hasLightWork() { return false; }
    public boolean m_75808_() { return hasLightWork(); }

    /** Heightmap type sky light uses. */
    public static Heightmap.Types skyHeightmap() { return Heightmap.Types.MOTION_BLOCKING; }
}
