// Stand-in for net.minecraft.client.multiplayer.ClientLevel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.multiplayer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;

/** The level as the client holds it: the chunks in its cache and the sections marked for redrawing. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;
    private final Set<Long> dirtySections = new LinkedHashSet<>();

    public ClientLevel(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            Holder<DimensionType> dimensionType, int viewDistance) {
        super(levelData, dimension, registryAccess, dimensionType, true);
        this.chunkSource = new ClientChunkCache(this, viewDistance);
    }

    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    public ClientChunkCache getChunkSource() {
        return m_7726_();
    }

    /** Marks the section and its neighbours (one in each direction) for redrawing. */
    public void m_104793_(int sectionX, int sectionY, int sectionZ) {
        // This stub only keeps the marks in a set; Minecraft passes them to the level renderer,
        // which rebuilds those sections.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    dirtySections.add(sectionKey(sectionX + dx, sectionY + dy, sectionZ + dz));
                }
            }
        }
    }

    public boolean isSectionDirty(int sectionX, int sectionY, int sectionZ) {
        return dirtySections.contains(sectionKey(sectionX, sectionY, sectionZ));
    }

    public Set<Long> dirtySections() {
        return Collections.unmodifiableSet(dirtySections);
    }

    private static long sectionKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
}
