// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;

/** The codec of one kind of structure processor. */
@FunctionalInterface
public interface StructureProcessorType<P extends StructureProcessor> {
    /** SINGLE_CODEC: a processor written as its type and fields. */
    Codec<StructureProcessor> f_74465_ = Codec.lazyInitialized(StructureProcessor::typeDispatchCodec);

    /** DIRECT_CODEC of a processor list. */
    Codec<StructureProcessorList> f_74467_ = f_74465_.listOf().fieldOf("processors")
            .xmap(StructureProcessorList::new, StructureProcessorList::m_74425_).codec();

    /** BLOCK_IGNORE. */
    StructureProcessorType<BlockIgnoreProcessor> f_74461_ = () -> BlockIgnoreProcessor.f_74042_;

    /** codec. */
    Codec<P> m_74471_();
}
