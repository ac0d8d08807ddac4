/*
 * Registers each construction-site block through add, which passes an id, a constructor and a
 * properties supplier to SrvPort.registerBlock on LeisureBlocks.BLOCKS and records the result in
 * ALL. Most blocks get their properties from props, a shared base of map colour, sound and
 * hardness, and then chain extra settings such as a push reaction. Class initialization runs the
 * registrations in field order, so calling bootstrap is enough to trigger them. variant and
 * variants build extra creative-tab stacks that carry one preset state property and a translated
 * name for that value.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.construction.AxisPropBlock;
import com.ixnovik.cities.leisure.construction.ConcretePipeBlock;
import com.ixnovik.cities.leisure.construction.ConstructionFenceBlock;
import com.ixnovik.cities.leisure.construction.ConstructionProperties;
import com.ixnovik.cities.leisure.construction.KeepOutSignBlock;
import com.ixnovik.cities.leisure.construction.LatticeBeamBlock;
import com.ixnovik.cities.leisure.construction.LatticeBlock;
import com.ixnovik.cities.leisure.construction.LoosePileBlock;
import com.ixnovik.cities.leisure.construction.MaterialPalletBlock;
import com.ixnovik.cities.leisure.construction.MiniExcavatorBlock;
import com.ixnovik.cities.leisure.construction.PortableToiletBlock;
import com.ixnovik.cities.leisure.construction.PropBlock;
import com.ixnovik.cities.leisure.construction.ShapedBlock;
import com.ixnovik.cities.leisure.construction.SiteSignBlock;
import com.ixnovik.cities.leisure.construction.WheelbarrowBlock;

import de.calsator.world.port211.BlockItemStateProperties;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.RegistryObject;

/** All construction-site blocks. */
public final class ConstructionBlocks {
    /**
     * add fills this list in field declaration order. It must stay declared above the block
     * fields: static initializers run top to bottom, so if it came later, add would append to a
     * list that is still null.
     */
    static final List<RegistryObject<? extends Block>> ALL = new ArrayList<>();

    /**
     * Push reaction BLOCK is chained onto the shared base. Inside props, hardness 2f becomes the
     * pair 2f and 4f.
     */
    public static final RegistryObject<ConstructionFenceBlock> CONSTRUCTION_FENCE = add("construction_fence",
            ConstructionFenceBlock::new,
            () -> props(MapColor.f_283906_, SoundType.f_56743_, 2f).m_278166_(PushReaction.BLOCK));

    public static final RegistryObject<SiteSignBlock> SITE_SIGN = add("site_sign", SiteSignBlock::new,
            () -> props(MapColor.f_283825_, SoundType.f_56736_, 1.5f).m_278183_().m_278166_(PushReaction.BLOCK));

