package com.ixnovik.cities.deko.block;

import de.calsator.world.port211.SrvPort;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.fml.ModList;

/**
 * Shared checks and effects for the trap decorations: who triggers them, how
 * far a drop may go, and what they leave behind.
 */
final class Traps {

    /** Deepest landing, in blocks, that a drop may reach. */
    static final int MAX_DROP = 4;
    /** Radius, in blocks, within which zombies are called. */
    static final int CALL_RADIUS = 16;

    private Traps() {
    }

    /**
     * A living, non-spectating entity heavy enough to trigger a trap: a player
     * who is not flying, or a large mob targeting a player.
     */
    static boolean heavy(Entity entity) {
        // Dead entities and spectators never trigger a trap, whatever their size.
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || entity.m_5833_()) {
            return false;
        }
        if (entity instanceof Player player) {
            return !player.m_150110_().f_35935_;
        }
        // Width 0.5 and height 1.4 must both be met, and a mob with no player target never counts,
        // however large.
        return entity.m_20205_() >= 0.5f
                && entity.m_20206_() >= 1.4f
                && entity instanceof Mob mob && mob.m_5448_() instanceof Player;
    }

    /** A living entity that moved horizontally; flying players, enemies and very small bodies excluded. */
    static boolean walker(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || entity.m_5833_()) {
            return false;
        }
        // Movement known to the server port, the current velocity and the
        // position change since the last tick all count.
        Vec3 moved = SrvPort.knownMovement(entity);
        // Each test compares a squared horizontal distance with 1.0e-4, so anything under 0.01
        // blocks counts as standing still. The y axis is ignored, so moving only up or down does
        // not count.
        boolean moving = moved.m_165925_() > 1.0e-4
                || entity.m_20184_().m_165925_() > 1.0e-4
                || (entity.m_20185_() - entity.f_19790_) * (entity.m_20185_() - entity.f_19790_)
                        + (entity.m_20189_() - entity.f_19792_) * (entity.m_20189_() - entity.f_19792_) > 1.0e-4;
        if (!moving) {
            return false;
        }
        if (entity instanceof Player player) {
            return !player.m_150110_().f_35935_;
        }
        // Any non-player enemy is excluded, and so is a body under 0.3 blocks tall.
        return !(entity instanceof Enemy) && entity.m_20206_() >= 0.3f;
    }

    /**
     * How many blocks below {@code cell} the first landing lies, or {@code -1}
     * when that landing is a hazard, lacks headroom, is a fluid other than a
     * water source, or would make the fall too long.
     */
    static int safeDrop(BlockGetter level, BlockPos cell) {
        // Only the first block with a collision shape or fluid decides. If there is none within
        // MAX_DROP blocks, the result is -1.
        for (int i = 1; i <= MAX_DROP; i++) {
            BlockPos at = cell.m_6625_(i);
            BlockState state = level.m_8055_(at);
            VoxelShape shape = state.m_60812_(level, at);
            boolean fluid = !state.m_60819_().m_76178_();
            // Nothing to collide with and no fluid: keep looking down.
            if (shape.m_83281_() && !fluid) {
                continue;
            }
            // A bad first landing gives -1 at once; the search never looks past it for a lower
            // landing.
            if (hazard(state) || !clearance(level, cell, at)) {
                return -1;
            }
            if (fluid) {
                // Only a water source can catch a fall.
                if (!(state.m_60819_().m_205070_(FluidTags.f_13131_) && state.m_60819_().m_76170_())) {
                    return -1;
                }
                // Open water counts the bed as one block further down with a full top. At i = 3
                // the fall is 3 + 1 + 1 - 1.0 = 4, which fits. At i = 4 it would be 5, so the
                // result is -1.
                if (shape.m_83281_()) {
                    // Open water needs a sturdy, harmless bed beneath it.
                    BlockPos bed = at.m_7495_();
                    BlockState bedState = level.m_8055_(bed);
                    return bedState.m_60783_(level, bed, Direction.UP) && !hazard(bedState)
                            && sourceWaterBedWithinBudget(i) ? i : -1;
                }
            }
            // A falling block without a sturdy block under it is no landing.
            if (state.m_60734_() instanceof FallingBlock
                    && !level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)) {
                return -1;
            }
            // A waterlogged block with a shape is judged like a solid one. A shape that does not
            // cover the middle gives a top of -1, which fails the budget, so the result is -1.
            return withinFallBudget(i, centralSupportTop(shape)) ? i : -1;
        }
        return -1;
    }

    /**
     * Whether a landing {@code landing} blocks down onto a support whose top
     * lies at {@code supportTop} within its block keeps the fall within
     * {@link #MAX_DROP} blocks.
     */
    static boolean withinFallBudget(int landing, double supportTop) {
        // The fall is landing + 1 - supportTop. A slab top of 0.5 two blocks down gives 2.5. A
        // full block four down gives exactly 4, which is allowed. A slab four down gives 4.5,
        // which is refused.
        return landing >= 1 && landing <= MAX_DROP && supportTop >= 0.0 && supportTop <= 1.0 && landing + 1.0 - supportTop <= MAX_DROP;
    }

    /** Whether the full block beneath a water source at {@code landing} is still within the fall budget. */
    static boolean sourceWaterBedWithinBudget(int landing) {
        return withinFallBudget(landing + 1, 1.0);
    }

    /**
     * The highest top of any box covering the middle of this shape, or -1
     * when no box covers the middle.
     */
    static double centralSupportTop(VoxelShape shape) {
        double top = -1.0;
        for (AABB box : shape.m_83299_()) {
            // A box covers the middle when it spans at least 0.2..0.8 on both x and z.
            if (box.f_82288_ <= 0.2 && box.f_82291_ >= 0.8 && box.f_82290_ <= 0.2 && box.f_82293_ >= 0.8) {
                top = Math.max(top, box.f_82292_);
            }
        }
        return top;
    }

    /** The two blocks above the landing must be free too. */
    private static boolean clearance(BlockGetter level, BlockPos origin, BlockPos floor) {
        // The cell the drop starts from is skipped, so with a landing one or two blocks down only
        // the remaining block is checked.
        for (int rise = 1; rise <= 2; rise++) {
            BlockPos air = floor.m_6630_(rise);
            // The block the drop starts from does not count.
            if (air.equals(origin)) {
                continue;
            }
            BlockState state = level.m_8055_(air);
            // Anything solid, hazardous or fluid blocks the way.
            if (!state.m_60812_(level, air).m_83281_() || hazard(state) || !state.m_60819_().m_76178_()) {
                return false;
            }
        }
        return true;
    }

    /** Blocks a drop must not land on or pass: barbed wire, a set of vanilla blocks, and brittle floors and stairs. */
    static boolean hazard(BlockState state) {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Only barbed_wire blocks from these two namespaces count; the same path under another
        // namespace does not.
        boolean wire = (key.m_135827_().equals("zcraft_decorations") || key.m_135827_().equals("b7_ruins")) && key.m_135815_().startsWith("barbed_wire");
        return wire
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_152588_)
                || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_)
                || state.m_60734_() instanceof BrittleFloorBlock
                || state.m_60734_() instanceof BrittleStairsBlock;
    }

    /**
     * Sends living zombies without a target within {@link #CALL_RADIUS}
     * blocks walking toward {@code block}; does nothing while b7_core is loaded.
     */
    static void callZombies(ServerLevel level, BlockPos block) {
        ModList mods = ModList.get();
        // A missing mod list is treated as b7_core not loaded, so zombies are still called.
        if (mods == null || !mods.isLoaded("b7_core")) {
            AABB box = new AABB(block).m_82400_(CALL_RADIUS);
            // Zombies that already have a target keep it.
            for (Zombie zombie : level.m_6443_(Zombie.class, box,
                    candidate -> candidate.m_6084_() && candidate.m_5448_() == null)) {
                // The target is the centre of the block on x and z, at the block's own y, at speed
                // 1.0.
                zombie.m_21573_().m_26519_(block.m_123341_() + 0.5, block.m_123342_(), block.m_123343_() + 0.5, 1.0);
            }
        }
    }

    /** A stable value in {@code [0, steps)} derived from the cell alone. */
    static int spread(BlockPos cell, int steps) {
        long mixed = cell.m_121878_() * 0x9E3779B97F4A7C15L;
        // Folding the high bits down makes the low bits, which decide small moduli, depend on the
        // whole packed position.
        mixed ^= mixed >>> 31;
        // floorMod keeps the result non-negative for a negative hash. A steps value of 0 or less
        // is treated as 1, so the result is 0.
        return (int) Math.floorMod(mixed, Math.max(1L, steps));
    }

    /** Cached registry lookup of the loose pile block. */
    private static volatile Optional<Block> pile;

    /**
     * An empty result is cached too, so a missing pile block is looked up only once. Concurrent
     * first calls may both look up, and either result is stored.
     */
    private static Optional<Block> pile() {
        Optional<Block> found = pile;
        if (found == null) {
            found = BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.fromNamespaceAndPath("b7_cities", "loose_pile"));
            pile = found;
        }
        return found;
    }

    /**
     * Adds {@code amount} layers to the first loose pile within six blocks
     * below {@code from}, or starts a rubble pile on the first sturdy floor
     * found there. Nothing happens when the first non-air block is not
     * sturdy, is directly below {@code from}, or has no free space above it.
     */
    static void rubbleBelow(ServerLevel level, BlockPos from, int amount) {
        Optional<Block> found = pile();
        if (found.isEmpty()) {
            return;
        }
        Block block = found.get();
        for (int drop = 1; drop <= 6; drop++) {
            BlockPos at = from.m_6625_(drop);
            BlockState state = level.m_8055_(at);
            // The first existing pile within reach takes all the layers, capped at 8. A value the
            // property rejects leaves the state as it was.
            if (state.m_60713_(block)) {
                Property<?> layers = block.m_49965_().m_61081_("layers");
                if (layers != null) {
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.m_7731_(at, with(state, layers, String.valueOf(Math.min(8, (Integer) state.m_61143_(layers) + amount))), 3);
                }
                return;
            }
            if (state.m_60795_()) {
                continue;
            }
            // A sturdy block directly below from is never built on, and the search stops at the
            // first non-sturdy block.
            if (!state.m_60783_(level, at, Direction.UP) || drop == 1) {
                return;
            }
            BlockPos seat = at.m_7494_();
            if (!level.m_8055_(seat).m_60795_()) {
                return;
            }
            BlockState shaped = block.m_49966_();
            Property<?> material = block.m_49965_().m_61081_("material");
            if (material != null) {
                shaped = with(shaped, material, "rubble");
            }
            Property<?> heights = block.m_49965_().m_61081_("layers");
            if (heights != null) {
                // The new pile has 1 to 8 layers: an amount of 0 gives 1, and 12 gives 8.
                shaped = with(shaped, heights, String.valueOf(Math.max(1, Math.min(8, amount))));
            }
            level.m_7731_(seat, shaped, 3);
            return;
        }
    }

    /**
     * Sets {@code property} from its string form; leaves {@code state}
     * unchanged when the property is missing or the value is not valid.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property == null ? state : property.m_6215_(value).map(v -> state.m_61124_(property, v)).orElse(state);
    }
}
