/*
 * Declares the city road surface set (asphalt and sidewalk full blocks, slabs, stairs, worn
 * variants, two shaped damage blocks and two road markings) plus a block item for each, all as
 * static fields filled in when the class initializes. Every block is registered through
 * RuntimeBlocks.BLOCKS.registerBlock by one of five small factory helpers. All blocks except the
 * markings take their properties from surfaceProperties, so they share sound type and push
 * reaction. Each item reuses its block's name.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.RegistryObject;

public final class CityRoadBlocksV2 {
    /**
     * Five boxes passed to Block.m_49796_: a base from y 0 to 3, then walls along z 0–3, z 13–16,
     * x 0–3 and x 12–16 rising from y 3 to 16. By these coordinates no box covers x 3–12, z 3–13
     * above y 3.
     */
    private static final VoxelShape POTHOLE_SHAPE = Shapes.m_83124_(
            Block.m_49796_(0.0, 0.0, 0.0, 16.0, 3.0, 16.0),
            Block.m_49796_(0.0, 3.0, 0.0, 16.0, 16.0, 3.0),
            Block.m_49796_(0.0, 3.0, 13.0, 16.0, 16.0, 16.0),
            Block.m_49796_(0.0, 3.0, 3.0, 3.0, 16.0, 13.0),
            Block.m_49796_(12.0, 3.0, 3.0, 16.0, 16.0, 13.0));
    /**
     * Full-height boxes cover z 0–7 across the whole width and x 0–9 for the rest. The x 9–16, z
     * 7–16 corner only reaches y 3, apart from one box at x 9–13, z 7–11 that reaches y 7.
     */
    private static final VoxelShape BROKEN_SIDEWALK_SHAPE = Shapes.m_83124_(
            Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 7.0),
            Block.m_49796_(0.0, 0.0, 7.0, 9.0, 16.0, 16.0),
            Block.m_49796_(9.0, 0.0, 7.0, 16.0, 3.0, 16.0),
            Block.m_49796_(9.0, 0.0, 7.0, 13.0, 7.0, 11.0));
    /**
     * A height of 0.04 against the 16 used by the full-height boxes above makes this a thin sheet
     * at the bottom of the cell.
     */
    private static final VoxelShape MARKING_SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 0.04, 16.0);

    public static final RegistryObject<Block> CITY_ASPHALT_V2 = fullBlock("city_asphalt_v2", MapColor.f_283927_, 2.0f, 6.0f);
    public static final RegistryObject<SlabBlock> CITY_ASPHALT_SLAB_V2 = slab("city_asphalt_slab_v2", MapColor.f_283927_, 2.0f, 6.0f);
    /**
     * Java runs these static initializers top to bottom, and the stairs fields read
     * CITY_ASPHALT_V2 and CITY_SIDEWALK_V2, so each base block must be declared above its stairs
     * or the helper would receive null.
     */
    public static final RegistryObject<StairBlock> CITY_ASPHALT_STAIRS_V2 = stairs("city_asphalt_stairs_v2", CITY_ASPHALT_V2, MapColor.f_283927_, 2.0f, 6.0f);
    public static final RegistryObject<Block> CITY_ASPHALT_CRACKED_V2 = fullBlock("city_asphalt_cracked_v2", MapColor.f_283927_, 1.9f, 5.5f);
    public static final RegistryObject<Block> CITY_ASPHALT_PATCH_V2 = fullBlock("city_asphalt_patch_v2", MapColor.f_283927_, 2.0f, 6.0f);
    public static final RegistryObject<StaticDecorBlock> CITY_ASPHALT_POTHOLE_V2 = damage("city_asphalt_pothole_v2", MapColor.f_283927_, 1.8f, POTHOLE_SHAPE);

    public static final RegistryObject<Block> CITY_SIDEWALK_V2 = fullBlock("city_sidewalk_v2", MapColor.f_283947_, 1.8f, 5.0f);
    public static final RegistryObject<SlabBlock> CITY_SIDEWALK_SLAB_V2 = slab("city_sidewalk_slab_v2", MapColor.f_283947_, 1.8f, 5.0f);
    public static final RegistryObject<StairBlock> CITY_SIDEWALK_STAIRS_V2 = stairs("city_sidewalk_stairs_v2", CITY_SIDEWALK_V2, MapColor.f_283947_, 1.8f, 5.0f);
    public static final RegistryObject<Block> CITY_SIDEWALK_CRACKED_V2 = fullBlock("city_sidewalk_cracked_v2", MapColor.f_283947_, 1.7f, 4.8f);
    public static final RegistryObject<StaticDecorBlock> CITY_SIDEWALK_BROKEN_V2 = damage("city_sidewalk_broken_v2", MapColor.f_283947_, 1.6f, BROKEN_SIDEWALK_SHAPE);

    public static final RegistryObject<StaticDecorBlock> CITY_MARKING_FADED_WHITE_V2 = marking("city_marking_faded_white_v2", MapColor.f_283811_);
    public static final RegistryObject<StaticDecorBlock> CITY_MARKING_FADED_YELLOW_V2 = marking("city_marking_faded_yellow_v2", MapColor.f_283832_);

    /**
     * Item fields come after all block fields for the same reason: each passes a block
     * RegistryObject that must already be assigned when this line runs.
     */
    public static final RegistryObject<BlockItem> CITY_ASPHALT_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_v2", CITY_ASPHALT_V2);
    public static final RegistryObject<BlockItem> CITY_ASPHALT_SLAB_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_slab_v2", CITY_ASPHALT_SLAB_V2);
    public static final RegistryObject<BlockItem> CITY_ASPHALT_STAIRS_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_stairs_v2", CITY_ASPHALT_STAIRS_V2);
    public static final RegistryObject<BlockItem> CITY_ASPHALT_CRACKED_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_cracked_v2", CITY_ASPHALT_CRACKED_V2);
    public static final RegistryObject<BlockItem> CITY_ASPHALT_PATCH_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_patch_v2", CITY_ASPHALT_PATCH_V2);
    public static final RegistryObject<BlockItem> CITY_ASPHALT_POTHOLE_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_pothole_v2", CITY_ASPHALT_POTHOLE_V2);
    public static final RegistryObject<BlockItem> CITY_SIDEWALK_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_v2", CITY_SIDEWALK_V2);
    public static final RegistryObject<BlockItem> CITY_SIDEWALK_SLAB_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_slab_v2", CITY_SIDEWALK_SLAB_V2);
    public static final RegistryObject<BlockItem> CITY_SIDEWALK_STAIRS_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_stairs_v2", CITY_SIDEWALK_STAIRS_V2);
    public static final RegistryObject<BlockItem> CITY_SIDEWALK_CRACKED_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_cracked_v2", CITY_SIDEWALK_CRACKED_V2);
    public static final RegistryObject<BlockItem> CITY_SIDEWALK_BROKEN_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_broken_v2", CITY_SIDEWALK_BROKEN_V2);
    public static final RegistryObject<BlockItem> CITY_MARKING_FADED_WHITE_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_marking_faded_white_v2", CITY_MARKING_FADED_WHITE_V2);
    public static final RegistryObject<BlockItem> CITY_MARKING_FADED_YELLOW_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_marking_faded_yellow_v2", CITY_MARKING_FADED_YELLOW_V2);

    private CityRoadBlocksV2() {
    }

    // Calling this loads the class, which registers all entries above.
    public static void bootstrap() {
    }

    private static RegistryObject<Block> fullBlock(String name, MapColor mapColor, float hardness, float resistance) {
        return RuntimeBlocks.BLOCKS.registerBlock(name, Block::new, surfaceProperties(mapColor, hardness, resistance));
    }

    private static RegistryObject<SlabBlock> slab(String name, MapColor mapColor, float hardness, float resistance) {
        return RuntimeBlocks.BLOCKS.registerBlock(name, SlabBlock::new, surfaceProperties(mapColor, hardness, resistance));
    }

    private static RegistryObject<StairBlock> stairs(
            String name,
            RegistryObject<? extends Block> baseBlock,
            MapColor mapColor,
            float hardness,
            float resistance) {
        // baseBlock.get() runs inside the factory lambda, not when stairs() is called, so the base
        // only has to be resolvable once the factory is invoked. The result of m_49966_() on it
        // becomes the first StairBlock constructor argument.
        return RuntimeBlocks.BLOCKS.registerBlock(
                name,
                // Anonymous subclass gives access to the StairBlock constructor.
                properties -> new StairBlock(baseBlock.get().m_49966_(), properties) {
                },
                surfaceProperties(mapColor, hardness, resistance));
    }

    /**
     * Resistance is derived here, not passed in: max(4.0, hardness × 2.5). The pothole at 1.8 gets
     * 4.5, and the broken sidewalk at 1.6 gets max(4.0, 4.0) = 4.0. m_60955_() is applied on top
     * of the shared surface properties, and true is the third StaticDecorBlock argument.
     */
    private static RegistryObject<StaticDecorBlock> damage(String name, MapColor mapColor, float hardness, VoxelShape shape) {
        return RuntimeBlocks.BLOCKS.registerBlock(
                name,
                properties -> new StaticDecorBlock(properties, shape, true),
                surfaceProperties(mapColor, hardness, Math.max(4.0f, hardness * 2.5f)).m_60955_());
    }

    /**
     * Markings skip surfaceProperties and use a fixed hardness of 0.15 and resistance of 1.0, with
     * PushReaction.DESTROY instead of NORMAL, and they add m_60910_() and m_60955_(). Every
     * marking shares MARKING_SHAPE and passes false to StaticDecorBlock.
     */
    private static RegistryObject<StaticDecorBlock> marking(String name, MapColor mapColor) {
        return RuntimeBlocks.BLOCKS.registerBlock(
                name,
                properties -> new StaticDecorBlock(properties, MARKING_SHAPE, false),
                BlockBehaviour.Properties.m_284310_()
                        .m_284180_(mapColor)
                        .m_60918_(SoundType.f_56742_)
                        .m_60913_(0.15f, 1.0f)
                        .m_278166_(PushReaction.DESTROY)
                        .m_60910_()
                        .m_60955_());
    }

    /**
     * Sound type and PushReaction.NORMAL are fixed here, so changing them changes every asphalt
     * and sidewalk block, including slabs, stairs and damage blocks, at once.
     */
    private static BlockBehaviour.Properties surfaceProperties(MapColor mapColor, float hardness, float resistance) {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(mapColor)
                .m_60918_(SoundType.f_56742_)
                .m_60913_(hardness, resistance)
                .m_278166_(PushReaction.NORMAL);
    }
}
