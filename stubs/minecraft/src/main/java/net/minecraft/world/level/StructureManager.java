// Stand-in for net.minecraft.world.level.StructureManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Structure starts and references as the chunks of a level (or of a generation region) hold them. */
public class StructureManager {
    private final LevelAccessor level;
    private final boolean generateStructures;
    private final StructureCheck structureCheck;

    public StructureManager(LevelAccessor level, boolean generateStructures, StructureCheck structureCheck) {
        this.level = level;
        this.generateStructures = generateStructures;
        this.structureCheck = structureCheck;
    }

    /**
     * A manager built this way always generates structures. The game's constructors take the world
     * options and read the flag from them instead of taking a boolean or assuming true.
     */
    public StructureManager(LevelAccessor level, StructureCheck structureCheck) {
        this(level, true, structureCheck);
    }

    /** The same manager reading through a generation region. */
    public StructureManager forWorldGenRegion(WorldGenRegion region) {
        LevelAccessor regionLevel = (LevelAccessor) (Object) region;
        if (((ServerLevelAccessor) regionLevel).getLevel() != level) {
            throw new IllegalStateException("Using invalid structure manager (source level: " + ((ServerLevelAccessor) regionLevel).getLevel() + ", region: " + region);
        }
        return new StructureManager(regionLevel, generateStructures, structureCheck);
    }
    public StructureManager m_220468_(WorldGenRegion region) { return forWorldGenRegion(region); }

    /** The valid starts of structures passing the filter that reach into the chunk. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> filter) {
        ChunkAccess chunk = level.getChunk(pos.x, pos.z, ChunkStatus.f_62316_, true);
        // The list returned here can be changed by the caller; the game builds and returns an
        // immutable list.
        List<StructureStart> out = new ArrayList<>();
        chunk.m_62769_().forEach((structure, refs) -> {
            if (filter.test(structure)) fillStartsForStructure(structure, refs, out::add);
        });
        return out;
    }
    public List<StructureStart> m_220477_(ChunkPos pos, Predicate<Structure> filter) { return startsForStructure(pos, filter); }

    public List<StructureStart> startsForStructure(SectionPos pos, Structure structure) {
        LongSet refs = level.getChunk(pos.x(), pos.z(), ChunkStatus.f_62316_, true).m_213649_(structure);
        List<StructureStart> out = new ArrayList<>();
        fillStartsForStructure(structure, refs, out::add);
        return out;
    }
    public List<StructureStart> m_220504_(SectionPos pos, Structure structure) { return startsForStructure(pos, structure); }

    public void fillStartsForStructure(Structure structure, LongSet refs, java.util.function.Consumer<StructureStart> sink) {
        for (long packed : refs) {
            SectionPos section = SectionPos.of(new ChunkPos(packed), level.getMinSection());
            StructureStart start = getStartForStructure(section, structure, level.getChunk(section.x(), section.z(), ChunkStatus.f_62315_, true));
            if (start != null && start.m_73603_()) sink.accept(start);
        }
    }
    public void m_220480_(Structure structure, LongSet refs, java.util.function.Consumer<StructureStart> sink) { fillStartsForStructure(structure, refs, sink); }

    public StructureStart getStartForStructure(SectionPos pos, Structure structure, ChunkAccess chunk) {
        return chunk.m_213652_(structure);
    }
    public StructureStart m_220512_(SectionPos pos, Structure structure, ChunkAccess chunk) { return getStartForStructure(pos, structure, chunk); }

    public void setStartForStructure(SectionPos pos, Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.m_213792_(structure, start);
    }
    public void m_220516_(SectionPos pos, Structure structure, StructureStart start, ChunkAccess chunk) { setStartForStructure(pos, structure, start, chunk); }

    public void addReferenceForStructure(SectionPos pos, Structure structure, long reference, ChunkAccess chunk) {
        chunk.m_213843_(structure, reference);
    }
    public void m_220507_(SectionPos pos, Structure structure, long reference, ChunkAccess chunk) { addReferenceForStructure(pos, structure, reference, chunk); }

    public boolean shouldGenerateStructures() { return generateStructures; }
    public boolean m_220532_() { return shouldGenerateStructures(); }

    /** Whether any piece of the start contains the position. */
    public boolean structureHasPieceAt(BlockPos pos, StructureStart start) {
        for (StructurePiece piece : start.m_73602_()) {
            if (piece.m_73547_().m_71051_(pos)) return true;
        }
        return false;
    }
    public boolean m_220497_(BlockPos pos, StructureStart start) { return structureHasPieceAt(pos, start); }

    /** A valid start of the structure whose bounds contain the position, or the invalid start. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : startsForStructure(SectionPos.of(pos), structure)) {
            if (start.m_73601_().m_71051_(pos)) return start;
        }
        return StructureStart.f_73561_;
    }
    public StructureStart m_220488_(BlockPos pos, Structure structure) { return getStructureAt(pos, structure); }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        for (StructureStart start : startsForStructure(SectionPos.of(pos), structure)) {
            if (structureHasPieceAt(pos, start)) return start;
        }
        return StructureStart.f_73561_;
    }
    public StructureStart m_220494_(BlockPos pos, Structure structure) { return getStructureWithPieceAt(pos, structure); }

    public boolean hasAnyStructureAt(BlockPos pos) {
        SectionPos section = SectionPos.of(pos);
        return !level.getChunk(section.x(), section.z(), ChunkStatus.f_62316_, true).m_62769_().isEmpty();
    }
    public boolean m_220486_(BlockPos pos) { return hasAnyStructureAt(pos); }

    public StructureCheckResult checkStructurePresence(ChunkPos pos, Structure structure, boolean skipKnownStructures) {
        return structureCheck.checkStart(pos, structure, skipKnownStructures);
    }
    public StructureCheckResult m_220473_(ChunkPos pos, Structure structure, boolean skipKnownStructures) {
        return checkStructurePresence(pos, structure, skipKnownStructures);
    }
}
