/*
 * Registers the window_boards block and its item, and fills the creative tab of DekoItems with
 * prepared variants. When that tab is built, one stack is added for each Wood value combined with
 * each bloody flag; each stack has its block-state properties and a translated name applied.
 * stateId builds the matching block-state string for callers outside this class.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.WindowBoardsBlock;

import de.calsator.world.port211.BlockItemStateProperties;
import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;
import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/** Window-board blocks and their creative-tab variants. */
public final class DekoBoards {
    private static final BlockRegister BLOCKS = BlockRegister.create("b7_cities");
    private static final ItemRegister ITEMS = ItemRegister.create("b7_cities");

    /**
     * Map color is computed per state by WindowBoardsBlock::mapColor.
     */
    public static final RegistryObject<WindowBoardsBlock> WINDOW_BOARDS =
            BLOCKS.registerBlock("window_boards", WindowBoardsBlock::new, BlockBehaviour.Properties.m_284310_()
                    .m_284495_(WindowBoardsBlock::mapColor).m_280658_(NoteBlockInstrument.BASS)
                    .m_60913_(1.5F, 3.0F).m_60918_(SoundType.f_56736_).m_60955_().m_278183_());
    public static final RegistryObject<BlockItem> WINDOW_BOARDS_ITEM =
            ITEMS.registerSimpleBlockItem(WINDOW_BOARDS);

    private DekoBoards() {
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        // register must run for the tab listener to be active; the listener goes on the same bus
        // the registers use.
        bus.addListener(DekoBoards::tabContents);
    }

    private static void tabContents(BuildCreativeModeTabContentsEvent event) {
        // Events for every other tab return without adding stacks.
        if (!event.getTabKey().equals(DekoItems.TAB.getKey())) {
            return;
        }
        // This yields two stacks per wood value, plain first and then bloody; three wood values,
        // for example, give six stacks.
        for (WindowBoardsBlock.Wood wood : WindowBoardsBlock.Wood.values()) {
            for (boolean bloody : new boolean[]{false, true}) {
                ItemStack stack = new ItemStack(WINDOW_BOARDS.get());
                // Builds the property set from the empty base and writes it onto the stack, so the
                // placed block takes that wood and bloody state.
                BlockItemStateProperties.EMPTY
                        .with(WindowBoardsBlock.WOOD, wood)
                        .with(WindowBoardsBlock.BLOODY, bloody)
                        .applyTo(stack);
                // The key is the wood's m_7912_ string placed after
                // "item.b7_cities.window_boards.", with ".bloody" appended for bloody stacks.
                Port211.setItemName(stack, Component.m_237115_("item.b7_cities.window_boards."
                        + wood.m_7912_() + (bloody ? ".bloody" : "")));
                event.m_246342_(stack);
            }
        }
    }

    /** Builds the block-state string for the given window-board properties. */
    public static String stateId(Direction facing, WindowBoardsBlock.Part part,
                                 WindowBoardsBlock.Course course, WindowBoardsBlock.Wood wood,
                                 boolean bloody) {
        // Rejects facings the check refuses; per its message, only horizontal facings are allowed.
        if (!facing.m_122434_().m_122479_()) {
            throw new IllegalArgumentException("facing must be horizontal: " + facing);
        }
        // The course value is written under the key "level", for example
        // "b7_cities:window_boards[facing=F,part=P,level=C,wood=W,bloody=true]".
        return "b7_cities:window_boards[facing=" + facing.m_122433_()
                + ",part=" + part.m_7912_() + ",level=" + course.m_7912_()
                + ",wood=" + wood.m_7912_() + ",bloody=" + bloody + "]";
    }
}
