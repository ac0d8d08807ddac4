// Stand-in for net.minecraft.world.level.block.Blocks (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The vanilla blocks the pack uses, registered in BuiltInRegistries.BLOCK under their ids. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(props().replaceable().noCollission().noLootTable().air()) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.empty(); } @Override public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; } });
    public static final Block VOID_AIR = register("void_air", new Block(props().replaceable().noCollission().noLootTable().air()) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.empty(); } @Override public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; } });
    public static final Block CAVE_AIR = register("cave_air", new Block(props().replaceable().noCollission().noLootTable().air()) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.empty(); } @Override public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; } });
    public static final Block STONE = register("stone", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block GRANITE = register("granite", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block POLISHED_GRANITE = register("polished_granite", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block DIORITE = register("diorite", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block POLISHED_DIORITE = register("polished_diorite", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block ANDESITE = register("andesite", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block GRASS_BLOCK = register("grass_block", new SnowyBlock(props().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new SnowyBlock(props().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * Bedrock gets stone's breakable properties in this stub (1.5 hardness, 6.0 resistance,
     * correct tool needed). In the game, bedrock cannot be broken and has no loot table.
     */
    public static final Block BEDROCK = register("bedrock", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, props().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, props().mapColor(MapColor.FIRE).replaceable().noCollission().randomTicks().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block SAND = register("sand", new FallingBlock(props().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block RED_SAND = register("red_sand", new FallingBlock(props().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    /**
     * Gravel reuses sand's properties and sound in this stub. The game gives gravel its own gravel
     * sound and 0.6 hardness.
     */
    public static final Block GRAVEL = register("gravel", new FallingBlock(props().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(props().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(props().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(props().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(props().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(props().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(props().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block GLASS = register("glass", new TransparentBlock(props().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block COBWEB = register("cobweb", new Block(props().mapColor(MapColor.WOOL).noCollission().strength(4.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block GRASS = register("grass", new BushBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block FERN = register("fern", new BushBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block DEAD_BUSH = register("dead_bush", new BushBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block SANDSTONE = register("sandstone", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new BushBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new BushBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * Obsidian and crying obsidian take stone values in this stub. The game gives both 50.0
     * hardness and 1200.0 resistance, and crying obsidian also gives off light.
     */
    public static final Block OBSIDIAN = register("obsidian", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block FIRE = register("fire", new Block(props().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(0, 0, 0, 16, 1, 16); } });
    /**
     * Soul fire copies fire in this stub, including light level 15, while the game's soul fire
     * gives light 10. Both are plain blocks with one fixed thin box, unlike the game's FireBlock,
     * which carries age and side properties.
     */
    public static final Block SOUL_FIRE = register("soul_fire", new Block(props().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(0, 0, 0, 16, 1, 16); } });
    /**
     * The chest is a bare entity block with a fixed box in this stub. The game's chest also has
     * facing, chest type and waterlogged properties, which these states lack.
     */
    public static final Block CHEST = register("chest", new BaseEntityBlock(props().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()) { @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos p, BlockState s) { return new net.minecraft.world.level.block.entity.ChestBlockEntity(p, s); } @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(1, 0, 1, 15, 14, 15); } });
    /**
     * The diamond block drops here without the correct tool. In the game it requires the correct
     * tool to drop.
     */
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(props().mapColor(MapColor.METAL).strength(5.0F, 6.0F).sound(SoundType.METAL)));
    /**
     * Farmland is a plain block in this stub, with no moisture property, unlike the game's
     * farmland.
     */
    public static final Block FARMLAND = register("farmland", new Block(props().mapColor(MapColor.DIRT).strength(0.6F).sound(SoundType.GRAVEL)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(0, 0, 0, 16, 15, 16); } });
    public static final Block OAK_SIGN = register("oak_sign", new BaseEntityBlock(props().mapColor(MapColor.WOOD).noCollission().strength(1.0F).ignitedByLava()) { @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos p, BlockState s) { return new net.minecraft.world.level.block.entity.SignBlockEntity(p, s); } @Override public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; } });
    public static final Block DANDELION = register("dandelion", new BushBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block POPPY = register("poppy", new BushBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new BushBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(props().mapColor(MapColor.SNOW).replaceable().forceSolidOff().randomTicks().strength(0.1F).sound(SoundType.SNOW)));
    public static final Block ICE = register("ice", new Block(props().mapColor(MapColor.ICE).friction(0.98F).randomTicks().strength(0.5F).sound(SoundType.GLASS).noOcclusion()));
    /**
     * The snow block uses stone's properties in this stub. In the game it is soft (0.2 hardness),
     * uses the snow sound and has the snow map colour.
     */
    public static final Block SNOW_BLOCK = register("snow_block", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block CACTUS = register("cactus", new Block(props().mapColor(MapColor.PLANT).randomTicks().strength(0.4F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(1, 0, 1, 15, 16, 15); } });
    public static final Block CLAY = register("clay", new Block(props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(2, 0, 2, 14, 16, 14); } });
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(props().mapColor(MapColor.WOOD).forceSolidOn().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * Basalt gets wood properties in this stub (wood colour, wood sound, ignited by lava). The
     * game's basalt is a stone-like pillar that does not burn.
     */
    public static final Block BASALT = register("basalt", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(props().mapColor(MapColor.WOOD).strength(3.0F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY), net.minecraft.world.level.block.state.properties.BlockSetType.OAK));
    public static final Block LADDER = register("ladder", new LadderBlock(props().forceSolidOff().strength(0.4F).sound(SoundType.LADDER).noOcclusion().pushReaction(PushReaction.DESTROY)));
    /**
     * The lever is a plain block with the sugar cane box in this stub. It has none of the face,
     * facing and powered properties of the game's lever.
     */
    public static final Block LEVER = register("lever", new Block(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(2, 0, 2, 14, 16, 14); } });
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(props().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(props().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(props().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(props().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block CHAIN = register("chain", new ChainBlock(props().forceSolidOn().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.CHAIN).noOcclusion()));
    /**
     * The glass pane copies the iron bars' 5.0 strength and metal sound in this stub. The game's
     * glass pane has 0.3 strength and a glass sound.
     */
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(props().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block VINE = register("vine", new VineBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().randomTicks().strength(0.2F).sound(SoundType.GRASS).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block MYCELIUM = register("mycelium", new SnowyBlock(props().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block GRAY_TERRACOTTA = register("gray_terracotta", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block LIGHT_GRAY_TERRACOTTA = register("light_gray_terracotta", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block RED_TERRACOTTA = register("red_terracotta", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block BROWN_CARPET = register("brown_carpet", new CarpetBlock(props().mapColor(MapColor.COLOR_BROWN).strength(0.1F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(props().mapColor(MapColor.SNOW).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block GREEN_WOOL = register("green_wool", new Block(props().mapColor(MapColor.COLOR_GREEN).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BROWN_WOOL = register("brown_wool", new Block(props().mapColor(MapColor.COLOR_BROWN).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block TERRACOTTA = register("terracotta", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * Packed ice and blue ice get stone values and normal friction in this stub. In the game both
     * are slippery ice blocks.
     */
    public static final Block PACKED_ICE = register("packed_ice", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(props().mapColor(MapColor.QUARTZ).strength(0.3F).sound(SoundType.GLASS).lightLevel(s -> 15)));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * The wooden slabs use stone values in this stub, including needing the correct tool. In the
     * game, wooden slabs are wood-coloured, need no tool and have 3.0 resistance.
     */
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block BIRCH_SLAB = register("birch_slab", new SlabBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block JUNGLE_SLAB = register("jungle_slab", new SlabBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block ACACIA_SLAB = register("acacia_slab", new SlabBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", new SlabBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", new SlabBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    /**
     * Frosted ice is a plain block in this stub, without the age property the game uses to melt
     * it.
     */
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(props().mapColor(MapColor.ICE).friction(0.98F).randomTicks().strength(0.5F).sound(SoundType.GLASS).noOcclusion()));
    /**
     * The magma block gives no light in this stub. The game's magma block gives light level 3 and
     * hurts entities standing on it.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block GRAY_CONCRETE = register("gray_concrete", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block BLUE_ICE = register("blue_ice", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * Bamboo is a plain block in this stub, lacking the game's age, leaves and stage properties.
     */
    public static final Block BAMBOO = register("bamboo", new Block(props().mapColor(MapColor.PLANT).forceSolidOn().randomTicks().instabreak().strength(1.0F).noOcclusion().dynamicShape().offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(6.5, 0, 6.5, 9.5, 16, 9.5); } });
    public static final Block POLISHED_ANDESITE_SLAB = register("polished_andesite_slab", new SlabBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F).forceSolidOn()));
    /**
     * Jigsaw uses stone values in this stub. In the game it cannot be broken and has no loot
     * table.
     */
    public static final Block JIGSAW = register("jigsaw", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(true, 1, props().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0).noOcclusion().ignitedByLava()));
    /**
     * The soul campfire takes the same arguments as the campfire here (true, 1, light 15 when
     * lit). The game builds it with false and 2, and with light 10 when lit.
     */
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(true, 1, props().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0).noOcclusion().ignitedByLava()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new BerryBushBlock(props().mapColor(MapColor.PLANT).randomTicks().noCollission().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block BLACKSTONE = register("blackstone", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block GLOW_LICHEN = register("glow_lichen", new MultifaceBlock(props().mapColor(MapColor.GLOW_LICHEN).replaceable().noCollission().strength(0.2F).sound(SoundType.GRASS).lightLevel(s -> 7).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block LIGHT = register("light", new LightBlock(props().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().lightLevel(s -> s.getValue(LightBlock.LEVEL))));
    public static final Block DIRT_PATH = register("dirt_path", new Block(props().mapColor(MapColor.DIRT).strength(0.6F).sound(SoundType.GRAVEL)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(0, 0, 0, 16, 15, 16); } });
    public static final Block TUFF = register("tuff", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * Powder snow copies the cobweb's properties in this stub. The game's powder snow has its own
     * block class and 0.25 hardness.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(props().mapColor(MapColor.WOOL).noCollission().strength(4.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(props().mapColor(MapColor.COLOR_BROWN).strength(0.1F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    /**
     * Deepslate gets wood properties in this stub. The game's deepslate is a stone-like pillar
     * with 3.0 hardness and 6.0 resistance.
     */
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block POLISHED_DEEPSLATE_SLAB = register("polished_deepslate_slab", new SlabBlock(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    /**
     * Only the waterlogged property is added in this stub. The game's pointed dripstone also has
     * tip direction and thickness properties.
     */
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(props().mapColor(MapColor.TERRACOTTA_BROWN).forceSolidOn().noOcclusion().strength(1.5F, 3.0F).dynamicShape().offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)) { @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.add(BlockStateProperties.WATERLOGGED); } @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(5, 0, 5, 11, 16, 11); } });
    public static final Block PACKED_MUD = register("packed_mud", new Block(props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block MUD = register("mud", new Block(props().mapColor(MapColor.TERRACOTTA_GREEN).strength(0.5F)) { @Override public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(0, 0, 0, 16, 14, 16); } });
    public static final Block PINK_PETALS = register("pink_petals", new PetalsBlock(props().mapColor(MapColor.PLANT).noCollission().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block TALL_DRY_GRASS = register("tall_dry_grass", new BushBlock(props().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block ALLIUM = register("allium", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block AZURE_BLUET = register("azure_bluet", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block BLUE_ORCHID = register("blue_orchid", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block CORNFLOWER = register("cornflower", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block ORANGE_TULIP = register("orange_tulip", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block PINK_TULIP = register("pink_tulip", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block RED_TULIP = register("red_tulip", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block WHITE_TULIP = register("white_tulip", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_SAPLING = register("oak_sapling", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block SPRUCE_SAPLING = register("spruce_sapling", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block BIRCH_SAPLING = register("birch_sapling", new BushBlock(props().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block BARREL = register("barrel", new BaseEntityBlock(props().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()) { @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos p, BlockState s) { return new net.minecraft.world.level.block.entity.BarrelBlockEntity(p, s); } @Override public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; } });
    public static final Block COMPOSTER = register("composter", new Block(props().mapColor(MapColor.WOOD).strength(0.6F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block LECTERN = register("lectern", new BaseEntityBlock(props().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()) { @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos p, BlockState s) { return new net.minecraft.world.level.block.entity.LecternBlockEntity(p, s); } @Override public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; } });
    public static final Block BARRIER = register("barrier", new Block(props().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()) { @Override public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; } });
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(props().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block CAULDRON = register("cauldron", new Block(props().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    /**
     * The command blocks and the structure block are plain blocks in this stub. They have no block
     * entity and none of the game's facing, conditional or mode properties.
     */
    public static final Block COMMAND_BLOCK = register("command_block", new Block(props().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new Block(props().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new Block(props().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(props().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(props().replaceable().noCollission().noLootTable().noOcclusion()) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(5, 5, 5, 11, 11, 11); } @Override public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; } });
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(props().mapColor(MapColor.COLOR_GREEN).strength(-1.0F, 3600000.0F).noLootTable()) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(0, 0, 0, 16, 13, 16); } });
    public static final Block END_PORTAL = register("end_portal", new Block(props().noCollission().lightLevel(s -> 15).strength(-1.0F, 3600000.0F).noLootTable().pushReaction(PushReaction.BLOCK)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(0, 6, 0, 16, 12, 16); } });
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(props().noCollission().strength(-1.0F).sound(SoundType.GLASS).lightLevel(s -> 11).pushReaction(PushReaction.BLOCK)) { @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.add(BlockStateProperties.HORIZONTAL_AXIS); } });
    /**
     * Kelp and kelp plant always report a water source fluid state and share seagrass's fixed box.
     * They lack the game's kelp age property.
     */
    public static final Block KELP = register("kelp", new Block(props().mapColor(MapColor.WATER).replaceable().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(2, 0, 2, 14, 12, 14); } @Override public net.minecraft.world.level.material.FluidState m_5888_(BlockState s) { return Fluids.WATER.getSource(false); } });
    public static final Block KELP_PLANT = register("kelp_plant", new Block(props().mapColor(MapColor.WATER).replaceable().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(2, 0, 2, 14, 12, 14); } @Override public net.minecraft.world.level.material.FluidState m_5888_(BlockState s) { return Fluids.WATER.getSource(false); } });
    public static final Block SEAGRASS = register("seagrass", new Block(props().mapColor(MapColor.WATER).replaceable().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(2, 0, 2, 14, 12, 14); } @Override public net.minecraft.world.level.material.FluidState m_5888_(BlockState s) { return Fluids.WATER.getSource(false); } });
    /**
     * Tall seagrass has no half property in this stub, unlike the game's two-part tall seagrass.
     */
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new Block(props().mapColor(MapColor.WATER).replaceable().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(2, 0, 2, 14, 12, 14); } @Override public net.minecraft.world.level.material.FluidState m_5888_(BlockState s) { return Fluids.WATER.getSource(false); } });
    /**
     * The lantern has no hanging or waterlogged property in this stub, unlike the game's lantern.
     */
    public static final Block LANTERN = register("lantern", new Block(props().mapColor(MapColor.METAL).forceSolidOn().requiresCorrectToolForDrops().strength(3.5F).sound(SoundType.LANTERN).lightLevel(s -> 15).noOcclusion().pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(5, 0, 5, 11, 9, 11); } });
    public static final Block ORANGE_CONCRETE = register("orange_concrete", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * Heads and skulls are plain blocks with a fixed box in this stub, without the game's rotation
     * property. The player head also gets no block entity.
     */
    public static final Block PLAYER_HEAD = register("player_head", new Block(props().instabreak().pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(4, 0, 4, 12, 8, 12); } });
    public static final Block SKELETON_SKULL = register("skeleton_skull", new Block(props().instabreak().pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(4, 0, 4, 12, 8, 12); } });
    public static final Block ZOMBIE_HEAD = register("zombie_head", new Block(props().instabreak().pushReaction(PushReaction.DESTROY)) { @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.box(4, 0, 4, 12, 8, 12); } });
    public static final Block RED_BED = register("red_bed", new BedBlock(net.minecraft.world.item.DyeColor.RED, props().mapColor(MapColor.COLOR_RED).sound(SoundType.WOOD).strength(0.2F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", new Block(props().mapColor(MapColor.DEEPSLATE).strength(55.0F, 1200.0F)));
    public static final Block SANDSTONE_SLAB = register("sandstone_slab", new SlabBlock(props().mapColor(MapColor.SAND).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block SPRUCE_SIGN = register("spruce_sign", new BaseEntityBlock(props().mapColor(MapColor.PODZOL).noCollission().strength(1.0F).ignitedByLava()) { @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos p, BlockState s) { return new net.minecraft.world.level.block.entity.SignBlockEntity(p, s); } @Override public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; } });
    /**
     * SHORT_GRASS is the same object as GRASS and is registered once, under "grass", so both names
     * refer to one block.
     */
    public static final Block SHORT_GRASS = GRASS;

    // Names as the pack's Forge code calls them.
    public static final Block f_50016_ = AIR;
    public static final Block f_50626_ = VOID_AIR;
    public static final Block f_50627_ = CAVE_AIR;
    public static final Block f_50069_ = STONE;
    public static final Block f_50122_ = GRANITE;
    public static final Block f_50175_ = POLISHED_GRANITE;
    public static final Block f_50228_ = DIORITE;
    public static final Block f_50281_ = POLISHED_DIORITE;
    public static final Block f_50334_ = ANDESITE;
    public static final Block f_50387_ = POLISHED_ANDESITE;
    public static final Block f_50440_ = GRASS_BLOCK;
    public static final Block f_50493_ = DIRT;
    public static final Block f_50546_ = COARSE_DIRT;
    public static final Block f_50599_ = PODZOL;
    public static final Block f_50652_ = COBBLESTONE;
    public static final Block f_50705_ = OAK_PLANKS;
    public static final Block f_50752_ = BEDROCK;
    public static final Block f_49990_ = WATER;
    public static final Block f_49991_ = LAVA;
    public static final Block f_49992_ = SAND;
    public static final Block f_49993_ = RED_SAND;
    public static final Block f_49994_ = GRAVEL;
    public static final Block f_49999_ = OAK_LOG;
    public static final Block f_50000_ = SPRUCE_LOG;
    public static final Block f_50001_ = BIRCH_LOG;
    public static final Block f_50002_ = JUNGLE_LOG;
    public static final Block f_50003_ = ACACIA_LOG;
    public static final Block f_50004_ = DARK_OAK_LOG;
    public static final Block f_50005_ = STRIPPED_SPRUCE_LOG;
    public static final Block f_50010_ = STRIPPED_OAK_LOG;
    public static final Block f_50050_ = OAK_LEAVES;
    public static final Block f_50051_ = SPRUCE_LEAVES;
    public static final Block f_50052_ = BIRCH_LEAVES;
    public static final Block f_50053_ = JUNGLE_LEAVES;
    public static final Block f_50054_ = ACACIA_LEAVES;
    public static final Block f_50055_ = DARK_OAK_LEAVES;
    public static final Block f_50058_ = GLASS;
    public static final Block f_50033_ = COBWEB;
    public static final Block f_50034_ = GRASS;
    public static final Block f_50035_ = FERN;
    public static final Block f_50036_ = DEAD_BUSH;
    public static final Block f_50062_ = SANDSTONE;
    public static final Block f_50072_ = BROWN_MUSHROOM;
    public static final Block f_50073_ = RED_MUSHROOM;
    public static final Block f_50079_ = MOSSY_COBBLESTONE;
    public static final Block f_50080_ = OBSIDIAN;
    public static final Block f_50083_ = FIRE;
    public static final Block f_50084_ = SOUL_FIRE;
    public static final Block f_50087_ = CHEST;
    public static final Block f_50090_ = DIAMOND_BLOCK;
    public static final Block f_50093_ = FARMLAND;
    public static final Block f_50095_ = OAK_SIGN;
    public static final Block f_50111_ = DANDELION;
    public static final Block f_50112_ = POPPY;
    public static final Block f_50120_ = OXEYE_DAISY;
    public static final Block f_50125_ = SNOW;
    public static final Block f_50126_ = ICE;
    public static final Block f_50127_ = SNOW_BLOCK;
    public static final Block f_50128_ = CACTUS;
    public static final Block f_50129_ = CLAY;
    public static final Block f_50130_ = SUGAR_CANE;
    public static final Block f_50132_ = OAK_FENCE;
    public static final Block f_50137_ = BASALT;
    public static final Block f_50154_ = OAK_DOOR;
    public static final Block f_50155_ = LADDER;
    public static final Block f_50164_ = LEVER;
    public static final Block f_50180_ = BROWN_MUSHROOM_BLOCK;
    public static final Block f_50181_ = RED_MUSHROOM_BLOCK;
    public static final Block f_50182_ = MUSHROOM_STEM;
    public static final Block f_50183_ = IRON_BARS;
    public static final Block f_50184_ = CHAIN;
    public static final Block f_50185_ = GLASS_PANE;
    public static final Block f_50191_ = VINE;
    public static final Block f_50195_ = MYCELIUM;
    public static final Block f_50222_ = STONE_BRICKS;
    public static final Block f_50223_ = MOSSY_STONE_BRICKS;
    public static final Block f_50224_ = CRACKED_STONE_BRICKS;
    public static final Block f_50287_ = WHITE_TERRACOTTA;
    public static final Block f_50288_ = ORANGE_TERRACOTTA;
    public static final Block f_50291_ = YELLOW_TERRACOTTA;
    public static final Block f_50294_ = GRAY_TERRACOTTA;
    public static final Block f_50295_ = LIGHT_GRAY_TERRACOTTA;
    public static final Block f_50299_ = BROWN_TERRACOTTA;
    public static final Block f_50301_ = RED_TERRACOTTA;
    public static final Block f_50348_ = BROWN_CARPET;
    public static final Block f_50352_ = TERRACOTTA;
    public static final Block f_50354_ = PACKED_ICE;
    public static final Block f_50359_ = TALL_GRASS;
    public static final Block f_50360_ = LARGE_FERN;
    public static final Block f_50386_ = SEA_LANTERN;
    public static final Block f_50394_ = RED_SANDSTONE;
    public static final Block f_50398_ = OAK_SLAB;
    public static final Block f_50399_ = SPRUCE_SLAB;
    public static final Block f_50400_ = BIRCH_SLAB;
    public static final Block f_50401_ = JUNGLE_SLAB;
    public static final Block f_50402_ = ACACIA_SLAB;
    public static final Block f_50403_ = DARK_OAK_SLAB;
    public static final Block f_50405_ = SMOOTH_STONE_SLAB;
    public static final Block f_50449_ = FROSTED_ICE;
    public static final Block f_50450_ = MAGMA_BLOCK;
    public static final Block f_50470_ = SMOOTH_STONE;
    public static final Block f_50497_ = GRAY_CONCRETE;
    public static final Block f_50542_ = WHITE_CONCRETE;
    public static final Block f_50568_ = BLUE_ICE;
    public static final Block f_50571_ = BAMBOO;
    public static final Block f_50602_ = POLISHED_ANDESITE_SLAB;
    public static final Block f_50609_ = COBBLESTONE_WALL;
    public static final Block f_50678_ = JIGSAW;
    public static final Block f_50683_ = CAMPFIRE;
    public static final Block f_50684_ = SOUL_CAMPFIRE;
    public static final Block f_50685_ = SWEET_BERRY_BUSH;
    public static final Block f_50723_ = CRYING_OBSIDIAN;
    public static final Block f_50730_ = BLACKSTONE;
    public static final Block f_152475_ = GLOW_LICHEN;
    public static final Block f_152480_ = LIGHT;
    public static final Block f_152481_ = DIRT_PATH;
    public static final Block f_152496_ = TUFF;
    public static final Block f_152499_ = POWDER_SNOW;
    public static final Block f_152543_ = MOSS_CARPET;
    public static final Block f_152544_ = MOSS_BLOCK;
    public static final Block f_152549_ = ROOTED_DIRT;
    public static final Block f_152550_ = DEEPSLATE;
    public static final Block f_152555_ = POLISHED_DEEPSLATE;
    public static final Block f_152557_ = POLISHED_DEEPSLATE_SLAB;
    public static final Block f_152588_ = POINTED_DRIPSTONE;
    public static final Block f_220843_ = PACKED_MUD;
    public static final Block f_220864_ = MUD;
    public static final Block f_271445_ = PINK_PETALS;

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }

    /** A block with the snowy property (grass, podzol, mycelium). */
    static final class SnowyBlock extends Block {
        /**
         * SnowyBlock only holds the snowy property, defaulting to false, and no method here
         * changes it. Grass and mycelium built from it do not spread as they do in the game.
         */
        SnowyBlock(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.SNOWY, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.SNOWY);
        }
    }

    /** A bush with berries through ages 0..3. */
    static final class BerryBushBlock extends BushBlock {
        /**
         * BerryBushBlock sets up only the age property and the two shapes: 3 to 13 wide and 8 high
         * at age 0, and 1 to 15 wide at full height for ages 1 to 3. There is no growth, picking,
         * slowing or damage as in the game's berry bush.
         */
        BerryBushBlock(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.AGE_3, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.AGE_3);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return state.getValue(BlockStateProperties.AGE_3) == 0 ? Block.box(3, 0, 3, 13, 8, 13) : Block.box(1, 0, 1, 15, 16, 15);
        }
    }

    /** Flat flowers, one to four per cell, facing a direction. */
    static final class PetalsBlock extends BushBlock {
        PetalsBlock(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).setValue(BlockStateProperties.FLOWER_AMOUNT, 1));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.FLOWER_AMOUNT);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return Block.box(0, 0, 0, 16, 3, 16);
        }
    }
}
