// Stand-in for net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** One template, by id or held directly, placed with a processor list. */
public class SinglePoolElement extends StructurePoolElement {
    /** The processor list named minecraft:empty: no processors. */
    private static final StructureProcessorList EMPTY_PROCESSORS = new StructureProcessorList(java.util.List.of());

    /** {"location": template id, "processors": list id or {"processors": [...]}, "projection": name}. */
    static final Codec<SinglePoolElement> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.f_135803_.fieldOf("location").forGetter(element -> element.f_210411_.left().orElseThrow()),
            Codec.either(StructureTemplatePool.reference(Registries.f_257011_, EMPTY_PROCESSORS), StructureProcessorType.f_74467_)
                    .xmap(either -> either.map(holder -> holder, Holder::direct), Either::left)
                    .fieldOf("processors").forGetter(element -> element.f_210412_),
            Codec.STRING.xmap(name -> "terrain_matching".equals(name) ? StructureTemplatePool.Projection.TERRAIN_MATCHING
                    : StructureTemplatePool.Projection.RIGID, StructureTemplatePool.Projection::getName)
                    .fieldOf("projection").forGetter(StructurePoolElement::m_210539_))
            .apply(instance, (location, processors, projection) -> new SinglePoolElement(Either.left(location),
                    processors, projection)));

    public final Either<ResourceLocation, StructureTemplate> f_210411_;
    public final Holder<StructureProcessorList> f_210412_;

    protected SinglePoolElement(Either<ResourceLocation, StructureTemplate> template,
            Holder<StructureProcessorList> processors, StructureTemplatePool.Projection projection) {
        super(projection);
        this.f_210411_ = template;
        this.f_210412_ = processors;
    }

    /** getTemplate. */
    private StructureTemplate template(StructureTemplateManager templates) {
        return f_210411_.map(templates::m_230359_, template -> template);
    }

    @Override
    public Vec3i m_213577_(StructureTemplateManager templates, Rotation rotation) {
        Vec3i size = template(templates).m_163801_();
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? new Vec3i(size.m_123343_(), size.m_123342_(), size.m_123341_()) : size;
    }

    @Override
    public BoundingBox m_214015_(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        return template(templates).m_74633_(new StructurePlaceSettings().m_74379_(rotation), pos);
    }

    @Override
    public boolean m_213695_(StructureTemplateManager templates, WorldGenLevel level,
            StructureManager structureManager, ChunkGenerator generator, BlockPos pos, BlockPos pivot,
            Rotation rotation, BoundingBox box, RandomSource random, boolean keepJigsaws) {
        // keepJigsaws is ignored in this stub, and only the processors of the list are added.
        // Minecraft's element also drops structure blocks, finalizes entities, adds its
        // projection's processors, and replaces jigsaw blocks when keepJigsaws is false.
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74381_(box).m_74379_(rotation)
                .m_74402_(true).m_74392_(false);
        if (f_210412_ != null) {
            f_210412_.m_203334_().m_74425_().forEach(settings::m_74383_);
        }
        return template(templates).m_230328_(level, pos, pivot, settings, random, 18);
    }

    @Override
    public String toString() {
        return "Single[" + f_210411_ + "]";
    }
}
