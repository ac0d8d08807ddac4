// Stand-in for net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A piece that places one pool element at a position with a rotation. */
public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement f_72598_;
    protected BlockPos f_72599_;
    private final int groundLevelDelta;
    private final StructureTemplateManager structureTemplateManager;

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos position,
            int groundLevelDelta, Rotation rotation, BoundingBox box) {
        // Minecraft also passes the jigsaw piece type to the StructurePiece constructor; this stub
        // passes only depth 0 and the box.
        super(0, box);
        this.structureTemplateManager = templates;
        this.f_72598_ = element;
        this.f_72599_ = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        f_72598_.m_213695_(structureTemplateManager, level, structureManager, generator, f_72599_, pivot, rotation,
                chunkBox, random, false);
    }

    @Override
    public void m_6324_(int x, int y, int z) {
        super.m_6324_(x, y, z);
        f_72599_ = f_72599_.m_7918_(x, y, z);
    }
}
