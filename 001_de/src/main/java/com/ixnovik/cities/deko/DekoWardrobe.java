/*
 * Registers the old wardrobe block, its item and its block entity type, and lists the item in the
 * mod's creative tab. The block entity type is built by a supplier that calls OLD_WARDROBE.get()
 * only when it runs, so it relies on blocks being registered before block entity types. register
 * attaches all three registers and the tab listener to the mod bus, and on the client it also
 * passes the bus to WardrobeClient.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.OldWardrobeBlock;
import com.ixnovik.cities.deko.block.OldWardrobeBlockEntity;
import com.ixnovik.cities.deko.client.WardrobeClient;

import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class DekoWardrobe {
    private static final BlockRegister BLOCKS = BlockRegister.create(DtcDeko.MOD_ID);
    private static final ItemRegister ITEMS = ItemRegister.create(DtcDeko.MOD_ID);
    /**
     * A plain Forge deferred register holds the block entity type, next to the wrapper registers
     * used for blocks and items.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.f_256922_, DtcDeko.MOD_ID);

    /**
     * The two lambdas return false for every state and position; PushReaction.BLOCK keeps pistons
     * from moving or breaking the wardrobe.
     */
    public static final RegistryObject<OldWardrobeBlock> OLD_WARDROBE = BLOCKS.registerBlock(
            "old_wardrobe",
            OldWardrobeBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283748_)
                    .m_60913_(2.0F, 3.0F)
                    .m_60918_(SoundType.f_56736_)
                    .m_278183_()
                    .m_60955_()
                    .m_60960_((state, blockGetter, pos) -> false)
                    .m_60971_((state, blockGetter, pos) -> false)
                    .m_278166_(PushReaction.BLOCK));

    /**
     * The set of valid blocks contains only OLD_WARDROBE, and the third constructor argument is
     * null.
     */
    public static final RegistryObject<BlockEntityType<OldWardrobeBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register("old_wardrobe", () -> new BlockEntityType<>(
                    OldWardrobeBlockEntity::new, Set.of(OLD_WARDROBE.get()), null));

    static {
        // This runs after OLD_WARDROBE is assigned, because static initializers run in textual
        // order.
        ITEMS.registerSimpleBlockItem(OLD_WARDROBE);
    }

    private DekoWardrobe() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(DekoWardrobe::creativeTab);
        // WardrobeClient.init is reached only on the client distribution, so a dedicated server
        // never calls it.
        if (FMLEnvironment.dist.isClient()) {
            WardrobeClient.init(modBus);
        }
    }

    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Tabs other than the mod's own are skipped.
        if (!event.getTabKey().equals(DekoItems.TAB.getKey())) {
            return;
        }
        event.m_246267_(new ItemStack(OLD_WARDROBE.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }
}
