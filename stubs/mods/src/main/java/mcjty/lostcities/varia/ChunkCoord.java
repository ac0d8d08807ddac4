// Stand-in for mcjty.lostcities.varia.ChunkCoord (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.varia;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A chunk of a dimension. */
public record ChunkCoord(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
    public ChunkCoord {
        Objects.requireNonNull(dimension, "dimension");
    }
}
