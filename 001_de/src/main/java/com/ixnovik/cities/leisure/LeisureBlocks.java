/*
 * Registers every leisure block on one shared BlockRegister and records each resulting
 * RegistryObject in ALL through add, so all() returns them in registration order. Static fields
 * and static blocks run top to bottom during class initialization. The register and list come
 * first, then the fixed blocks, the per-color sleeping bags and tent canvas sets, the sized
 * graffiti panels and the posters. The color and graffiti maps are LinkedHashMaps keyed by slug,
 * so iterating them follows the call order below.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.block.AdvertisingColumnBlock;
import com.ixnovik.cities.leisure.block.CarouselBlock;
import com.ixnovik.cities.leisure.block.ClimbingNetBlock;
import com.ixnovik.cities.leisure.block.FloorArrowBlock;
import com.ixnovik.cities.leisure.block.GraffitiBlock;
import com.ixnovik.cities.leisure.block.GrillBlock;
import com.ixnovik.cities.leisure.block.LeisureSeatBlock;
import com.ixnovik.cities.leisure.block.MissingPosterBlock;
import com.ixnovik.cities.leisure.block.NoticeBoardBlock;
import com.ixnovik.cities.leisure.block.PolePostersBlock;
import com.ixnovik.cities.leisure.block.SeesawBlock;
import com.ixnovik.cities.leisure.block.SleepingBagBlock;
import com.ixnovik.cities.leisure.block.SlideChuteBlock;
import com.ixnovik.cities.leisure.block.SpringRiderBlock;
import com.ixnovik.cities.leisure.block.SwingSeatBlock;

import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.SrvPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/**
 * All leisure blocks. Every block registered here is collected and exposed through {@link #all()}.
 */
public final class LeisureBlocks {

  private LeisureBlocks() {}

  /** Shared block register for the leisure blocks. */
  static final BlockRegister BLOCKS = BlockRegister.create("b7_cities");

  /** Every registered leisure block. */
  static final List<RegistryObject<? extends Block>> ALL = new ArrayList<>();

  /**
   * Appends the block to ALL and returns it unchanged, so a field can register and record in one
   * expression; this relies on ALL being declared above every caller.
   */
  private static <T extends Block> RegistryObject<T> add(RegistryObject<T> block) {
    ALL.add(block);
    return block;
  }

  /**
   * The second value passed to m_60913_ is always twice the hardness, so 1.5F gives (1.5, 3.0) and
   * 3.0F gives (3.0, 6.0).
   */
  private static BlockBehaviour.Properties props(MapColor color, SoundType sound, float hardness) {
    return BlockBehaviour.Properties.m_284310_()
        .m_284180_(color).m_60913_(hardness, hardness * 2.0F).m_60918_(sound).m_60955_();
  }

  /** Properties for thin painted surfaces such as graffiti. */
  private static BlockBehaviour.Properties paint() {
    // Builds a new Properties chain on every call, which lets it serve as a supplier through
    // LeisureBlocks::paint for each graffiti block.
    return BlockBehaviour.Properties.m_284310_()
        .m_284180_(MapColor.f_283808_).m_60978_(0.3F).m_60918_(SoundType.f_56742_)
        .m_60910_().m_60955_().m_222994_().m_280170_().m_278166_(PushReaction.DESTROY);
  }

  /**
   * The swing seat adds m_60910_ on top of props, while the slide, seesaw, carousel and spring
   * rider below add m_222994_ instead.
   */
  public static final RegistryObject<SwingSeatBlock> SWING_SEAT = add(BLOCKS.registerBlock(
      "swing_seat", SwingSeatBlock::new,
      props(MapColor.f_283927_, SoundType.f_56728_, 1.5F).m_60910_()));

  public static final RegistryObject<SlideChuteBlock> SLIDE_CHUTE = add(BLOCKS.registerBlock(
      "slide_chute", SlideChuteBlock::new,
      props(MapColor.f_283913_, SoundType.f_56756_, 1.5F).m_222994_()));

  public static final RegistryObject<SeesawBlock> SEESAW = add(BLOCKS.registerBlock(
      "seesaw", SeesawBlock::new,
      props(MapColor.f_283825_, SoundType.f_56736_, 2.0F).m_222994_()));

  public static final RegistryObject<CarouselBlock> CAROUSEL = add(BLOCKS.registerBlock(
      "carousel", CarouselBlock::new,
      props(MapColor.f_283906_, SoundType.f_56743_, 3.0F).m_222994_()));

