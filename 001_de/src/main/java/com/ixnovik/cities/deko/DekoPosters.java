/*
 * Registers five poster blocks, a simple block item for each, and a creative tab filled with one
 * named stack per poster variant. The four paper blocks share the property chain from paper(),
 * while the pole builds its own. Static fields run in source order: the block handles, then ALL,
 * then the static block that registers items from ALL, then TAB. Unlike DekoItems, the public
 * register(bus) attaches blocks, items and tabs, in that order.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.PosterPoleBlock;
import com.ixnovik.cities.deko.block.PosterSheetBlock;
import com.ixnovik.cities.deko.block.PosterTallBlock;
import com.ixnovik.cities.deko.block.PosterTearoffBlock;
import com.ixnovik.cities.deko.block.PosterWideBlock;

import de.calsator.world.port211.BlockItemStateProperties;
import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;
import de.calsator.world.port211.Port211;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class DekoPosters {
    private DekoPosters() {
    }

    private static final BlockRegister BLOCKS = BlockRegister.create("b7_cities");
    private static final ItemRegister ITEMS = ItemRegister.create("b7_cities");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "b7_cities");

    /**
     * Shared property chain for the four paper blocks; the only difference between them is the
     * colour passed in.
     */
    private static BlockBehaviour.Properties paper(MapColor color) {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(color)
                .m_60966_()
                .m_60910_()
                .m_60955_()
                .m_222994_()
                .m_60918_(SoundType.f_56745_)
                .m_278166_(PushReaction.DESTROY);
    }

    public static final RegistryObject<PosterSheetBlock> SHEET =
            BLOCKS.registerBlock("poster_sheet", PosterSheetBlock::new,
                    paper(MapColor.f_283811_));
    public static final RegistryObject<PosterTearoffBlock> TEAROFF =
            BLOCKS.registerBlock("poster_tearoff", PosterTearoffBlock::new,
                    paper(MapColor.f_283811_));
    public static final RegistryObject<PosterWideBlock> WIDE =
            BLOCKS.registerBlock("poster_wide", PosterWideBlock::new,
                    paper(MapColor.f_283811_));
    public static final RegistryObject<PosterTallBlock> TALL =
            BLOCKS.registerBlock("poster_tall", PosterTallBlock::new,
                    paper(MapColor.f_283811_));
    /**
     * The pole builds its own property chain rather than calling paper().
     */
    public static final RegistryObject<PosterPoleBlock> POLE =
            BLOCKS.registerBlock("poster_pole", PosterPoleBlock::new,
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283906_)
                            .m_60913_(3.0F, 3.0F)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_()
                            .m_222994_());

    /**
     * Fixed order of the blocks for item registration. The static block below reads this list, so
     * it must be declared after all five handles and before that block.
     */
    public static final List<RegistryObject<? extends Block>> ALL =
            List.of(SHEET, TEAROFF, WIDE, TALL, POLE);

    static {
        for (RegistryObject<? extends Block> block : ALL) {
            // The returned item handles are not kept, unlike the list in DekoItems.
            ITEMS.registerSimpleBlockItem(block);
        }
    }

    /**
     * The icon is tear-off variant 31, named with the plain block key. The contents come from
     * addVariants through a consumer bound to the tab output.
     */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("plakate",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.b7_cities.plakate"))
                    .m_257737_(() -> stack(TEAROFF.get(), PosterProps.TEAROFF_VARIANT, 31,
                            Component.m_237115_("block.b7_cities.poster_tearoff")))
                    .m_257501_((features, out) -> addVariants(out::m_246342_))
                    .m_257652_());

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
    }

    /**
     * Unlike DekoItems.stack, this takes a single integer property and its value directly and
     * applies only that one property before naming the stack.
     */
    private static ItemStack stack(Block block, IntegerProperty variantProperty,
                                   int variant, Component name) {
        ItemStack stack = new ItemStack(block);
        BlockItemStateProperties.EMPTY.with(variantProperty, variant).applyTo(stack);
        Port211.setItemName(stack, name);
        return stack;
    }

    /**
     * For example, name("poster_wide", 7) wraps the key item.b7_cities.poster_wide.7.
     */
    private static Component name(String path, int variant) {
        return Component.m_237115_("item.b7_cities." + path + "." + variant);
    }

    static void addVariants(Consumer<ItemStack> out) {
        // Each loop runs from 0 to one less than its count, giving 56 sheet, 52 tear-off, 50 wide
        // and 50 tall stacks.
        for (int i = 0; i < 56; i++) {
            out.accept(stack(SHEET.get(), PosterProps.SHEET_VARIANT, i,
                    name("poster_sheet", i)));
        }
        for (int i = 0; i < 52; i++) {
            out.accept(stack(TEAROFF.get(), PosterProps.TEAROFF_VARIANT, i,
                    name("poster_tearoff", i)));
        }
        for (int i = 0; i < 50; i++) {
            out.accept(stack(WIDE.get(), PosterProps.WIDE_VARIANT, i,
                    name("poster_wide", i)));
        }
        for (int i = 0; i < 50; i++) {
            out.accept(stack(TALL.get(), PosterProps.TALL_VARIANT, i,
                    name("poster_tall", i)));
        }

        // Eine Stange je Abreißplakat-Variante
        for (int i = 0; i < 52; i++) {
            // Pole stacks carry the tear-off variant property, one per tear-off variant. Each name
            // passes the tear-off's own name component as the argument of
            // item.b7_cities.poster_pole; for example, i = 5 wraps
            // item.b7_cities.poster_tearoff.5. The count of 52 follows the tear-off loop above,
            // for 260 stacks in total.
            out.accept(stack(POLE.get(), PosterProps.TEAROFF_VARIANT, i,
                    Component.m_237110_("item.b7_cities.poster_pole",
                            new Object[]{name("poster_tearoff", i)})));
        }
    }
}
