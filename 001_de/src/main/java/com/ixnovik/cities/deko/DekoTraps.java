/*
 * Registers four trap-style decorative blocks, gives each one a plain block item, and fills the
 * mod's creative tab with one stack per variant. Blocks and items go into registers created at
 * class load. The static block then adds an item for every entry of ALL, so ALL must list each
 * block before register hands both registers to the mod event bus. The tab listener builds each
 * variant stack through stack, which writes one state property onto the item and names it with a
 * per-variant translation key.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.BrittleFloorBlock;
import com.ixnovik.cities.deko.block.BrittleStairsBlock;
import com.ixnovik.cities.deko.block.CanAlarmBlock;
import com.ixnovik.cities.deko.block.SpentShellsBlock;

import de.calsator.world.port211.BlockItemStateProperties;
import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;
import de.calsator.world.port211.Port211;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

public final class DekoTraps {
    /**
     * Both registers are bound to the mod id, and nothing in them is attached to the game until
     * register passes them the bus.
     */
    private static final BlockRegister BLOCKS = BlockRegister.create(DtcDeko.MOD_ID);
    private static final ItemRegister ITEMS = ItemRegister.create(DtcDeko.MOD_ID);

    /**
     * The map color comes from the method reference BrittleFloorBlock::mapColor rather than a
     * fixed MapColor constant, as CAN_ALARM and SPENT_SHELLS use; PushReaction.DESTROY makes
     * pistons break the block instead of moving it.
     */
    public static final RegistryObject<BrittleFloorBlock> BRITTLE_FLOOR = BLOCKS.registerBlock(
            "brittle_floor",
            BrittleFloorBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284495_(BrittleFloorBlock::mapColor)
                    .m_60913_(0.8F, 0.5F)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * Uses the same two float arguments and push reaction as BRITTLE_FLOOR, and adds a sound type
     * and one further setting.
     */
    public static final RegistryObject<BrittleStairsBlock> BRITTLE_STAIRS = BLOCKS.registerBlock(
            "brittle_stairs",
            BrittleStairsBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284495_(BrittleStairsBlock::mapColor)
                    .m_60913_(0.8F, 0.5F)
                    .m_60918_(SoundType.f_56736_)
                    .m_278183_()
                    .m_278166_(PushReaction.DESTROY));

    public static final RegistryObject<CanAlarmBlock> CAN_ALARM = BLOCKS.registerBlock(
            "can_alarm",
            CanAlarmBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60910_()
                    .m_60966_()
                    .m_60918_(SoundType.f_56762_)
                    .m_60955_()
                    .m_278166_(PushReaction.DESTROY));

    public static final RegistryObject<SpentShellsBlock> SPENT_SHELLS = BLOCKS.registerBlock(
            "spent_shells",
            SpentShellsBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283808_)
                    .m_280170_()
                    .m_60966_()
                    .m_60910_()
                    .m_60955_()
                    .m_222994_()
                    .m_60918_(SoundType.f_56728_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * The static block below creates items in this order, and a block registered above but left
     * out of this list gets no item.
     */
    public static final List<RegistryObject<? extends Block>> ALL = List.of(
            BRITTLE_FLOOR,
            BRITTLE_STAIRS,
            CAN_ALARM,
            SPENT_SHELLS
    );

    static {
        // This must stay below ALL, because static initializers run top to bottom and ALL would
        // still be null above it.
        for (var block : ALL) {
            ITEMS.registerSimpleBlockItem(block);
        }
    }

    private DekoTraps() {
    }

    /**
     * Call this once with the mod bus; the tab listener is added to that same bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(DekoTraps::creativeTab);
    }

    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for every tab, so any tab other than the mod's own is skipped.
        if (!event.getTabKey().equals(DekoItems.TAB.getKey())) {
            return;
        }
        // One stack per material constant; a material whose m_7912_ returns x gets the name key
        // item.b7_cities.brittle_floor.x.
        for (var material : BrittleFloorBlock.Material.values()) {
            event.m_246267_(stack(
                            BRITTLE_FLOOR.get(),
                            BlockItemStateProperties.EMPTY.with(BrittleFloorBlock.MATERIAL, material),
                            "brittle_floor",
                            material.m_7912_()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
        for (var wood : BrittleStairsBlock.Wood.values()) {
            event.m_246267_(stack(
                            BRITTLE_STAIRS.get(),
                            BlockItemStateProperties.EMPTY.with(BrittleStairsBlock.MATERIAL, wood),
                            "brittle_stairs",
                            wood.m_7912_()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
        // The can alarm has a single form, so it gets a bare stack with no state and no custom
        // name.
        event.m_246267_(new ItemStack(CAN_ALARM.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        // Lists variants 0, 1 and 2, keyed item.b7_cities.spent_shells.0 to .2; the bound is
        // written here and not read from SpentShellsBlock.VARIANT, so a change to that property's
        // range needs a change here too.
        for (int variant = 0; variant <= 2; variant++) {
            event.m_246267_(stack(
                            SPENT_SHELLS.get(),
                            BlockItemStateProperties.EMPTY.with(SpentShellsBlock.VARIANT, variant),
                            "spent_shells",
                            String.valueOf(variant)),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    /**
     * Builds a stack whose block state and display name both come from the arguments; the key
     * prefix b7_cities is written literally and equals DtcDeko.MOD_ID.
     */
    private static ItemStack stack(Block block, BlockItemStateProperties state, String id, String variant) {
        ItemStack stack = new ItemStack(block);
        // Writes the chosen state onto the stack before the stack is named.
        state.applyTo(stack);
        Port211.setItemName(stack, Component.m_237115_("item.b7_cities." + id + "." + variant));
        return stack;
    }
}
