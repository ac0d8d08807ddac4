// Stand-in for me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection (outside code that cannot be had here); members as the pack calls them.
package me.jellysquid.mods.sodium.client.world.cloned;

import java.util.Objects;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** A copy of one chunk section taken for meshing off the main thread. */
public class ClonedChunkSection {
    private final Level level;
    private final LevelChunk chunk;
    private final LevelChunkSection section;
    private final SectionPos position;

    /**
     * This stub holds the live level, chunk and section, while Sodium's clone copies the section's
     * blocks, biomes and light.
     */
    public ClonedChunkSection(Level level, LevelChunk chunk, LevelChunkSection section, SectionPos position) {
        this.level = Objects.requireNonNull(level, "level");
        this.chunk = chunk;
        this.section = section;
        this.position = Objects.requireNonNull(position, "position");
    }

    public SectionPos getPosition() {
        return position;
    }

    public Level getLevel() {
        return level;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public LevelChunkSection getSection() {
        return section;
    }
}
