/*
 * Creates one block item for every block in LeisureBlocks.ALL and ConstructionBlocks.ALL and shows
 * them in two creative tabs, leisure and construction. The static initialiser registers the items
 * and stores the returned handles in two lists. The tabs' display lambdas read those lists only
 * when the tab contents are built, so by then the lists are filled. register(modBus) must attach
 * both the item register and the tab register.
 */
package com.ixnovik.cities.leisure;

import de.calsator.world.port211.ItemRegister;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class LeisureItems {

    private static final ItemRegister ITEMS = ItemRegister.create("b7_cities");
    private static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.f_279569_, "b7_cities");

    // Je ein BlockItem pro Spielplatz-Block, im Freizeit-Tab.
    private static final List<RegistryObject<BlockItem>> BLOCK_ITEMS = new ArrayList<>();

    // Je ein BlockItem pro Konstruktions-Block, im Konstruktions-Tab.
    private static final List<RegistryObject<BlockItem>> CONSTRUCTION_ITEMS = new ArrayList<>();

    /**
     * Entries appear in the insertion order of BLOCK_ITEMS, which follows the order of
     * LeisureBlocks.ALL. The icon supplier looks up SWING_SEAT only when the icon is needed.
     */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("leisure", () -> CreativeModeTab.builder()
        .m_257941_(Component.m_237115_("itemGroup.b7_cities.leisure"))
        .m_257737_(() -> new ItemStack(LeisureBlocks.SWING_SEAT.get()))
        .m_257501_((params, output) -> BLOCK_ITEMS.forEach(item -> output.m_246326_(item.get())))
        .m_257652_());

    public static final RegistryObject<CreativeModeTab> CONSTRUCTION_TAB = TABS.register("construction", () -> CreativeModeTab.builder()
        .m_257941_(Component.m_237115_("itemGroup.b7_cities.construction"))
        .m_257737_(() -> new ItemStack(ConstructionBlocks.CONSTRUCTION_FENCE.get()))
        .m_257501_((params, output) -> CONSTRUCTION_ITEMS.forEach(item -> {
            output.m_246326_(item.get());
            // ConstructionBlocks.variants receives the same item and output right after each base
            // item is added. Any entries it adds therefore land directly behind their base item.
            ConstructionBlocks.variants(item.get(), output);
        }))
        .m_257652_());

    static {
        // The two lists must stay declared above this block. Static initialisers run in textual
        // order, so a list declared further down would still be null here.
        for (RegistryObject<? extends Block> block : LeisureBlocks.ALL) {
            BLOCK_ITEMS.add(ITEMS.registerSimpleBlockItem(block));
        }
        // Any block added to ConstructionBlocks.ALL gets an item and a construction-tab entry
        // without changes in this file.
        for (RegistryObject<? extends Block> block : ConstructionBlocks.ALL) {
            CONSTRUCTION_ITEMS.add(ITEMS.registerSimpleBlockItem(block));
        }
    }

    private LeisureItems() {
    }

    /**
     * The tab suppliers reach the items only lazily, so both registers simply need to be attached
     * to the mod bus before registration runs.
     */
    static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        TABS.register(modBus);
    }
}
