/*
 * Registers every sign block with its block item and builds the creative tab listing them. The
 * static block walks the catalogue lists and fixed panels, and each block passes through add(),
 * which records it in ALL and registers a matching block item in ITEM_LIST. ALL and ITEM_LIST are
 * initialised above the static block, so they already exist when add() runs. The tab later walks
 * ALL in that same order and emits each block's stack followed by its motif, lit and wear
 * variants. register(bus) attaches the block, item and tab registers to the event bus.
 */
package com.ixnovik.cities.signs;

import de.calsator.world.port211.BlockItemStateProperties;
import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registry for the b7_cities sign blocks, their block items and the creative tab.
 */
public final class SignBlocks {

    /**
     * Namespace shared by all three registers and by the tab's translation key
     * "itemGroup.b7_cities.signs".
     */
    public static final String NS = "b7_cities";

    static final BlockRegister BLOCKS = BlockRegister.create(NS);
    static final ItemRegister ITEMS = ItemRegister.create(NS);
    static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, NS);

    /** id, block holder, in registration order. */
    public static final Map<String, RegistryObject<? extends SignBlock>> ALL = new LinkedHashMap<>();
    /**
     * Filled only by add(), in the same order as ALL, and handed out read-only by items().
     */
    private static final List<RegistryObject<BlockItem>> ITEM_LIST = new ArrayList<>();

    /** Catalogue signs, keyed by catalogue id. */
    public static final Map<String, RegistryObject<ShopSignBlock>> SHOP_SIGNS = new LinkedHashMap<>();
    /**
     * Keyed by the bare catalogue id; the registry name adds the "nose_sign_" prefix.
     */
    public static final Map<String, RegistryObject<NoseSignBlock>> NOSE_SIGNS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<NeonSignBlock>> NEON_SIGNS = new LinkedHashMap<>();

    // --- ad panels --------------------------------------------------------
    public static final RegistryObject<BillboardBlock> BILLBOARD;
    public static final RegistryObject<BillboardWallBlock> BILLBOARD_WALL;
    public static final RegistryObject<FuelPriceSignBlock> FUEL_PRICE_SIGN;
    public static final RegistryObject<BusAdPanelBlock> BUS_AD_PANEL;

    // --- creative tab -----------------------------------------------------
    public static final RegistryObject<CreativeModeTab> TAB;

    static {
        // --- shop signs: one block per catalogue entry -----------------------
        for (SignCatalog.Shop s : SignCatalog.SHOPS) {
            // Only FASCIA_BOARD shop signs take the alternate map colour and sound in props().
            boolean board = s.kind() == SignKind.FASCIA_BOARD;
            // The factory takes the width and kind from the catalogue entry; if an id repeats,
            // SHOP_SIGNS and ALL keep only the later holder.
            SHOP_SIGNS.put(s.id(), add("shop_sign_" + s.id(), BLOCKS.registerBlock("shop_sign_" + s.id(),
                    p -> ShopSignBlock.create(s.width(), s.kind(), p), props(board, 1.2f))));
        }

        // --- nose / projecting signs ------------------------------------------
        for (String id : SignCatalog.NOSE) {
            NOSE_SIGNS.put(id, add("nose_sign_" + id, BLOCKS.registerBlock("nose_sign_" + id, NoseSignBlock::new,
                    props(false, 1.5f))));
        }

        // --- billboards: free-standing and wall-mounted -----------------------
        BILLBOARD = add("billboard", BLOCKS.registerBlock("billboard", BillboardBlock::new, props(false, 3.0f)));
        BILLBOARD_WALL = add("billboard_wall", BLOCKS.registerBlock("billboard_wall",
                BillboardWallBlock::new, props(false, 2.0f)));

        // --- neon signs: one per catalogue entry, light level 6 when lit -----
        for (SignCatalog.Neon n : SignCatalog.NEON) {
            // The light level is read from each state's LIT value: 6 when true, 0 otherwise.
            NEON_SIGNS.put(n.id(), add("neon_sign_" + n.id(), BLOCKS.registerBlock("neon_sign_" + n.id(),
                    p -> NeonSignBlock.create(n.width(), p), props(false, 1.0f)
                            .m_60953_(s -> s.m_61143_(NeonSignBlock.LIT) ? 6 : 0))));
        }

        // --- fuel price board + bus ad panel ----------------------------------
        FUEL_PRICE_SIGN = add("fuel_price_sign", BLOCKS.registerBlock("fuel_price_sign",
                FuelPriceSignBlock::new, props(false, 3.0f)));
        BUS_AD_PANEL = add("bus_ad_panel", BLOCKS.registerBlock("bus_ad_panel",
                BusAdPanelBlock::new, props(false, 2.0f)));

        // --- creative tab -------------------------------------------------------------------
        TAB = TABS.register("signs", () -> CreativeModeTab.builder()
                .m_257941_(Component.m_237115_("itemGroup." + NS + ".signs"))
                .m_257737_(() -> new ItemStack(SHOP_SIGNS.get("baeckerei").get()))
                .m_257501_((params, out) -> {
                    // ALL keeps insertion order, so the tab lists blocks in the order the static
                    // block added them, each base stack followed by its variants.
                    for (RegistryObject<? extends SignBlock> entry : ALL.values()) {
                        SignBlock block = entry.get();
                        out.m_246342_(new ItemStack(block));
                        if (block instanceof BillboardBlock || block instanceof BillboardWallBlock) {
                            // The base stack carries no motif setting, so motifs 1 to 12 are
                            // added; BillboardBlock.MOTIF is also used for the wall billboard.
                            for (int m = 1; m < 13; m++) {
                                out.m_246342_(stateStack(block,
                                        BlockItemStateProperties.EMPTY.with(BillboardBlock.MOTIF, m)));
                            }
                        } else if (block instanceof BusAdPanelBlock) {
                            // Bus panels get motifs 1 to 5, so a bus panel yields 1 base + 5 motif
                            // + 2 wear = 8 stacks.
                            for (int m = 1; m < 6; m++) {
                                out.m_246342_(stateStack(block,
                                        BlockItemStateProperties.EMPTY.with(BusAdPanelBlock.MOTIF, m)));
                            }
                        } else if (block instanceof NeonSignBlock) {
                            // Neon signs get one extra stack with LIT set to true.
                            out.m_246342_(stateStack(block,
                                    BlockItemStateProperties.EMPTY.with(NeonSignBlock.LIT, true)));
                        }
                        // Neon signs skip the wear variants; every other block, e.g. a billboard,
                        // ends with wear 1 and 2, giving 1 + 12 + 2 = 15 stacks.
                        if (block instanceof NeonSignBlock) {
                            continue; // no worn variants for neon signs
                        }
                        for (int w = 1; w <= 2; w++) {
                            out.m_246342_(stateStack(block,
                                    BlockItemStateProperties.EMPTY.with(SignBlock.WEAR, w)));
                        }
                    }
                })
                .m_257652_());
    }

    private SignBlocks() {}

    /**
     * Records the id in ALL and registers a simple block item, returning the same holder so it can
     * be assigned to a field or map.
     */
    private static <B extends SignBlock> RegistryObject<B> add(String id, RegistryObject<B> block) {
        ALL.put(id, block);
        ITEM_LIST.add(ITEMS.registerSimpleBlockItem(block));
        return block;
    }

    private static ItemStack stateStack(SignBlock block, BlockItemStateProperties props) {
        // Builds a plain stack first, then applies the state properties to it.
        ItemStack stack = new ItemStack(block);
        props.applyTo(stack);
        return stack;
    }

    /**
     * Shared sign block properties. {@code baked} selects the map colour and
     * sound used for fascia boards.
     */
    static BlockBehaviour.Properties props(boolean baked, float strength) {
        // Hardness is strength and blast resistance twice that, e.g. 3.0 gives 6.0; both trailing
        // state predicates return false for every state, and pistons cannot push these blocks.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(baked ? MapColor.f_283825_ : MapColor.f_283906_)
                .m_60913_(strength, strength * 2.0f)
                .m_60918_(baked ? SoundType.f_56736_ : SoundType.f_56743_)
                .m_60955_()
                .m_222994_()
                .m_278166_(PushReaction.BLOCK)
                .m_60960_((state, level, pos) -> false)
                .m_60971_((state, reader, pos) -> false);
    }

    /** Block items in registration order. */
    public static List<RegistryObject<BlockItem>> items() {
        // An unmodifiable view, not a copy, over the list that add() fills.
        return Collections.unmodifiableList(ITEM_LIST);
    }

    /**
     * All three registers must be attached, or the tab would reference blocks and items never
     * registered.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
    }
}