  public static final RegistryObject<SpringRiderBlock> SPRING_RIDER = add(BLOCKS.registerBlock(
      "spring_rider", SpringRiderBlock::new,
      props(MapColor.f_283832_, SoundType.f_56743_, 2.0F).m_222994_()));

  public static final RegistryObject<ClimbingNetBlock> CLIMBING_NET = add(BLOCKS.registerBlock(
      "climbing_net", ClimbingNetBlock::new,
      props(MapColor.f_283748_, SoundType.f_56745_, 0.5F)
          .m_60910_().m_278183_()));

  public static final RegistryObject<GrillBlock> BBQ_GRILL = add(BLOCKS.registerBlock(
      "bbq_grill", GrillBlock::new,
      props(MapColor.f_283927_, SoundType.f_56743_, 2.0F)
          // Glows while lit.
          .m_60953_(state -> state.m_61143_(CampfireBlock.f_51227_) ? 12 : 0)));

  public static final RegistryObject<LeisureSeatBlock> LOG_SEAT = add(BLOCKS.registerBlock(
      "log_seat", LeisureSeatBlock::logSeat,
      props(MapColor.f_283825_, SoundType.f_56736_, 1.5F).m_278183_()));

  public static final RegistryObject<LeisureSeatBlock> CAMPING_CHAIR = add(BLOCKS.registerBlock(
      "camping_chair", LeisureSeatBlock::campingChair,
      props(MapColor.f_283784_, SoundType.f_56745_, 0.6F).m_278183_()));

  // Sleeping bags, one per color.
  public static final Map<String, RegistryObject<SleepingBagBlock>> SLEEPING_BAGS =
      new LinkedHashMap<>();

  // Tent canvas, one block per color plus its stairs and slab.
  public static final Map<String, RegistryObject<Block>> TENT_CANVAS = new LinkedHashMap<>();
  public static final Map<String, RegistryObject<StairBlock>> TENT_CANVAS_STAIRS = new LinkedHashMap<>();
  public static final Map<String, RegistryObject<SlabBlock>> TENT_CANVAS_SLABS = new LinkedHashMap<>();

  static {
    // Each call registers sleeping_bag_<slug>, for example sleeping_bag_green stored under green;
    // LeisureBlockEntities collects every value of this map, so a new color here needs no change
    // there.
    sleepingBag("green", DyeColor.GREEN, MapColor.f_283784_);
    sleepingBag("blue", DyeColor.BLUE, MapColor.f_283743_);
    sleepingBag("orange", DyeColor.ORANGE, MapColor.f_283750_);
    // The slug only names the block and the map key; the DyeColor handed to the block is chosen
    // separately, here BROWN for olive.
    sleepingBag("olive", DyeColor.BROWN, MapColor.f_283856_);
    canvas("green", MapColor.f_283784_);
    canvas("orange", MapColor.f_283750_);
    canvas("blue", MapColor.f_283743_);
    canvas("olive", MapColor.f_283856_);
  }

  /**
   * The factory lambda captures color, so all bags share the SleepingBagBlock class but each
   * carries its own dye color.
   */
  private static void sleepingBag(String slug, DyeColor color, MapColor mapColor) {
    SLEEPING_BAGS.put(slug, add(BLOCKS.registerBlock("sleeping_bag_" + slug,
        props -> new SleepingBagBlock(color, props),
        BlockBehaviour.Properties.m_284310_().m_284180_(mapColor).m_60978_(0.2F)
            .m_60918_(SoundType.f_56745_).m_60955_().m_278166_(PushReaction.DESTROY)
            .m_278183_())));
  }

  /**
   * Registers three blocks per slug from the same properties supplier, for example
   * tent_canvas_blue, tent_canvas_blue_stairs and tent_canvas_blue_slab, and files each one under
   * the slug in its own map.
   */
  private static void canvas(String slug, MapColor color) {
    Supplier<BlockBehaviour.Properties> props = () ->
        BlockBehaviour.Properties.m_284310_().m_284180_(color).m_60978_(0.8F)
            .m_60918_(SoundType.f_56745_).m_278183_();
    RegistryObject<Block> block = add(SrvPort.registerBlock(
        BLOCKS, "tent_canvas_" + slug, Block::new, props));
    TENT_CANVAS.put(slug, block);
    // block.get() sits inside the factory, so the base canvas state is looked up only when the
    // stair is constructed, not during class initialization while the RegistryObject is still
    // unfilled.
    TENT_CANVAS_STAIRS.put(slug, add(SrvPort.registerBlock(BLOCKS, "tent_canvas_" + slug + "_stairs",
        p -> new StairBlock(block.get().m_49966_(), p) {}, props)));
    TENT_CANVAS_SLABS.put(slug, add(SrvPort.registerBlock(BLOCKS, "tent_canvas_" + slug + "_slab",
        SlabBlock::new, props)));
  }

