// Stand-in for me.jellysquid.mods.sodium.client.world.biome.BiomeSlice (outside code that cannot be had here); members as the pack calls them.
package me.jellysquid.mods.sodium.client.world.biome;

import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** Biomes of the sections a world slice copied, read by block position. */
public class BiomeSlice {
    private final Map<Long, ClonedChunkSection> sections = new HashMap<>();

    /** Takes the sections of a render context. */
    public void update(ChunkRenderContext context) {
        sections.clear();
        for (ClonedChunkSection section : context.getSections()) {
            sections.put(key(section.getPosition().m_123170_(), section.getPosition().m_123206_(),
                    section.getPosition().m_123222_()), section);
        }
    }

    public void reset() {
        sections.clear();
    }

    /** The biome at a block of a copied section; null outside the copied sections. */
    public Holder<Biome> getBiome(int x, int y, int z) {
        ClonedChunkSection section = sections.get(key(x >> 4, y >> 4, z >> 4));
        // The biome is read from the live level in this stub, not from biome data copied with the
        // section as in Sodium.
        return section == null ? null : section.getLevel().m_204166_(new BlockPos(x, y, z));
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) << 22 | ((long) z & 0x3FFFFFL);
    }
}
