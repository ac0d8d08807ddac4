// Stand-in for net.minecraft.world.level.levelgen.structure.StructureCheck (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;

/** Remembers, per chunk, which structures start there, so a search can skip loading chunks. */
public class StructureCheck {
    private Long2ObjectMap<Object2IntMap<Structure>> loadedChunks = new Long2ObjectOpenHashMap<>();
    private Map<Structure, Long2BooleanMap> featureChecks = new HashMap<>();

    /** checkStart: what is known about a start of the structure in the chunk. */
    public StructureCheckResult checkStart(ChunkPos pos, Structure structure, boolean skipKnownStructures) {
        Object2IntMap<Structure> starts = loadedChunks.get(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_));
        if (starts == null) {
            // A chunk with nothing recorded always gives CHUNK_LOAD_NEEDED here, unlike Minecraft,
            // which first tries the chunk's saved data and a biome check before asking for a load.
            return StructureCheckResult.CHUNK_LOAD_NEEDED;
        }
        if (!starts.containsKey(structure)) {
            return StructureCheckResult.START_NOT_PRESENT;
        }
        return skipKnownStructures && starts.getInt(structure) > 0
                ? StructureCheckResult.START_NOT_PRESENT : StructureCheckResult.START_PRESENT;
    }

    /** onStructureLoad: records the starts of a loaded chunk with their reference counts. */
    public void m_197282_(ChunkPos pos, Map<Structure, StructureStart> starts) {
        Object2IntMap<Structure> counts = new Object2IntOpenHashMap<>();
        starts.forEach((structure, start) -> {
            if (start.m_73603_()) {
                counts.put(structure, start.m_73609_());
            }
        });
        loadedChunks.put(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_), counts);
        featureChecks.values().forEach(map -> map.remove(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_)));
    }
}
