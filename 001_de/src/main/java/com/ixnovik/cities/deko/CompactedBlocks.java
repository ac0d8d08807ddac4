/*
 * Registers two plain blocks in the "b7_cities" namespace together with matching simple block
 * items. The static fields are filled during class initialization, and register attaches both
 * deferred registers to the mod event bus.
 */
package com.ixnovik.cities.deko;

import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/** Compacted gravel and sand blocks with their items. */
public final class CompactedBlocks {
    private static final BlockRegister BLOCKS = BlockRegister.create("b7_cities");
    private static final ItemRegister ITEMS = ItemRegister.create("b7_cities");

    /**
     * The gravel and sand blocks differ only in map color, the float passed (0.6 versus 0.5) and
     * sound; both use the snare instrument.
     */
    public static final RegistryObject<Block> COMPACTED_GRAVEL = BLOCKS.registerBlock(
            "compacted_gravel", Block::new, BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283947_).m_280658_(NoteBlockInstrument.SNARE)
                    .m_60978_(0.6F).m_60918_(SoundType.f_56739_));

    public static final RegistryObject<Block> COMPACTED_SAND = BLOCKS.registerBlock(
            "compacted_sand", Block::new, BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283761_).m_280658_(NoteBlockInstrument.SNARE)
                    .m_60978_(0.5F).m_60918_(SoundType.f_56746_));

    /**
     * The item fields must come after the block fields, because static initialization runs in
     * declaration order and each item takes its block's registry object.
     */
    public static final RegistryObject<BlockItem> COMPACTED_GRAVEL_ITEM =
            ITEMS.registerSimpleBlockItem(COMPACTED_GRAVEL);

    public static final RegistryObject<BlockItem> COMPACTED_SAND_ITEM =
            ITEMS.registerSimpleBlockItem(COMPACTED_SAND);

    private CompactedBlocks() {
    }

    /**
     * Both registers must be attached for the blocks and their items to be registered.
     */
    static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
