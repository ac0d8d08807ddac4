// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;

/** Drops the template blocks of the listed kinds. */
public class BlockIgnoreProcessor extends StructureProcessor {
    /**
     * This codec reads no fields and yields a processor that drops nothing. Minecraft's codec
     * reads the blocks to drop from a "blocks" list.
     */
    public static final Codec<BlockIgnoreProcessor> f_74042_ = Codec.unit(() -> new BlockIgnoreProcessor(List.of()));

    private final List<Block> toIgnore;

    public BlockIgnoreProcessor(List<Block> toIgnore) {
        this.toIgnore = List.copyOf(toIgnore);
    }

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo placed,
            StructurePlaceSettings settings) {
        return toIgnore.contains(placed.f_74676_().m_60734_()) ? null : placed;
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return StructureProcessorType.f_74461_;
    }
}
