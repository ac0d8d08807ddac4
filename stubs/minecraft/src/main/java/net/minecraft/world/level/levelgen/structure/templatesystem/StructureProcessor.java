// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;

/** Changes or drops the blocks and entities of a template as it is placed. */
public abstract class StructureProcessor {
    /** The processor types by the ids they are registered under; block_ignore is always there. */
    static Codec<StructureProcessor> typeDispatchCodec() {
        Registry<StructureProcessorType<?>> types = BuiltInRegistries.STRUCTURE_PROCESSOR;
        ResourceLocation blockIgnore = ResourceLocation.withDefaultNamespace("block_ignore");
        // This stub registers block_ignore itself when it is missing. Minecraft's built-in
        // processor registry already holds it.
        if (!types.containsKey(blockIgnore)) {
            Registry.register(types, blockIgnore, StructureProcessorType.f_74461_);
        }
        Codec<StructureProcessorType<?>> typeCodec = ResourceLocation.f_135803_.comapFlatMap(
                id -> types.containsKey(id) ? DataResult.success(types.m_7745_(id))
                        : DataResult.error(() -> "Unknown structure processor type: " + id),
                types::m_7981_);
        return typeCodec.dispatch("processor_type", StructureProcessor::m_6953_, StructureProcessorType::m_74471_);
    }

    /** processBlock: the block to place instead of the transformed one, or null to drop it. */
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo placed,
            StructurePlaceSettings settings) {
        return placed;
    }

    /** process with the template at hand; by default the same as processBlock. */
    public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo placed,
            StructurePlaceSettings settings, StructureTemplate template) {
        return m_7382_(level, offset, pos, original, placed, settings);
    }

    /** processEntity: the entity to add instead of the transformed one, or null to drop it. */
    public StructureTemplate.StructureEntityInfo processEntity(LevelReader level, BlockPos offset,
            StructureTemplate.StructureEntityInfo original, StructureTemplate.StructureEntityInfo transformed,
            StructurePlaceSettings settings, StructureTemplate template) {
        return transformed;
    }

    /** finalizeProcessing: a last look at all placed blocks, paired by index with the template's. */
    public List<StructureTemplate.StructureBlockInfo> m_276976_(ServerLevelAccessor level, BlockPos offset,
            BlockPos pos, List<StructureTemplate.StructureBlockInfo> originalBlocks,
            List<StructureTemplate.StructureBlockInfo> processedBlocks, StructurePlaceSettings settings) {
        return processedBlocks;
    }

    /** getType. */
    protected abstract StructureProcessorType<?> m_6953_();
}
