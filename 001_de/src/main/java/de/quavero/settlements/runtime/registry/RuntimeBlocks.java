/*
 * Creates every block and block item of the b7_settlements namespace as static RegistryObject
 * fields, and register hands both registers to the mod event bus. Static fields are initialised
 * top to bottom, so BLOCKS and ITEMS must stay first and QUEST_SUPPLY_KIND must stay above the
 * satchel. Repeated property chains are folded into landscapeLog, landscapeFoliage, landscapeShrub
 * and staticDecor. Three nested classes add what the stock classes lack: a door with its own set
 * type, a satchel carrying a supply kind, and a sign with a Direction property that emits
 * particles.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;
import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

public final class RuntimeBlocks {
    /**
     * Both registers share the b7_settlements namespace. They are declared before everything else
     * because every later field calls into them while the class initialises, and a field placed
     * above them would see null.
     */
    public static final BlockRegister BLOCKS = BlockRegister.create("b7_settlements");
    public static final ItemRegister ITEMS = ItemRegister.create("b7_settlements");

    /**
     * Rubble uses the same DESTROY push reaction as the decor helpers. Its collision and outline
     * shape come from RubbleBlock itself, not from these properties.
     */
    public static final RegistryObject<RubbleBlock> RUBBLE = BLOCKS.registerBlock("rubble",
            RubbleBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283947_)
                    .m_60918_(SoundType.f_56742_)
                    .m_60913_(1.6F, 5.0F)
                    .m_278166_(PushReaction.DESTROY)
                    .m_60955_());
    /**
     * Only seven blocks get a BlockItem in this class: rubble, the quest satchel, and the five
     * doors and hatches. Landscape, decor, asphalt and the rally sign get none here.
     */
    public static final RegistryObject<BlockItem> RUBBLE_ITEM = ITEMS.registerSimpleBlockItem("rubble", RUBBLE);

    /**
     * The landscape entries differ only by name and map colour. All four logs pass the same
     * SoundType, even though landscapeLog accepts it as a parameter.
     */
    public static final RegistryObject<RotatedPillarBlock> FOREST_PINE_LOG = landscapeLog("forest_pine_log", MapColor.f_283825_, SoundType.f_56736_);
    public static final RegistryObject<Block> FOREST_PINE_NEEDLES = landscapeFoliage("forest_pine_needles", MapColor.f_283915_);
    public static final RegistryObject<RotatedPillarBlock> CHARRED_LOG = landscapeLog("charred_log", MapColor.f_283927_, SoundType.f_56736_);
    public static final RegistryObject<RotatedPillarBlock> FROST_PINE_LOG = landscapeLog("frost_pine_log", MapColor.f_283791_, SoundType.f_56736_);
    public static final RegistryObject<Block> FROST_PINE_NEEDLES = landscapeFoliage("frost_pine_needles", MapColor.f_283869_);
    public static final RegistryObject<RotatedPillarBlock> MUTATED_LOG = landscapeLog("mutated_log", MapColor.f_283856_, SoundType.f_56736_);
    public static final RegistryObject<Block> MUTATED_FOLIAGE = landscapeFoliage("mutated_foliage", MapColor.f_283784_);
    public static final RegistryObject<Block> DRY_SHRUB = landscapeShrub("dry_shrub", MapColor.f_283748_);

    /**
     * Each staticDecor call picks colour, sound, hardness, shape and the bankable flag. The second
     * strength value is derived inside staticDecor: 0.6 here gives max(1.0, 1.2) = 1.2.
     */
    public static final RegistryObject<StaticDecorBlock> GROUND_BRANCH = staticDecor("ground_branch",
            MapColor.f_283825_,
            SoundType.f_56736_,
            0.6F,
            Shapes.m_83110_(
                    Block.m_49796_(1.0D, 0.0D, 6.0D, 15.0D, 2.0D, 10.0D),
                    Block.m_49796_(3.0D, 0.0D, 3.0D, 5.0D, 2.0D, 8.0D)),
            true);
    /**
     * Registered directly because HoneyStumpBlock takes a shape but no bankable flag. Its 1.5 and
     * 3.0 pair happens to equal what the staticDecor rule would derive from 1.5.
     */
    public static final RegistryObject<HoneyStumpBlock> FOREST_STUMP = BLOCKS.registerBlock("forest_stump",
            properties -> new HoneyStumpBlock(properties, Shapes.m_83124_(
                    Block.m_49796_(3.0D, 0.0D, 3.0D, 13.0D, 9.0D, 13.0D),
                    Block.m_49796_(0.0D, 0.0D, 6.0D, 5.0D, 3.0D, 11.0D),
                    Block.m_49796_(11.0D, 0.0D, 4.0D, 16.0D, 3.0D, 9.0D),
                    Block.m_49796_(5.0D, 0.0D, 0.0D, 10.0D, 2.0D, 5.0D))),
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60918_(SoundType.f_56736_)
                    .m_60913_(1.5F, 3.0F)
                    .m_278166_(PushReaction.DESTROY)
                    .m_60955_());
    /**
     * EMBER_NEST and BRIDGE_CRACK_OVERLAY are the only decor entries that pass false for bankable.
     */
    public static final RegistryObject<StaticDecorBlock> EMBER_NEST = staticDecor("ember_nest",
            MapColor.f_283927_,
            SoundType.f_56716_,
            0.4F,
            Shapes.m_83110_(
                    Block.m_49796_(1.0D, 0.0D, 2.0D, 15.0D, 1.0D, 14.0D),
                    Block.m_49796_(4.0D, 0.0D, 0.0D, 12.0D, 1.5D, 16.0D)),
            false);

    public static final RegistryObject<StaticDecorBlock> COAL_CHUNKS = staticDecor("coal_chunks",
            MapColor.f_283927_,
            SoundType.f_56742_,
            1.0F,
            Shapes.m_83110_(
                    Block.m_49796_(2.0D, 0.0D, 2.0D, 9.0D, 4.0D, 9.0D),
                    Block.m_49796_(8.0D, 0.0D, 7.0D, 15.0D, 3.0D, 14.0D)),
            true);
    /**
     * The dry and charred log piles pass identical shapes, sound and hardness and differ only in
     * map colour. Editing one shape does not change the other, because each call builds its own.
     */
    public static final RegistryObject<StaticDecorBlock> DRY_LOG_PILE = staticDecor("dry_log_pile",
            MapColor.f_283825_,
            SoundType.f_56736_,
            1.4F,
            Shapes.m_83110_(
                    Block.m_49796_(1.0D, 0.0D, 2.0D, 15.0D, 5.0D, 7.0D),
                    Block.m_49796_(2.0D, 0.0D, 8.0D, 14.0D, 4.0D, 13.0D)),
            true);
    public static final RegistryObject<StaticDecorBlock> CHARRED_LOG_PILE = staticDecor("charred_log_pile",
            MapColor.f_283927_,
            SoundType.f_56736_,
            1.4F,
            Shapes.m_83110_(
                    Block.m_49796_(1.0D, 0.0D, 2.0D, 15.0D, 5.0D, 7.0D),
                    Block.m_49796_(2.0D, 0.0D, 8.0D, 14.0D, 4.0D, 13.0D)),
            true);
    public static final RegistryObject<StaticDecorBlock> SCRAP_HEAP = staticDecor("scrap_heap",
            MapColor.f_283906_,
            SoundType.f_56743_,
            2.0F,
            Shapes.m_83110_(
                    Block.m_49796_(1.0D, 0.0D, 2.0D, 15.0D, 7.0D, 14.0D),
                    Block.m_49796_(4.0D, 6.0D, 4.0D, 12.0D, 11.0D, 12.0D)),
            true);
    public static final RegistryObject<StaticDecorBlock> DISCARDED_TIRE = staticDecor("discarded_tire",
            MapColor.f_283927_,
            SoundType.f_56745_,
            1.2F,
            Shapes.m_83124_(
                    Block.m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 4.0D, 5.0D),
                    Block.m_49796_(1.0D, 0.0D, 11.0D, 15.0D, 4.0D, 15.0D),
                    Block.m_49796_(1.0D, 0.0D, 5.0D, 5.0D, 4.0D, 11.0D),
                    Block.m_49796_(11.0D, 0.0D, 5.0D, 15.0D, 4.0D, 11.0D)),
            true);
    /**
     * The three inert barrels share one single-part shape and hardness 2.4, whose second strength
     * value works out to 4.8. Only the map colour differs between them.
     */
    public static final RegistryObject<StaticDecorBlock> INERT_RUST_BARREL = staticDecor("inert_rust_barrel",
            MapColor.f_283895_,
            SoundType.f_56743_,
            2.4F,
            Block.m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 16.0D, 14.0D),
            true);
    public static final RegistryObject<StaticDecorBlock> INERT_RADIOACTIVE_BARREL = staticDecor("inert_radioactive_barrel",
            MapColor.f_283856_,
            SoundType.f_56743_,
            2.4F,
            Block.m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 16.0D, 14.0D),
            true);
    public static final RegistryObject<StaticDecorBlock> INERT_YELLOW_BARREL = staticDecor("inert_yellow_barrel",
            MapColor.f_283832_,
            SoundType.f_56743_,
            2.4F,
            Block.m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 16.0D, 14.0D),
            true);
    /**
     * A plain Block with PushReaction.NORMAL, unlike the DESTROY or BLOCK used elsewhere. Like the
     * landscape logs, it skips the trailing m_60955_ call.
     */
    public static final RegistryObject<Block> BRIDGE_ASPHALT = BLOCKS.registerBlock("bridge_asphalt",
            Block::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60918_(SoundType.f_56742_)
                    .m_60913_(2.0F, 6.0F)
                    .m_278166_(PushReaction.NORMAL));
    /**
     * The shape is only 0.04 high. Hardness 0.15 doubles to 0.3, which staticDecor raises to its
     * 1.0 floor.
     */
    public static final RegistryObject<StaticDecorBlock> BRIDGE_CRACK_OVERLAY = staticDecor("bridge_crack_overlay",
            MapColor.f_283927_,
            SoundType.f_56742_,
            0.15F,
            Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 0.04D, 16.0D),
            false);
    /**
     * Five coordinate sets, the most of any shape in this class, all passed to the variadic
     * Shapes.m_83124_.
     */
    public static final RegistryObject<StaticDecorBlock> BRIDGE_POTHOLE = staticDecor("bridge_pothole",
            MapColor.f_283927_,
            SoundType.f_56742_,
            1.8F,
            Shapes.m_83124_(
                    Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 3.0D, 16.0D),
                    Block.m_49796_(0.0D, 3.0D, 0.0D, 16.0D, 16.0D, 3.0D),
                    Block.m_49796_(0.0D, 3.0D, 13.0D, 16.0D, 16.0D, 16.0D),
                    Block.m_49796_(0.0D, 3.0D, 3.0D, 3.0D, 16.0D, 13.0D),
                    Block.m_49796_(12.0D, 3.0D, 3.0D, 16.0D, 16.0D, 13.0D)),
            true);
    public static final RegistryObject<StaticDecorBlock> BRIDGE_BROKEN_SIDEWALK = staticDecor("bridge_broken_sidewalk",
            MapColor.f_283947_,
            SoundType.f_56742_,
            1.8F,
            Shapes.m_83124_(
                    Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 7.0D),
                    Block.m_49796_(0.0D, 0.0D, 7.0D, 9.0D, 16.0D, 16.0D),
                    Block.m_49796_(9.0D, 0.0D, 7.0D, 16.0D, 3.0D, 16.0D),
                    Block.m_49796_(9.0D, 0.0D, 7.0D, 13.0D, 7.0D, 11.0D)),
            true);
    public static final RegistryObject<StaticDecorBlock> BRIDGE_FALLEN_DEBRIS = staticDecor("bridge_fallen_debris",
            MapColor.f_283947_,
            SoundType.f_56742_,
            2.0F,
            Shapes.m_83124_(
                    Block.m_49796_(1.0D, 0.0D, 2.0D, 8.0D, 4.0D, 10.0D),
                    Block.m_49796_(8.0D, 0.0D, 7.0D, 15.0D, 3.0D, 14.0D),
                    Block.m_49796_(3.0D, 3.0D, 4.0D, 11.0D, 6.0D, 11.0D),
                    Block.m_49796_(1.0D, 5.0D, 7.0D, 15.0D, 7.0D, 9.0D)),
            true);
    /** Ein Blocktyp fuer alle Auftragsbeutel —
     *  die Beutel unterscheiden sich nur per {@link #QUEST_SUPPLY_KIND}. */
    public static final EnumProperty<QuestSupplyKind> QUEST_SUPPLY_KIND =
            EnumProperty.m_61587_("supply_kind", QuestSupplyKind.class);
    /**
     * QUEST_SUPPLY_KIND is declared above this field, so it is already assigned even if the
     * satchel factory runs during class initialisation. The field is typed as Block because
     * QuestSatchelBlock is private. It shares the -1.0 and 3,600,000 strength pair and
     * PushReaction.BLOCK with RALLY_SIGN.
     */
    public static final RegistryObject<Block> QUEST_SATCHEL = BLOCKS.registerBlock("quest_satchel",
            QuestSatchelBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283750_)
                    .m_60918_(SoundType.f_56743_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_());
    public static final RegistryObject<BlockItem> QUEST_SATCHEL_ITEM = ITEMS.registerSimpleBlockItem("quest_satchel", QUEST_SATCHEL);
    /**
     * Typed as DoorBlock. The private ShopDoorBlock constructor is reachable through the method
     * reference because members of a nested class are accessible to its enclosing class.
     */
    public static final RegistryObject<DoorBlock> SHOP_DOOR = BLOCKS.registerBlock("shop_door",
            ShopDoorBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60918_(SoundType.f_56743_)
                    .m_60913_(5.0F, 6.0F)
                    .m_278166_(PushReaction.DESTROY)
                    .m_60955_());
    public static final RegistryObject<BlockItem> SHOP_DOOR_ITEM = ITEMS.registerSimpleBlockItem("shop_door", SHOP_DOOR);
    /**
     * The boarded door, the wooden bilco hatch and the sidelight door all use the same colour,
     * sound, 3.5/4.0 strength and BLOCK push reaction. The metal hatch matches the shop door's
     * colour, sound and 5.0/6.0 strength but keeps BLOCK where the shop door uses DESTROY.
     */
    public static final RegistryObject<FixedBoardedDoorBlock> BOARDED_WOOD_DOOR = BLOCKS.registerBlock("boarded_wood_door",
            FixedBoardedDoorBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60918_(SoundType.f_56736_)
                    .m_60913_(3.5F, 4.0F)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_());
    public static final RegistryObject<BlockItem> BOARDED_WOOD_DOOR_ITEM = ITEMS.registerSimpleBlockItem("boarded_wood_door", BOARDED_WOOD_DOOR);
    /** Bilco-Kellerluke aus Holz. */
    public static final RegistryObject<CellarBilcoDoorBlock.Wood> CELLAR_BILCO_DOOR_WOOD = BLOCKS.registerBlock("cellar_bilco_door_wood",
            CellarBilcoDoorBlock.Wood::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60918_(SoundType.f_56736_)
                    .m_60913_(3.5F, 4.0F)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_());
    public static final RegistryObject<BlockItem> CELLAR_BILCO_DOOR_WOOD_ITEM = ITEMS.registerSimpleBlockItem("cellar_bilco_door_wood", CELLAR_BILCO_DOOR_WOOD);

    /** Metall-Version derselben Luke. */
    public static final RegistryObject<CellarBilcoDoorBlock.Metal> CELLAR_BILCO_DOOR_METAL = BLOCKS.registerBlock("cellar_bilco_door_metal",
            CellarBilcoDoorBlock.Metal::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60918_(SoundType.f_56743_)
                    .m_60913_(5.0F, 6.0F)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_());
    public static final RegistryObject<BlockItem> CELLAR_BILCO_DOOR_METAL_ITEM = ITEMS.registerSimpleBlockItem("cellar_bilco_door_metal", CELLAR_BILCO_DOOR_METAL);

    /** Haustuer mit verglastem Seitenlicht. */
    public static final RegistryObject<ExteriorSidelightDoorBlock> EXTERIOR_SIDELIGHT_DOOR = BLOCKS.registerBlock("exterior_sidelight_door",
            ExteriorSidelightDoorBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60918_(SoundType.f_56736_)
                    .m_60913_(3.5F, 4.0F)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_());
    public static final RegistryObject<BlockItem> EXTERIOR_SIDELIGHT_DOOR_ITEM = ITEMS.registerSimpleBlockItem("exterior_sidelight_door", EXTERIOR_SIDELIGHT_DOOR);

    /**
     * Sets no colour or sound and registers no item. Its Direction property and particles come
     * from RallySignBlock below.
     */
    public static final RegistryObject<Block> RALLY_SIGN = BLOCKS.registerBlock("rally_sign",
            RallySignBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_());

    private RuntimeBlocks() {}

    /**
     * Logs are RotatedPillarBlock with a fixed 2.0/2.0 strength pair, and unlike foliage and decor
     * they omit m_60955_.
     */
    private static RegistryObject<RotatedPillarBlock> landscapeLog(String name, MapColor mapColor, SoundType soundType) {
        return BLOCKS.registerBlock(name,
                RotatedPillarBlock::new,
                BlockBehaviour.Properties.m_284310_()
                        .m_284180_(mapColor)
                        .m_60918_(soundType)
                        .m_60913_(2.0F, 2.0F)
                        .m_278166_(PushReaction.DESTROY));
    }

    /**
     * Foliage takes the single-value m_60978_(0.2F) instead of a strength pair. Its only
     * difference from landscapeShrub is that the shrub also calls m_60910_.
     */
    private static RegistryObject<Block> landscapeFoliage(String name, MapColor mapColor) {
        return BLOCKS.registerBlock(name,
                Block::new,
                BlockBehaviour.Properties.m_284310_()
                        .m_284180_(mapColor)
                        .m_60918_(SoundType.f_56740_)
                        .m_60978_(0.2F)
                        .m_278166_(PushReaction.DESTROY)
                        .m_60955_());
    }

    private static RegistryObject<Block> landscapeShrub(String name, MapColor mapColor) {
        return BLOCKS.registerBlock(name,
                Block::new,
                BlockBehaviour.Properties.m_284310_()
                        .m_284180_(mapColor)
                        .m_60918_(SoundType.f_56740_)
                        .m_60978_(0.2F)
                        .m_278166_(PushReaction.DESTROY)
                        .m_60910_()
                        .m_60955_());
    }

    /**
     * Each call builds a new factory that captures shape and bankable, so every decor block keeps
     * its own values. The second strength value is max(1.0, hardness × 2): 2.0 gives 4.0, 1.4
     * gives 2.8, and 0.4 gives 0.8, which is lifted to 1.0.
     */
    private static RegistryObject<StaticDecorBlock> staticDecor(String name,
                                                                MapColor mapColor,
                                                                SoundType soundType,
                                                                float hardness,
                                                                VoxelShape shape,
                                                                boolean bankable) {
        return BLOCKS.registerBlock(name,
                properties -> new StaticDecorBlock(properties, shape, bankable),
                BlockBehaviour.Properties.m_284310_()
                        .m_284180_(mapColor)
                        .m_60918_(soundType)
                        .m_60913_(hardness, Math.max(1.0F, hardness * 2.0F))
                        .m_278166_(PushReaction.DESTROY)
                        .m_60955_());
    }

    /**
     * Calling this static method completes class initialisation first, so every RegistryObject
     * field above already exists before CityRoadBlocksV2.bootstrap runs. The block register is
     * then attached to the mod event bus, followed by the item register.
     */
    public static void register(IEventBus modEventBus) {
        CityRoadBlocksV2.bootstrap();
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
    }

    /**
     * A door whose sounds come from the shared SHOP_METAL set type. codec returns the static
     * CODEC, built from the same constructor that registration uses.
     */
    public static final class ShopDoorBlock extends DoorBlock {
        public static final MapCodec<ShopDoorBlock> CODEC = Port211.simpleCodec(ShopDoorBlock::new);
        /**
         * One BlockSetType instance serves every ShopDoorBlock. It is named inside the
         * b7_settlements namespace and passes the same SoundType as the SHOP_DOOR registration,
         * plus eight sound events.
         */
        private static final BlockSetType SHOP_METAL = new BlockSetType(
                "b7_settlements:shop_door",
                true,
                SoundType.f_56743_,
                SoundEvents.f_12055_,
                SoundEvents.f_12056_,
                SoundEvents.f_12011_,
                SoundEvents.f_12012_,
                SoundEvents.f_12066_,
                SoundEvents.f_12067_,
                SoundEvents.f_12443_,
                SoundEvents.f_12444_);

        /**
         * Private, so outside code reaches this door only through SHOP_DOOR or CODEC.
         */
        private ShopDoorBlock(BlockBehaviour.Properties properties) {
            super(properties, SHOP_METAL);
        }

        @Override
        public MapCodec<? extends DoorBlock> codec() {
            return CODEC;
        }
    }

    /**
     * Block whose state property is QUEST_SUPPLY_KIND. The default is GENERAL, the same kind
     * QuestSupplyKind.forMissionType returns for unrecognised mission types.
     */
    private static final class QuestSatchelBlock extends Block {
        private QuestSatchelBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // Starts from the state that f_49792_.m_61090_() returns and sets the kind on it; this
            // depends on m_7926_ having added QUEST_SUPPLY_KIND to the definition.
            m_49959_(this.f_49792_.m_61090_()
                    .m_61124_(QUEST_SUPPLY_KIND, QuestSupplyKind.GENERAL));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(QUEST_SUPPLY_KIND);
        }
    }

    /**
     * Sign with one Direction property whose default is NORTH, and which sometimes spawns a
     * particle.
     */
    private static final class RallySignBlock extends Block {
        private RallySignBlock(BlockBehaviour.Properties properties) {
            super(properties);
            m_49959_(this.f_49792_.m_61090_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(BlockStateProperties.f_61374_);
        }

        @Override
        public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Returns early unless m_188503_(10) yields 0, so the state argument plays no part in
            // the outcome.
            if (random.m_188503_(10) != 0) return;
            // The particle is placed 0.5, 1.05 and 0.5 past the three coordinates read from pos,
            // with motion values 0.0, 0.01 and 0.0.
            level.m_7106_(ParticleTypes.f_123810_,
                    pos.m_123341_() + 0.5D,
                    pos.m_123342_() + 1.05D,
                    pos.m_123343_() + 0.5D,
                    0.0D,
                    0.01D,
                    0.0D);
        }
    }
}
