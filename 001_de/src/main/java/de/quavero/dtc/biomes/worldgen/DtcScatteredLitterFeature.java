/*
 * Places one litter block on natural ground, with a chance that depends on the biome. m_142674_
 * may first move the origin down onto a thin-snow block. It then checks the origin, the block
 * above and the support, and rolls against the biome's acceptance. A second roll chooses the
 * shopping cart, a weighted belongings item or a weighted loose item. Large items also need level
 * ground around them. The chosen id is resolved through the injected lookup, and the block is
 * placed with a random horizontal facing. Each failed check, and any id the lookup cannot resolve,
 * returns false and places nothing.
 */
package de.quavero.dtc.biomes.worldgen;

import de.calsator.world.port201.J17Lists;
import de.quavero.dtc.biomes.DtcBiomeKeys;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class DtcScatteredLitterFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Weights count only within their own list. LOOSE totals 49, so a weight-6 wastepaper has a
     * 6/49 chance once the loose branch is chosen.
     */
    static final List<Item> LOOSE = List.of(
            new Item("doomsday_decoration:wastepaper_1", 6, Size.FLAT),
            new Item("doomsday_decoration:wastepaper_2", 6, Size.FLAT),
            new Item("doomsday_decoration:newspaper", 4, Size.FLAT),
            new Item("zcraft_decorations:newspaper_1", 3, Size.FLAT),
            new Item("zcraft_decorations:paper_1", 3, Size.SMALL),
            new Item("doomsday_decoration:bottle", 4, Size.SMALL),
            new Item("doomsday_decoration:bottle_2", 4, Size.SMALL),
            new Item("zcraft_decorations:beer_bottle_1", 3, Size.SMALL),
            new Item("zcraft_decorations:beer_bottle_2", 2, Size.SMALL),
            new Item("doomsday_decoration:cup", 2, Size.SMALL),
            new Item("doomsday_decoration:cup_2", 2, Size.SMALL),
            new Item("zcraft_decorations:coffeecup_1", 2, Size.SMALL),
            new Item("doomsday_decoration:trashbag", 4, Size.SMALL),
            new Item("doomsday_decoration:trashbag_2", 2, Size.LARGE),
            new Item("doomsday_decoration:carton", 2, Size.SMALL));
    /**
     * Weights total 12, so each single-weight luggage has a 1/12 chance within this branch.
     */
    static final List<Item> BELONGINGS = List.of(
            new Item("doomsday_decoration:luggage", 2, Size.SMALL),
            new Item("doomsday_decoration:redluggage", 1, Size.SMALL),
            new Item("doomsday_decoration:blueluggage", 1, Size.SMALL),
            new Item("doomsday_decoration:greyluggage", 1, Size.SMALL),
            new Item("zcraft_decorations:sports_bag_1", 3, Size.SMALL),
            new Item("zcraft_decorations:sports_bag_2", 3, Size.SMALL),
            new Item("zcraft_decorations:luggage_1", 1, Size.SMALL));
    static final Item SHOPPING_CART = new Item("doomsday_decoration:shopping_cart", 1, Size.LARGE);
    /**
     * Both shares apply to the second roll. A roll below 0.03 gives the cart, a roll from 0.03 up
     * to 0.19 gives belongings, and everything else (0.81) gives loose litter.
     */
    static final double BELONGINGS_SHARE = 0.16;
    static final double CART_SHARE = 0.03;
    /**
     * Maps a block id to a block, or to empty when the id is unknown.
     */
    private final Function<ResourceLocation, Optional<Block>> blocks;

    public DtcScatteredLitterFeature() { this(DtcScatteredLitterFeature::registeredBlock); }

    /**
     * Lets callers supply their own id lookup. The public constructor passes the registry lookup.
     */
    DtcScatteredLitterFeature(Function<ResourceLocation, Optional<Block>> blocks) {
        super(NoneFeatureConfiguration.f_67815_);
        this.blocks = blocks;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> featureContext) {
        WorldGenLevel world = featureContext.m_159774_();
        RandomSource random = featureContext.m_225041_();
        BlockPos origin = featureContext.m_159777_();
        BlockState originState = world.m_8055_(origin);
        // When the origin passes this first check and the block below is thin snow, the origin
        // moves down so the litter takes the snow block's place. replaceable accepts thin snow for
        // that reason.
        if (originState.m_60795_() && DtcRareStumpFeature.isThinSnow(world.m_8055_(origin.m_7495_()))) {
            origin = origin.m_7495_();
            originState = world.m_8055_(origin);
        }
        // The origin must be replaceable, pass the fluid check and the world check, and have a
        // block above that passes the same check as the first test. Otherwise nothing is placed.
        if (!replaceable(originState) || !world.m_6425_(origin).m_76178_()
                || !world.m_8055_(origin.m_7494_()).m_60795_()
                || !world.m_180807_(origin)) return false;
        BlockPos support = origin.m_7495_();
        BlockState supportState = world.m_8055_(support);
        // The support must be natural ground, pass the fluid check, and pass the face check toward
        // UP.
        if (!isNaturalGround(supportState) || !supportState.m_60819_().m_76178_()
                || !supportState.m_60783_(world, support, Direction.UP)) {
            return false;
        }
        double acceptance = acceptance(world.m_204166_(origin));
        // Biomes with 0 acceptance return before any roll. For example, in the desert (0.83) a
        // roll of 0.9 rejects the spot.
        if (acceptance <= 0.0 || random.m_188500_() >= acceptance) return false;
        double roll = random.m_188500_();
        // Worked example: a second roll of 0.1 is not below 0.03 but is below 0.19, so a
        // belongings item is picked.
        Item item = roll < CART_SHARE ? SHOPPING_CART
                : roll < CART_SHARE + BELONGINGS_SHARE ? pick(BELONGINGS, random)
                : pick(LOOSE, random);
        // LARGE items (the cart and the second trashbag) also require all four horizontal
        // neighbours to be replaceable and to sit on natural ground.
        if (item.size() == Size.LARGE && !sameLevelAround(world, origin)) return false;
        Optional<Block> block = blocks.apply(ResourceLocation.parse(item.id()));
        // An id with no block is skipped quietly instead of failing the feature.
        if (block.isEmpty()) return false;
        // Returns the result of the set call, made with flag 2.
        return world.m_7731_(origin, orient(block.get().m_49966_(), random), 2);
    }

    /**
     * Matches exact biome keys in this order. Any other biome gets 0, so litter is never placed
     * there.
     */
    static double acceptance(Holder<Biome> biome) {
        if (biome.m_203565_(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) return 0.94;
        if (biome.m_203565_(DtcBiomeKeys.DESERT)) return 0.83;
        if (biome.m_203565_(DtcBiomeKeys.PINE_FOREST)) return 0.75;
        if (biome.m_203565_(DtcBiomeKeys.BURNT_FOREST)) return 0.68;
        if (biome.m_203565_(DtcBiomeKeys.SNOW)) return 0.53;
        return 0.0;
    }

    private static boolean replaceable(BlockState state) {
        return state.m_60795_() || DtcRareStumpFeature.isThinSnow(state)
                || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50036_);
    }

    /**
     * Accepts the stump feature's natural supports plus the blocks listed here.
     */
    static boolean isNaturalGround(BlockState state) {
        return DtcRareStumpFeature.isNaturalSupport(state)
                || state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_50062_)
                || state.m_60713_(Blocks.f_152549_)
                || state.m_60713_(Blocks.f_220864_) || state.m_60713_(Blocks.f_220843_)
                || state.m_60713_(Blocks.f_50334_) || state.m_60713_(Blocks.f_50287_)
                || state.m_60713_(Blocks.f_50295_) || state.m_60713_(Blocks.f_50291_)
                || state.m_60713_(Blocks.f_50301_);
    }

    /**
     * Checks only the four neighbours at origin height and the block under each, not the blocks
     * above them.
     */
    private static boolean sameLevelAround(WorldGenLevel world, BlockPos origin) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos position = origin.m_121945_(direction);
            if (!replaceable(world.m_8055_(position))
                    || !isNaturalGround(world.m_8055_(position.m_7495_()))) return false;
        }
        return true;
    }

    /**
     * Weighted pick by subtraction. For BELONGINGS the total is 12. A choice of 2 minus luggage's
     * weight 2 leaves 0, which is not below 0, and minus redluggage's 1 leaves -1, so redluggage
     * is returned. The last item is returned only if no subtraction goes negative.
     */
    private static Item pick(List<Item> items, RandomSource random) {
        int total = 0;
        for (Item item : items) total += item.weight();
        int choice = random.m_188503_(total);
        for (Item item : items) {
            choice -= item.weight();
            if (choice < 0) return item;
        }
        return J17Lists.last(items);
    }

    /**
     * One random horizontal direction is applied to the first of the two facing properties the
     * state has. A third property, when present, is set to false.
     */
    private static BlockState orient(BlockState state, RandomSource random) {
        Direction direction = Direction.Plane.HORIZONTAL.m_235690_(random);
        if (state.m_61138_(BlockStateProperties.f_61374_)) {
            state = state.m_61124_(BlockStateProperties.f_61374_, direction);
        } else if (state.m_61138_(BlockStateProperties.f_61372_)) {
            state = state.m_61124_(BlockStateProperties.f_61372_, direction);
        }
        if (state.m_61138_(BlockStateProperties.f_61362_)) {
            state = state.m_61124_(BlockStateProperties.f_61362_, false);
        }
        return state;
    }

    /**
     * Checks that the id is registered before fetching it, so an unknown id yields empty instead
     * of whatever the registry returns for a missing key.
     */
    private static Optional<Block> registeredBlock(ResourceLocation id) {
        return BuiltInRegistries.f_256975_.m_7804_(id)
                ? Optional.of(BuiltInRegistries.f_256975_.m_7745_(id)) : Optional.empty();
    }

    /**
     * Only LARGE changes behaviour here, by triggering the neighbour check. FLAT and SMALL are
     * handled alike.
     */
    enum Size { FLAT, SMALL, LARGE }
    record Item(String id, int weight, Size size) {}
}
