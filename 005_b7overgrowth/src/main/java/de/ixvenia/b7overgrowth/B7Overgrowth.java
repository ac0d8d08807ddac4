/*
 * Sets up the deferred registers for blocks, items and creative tabs under one namespace. The
 * static fields add every block entry when the class loads. The constructor then adds one block
 * item per listed block and a tab that shows every item entry, and only after that attaches the
 * three registers to the mod event bus. Entries have to be added before the registers are
 * attached, because the bus fires the registration from the registers' contents.
 */
package de.ixvenia.b7overgrowth;

import de.ixvenia.b7overgrowth.block.WeedsBlock;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registers the mod's blocks, their block items and the creative tab. */
@Mod(B7Overgrowth.MOD_ID)
public final class B7Overgrowth {
    public static final String MOD_ID = "b7_overgrowth";
    /**
     * GarageDoors gets a logger with the same name, so both write to one log category.
     */
    public static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    /** Small weeds tuft: grass-like, replaceable, no collision. */
    public static final DeferredBlock<WeedsBlock> WEEDS = BLOCKS.registerBlock("weeds",
            WeedsBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT)
                    .replaceable()
                    .noCollision()
                    .instabreak()
                    .sound(SoundType.GRASS)
                    .offsetType(BlockBehaviour.OffsetType.XZ)
                    .ignitedByLava()
                    .pushReaction(PushReaction.POPPED));

    // Overgrown paved-ground surface blocks; plain solid stone-like blocks.
    public static final DeferredBlock<Block> ASPHALT_WEEDS = solid("asphalt_weeds", MapColor.COLOR_GRAY);
    public static final DeferredBlock<Block> ASPHALT_WEEDS_DRY = solid("asphalt_weeds_dry", MapColor.COLOR_GRAY);
    public static final DeferredBlock<Block> SIDEWALK_MOSS = solid("sidewalk_moss", MapColor.STONE);
    public static final DeferredBlock<Block> SIDEWALK_WEEDS_DRY = solid("sidewalk_weeds_dry", MapColor.STONE);

    /**
     * Registers a plain Block with no behaviour of its own. The strength is hardness 1.5 and blast
     * resistance 6.0. Because of requiresCorrectToolForDrops, breaking it without the right tool
     * gives no drop.
     */
    private static DeferredBlock<Block> solid(final String name, final MapColor color) {
        return BLOCKS.registerSimpleBlock(name, () -> BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(1.5f, 6.0f)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops());
    }

    /**
     * NeoForge passes the mod event bus when it constructs the mod.
     */
    public B7Overgrowth(final IEventBus bus) {
        // Only blocks listed here get an item. A block added above but left out of this list has
        // no item and so never appears in the tab.
        for (DeferredBlock<?> block : List.of(WEEDS, ASPHALT_WEEDS, ASPHALT_WEEDS_DRY,
                SIDEWALK_MOSS, SIDEWALK_WEEDS_DRY)) {
            ITEMS.registerSimpleBlockItem(block);
        }
        // The tab lists every ITEMS entry at display time, so any new block item shows up without
        // further changes. The icon goes through ItemLike, which resolves the weeds block to its
        // block item.
        TABS.register("overgrowth", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.b7_overgrowth"))
                .icon(() -> new ItemStack((ItemLike) WEEDS.get()))
                .displayItems((parameters, output) -> ITEMS.getEntries().forEach(entry -> output.accept((ItemLike) entry.get())))
                .build());
        // Attaches the registers after all entries exist. The blocks must be registered before the
        // items that refer to them.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
        LOG.info("B7_OVERGROWTH loaded");
    }
}
