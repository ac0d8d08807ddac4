// Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A generated structure: its pieces around the chunk it started in, and how many chunks refer to it. */
public final class StructureStart {
    /** INVALID_START. */
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private int references;
    private volatile BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    /** isValid: has pieces. */
    public boolean m_73603_() {
        return !pieces.isEmpty();
    }

    /** getBoundingBox: the box around all pieces. */
    public BoundingBox m_73601_() {
        BoundingBox box = cachedBoundingBox;
        if (box == null) {
            List<BoundingBox> boxes = new ArrayList<>();
            for (StructurePiece piece : pieces) {
                boxes.add(piece.m_73547_());
            }
            box = BoundingBox.m_162388_(boxes).orElseThrow(() -> new IllegalStateException("Unable to get bounds"));
            cachedBoundingBox = box;
        }
        return box;
    }

    /** getPieces. */
    public List<StructurePiece> m_73602_() {
        return pieces;
    }

    /** getChunkPos. */
    public ChunkPos m_163625_() {
        return chunkPos;
    }

    /** getStructure. */
    public Structure m_226861_() {
        return structure;
    }

    /** getReferences / addReference. */
    public int m_73609_() {
        return references;
    }

    /** placeInChunk: every piece places its part inside the chunk box. */
    public void m_226850_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
        if (pieces.isEmpty()) {
            return;
        }
        BoundingBox first = pieces.get(0).m_73547_();
        BlockPos pivot = first.m_162394_();
        BlockPos bottom = new BlockPos(pivot.m_123341_(), first.m_162396_(), pivot.m_123343_());
        // Only the pieces are placed here; unlike Minecraft, the structure's afterPlace step is
        // not run once they are done.
        for (StructurePiece piece : pieces) {
            if (piece.m_73547_().m_71049_(chunkBox)) {
                piece.m_213694_(level, structureManager, generator, random, chunkBox, chunkPos, bottom);
            }
        }
    }
}
