/*
 * Registers the construction crane kit on three registers that share the b7_cities namespace: four
 * blocks, one block item per block, and a block entity type tied to the crane cabin. register
 * attaches all three registers to the mod event bus and subscribes tabContents. That listener
 * fills the construction creative tab with one site tool stack per ToolKind, one stack per
 * NoticeKind for each notice block, and the plain cabin item. Field order matters because static
 * fields initialize top to bottom.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.construction.CraneCabinBlock;
import com.ixnovik.cities.leisure.construction.CraneCabinBlockEntity;
import com.ixnovik.cities.leisure.construction.FenceNoticeBlock;
import com.ixnovik.cities.leisure.construction.KranProperties;
import com.ixnovik.cities.leisure.construction.SiteNoticeBlock;
import com.ixnovik.cities.leisure.construction.SiteToolBlock;

import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registry for the construction crane kit: the site tool, the site notices and the crane cabin
 * block plus its block entity. The creative tab lists one item variant per tool and notice kind.
 */
public final class KranBlocks {

  private KranBlocks() {}

  /**
   * The registers must stay above the fields that call them; a RegistryObject field placed first
   * would meet a null register during class initialization.
   */
  private static final BlockRegister BLOCKS = BlockRegister.create("b7_cities");
  private static final ItemRegister ITEMS = ItemRegister.create("b7_cities");
  /**
   * The cabin block and its block entity type can both use the name crane_cabin because they live
   * in different registries.
   */
  private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
      DeferredRegister.create(Registries.f_256922_,
          "b7_cities");

  public static final RegistryObject<SiteToolBlock> SITE_TOOL =
      BLOCKS.registerBlock("site_tool", SiteToolBlock::new,
          BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60978_(0.3F)
              .m_60918_(SoundType.f_56743_).m_60910_().m_60955_()
              .m_278166_(PushReaction.DESTROY));

  public static final RegistryObject<SiteNoticeBlock> SITE_NOTICE =
      BLOCKS.registerBlock("site_notice", SiteNoticeBlock::new,
          BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_).m_60978_(0.5F)
              .m_60918_(SoundType.f_56762_).m_60910_().m_60955_()
              .m_278166_(PushReaction.DESTROY));

  /**
   * Unlike the two blocks above, this one skips m_60910_, passes (2.0, 4.0) to m_60913_ and uses
   * PushReaction.BLOCK, so pistons cannot move it rather than breaking it.
   */
  public static final RegistryObject<FenceNoticeBlock> FENCE_NOTICE =
      BLOCKS.registerBlock("fence_notice", FenceNoticeBlock::new,
          BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(2.0F, 4.0F)
              .m_60918_(SoundType.f_56743_).m_60955_()
              .m_278166_(PushReaction.BLOCK));

  public static final RegistryObject<CraneCabinBlock> CRANE_CABIN =
      BLOCKS.registerBlock("crane_cabin", CraneCabinBlock::new,
          BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_).m_60913_(4.0F, 8.0F)
              .m_60918_(SoundType.f_56743_).m_60955_()
              .m_278166_(PushReaction.BLOCK)
              .m_60960_((state, world, pos) -> false)
              .m_60971_((state, world, pos) -> false));

  /**
   * Each item field follows its block field, so the RegistryObject it wraps is already assigned
   * when this line runs.
   */
  public static final RegistryObject<BlockItem> SITE_TOOL_ITEM =
      ITEMS.registerSimpleBlockItem(SITE_TOOL);
  public static final RegistryObject<BlockItem> SITE_NOTICE_ITEM =
      ITEMS.registerSimpleBlockItem(SITE_NOTICE);
  public static final RegistryObject<BlockItem> FENCE_NOTICE_ITEM =
      ITEMS.registerSimpleBlockItem(FENCE_NOTICE);
  public static final RegistryObject<BlockItem> CRANE_CABIN_ITEM =
      ITEMS.registerSimpleBlockItem(CRANE_CABIN);

  /**
   * CRANE_CABIN.get() sits inside the supplier, so the cabin block is looked up when the type is
   * created at registration, not while this class initializes and the block is still unregistered.
   */
  public static final RegistryObject<BlockEntityType<CraneCabinBlockEntity>> CRANE_CABIN_BOX =
      BLOCK_ENTITIES.register("crane_cabin", () -> new BlockEntityType<>(
          CraneCabinBlockEntity::new, Set.of(CRANE_CABIN.get()), null));

  public static void register(IEventBus modBus) {
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    BLOCK_ENTITIES.register(modBus);
    // The creative tab event fires once for every tab, so tabContents checks the tab key itself
    // before adding anything.
    modBus.addListener(KranBlocks::tabContents);
  }

  private static void tabContents(BuildCreativeModeTabContentsEvent event) {
    if (!event.getTabKey().equals(LeisureItems.CONSTRUCTION_TAB.getKey())) {
      return;
    }
    for (KranProperties.ToolKind kind : KranProperties.ToolKind.values()) {
      event.m_246342_(ConstructionBlocks.variant(SITE_TOOL_ITEM.get(), "site_tool",
          KranProperties.TOOL, kind));
    }
    // This loop and the next walk the same NoticeKind values, so with three kinds the tab gains
    // six notice stacks, with the site notices first.
    for (KranProperties.NoticeKind kind : KranProperties.NoticeKind.values()) {
      event.m_246342_(ConstructionBlocks.variant(SITE_NOTICE_ITEM.get(), "site_notice",
          KranProperties.NOTICE, kind));
    }
    for (KranProperties.NoticeKind kind : KranProperties.NoticeKind.values()) {
      event.m_246342_(ConstructionBlocks.variant(FENCE_NOTICE_ITEM.get(), "fence_notice",
          KranProperties.NOTICE, kind));
    }
    // The cabin has no variants and is added once as the bare item, after all the variant stacks.
    event.m_246326_(CRANE_CABIN_ITEM.get());
  }
}
