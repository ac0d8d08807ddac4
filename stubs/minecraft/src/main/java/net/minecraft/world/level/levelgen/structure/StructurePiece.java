// Stand-in for net.minecraft.world.level.levelgen.structure.StructurePiece (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** One part of a structure: a box, its orientation, and the blocks it places when a chunk is decorated. */
public abstract class StructurePiece {
    protected BoundingBox f_73383_;
    protected Mirror mirror = Mirror.NONE;
    protected Rotation rotation = Rotation.NONE;
    protected int f_73385_;

    protected StructurePiece(int genDepth, BoundingBox boundingBox) {
        this.f_73385_ = genDepth;
        this.f_73383_ = boundingBox;
    }

    /** postProcess: places the part of the piece that lies inside the chunk box. */
    public abstract void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);

    /** getBoundingBox. */
    public BoundingBox m_73547_() {
        return f_73383_;
    }

    /** getRotation. */
    public Rotation m_6830_() {
        return rotation;
    }

    /** getMirror. */
    public Mirror m_163587_() {
        return mirror;
    }

    /** move. */
    public void m_6324_(int x, int y, int z) {
        f_73383_ = f_73383_.m_71045_(x, y, z);
    }
}
