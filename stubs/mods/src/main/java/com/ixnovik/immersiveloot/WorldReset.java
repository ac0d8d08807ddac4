// Stand-in for com.ixnovik.immersiveloot.WorldReset (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * World reset of loot containers: when a chunk loads, its containers whose reset is due (see
 * {@link LootReset}) get back the loot table recorded under {@link LootReset#TABLE} when they
 * were first looted. Each chunk object is checked once.
 */
public final class WorldReset {
    private static final Set<LevelChunk> CHECKED = Collections.newSetFromMap(new WeakHashMap<>());

    private WorldReset() {}

    /** Returns the number of containers reset. */
    public static int chunkLoaded(ServerLevel level, LevelChunk chunk) {
        synchronized (CHECKED) {
            if (!CHECKED.add(chunk)) return 0;
        }
        int reset = 0;
        for (BlockEntity entity : chunk.m_62954_().values()) {
            if (!(entity instanceof RandomizableContainerBlockEntity container)) continue;
            CompoundTag data = entity.m_187482_();
            if (!data.m_128441_(LootReset.TABLE)
                    || !LootReset.resetAt(level, entity.m_58899_(), entity.m_58900_(), data)) continue;
            ResourceLocation table = ResourceLocation.m_135820_(data.m_128461_(LootReset.TABLE));
            if (table == null) continue;
            container.m_59626_(table, level.m_7328_() ^ entity.m_58899_().m_121878_());
            container.setChanged();
            reset++;
        }
        return reset;
    }
}
