// Stand-in for net.minecraft.world.level.levelgen.WorldGenerationContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The vertical range generation works in: the higher of the generator's and the level's bottom. */
public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
        this.minY = Math.max(level.m_141937_(), generator.m_142062_());
        this.height = Math.min(level.m_141928_(), generator.m_6331_());
    }

    /** getMinGenY. */
    public int m_142201_() {
        return minY;
    }

    /** getGenDepth. */
    public int m_142208_() {
        return height;
    }
}
