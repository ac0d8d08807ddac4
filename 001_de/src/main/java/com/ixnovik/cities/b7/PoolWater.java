package com.ixnovik.cities.b7;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The pool-water predicate. A water column counts as a contained pool when it
 * rests on built material within {@link #MAX_DEPTH} blocks, or when built
 * walls frame it on at least three of the four compass sides.
 */
public final class PoolWater {

    /** {@code -Db7.poolWater.off} disables the treatment. */
    public static final boolean ENABLED = !Boolean.getBoolean("b7.poolWater.off");

    /** Pool water tint colour. */
    public static final int GREEN = 0x6A961C;

    /** Maximum number of blocks scanned below the water surface for a built floor. */
    public static final int MAX_DEPTH = 6;

    // ---- in-pool fog colour and distance ----------------------------------

    public static final float FOG_RED = 0.20f;
    public static final float FOG_GREEN = 0.30f;
    public static final float FOG_BLUE = 0.08f;
    /** Maximum fog distance (blocks) for a camera inside a pool. */
    public static final float FOG_END = 4.5f;

    /**
     * Path fragments that mark built material. Substring-matched against the
     * lower-cased block path.
     */
    static final String[] BUILT = {"pool", "tile", "brick", "polished", "smooth", "cut_", "chiseled", "concrete", "quartz",
            "planks", "slab", "stairs", "glass", "asphalt", "road", "floor", "pavement", "paving",
            "cobblestone", "cobbled", "glazed_terracotta", "lantern", "lamp",
            "marble", "iron_block", "copper_block", "cut_copper", "grate"};
    /** Namespace prefixes whose blocks count as built unless their path is natural. */
    static final String[] BUILT_MODS = {"b7_decor", "b7_cities", "b7_ruins", "b7_furniture", "b7_settlements", "mcw"};
    /**
     * Natural path fragments that veto the built classification of blocks from
     * {@link #BUILT_MODS} namespaces.
     */
    static final String[] NATURAL = {"dirt", "grass", "sand", "gravel", "clay", "mud", "moss_block", "podzol",
            "mycelium", "snow", "ice", "ore", "leaves", "log", "soil",
            "rock", "ash"};
    /** Cached {@link #builtId} result per block. */
    private static final Map<Block, Boolean> FLOORS = new ConcurrentHashMap<>();

    private PoolWater() {}

    /**
     * True when {@code pos} belongs to a contained pool: for water, a built
     * floor within {@link #MAX_DEPTH} blocks below or, failing that, built
     * walls around it; for anything else, built material at {@code pos} or
     * directly below. {@code false} whenever the treatment is
     * {@linkplain #ENABLED off}.
     */
    public static boolean isPoolWater(BlockGetter level, BlockPos pos) {
        // A null level or position reads as not a pool rather than throwing.
        if (!ENABLED || level == null || pos == null) {
            return false;
        }
        // Works on a mutable copy, so stepping down leaves pos intact for the wall check below.
        BlockPos.MutableBlockPos column = pos.m_122032_();
        BlockState surface = level.m_8055_(column);
        // For a block that is not water, it is enough for the block itself or the one directly
        // beneath it to be built.
        if (!surface.m_60819_().m_205070_(FluidTags.f_13131_)) {
            return built(surface) || built(level.m_8055_(column.m_122173_(Direction.DOWN)));
        }
        // Scans at most MAX_DEPTH blocks below the surface, from y-1 down to y-6.
        for (int depth = 0; depth < MAX_DEPTH; depth++) {
            BlockState below = level.m_8055_(column.m_122173_(Direction.DOWN));
            if (below.m_60819_().m_205070_(FluidTags.f_13131_)
                    && (below.m_60812_(level, column).m_83281_() || !built(below))) {
                continue; // still water: keep looking for the floor
            }
            if (built(below)) {
                return true;
            }
            // The first block that is neither water nor built stops the scan. Six water blocks
            // with no floor also end here, and both cases fall through to the wall test.
            break;
        }
        // No built floor found: fall back to looking for surrounding walls.
        return walled(level, pos);
    }

    /** How far (in blocks) each horizontal ray searches for a wall. */
    static final int WALL_REACH = 16;
    static final Direction[] WALL_DIRS = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    /**
     * Casts four horizontal rays of up to WALL_REACH blocks each. At least three must end on built
     * material, so a pool open on two sides fails. A ray that crosses 16 plain-water blocks scores
     * no hit.
     */
    static boolean walled(BlockGetter level, BlockPos pos) {
        int hits = 0;
        for (Direction d : WALL_DIRS) {
            BlockPos.MutableBlockPos p = pos.m_122032_();
            int dist = 0;
            boolean wall = false;
            while (dist < WALL_REACH) {
                p.m_122173_(d);
                dist++;
                BlockState s = level.m_8055_(p);
                if (s.m_60819_().m_205070_(FluidTags.f_13131_)
                        && s.m_60734_() == Blocks.f_49990_) {
                    continue; // plain water carries the ray on
                }
                wall = built(s); // the first non-water block ends the ray
                break;
            }
            if (wall) hits++;
        }
        return hits >= 3;
    }

    /**
     * Is {@code state} built material (per {@link #builtId})? Memoised per
     * {@link Block}.
     */
    static boolean built(BlockState state) {
        // The cache key is the Block, so every state of a block shares one classification. States
        // matching m_60795_ return false before the cache is consulted.
        return state.m_60795_() ? false : FLOORS.computeIfAbsent(state.m_60734_(), b -> builtId(BuiltInRegistries.f_256975_.m_7981_(b))).booleanValue();
    }

    /**
     * Classifies a block id as built: its path contains a {@link #BUILT}
     * fragment, or it comes from a {@link #BUILT_MODS} namespace and its path
     * contains no {@link #NATURAL} fragment.
     */
    public static boolean builtId(ResourceLocation id) {
        if (id == null) return false;
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        // BUILT fragments win before any natural veto. For example, "sandstone_slab" counts as
        // built through "slab" despite containing "sand".
        for (String fragment : BUILT) {
            if (path.contains(fragment)) {
                return true;
            }
        }
        // Vanilla blocks count as built only through a BUILT path fragment.
        if ("minecraft".equals(id.m_135827_())) {
            return false;
        }
        boolean foreign = false;
        for (String mod : BUILT_MODS) {
            // This is a prefix match, so any namespace starting with "mcw" or "b7_decor"
            // qualifies.
            if (id.m_135827_().startsWith(mod)) {
                foreign = true;
            }
        }
        if (!foreign) {
            return false;
        }
        for (String fragment : NATURAL) {
            if (path.contains(fragment)) {
                return false;
            }
        }
        return true;
    }
}
