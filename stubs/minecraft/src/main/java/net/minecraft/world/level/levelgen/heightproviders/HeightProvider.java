// Stand-in for net.minecraft.world.level.levelgen.heightproviders.HeightProvider (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** Draws a y within the range generation works in. */
public abstract class HeightProvider {
    /** sample. */
    public abstract int m_213859_(RandomSource random, WorldGenerationContext context);

    /** Clamps a y to the context's range. */
    protected static int clamp(int y, WorldGenerationContext context) {
        // Minecraft's height providers have no such clamp and use resolved anchors as they are.
        return Math.max(context.m_142201_(), Math.min(context.m_142201_() + context.m_142208_() - 1, y));
    }
}
