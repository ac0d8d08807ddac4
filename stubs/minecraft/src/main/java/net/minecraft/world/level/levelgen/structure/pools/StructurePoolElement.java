// Stand-in for net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** One element of a template pool: something with a size that can be placed. */
public abstract class StructurePoolElement {
    /** CODEC: dispatches on the element type. */
    public static final Codec<StructurePoolElement> f_210468_ = Codec.lazyInitialized(StructurePoolElement::typeDispatchCodec);

    private volatile StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** Elements by "element_type": single (and legacy single) template elements. */
    private static Codec<StructurePoolElement> typeDispatchCodec() {
        // Only a SinglePoolElement can be written here, and any other element throws. Minecraft
        // writes every element type it has registered.
        return Codec.STRING.dispatch("element_type", element -> {
            if (element instanceof SinglePoolElement) {
                return "minecraft:single_pool_element";
            }
            throw new IllegalStateException("Pool element has no written form: " + element);
        }, type -> switch (type) {
            // In this stub the legacy names decode to a plain SinglePoolElement, and list, feature
            // and empty elements fail. Minecraft decodes these as LegacySinglePoolElement and as
            // the matching element types.
            case "minecraft:single_pool_element", "minecraft:legacy_single_pool_element", "single_pool_element",
                    "legacy_single_pool_element" -> SinglePoolElement.CODEC;
            default -> throw new IllegalArgumentException("Unknown pool element type: " + type);
        });
    }

    /** getSize. */
    public abstract Vec3i m_213577_(StructureTemplateManager templates, Rotation rotation);

    /** getBoundingBox. */
    public abstract BoundingBox m_214015_(StructureTemplateManager templates, BlockPos pos, Rotation rotation);

    /** place: the element's blocks inside the box. */
    public abstract boolean m_213695_(StructureTemplateManager templates, WorldGenLevel level,
            StructureManager structureManager, ChunkGenerator generator, BlockPos pos, BlockPos pivot,
            Rotation rotation, BoundingBox box, RandomSource random, boolean keepJigsaws);

    /** getProjection. */
    public StructureTemplatePool.Projection m_210539_() {
        return projection;
    }
}
