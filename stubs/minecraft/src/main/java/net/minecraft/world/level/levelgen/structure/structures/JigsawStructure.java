// Stand-in for net.minecraft.world.level.levelgen.structure.structures.JigsawStructure (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * A structure assembled from template pools: a start element from the start pool at the chunk,
 * on the surface. The stand-in places the start element only; jigsaw connections are not followed.
 */
public final class JigsawStructure extends Structure {
    private final Holder<StructureTemplatePool> f_227605_;
    private final int maxDepth;

    public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int maxDepth) {
        super(settings);
        this.f_227605_ = startPool;
        this.maxDepth = maxDepth;
    }

    public int maxDepth() {
        return maxDepth;
    }

    @Override
    public StructureType<?> m_213658_() {
        return () -> Codec.unit(this);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        return JigsawPlacement.m_227238_(context, f_227605_);
    }
}
