// Stand-in for net.minecraftforge.event.level.ChunkDataEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Posted when a chunk's NBT is read from or written to disk; listeners read or add their own data. */
public class ChunkDataEvent extends ChunkEvent {
    private final CompoundTag data;

    public ChunkDataEvent(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
        super(chunk, level);
        this.data = data;
    }

    /** The chunk's NBT. */
    public CompoundTag getData() {
        return data;
    }

    /** The chunk was read from this NBT. */
    public static class Load extends ChunkDataEvent {
        public Load(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
            super(chunk, level, data);
        }
    }

    /** The chunk is being written into this NBT. */
    public static class Save extends ChunkDataEvent {
        public Save(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
            super(chunk, level, data);
        }
    }
}
