/*
 * Classifies ground blocks for connected ground rendering and decides whether a ground position
 * lies open to the sky. groundState folds DynamicTrees rooty blocks into fixed plain block states,
 * and isGroundId accepts the listed vanilla and rooty ground ids. exposed checks the block and the
 * one above it, letting a small set of plants sit on top without hiding the ground. Every lookup
 * failure inside exposed is treated as not exposed.
 */
package de.quavero.dtc.biomes.client.render;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

final class DtcConnectedGround {
    private static final String MINECRAFT = "minecraft";
    private static final String DYNAMIC_TREES = "dynamictrees";
    private static final Set<String> VANILLA_GROUND_PATHS = Set.of(
            "grass_block", "dirt", "coarse_dirt", "podzol", "moss_block", "gravel", "stone", "tuff",
            "basalt", "blackstone",
            "deepslate", "sand", "red_sand", "sandstone", "red_sandstone", "terracotta", "gray_terracotta",
            "brown_terracotta", "orange_terracotta", "snow", "snow_block");
    private static final Set<String> ROOTY_GROUND_PATHS = Set.of(
            "rooty_grass_block", "rooty_dirt", "rooty_coarse_dirt", "rooty_podzol", "rooty_moss_block",
            "rooty_gravel", "rooty_stone", "rooty_deepslate", "rooty_sand", "rooty_red_sand", "rooty_terracotta",
            "rooty_brown_terracotta", "rooty_orange_terracotta");
    private static final Set<String> VERIFIED_PLANT_PATHS = Set.of(
            "short_grass", "tall_grass", "fern", "large_fern", "short_dry_grass", "tall_dry_grass",
            "dead_bush", "bush", "firefly_bush", "brown_mushroom", "red_mushroom", "sweet_berry_bush",
            "leaf_litter", "pale_moss_carpet");

    private DtcConnectedGround() {
    }

    /** Maps a DynamicTrees rooty ground block to its plain equivalent. */
    static BlockState groundState(BlockState state) {
        return groundState(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()), state);
    }

    /**
     * Ids outside the DynamicTrees namespace, and DynamicTrees paths with no case below, return
     * the given state unchanged. Each listed rooty path returns the default state of one fixed
     * block.
     */
    static BlockState groundState(ResourceLocation id, BlockState state) {
        if (!id.m_135827_().equals(DYNAMIC_TREES)) {
            return state;
        }
        return switch (id.m_135815_()) {
            case "rooty_grass_block" -> net.minecraft.world.level.block.Blocks.f_50440_.m_49966_();
            case "rooty_dirt" -> net.minecraft.world.level.block.Blocks.f_50493_.m_49966_();
            case "rooty_coarse_dirt" -> net.minecraft.world.level.block.Blocks.f_50546_.m_49966_();
            case "rooty_podzol" -> net.minecraft.world.level.block.Blocks.f_50599_.m_49966_();
            case "rooty_moss_block" -> net.minecraft.world.level.block.Blocks.f_152544_.m_49966_();
            case "rooty_gravel" -> net.minecraft.world.level.block.Blocks.f_49994_.m_49966_();
            case "rooty_stone" -> net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
            case "rooty_deepslate" -> net.minecraft.world.level.block.Blocks.f_152550_.m_49966_();
            case "rooty_sand" -> net.minecraft.world.level.block.Blocks.f_49992_.m_49966_();
            case "rooty_red_sand" -> net.minecraft.world.level.block.Blocks.f_49993_.m_49966_();
            case "rooty_terracotta" -> net.minecraft.world.level.block.Blocks.f_50352_.m_49966_();
            case "rooty_brown_terracotta" -> net.minecraft.world.level.block.Blocks.f_50299_.m_49966_();
            case "rooty_orange_terracotta" -> net.minecraft.world.level.block.Blocks.f_50288_.m_49966_();
            default -> state;
        };
    }

    /**
     * Both namespace and path must match: "minecraft:dirt" and "dynamictrees:rooty_dirt" pass,
     * while "dynamictrees:dirt" and "minecraft:rooty_dirt" fail.
     */
    static boolean isGroundId(ResourceLocation id) {
        if (id.m_135827_().equals(MINECRAFT) && VANILLA_GROUND_PATHS.contains(id.m_135815_())) {
            return true;
        }
        return id.m_135827_().equals(DYNAMIC_TREES) && ROOTY_GROUND_PATHS.contains(id.m_135815_());
    }

    /**
     * Reads the state at position and uses a fresh mutable position for the full check; a failure
     * while reading the state also returns false.
     */
    static boolean exposed(BlockAndTintGetter level, BlockPos position) {
        try {
            return exposed(level, position, level.m_8055_(position), new BlockPos.MutableBlockPos());
        } catch (RuntimeException ignored) {
            // Failed lookups count as not exposed.
            return false;
        }
    }

    /**
     * Returns true only when all of these hold: the m_60819_ check passes on state and on the
     * block above, the block above passes m_60795_ or is a verified plant, and sky light at the
     * position above is greater than zero. The mutable position is overwritten with the position
     * above.
     */
    static boolean exposed(
            BlockAndTintGetter level,
            BlockPos position,
            BlockState state,
            BlockPos.MutableBlockPos mutable) {
        try {
            if (!state.m_60819_().m_76178_()) {
                return false;
            }
            mutable.m_122154_(position, 0, 1, 0);
            BlockState above = level.m_8055_(mutable);
            if (!above.m_60819_().m_76178_()) {
                return false;
            }
            if (!above.m_60795_() && !isVerifiedNonOccludingPlant(above)) {
                return false;
            }
            // A reading of zero means no sky light reaches the block above, so the ground counts
            // as covered.
            return level.m_45517_(LightLayer.SKY, mutable) > 0;
        } catch (RuntimeException ignored) {
            // Failed lookups count as not exposed.
            return false;
        }
    }

    /**
     * States for which m_60815_ is true are rejected before any tag or id check. The rest qualify
     * through the tag, the mushroom-replaceable rules or the listed vanilla plant paths.
     */
    private static boolean isVerifiedNonOccludingPlant(BlockState state) {
        if (state.m_60815_()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // && binds tighter than ||, so the namespace test guards only the path list.
        return state.m_204336_(BlockTags.f_278411_)
                || replaceableByMushrooms(state, id)
                || id.m_135827_().equals(MINECRAFT) && VERIFIED_PLANT_PATHS.contains(id.m_135815_());
    }

    /**
     * Declared below the methods that use it; class initialisation completes before these methods
     * run, so the set is ready on first use.
     */
    private static final Set<String> MUSHROOM_REPLACEABLE_PATHS = Set.of(
            "short_grass", "fern", "dead_bush", "vine", "glow_lichen", "sunflower", "lilac",
            "rose_bush", "peony", "tall_grass", "large_fern", "hanging_roots", "pitcher_plant", "water",
            "seagrass", "tall_seagrass", "brown_mushroom", "red_mushroom", "brown_mushroom_block",
            "red_mushroom_block", "warped_roots", "nether_sprouts", "crimson_roots");

    /**
     * Either of the two block tags qualifies on its own; the path list applies only to vanilla
     * ids.
     */
    private static boolean replaceableByMushrooms(BlockState state, ResourceLocation id) {
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13037_)
                || id.m_135827_().equals(MINECRAFT) && MUSHROOM_REPLACEABLE_PATHS.contains(id.m_135815_());
    }
}
