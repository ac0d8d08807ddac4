// Stand-in for net.minecraft.client.renderer.LevelRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

/** Draws the world; here it only answers light values. */
public class LevelRenderer {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Packed light at a position: sky light in the high half, block light in the low half (each times 16). */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // The block light here is only what the level reports, while Minecraft also raises it to
        // the block's own light emission.
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, pos);
    }
}
