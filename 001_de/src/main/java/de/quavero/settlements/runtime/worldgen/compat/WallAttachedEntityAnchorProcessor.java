/*
 * An entity-level structure processor that rewrites the stored attachment coordinates of paintings
 * and item frames to match their already transformed block position. processEntity reads the id
 * from the transformed NBT. For ids in WALL_ENTITY_IDS it writes a block_pos field and
 * TileX/TileY/TileZ from the same anchor, then returns a new entity info. All other entities are
 * returned as given. INSTANCE is the single shared value, and MAP_CODEC encodes no fields.
 */
package de.quavero.settlements.runtime.worldgen.compat;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Re-derives block-attached entity anchors after template geometry has been transformed.
 *
 * <p>Paintings and item frames store their attachment block in NBT. This processor rewrites those
 * stored coordinates to the entity's transformed block position, so the anchor matches where the
 * entity is placed. It queries nothing except the supplied entity template.</p>
 */
public final class WallAttachedEntityAnchorProcessor extends StructureProcessor {

    public static final WallAttachedEntityAnchorProcessor INSTANCE = new WallAttachedEntityAnchorProcessor();

    public static final MapCodec<WallAttachedEntityAnchorProcessor> MAP_CODEC = MapCodec.unit(INSTANCE);

    private static final Set<String> WALL_ENTITY_IDS = Set.of(
            "minecraft:painting",
            "minecraft:item_frame",
            "minecraft:glow_item_frame");

    private WallAttachedEntityAnchorProcessor() {}

    @Override
    public StructureTemplate.StructureEntityInfo processEntity(
            LevelReader level,
            BlockPos referencePos,
            StructureTemplate.StructureEntityInfo original,
            StructureTemplate.StructureEntityInfo transformed,
            StructurePlaceSettings settings,
            StructureTemplate template) {
        String id = Port211.getString(transformed.f_74685_, "id").orElse("");
        if (!WALL_ENTITY_IDS.contains(id)) return transformed;

        BlockPos anchor = transformed.f_74684_;
        CompoundTag nbt = transformed.f_74685_.m_6426_();
        // block_pos is written only when encoding the anchor succeeds. The three Tile integers are
        // written unconditionally, so both layouts carry the same anchor whenever encoding works.
        Port211.ifSuccess(BlockPos.f_121852_.encodeStart(NbtOps.f_128958_, anchor), encoded ->
                nbt.m_128365_("block_pos", encoded));
        nbt.m_128405_("TileX", anchor.m_123341_());
        nbt.m_128405_("TileY", anchor.m_123342_());
        nbt.m_128405_("TileZ", anchor.m_123343_());
        // The other fields are passed through from transformed and the anchor is the same
        // position, so only the tag holds new values.
        return new StructureTemplate.StructureEntityInfo(transformed.f_74683_, anchor, nbt);
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return RuntimeWorldgenRegistries.WALL_ATTACHED_ENTITY_ANCHOR.get();
    }
}
