// Stand-in for net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Places pool elements for jigsaw structures. */
public class JigsawPlacement {
    /**
     * addPieces: a random element of the start pool, randomly rotated, centred on the chunk and
     * standing on the surface there.
     */
    public static Optional<Structure.GenerationStub> m_227238_(Structure.GenerationContext context,
            Holder<StructureTemplatePool> startPool) {
        StructureTemplatePool pool = startPool.m_203334_();
        if (pool.m_210590_() == 0) {
            return Optional.empty();
        }
        Rotation rotation = Rotation.values()[context.random().m_188503_(4)];
        StructurePoolElement element = pool.m_227363_(context.random());
        ChunkPos chunkPos = context.chunkPos();
        int x = chunkPos.m_45604_() + 8;
        int z = chunkPos.m_45605_() + 8;
        int y = context.chunkGenerator().m_223221_(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(),
                context.randomState());
        BlockPos origin = new BlockPos(x, y, z);
        BoundingBox box = element.m_214015_(context.structureTemplateManager(), origin, rotation);
        PoolElementStructurePiece piece = new PoolElementStructurePiece(context.structureTemplateManager(), element,
                origin, 0, rotation, box);
        return Optional.of(new Structure.GenerationStub(origin, builder -> builder.m_142679_(piece)));
    }
}