  // Graffiti variants; each size is the panel grid as {width, height}.
  public static final Map<String, int[]> GRAFFITI_SIZES = new LinkedHashMap<>();
  /**
   * Both maps are filled by graffiti() under the same slug, so GRAFFITI_SIZES.get(s) gives the
   * grid for GRAFFITI.get(s).
   */
  public static final Map<String, RegistryObject<GraffitiBlock>> GRAFFITI = new LinkedHashMap<>();
  public static final RegistryObject<FloorArrowBlock> GRAFFITI_FLOOR_ARROW;

  static {
    // Arguments are slug, width and height: skull at (2, 2) becomes block graffiti_skull with a
    // two-by-two grid, and smiley at (1, 1) has a single panel.
    graffiti("hilfe", 3, 1);
    graffiti("wir_leben_noch", 4, 2);
    graffiti("nicht_trinken", 3, 2);
    graffiti("schule_notlager", 4, 2);
    graffiti("infiziert", 4, 2);
    graffiti("kein_essen", 3, 1);
    graffiti("sie_kommen_nachts", 4, 2);
    graffiti("crew_tag", 3, 2);
    graffiti("skull", 2, 2);
    graffiti("heart", 2, 2);
    graffiti("wasser_200m", 3, 2);
    graffiti("rescue_x_a", 2, 2);
    graffiti("rescue_x_b", 2, 2);
    graffiti("rescue_x_c", 2, 2);
    graffiti("pluenderer", 4, 2);
    graffiti("quarantaene", 4, 1);
    graffiti("smiley", 1, 1);
    graffiti("gott_hilf_uns", 4, 1);
    graffiti("tally", 2, 1);
    // Floor variant of the painted graffiti.
    GRAFFITI_FLOOR_ARROW = add(
        SrvPort.registerBlock(BLOCKS, "graffiti_floor_arrow", FloorArrowBlock::new,
            LeisureBlocks::paint));
  }

  /**
   * Records the size before registering and passes GraffitiBlock.sized(width, height) as the
   * factory, so the block and its size entry get the same two numbers.
   */
  private static void graffiti(String slug, int width, int height) {
    GRAFFITI_SIZES.put(slug, new int[] {width, height});
    GRAFFITI.put(slug, add(SrvPort.registerBlock(BLOCKS, "graffiti_" + slug,
        GraffitiBlock.sized(width, height), LeisureBlocks::paint)));
  }

  /**
   * The poster, pole posters, advertising column and notice board still register during class
   * initialization, so they land in ALL after the graffiti entries.
   */
  public static final RegistryObject<MissingPosterBlock> MISSING_POSTER = add(BLOCKS.registerBlock(
      "missing_poster", MissingPosterBlock::new,
      BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60978_(0.1F)
          .m_60918_(SoundType.f_56745_).m_60910_().m_60955_().m_222994_()
          .m_278166_(PushReaction.DESTROY).m_278183_()));

  public static final RegistryObject<PolePostersBlock> POLE_POSTERS = add(BLOCKS.registerBlock(
      "pole_posters", PolePostersBlock::new,
      props(MapColor.f_283906_, SoundType.f_56743_, 3.0F).m_222994_()));

  public static final RegistryObject<AdvertisingColumnBlock> ADVERTISING_COLUMN =
      add(BLOCKS.registerBlock("advertising_column", AdvertisingColumnBlock::new,
          props(MapColor.f_283818_, SoundType.f_56742_, 2.5F).m_222994_()));

  public static final RegistryObject<NoticeBoardBlock> NOTICE_BOARD = add(BLOCKS.registerBlock(
      "notice_board", NoticeBoardBlock::new,
      props(MapColor.f_283825_, SoundType.f_56736_, 1.5F).m_222994_().m_278183_()));

  /**
   * Bootstraps the construction blocks, then registers the shared block register.
   */
  static void register(IEventBus modBus) {
    // Calling this static method has already run the class's static initialization, so every
    // leisure block is on BLOCKS before the register goes to the bus.
    ConstructionBlocks.bootstrap();
    BLOCKS.register(modBus);
  }

  /**
   * Returns a read-only view over ALL rather than a copy; callers cannot add or remove entries
   * through it.
   */
  public static List<RegistryObject<? extends Block>> all() {
    return Collections.unmodifiableList(ALL);
  }
}