    /**
     * This block is built without props. It passes a single 0.5f value instead of the hardness
     * pair, and DESTROY makes it break instead of resisting when pushed.
     */
    public static final RegistryObject<KeepOutSignBlock> KEEP_OUT_SIGN = add("keep_out_sign", KeepOutSignBlock::new,
            () -> BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_)
                    .m_60978_(0.5f).m_60918_(SoundType.f_56762_).m_60910_()
                    .m_60955_().m_278166_(PushReaction.DESTROY));

    /**
     * PropBlock.of takes the properties followed by twelve numeric arguments here, while
     * WARNING_LIGHT and HARD_HAT pass six.
     */
    public static final RegistryObject<PropBlock> CEMENT_MIXER = add("cement_mixer",
            p -> PropBlock.of(p, 0, 0, 1.5, 16, 13, 15, 2.5, 9, 1.5, 13.5, 18.5, 15.75),
            () -> props(MapColor.f_283750_, SoundType.f_56743_, 3f));

    /**
     * Both extra predicates return false for every state, getter and position. They are applied on
     * top of the BLOCK push reaction.
     */
    public static final RegistryObject<PortableToiletBlock> PORTABLE_TOILET = add("portable_toilet", PortableToiletBlock::new,
            () -> props(MapColor.f_283743_, SoundType.f_243772_, 2f).m_278166_(PushReaction.BLOCK)
                    .m_60960_((s, g, pos) -> false).m_60971_((s, g, pos) -> false));

    public static final RegistryObject<WheelbarrowBlock> WHEELBARROW = add("wheelbarrow", WheelbarrowBlock::new,
            () -> props(MapColor.f_283784_, SoundType.f_56743_, 1.5f));

    /**
     * The state-to-int function returns 3 for every state of this block, whatever its properties
     * hold.
     */
    public static final RegistryObject<PropBlock> WARNING_LIGHT = add("warning_light",
            p -> PropBlock.of(p, 4, 0, 5, 12, 16, 11.5),
            () -> props(MapColor.f_283832_, SoundType.f_56762_, 0.8f).m_60953_(s -> 3));

    public static final RegistryObject<PropBlock> TRAFFIC_BEACON = add("traffic_beacon",
            p -> PropBlock.of(p, 3, 0, 4, 13, 2, 12, 5, 2, 7, 11, 21, 9),
            () -> props(MapColor.f_283913_, SoundType.f_243772_, 1f));

    // --- Tower crane -------------------------------------------------------
    public static final RegistryObject<LatticeBlock> CRANE_MAST = add("crane_mast", LatticeBlock::new,
            () -> props(MapColor.f_283832_, SoundType.f_56743_, 5f));
    /**
     * It shares the mast's colour, sound and 5f hardness but uses LatticeBeamBlock.
     * ConstructionPlacements.towerCrane sets its AXIS to the crane orientation's axis.
     */
    public static final RegistryObject<LatticeBeamBlock> CRANE_JIB = add("crane_jib", LatticeBeamBlock::new,
            () -> props(MapColor.f_283832_, SoundType.f_56743_, 5f));
    public static final RegistryObject<PropBlock> CRANE_CAB = add("crane_cab",
            p -> PropBlock.of(p, 0, 0, 0, 16, 16, 16),
            () -> props(MapColor.f_283832_, SoundType.f_56743_, 4f));
    /**
     * This is a plain Block with explicit values 3f and 6f instead of props, so it lacks the
     * trailing no-argument flag that props appends.
     */
    public static final RegistryObject<Block> CRANE_COUNTERWEIGHT = add("crane_counterweight", Block::new,
            () -> BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_)
                    .m_60913_(3f, 6f).m_60918_(SoundType.f_56742_));
    /**
     * Like the jib, towerCrane sets its AXIS to the orientation's axis before placing it under the
     * jib.
     */
    public static final RegistryObject<AxisPropBlock> CRANE_TROLLEY = add("crane_trolley",
            p -> new AxisPropBlock(p, 2, 7.5, 0, 14, 16, 16),
            () -> props(MapColor.f_283832_, SoundType.f_56743_, 3f));
    public static final RegistryObject<ShapedBlock> CRANE_HOOK = add("crane_hook",
            p -> new ShapedBlock(p, 3.75, 0, 6.5, 11.5, 16, 9.5),
            () -> props(MapColor.f_283832_, SoundType.f_56728_, 3f));

    // --- Materials & construction equipment -------------------------------
    public static final RegistryObject<ShapedBlock> REBAR = add("rebar",
            p -> new ShapedBlock(p, 2, 0, 2, 14, 16, 14),
            () -> props(MapColor.f_283748_, SoundType.f_56728_, 2f).m_60910_());
    /**
     * Its LOAD values CEMENT, BLOCKS, PIPES and WRAPPED each get their own creative stack in
     * variants.
     */
    public static final RegistryObject<MaterialPalletBlock> MATERIAL_PALLET = add("material_pallet",
            MaterialPalletBlock::new, () -> props(MapColor.f_283825_, SoundType.f_56736_, 1.5f));
    public static final RegistryObject<AxisPropBlock> CABLE_DRUM = add("cable_drum",
            p -> new AxisPropBlock(p, 0.5, 0, 0.5, 15.5, 16, 15.5),
            () -> props(MapColor.f_283825_, SoundType.f_56736_, 2f).m_278183_());
    public static final RegistryObject<ConcretePipeBlock> CONCRETE_PIPE = add("concrete_pipe", ConcretePipeBlock::new,
            () -> props(MapColor.f_283947_, SoundType.f_56742_, 3f).m_278166_(PushReaction.BLOCK));
    /**
     * Like KEEP_OUT_SIGN, it bypasses props with a single 0.5f value and skips props' trailing
     * flag. DESTROY makes it break when pushed.
     */
    public static final RegistryObject<LoosePileBlock> LOOSE_PILE = add("loose_pile", LoosePileBlock::new,
            () -> BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283761_)
                    .m_60978_(0.5f).m_60918_(SoundType.f_56746_).m_278166_(PushReaction.DESTROY));
    public static final RegistryObject<PropBlock> HARD_HAT = add("hard_hat",
            p -> PropBlock.of(p, 3.5, 0, 1.5, 12.5, 5.5, 13.5),
            () -> props(MapColor.f_283832_, SoundType.f_243772_, 0.5f).m_278166_(PushReaction.DESTROY));
    /**
     * ConstructionPlacements.miniExcavator places it as one cell per ExcavatorPart.
     */
    public static final RegistryObject<MiniExcavatorBlock> MINI_EXCAVATOR = add("mini_excavator", MiniExcavatorBlock::new,
            () -> props(MapColor.f_283750_, SoundType.f_56743_, 5f).m_278166_(PushReaction.BLOCK));

    private ConstructionBlocks() {}

    /**
     * The method is generic so each field keeps its concrete block type, and the factory may
     * return any subtype of T.
     */
    private static <T extends Block> RegistryObject<T> add(String id,
            Function<BlockBehaviour.Properties, ? extends T> factory,
            Supplier<BlockBehaviour.Properties> props) {
        // Registration goes into the shared LeisureBlocks.BLOCKS register, so these ids sit beside
        // the other leisure blocks.
        RegistryObject<T> block = SrvPort.registerBlock(LeisureBlocks.BLOCKS, id, factory, props);
        // Appending here is what lets all() list every block declared through add, in declaration
        // order.
        ALL.add(block);
        return block;
    }

    /**
     * This is the shared base for most blocks in this class. Callers chain further settings onto
     * the returned object.
     */
    private static BlockBehaviour.Properties props(MapColor color, SoundType sound, float hardness) {
        // The second strength value is always twice the hardness, so 1.5f gives 1.5f and 3f. Every
        // block built here also gets the trailing no-argument flag.
        return BlockBehaviour.Properties.m_284310_().m_284180_(color)
                .m_60913_(hardness, hardness * 2f).m_60918_(sound).m_60955_();
    }

    public static List<RegistryObject<? extends Block>> all() {
        // This is a read-only view, so only add can grow the list, and later additions still show
        // through it.
        return Collections.unmodifiableList(ALL);
    }

    /** Touches the class so the static registrations above actually run. */
    static void bootstrap() {
    }

    /**
     * A stack of {@code item} with the given state property set and a
     * translated display name for that value.
     */
    public static <T extends Comparable<T>> ItemStack variant(Item item, String baseId,
                                                              Property<T> property, T value) {
        ItemStack stack = new ItemStack(item);
        // Only the one requested property is set, starting from the EMPTY property set, and it is
        // written onto the stack.
        BlockItemStateProperties.EMPTY.with(property, value).applyTo(stack);
        // The key joins the literal namespace, which equals DtcLeisure.MOD_ID, with baseId and the
        // property's string for value. For example, baseId wheelbarrow with a FILL value gives
        // block.b7_cities.wheelbarrow. followed by that string.
        Port211.setItemName(stack, Component.m_237115_(
                "block.b7_cities." + baseId + "." + property.m_6940_(value)));
        return stack;
    }

    /**
     * Extra creative-tab entries: one stack per listed state variant of the
     * construction blocks that have them.
     */
    static void variants(Item item, CreativeModeTab.Output output) {
        // An item that is not a BlockItem yields null, which matches none of the comparisons
        // below, so it adds nothing. Blocks not listed here add nothing either.
        Block block = item instanceof BlockItem blockItem ? blockItem.m_40614_() : null;
        // This compares identity against the registered instance. The fence gets two stacks, GREEN
        // then BANNER.
        if (block == CONSTRUCTION_FENCE.get()) {
            output.m_246342_(variant(item, "construction_fence",
                    ConstructionProperties.COVER, ConstructionProperties.FenceCover.GREEN));
            output.m_246342_(variant(item, "construction_fence",
                    ConstructionProperties.COVER, ConstructionProperties.FenceCover.BANNER));
        } else if (block == WHEELBARROW.get()) {
            // The wheelbarrow gets three stacks in array order: SAND, BRICKS, RUBBLE.
            for (ConstructionProperties.BarrowFill fill : new ConstructionProperties.BarrowFill[]{
                    ConstructionProperties.BarrowFill.SAND, ConstructionProperties.BarrowFill.BRICKS,
                    ConstructionProperties.BarrowFill.RUBBLE}) {
                output.m_246342_(variant(item, "wheelbarrow", ConstructionProperties.FILL, fill));
            }
        } else if (block == MATERIAL_PALLET.get()) {
            // The pallet gets four stacks in array order: CEMENT, BLOCKS, PIPES, WRAPPED.
            for (ConstructionProperties.PalletLoad load : new ConstructionProperties.PalletLoad[]{
                    ConstructionProperties.PalletLoad.CEMENT, ConstructionProperties.PalletLoad.BLOCKS,
                    ConstructionProperties.PalletLoad.PIPES, ConstructionProperties.PalletLoad.WRAPPED}) {
                output.m_246342_(variant(item, "material_pallet", ConstructionProperties.LOAD, load));
            }
        } else if (block == LOOSE_PILE.get()) {
            // The loose pile gets two stacks: GRAVEL then RUBBLE.
            output.m_246342_(variant(item, "loose_pile",
                    ConstructionProperties.MATERIAL, ConstructionProperties.PileMaterial.GRAVEL));
            output.m_246342_(variant(item, "loose_pile",
                    ConstructionProperties.MATERIAL, ConstructionProperties.PileMaterial.RUBBLE));
        }
    }
}
