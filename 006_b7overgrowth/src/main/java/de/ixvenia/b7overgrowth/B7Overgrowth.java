/*
 * Registers the mod's blocks, one block item per block and one creative tab through three Forge
 * deferred registers, which only hold suppliers until they are attached to the mod event bus. The
 * static fields queue the block suppliers when the class loads. The constructor then queues the
 * items and the tab, and only after that attaches all three registers to the bus, so every entry
 * is queued before registration runs. The tab's contents are read back from the item register, so
 * any item added to ITEMS shows up there.
 */
package de.ixvenia.b7overgrowth;

import de.ixvenia.b7overgrowth.block.WeedsBlock;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(B7Overgrowth.MOD_ID)
public final class B7Overgrowth {
    /**
     * Namespace shared by all three registers, so every id becomes b7_overgrowth:<name>; the tab's
     * translation key is also built from it.
     */
    public static final String MOD_ID = "b7_overgrowth";
    public static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");

    /**
     * Each register creates nothing until the constructor attaches it to the mod bus; leaving one
     * out would drop all of its entries.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, MOD_ID);

    /** Replaceable, non-colliding, instantly broken plant with a random horizontal offset. */
    public static final RegistryObject<WeedsBlock> WEEDS =
            BLOCKS.register("weeds", () -> new WeedsBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283915_).m_280170_().m_60910_().m_60966_()
                    .m_60918_(SoundType.f_56740_).m_222979_(BlockBehaviour.OffsetType.XZ).m_278183_()
                    .m_278166_(PushReaction.DESTROY)));

    /**
     * The four solid blocks come in two pairs, each pair sharing one map colour.
     */
    public static final RegistryObject<Block> ASPHALT_WEEDS =
            solid("asphalt_weeds", MapColor.f_283818_);
    public static final RegistryObject<Block> ASPHALT_WEEDS_DRY =
            solid("asphalt_weeds_dry", MapColor.f_283818_);
    public static final RegistryObject<Block> SIDEWALK_MOSS =
            solid("sidewalk_moss", MapColor.f_283947_);
    public static final RegistryObject<Block> SIDEWALK_WEEDS_DRY =
            solid("sidewalk_weeds_dry", MapColor.f_283947_);

    /** A full, stone-like block that needs the correct tool to drop. */
    private static RegistryObject<Block> solid(String id, MapColor color) {
        // The block is built inside the supplier, so each call to solid yields its own instance,
        // created only when blocks are registered.
        return BLOCKS.register(id, () -> new Block(BlockBehaviour.Properties.m_284310_()
                .m_284180_(color).m_60913_(1.5f, 6f).m_60918_(SoundType.f_56742_).m_60999_()));
    }

    public B7Overgrowth() {
        // The mod-specific event bus, which all three registers must be attached to.
        var modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // One block item per block, all listed in the mod's creative tab.
        for (var deco : List.of(WEEDS, ASPHALT_WEEDS, ASPHALT_WEEDS_DRY, SIDEWALK_MOSS, SIDEWALK_WEEDS_DRY)) {
            // The item id reuses the block's path, so the item and block ids match; deco.get()
            // sits inside the supplier because the block only exists once block registration has
            // run.
            ITEMS.register(deco.getId().m_135815_(), () -> new BlockItem(deco.get(), new Item.Properties()));
        }
        TABS.register("overgrowth", () -> CreativeModeTab.builder()
                .m_257941_(Component.m_237115_("itemGroup." + MOD_ID))
                .m_257737_(() -> new ItemStack(WEEDS.get()))
                .m_257501_((params, out) -> ITEMS.getEntries().forEach(e -> out.m_246326_(e.get())))
                .m_257652_());
        // Blocks are attached first, matching the order the entries were queued in.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TABS.register(modBus);
        LOG.info("B7_OVERGROWTH loaded");
    }
}
