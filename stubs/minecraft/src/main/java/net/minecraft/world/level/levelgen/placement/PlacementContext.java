// Stand-in for net.minecraft.world.level.levelgen.placement.PlacementContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** What placement modifiers see: the level, the generator and the placed feature being placed. */
public class PlacementContext extends WorldGenerationContext {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;
    private final Optional<PlacedFeature> topFeature;

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
        super(generator, level);
        this.level = level;
        this.generator = generator;
        this.topFeature = topFeature;
    }

    /** getLevel. */
    public WorldGenLevel m_191831_() {
        return level;
    }

    /** topFeature. */
    public Optional<PlacedFeature> m_191832_() {
        return topFeature;
    }

    public ChunkGenerator generator() {
        return generator;
    }
}
