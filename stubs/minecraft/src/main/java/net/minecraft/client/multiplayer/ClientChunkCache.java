// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The chunks the client holds: those within the view radius of the view centre. Moving the centre
 * or shrinking the radius drops the chunks that fall outside. Asked to load one it lacks, it answers
 * an empty chunk (air, the default biome), as the game's client does.
 */
public class ClientChunkCache extends ChunkSource {
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();
    private final Level level;
    private int viewCenterX;
    private int viewCenterZ;
    private int viewRadius;

    public ClientChunkCache(Level level, int viewDistance) {
        this.level = level;
        this.viewRadius = Math.max(2, viewDistance) + 3;
    }

    private static long key(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    private boolean inRange(int x, int z) {
        return Math.abs(x - viewCenterX) <= viewRadius && Math.abs(z - viewCenterZ) <= viewRadius;
    }

    /** Takes a chunk the server sent, if it is in range. */
    public void put(int x, int z, ChunkAccess chunk) {
        if (inRange(x, z)) {
            chunks.put(key(x, z), chunk);
        }
    }

    public void drop(int x, int z) {
        chunks.remove(key(x, z));
    }

    public int loadedCount() {
        return chunks.size();
    }

    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = chunks.get(key(x, z));
        // A new chunk is built on every miss here, whereas Minecraft's client cache hands back one
        // shared empty chunk.
        if (chunk == null && load) {
            return new LevelChunk(level, new ChunkPos(x, z), level.m_9598_().registryOrThrow(Registries.BIOME), null);
        }
        return chunk;
    }


    public void updateViewCenter(int x, int z) {
        this.viewCenterX = x;
        this.viewCenterZ = z;
        dropOutOfRange();
    }

    public void updateViewRadius(int viewDistance) {
        this.viewRadius = Math.max(2, viewDistance) + 3;
        dropOutOfRange();
    }

    private void dropOutOfRange() {
        chunks.keySet().removeIf(k -> !inRange((int) (long) k, (int) (k >> 32)));
    }
}
