/*
 * Grows a simple block tree on a site's soil. grow wraps place, records each outcome in two shared
 * counters and logs them now and then. place picks trunk block, leaf block, canopy shape and
 * target height from words found in the species path after its colon, drawing every random choice
 * from one source seeded with the site's code seed. The trunk only rises as far as the column
 * above the soil stays replaceable. Canopy and branch blocks go through setIf, which writes only
 * where replaceable holds, and disc draws the round leaf layers that the cone, crown and bush
 * shapes stack.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Plain block stand-ins for Dynamic Trees species: a trunk column of the family's log
 *  with a simple canopy shape per species family (cones for spruce and pine, crowns for
 *  broadleaf, bushes for undergrowth, bare trunks for charred and weathered ones),
 *  varied by the site's code seed. */
public final class B7TreeFallback {
    private static final Logger LOG =
            LoggerFactory.getLogger("B7Trees");
    /**
     * Counts placements that wrote a tree, across all calls and threads; nothing here resets it.
     */
    public static final AtomicLong GROWN =
            new AtomicLong();
    /**
     * Counts both sites that place refused and placements that threw a RuntimeException.
     */
    public static final AtomicLong FAILED =
            new AtomicLong();

    private B7TreeFallback() {
    }

    /**
     * Returns place's result and turns any RuntimeException into false. Blocks written before the
     * exception stay in the level, because nothing is rolled back.
     */
    public static boolean grow(WorldGenLevel level, DtcV4DynamicTrees.Site site) {
        try {
            boolean ok = place(level, site);
            (ok ? GROWN : FAILED).incrementAndGet();
            // Worked example: a total of 128 gives 128 & 127 = 0, so it logs; 129 gives 129 & 128
            // = 128, so it does not.
            long total = GROWN.get() + FAILED.get();
            // Log only at powers of two from 64 on to keep the output sparse.
            if ((total & (total - 1)) == 0 && total >= 64) {
                LOG.info("B7 trees: stand-ins grown={} failed={}", GROWN.get(), FAILED.get());
            }
            return ok;
        } catch (RuntimeException exception) {
            // A failure caused by an exception is counted but not logged.
            FAILED.incrementAndGet();
            return false;
        }
    }

    /** Family of canopy the stand-in grows. */
    private enum Shape { CONE, BLOB, TALL_BLOB, BUSH, BARE, BARE_BRANCHED }

    /**
     * Returns false without writing anything when the free column is too short. Otherwise it
     * writes the trunk and canopy and returns true, even when setIf skipped some canopy blocks.
     */
    private static boolean place(WorldGenLevel level, DtcV4DynamicTrees.Site site) {
        String species = site.species();
        // With no colon, indexOf gives -1, so the whole species string is used. Matching is by
        // substring and the first branch that matches wins: a variant containing both "charred"
        // and "spruce" becomes a bare trunk.
        String variant = species.substring(species.indexOf(':') + 1);
        // Every later draw, including disc's ragged corners, comes from this one source in a fixed
        // order. Adding or reordering draws changes the tree produced for the same seed.
        RandomSource random = RandomSource.m_216335_(site.codeSeed());

        Block trunk;
        Block leaves;
        Shape shape;
        int height;
        if (variant.contains("charred")) {
            trunk = Blocks.f_50004_;
            leaves = null;
            shape = Shape.BARE;
            height = 6 + random.m_188503_(5); // 6..10
        } else if (variant.contains("weathered")) {
            trunk = Blocks.f_49999_;
            leaves = null;
            shape = Shape.BARE_BRANCHED;
            height = 5 + random.m_188503_(4); // 5..8
        } else if (variant.contains("undergrowth")) {
            trunk = Blocks.f_49999_;
            leaves = Blocks.f_50050_;
            shape = Shape.BUSH;
            height = 1 + random.m_188503_(2); // 1..2
        } else if (variant.contains("spruce") || variant.contains("pine")) {
            trunk = Blocks.f_50000_;
            leaves = Blocks.f_50051_;
            shape = Shape.CONE;
            height = 7 + random.m_188503_(4) + (variant.contains("mega") ? 4 : 0); // 7..10 .. 11..14
        } else if (variant.contains("birch")) {
            trunk = Blocks.f_50001_;
            leaves = Blocks.f_50052_;
            shape = Shape.TALL_BLOB;
            height = 6 + random.m_188503_(3) + (variant.contains("tall") ? 2 : 0); // 6..8 .. 8..10
        } else if (variant.contains("acacia")) {
            trunk = Blocks.f_50003_;
            leaves = Blocks.f_50054_;
            shape = Shape.BLOB;
            height = 5 + random.m_188503_(3); // 5..7
        } else if (variant.contains("dark_oak")) {
            trunk = Blocks.f_50004_;
            leaves = Blocks.f_50055_;
            shape = Shape.BLOB;
            height = 6 + random.m_188503_(3); // 6..8
        } else if (variant.contains("jungle")) {
            trunk = Blocks.f_50002_;
            leaves = Blocks.f_50053_;
            shape = Shape.BLOB;
            height = 6 + random.m_188503_(4); // 6..9
        } else {
            trunk = Blocks.f_49999_;
            leaves = Blocks.f_50050_;
            shape = Shape.BLOB;
            height = 5 + random.m_188503_(3); // 5..7
        }

        // The radius is clamped to 1..3 for cones and to 1..2 otherwise. A site radius of 0 gives
        // 1; a site radius of 5 gives 3 for a cone and 2 for every other shape.
        int radius = Math.max(1, Math.min(site.radius(), shape == Shape.CONE ? 3 : 2));
        BlockPos base = site.soil().m_7494_();

        // Count free blocks above the soil; never punch through walls or ceilings.
        int clear = 0;
        // Stops at the first non-replaceable block or at height, so clear counts the consecutive
        // free blocks starting at base.
        while (clear < height && replaceable(level.m_8055_(base.m_6630_(clear)))) {
            clear++;
        }
        // Fewer than three free blocks (or the full height, when shorter) means nothing is written.
        if (clear < Math.min(3, height)) {
            return false;
        }
        // Example: a target height of 9 with only 5 free blocks gives a 5-block trunk. The canopy
        // is then laid out from this shorter height, and its blocks above the checked column rely
        // on setIf.
        int trunkHeight = Math.min(height, clear);
        BlockState trunkState = trunk.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);

        for (int y = 0; y < trunkHeight; y++) {
            // Written without setIf, because the clearance loop already found each of these
            // trunkHeight positions replaceable.
            level.m_7731_(base.m_6630_(y), trunkState, 2);
        }

        if (leaves != null) {
            BlockState foliage = leaves.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            switch (shape) {
                case CONE -> {
                    // Conifers: tight discs from a crown point down to a flared skirt.
                    int top = trunkHeight;
                    // The skirt starts at row 2 or higher, so at least the two lowest trunk rows
                    // carry no cone disc.
                    int skirt = Math.max(2, trunkHeight / 3);
                    for (int y = skirt; y <= top; y++) {
                        // Example with trunkHeight 9 and radius 3: from row 9 down to row 3 the
                        // radii are 0,1,1,2,2,2,3. Row 4 (top−y = 5) then drops from 3 to 2 under
                        // the rule below. Only radius-2+ discs are ragged.
                        int r = Math.min(radius, (top - y + 1) / 2);
                        if (((top - y) % 3) == 2 && r > 1) {
                            r--;
                        }
                        disc(level, base.m_6630_(y), r, foliage, random, r >= 2);
                    }
                    setIf(level, base.m_6630_(top), foliage);
                }
                case BLOB, TALL_BLOB -> {
                    int layers = shape == Shape.TALL_BLOB ? 4 : 3;
                    for (int layer = 0; layer < layers; layer++) {
                        // Layers end one row above the trunk top. For trunkHeight 7 and three
                        // layers they sit at rows 5, 6 and 7, with radii radius, radius and 1,
                        // followed by a radius-1 disc at row 8.
                        int y = trunkHeight - layers + 1 + layer;
                        int r = layer >= layers - 1 ? 1 : radius;
                        disc(level, base.m_6630_(y), r, foliage, random, true);
                    }
                    setIf(level, base.m_6630_(trunkHeight), foliage);
                    disc(level, base.m_6630_(trunkHeight + 1), 1, foliage, random, true);
                }
                case BUSH -> {
                    // The bush discs start at the trunk's own base row. Because they are written
                    // through setIf, positions already holding a non-replaceable block keep it.
                    disc(level, base.m_6630_(0), Math.min(2, radius), foliage, random, true);
                    disc(level, base.m_6630_(1), 1, foliage, random, true);
                    setIf(level, base.m_6630_(2), foliage);
                }
                default -> {
                }
            }
        } else if (shape == Shape.BARE_BRANCHED) {
            // Bare branches: two or three stubs off the upper half, ends capped.
            int branches = 2 + random.m_188503_(2);
            for (int b = 0; b < branches; b++) {
                Direction side = Direction.Plane.HORIZONTAL.m_235690_(random);
                // The branch row runs from trunkHeight/2 upward. With trunkHeight 7 it is 3 plus a
                // draw of 0..2, so rows 3 to 5, all inside the trunk. The max keeps the draw bound
                // at least 1.
                int yy = trunkHeight / 2 + random.m_188503_(Math.max(1, trunkHeight / 2));
                BlockState branch = trunk.m_49966_()
                        .m_61124_(RotatedPillarBlock.f_55923_, side.m_122434_());
                // Radius is at most 2 for this shape, so reach is 1 or 2.
                int reach = Math.min(radius, 1 + random.m_188503_(2));
                for (int r = 1; r <= reach; r++) {
                    setIf(level, base.m_6630_(yy).m_5484_(side, r), branch);
                }
                // Caps the branch tip with a vertical log one block above its last block.
                setIf(level, base.m_6630_(yy + 1).m_5484_(side, reach), trunkState);
            }
        } else if (random.m_188499_()) {
            // Charred: sometimes a snapped side stub.
            Direction side = Direction.Plane.HORIZONTAL.m_235690_(random);
            // The stub sits one block beside the trunk, at row trunkHeight/2 + 1; for trunkHeight
            // 6 that is row 4.
            setIf(level, base.m_6630_(trunkHeight / 2 + 1).m_121945_(side),
                    trunk.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, side.m_122434_()));
        }
        return true;
    }

    /**
     * Keeps offsets with x²+z² ≤ r²+r. For r 0 that is the centre block alone. For r 1 the bound
     * is 2, so the whole 3×3 square passes, corners included. For r 2 the bound is 6, so (±2,±1)
     * at 5 stays and (±2,±2) at 8 is dropped.
     */
    private static void disc(WorldGenLevel level, BlockPos center, int radius,
                             BlockState foliage, RandomSource random, boolean ragged) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radius * radius + radius) {
                    continue;
                }
                // Ragged discs keep only about a third of their corner blocks.
                if (ragged && Math.abs(x) == radius && Math.abs(z) == radius
                        && random.m_188503_(3) != 0) {
                    continue;
                }
                setIf(level, center.m_7918_(x, 0, z), foliage);
            }
        }
    }

    /**
     * Reads the current state and writes only when replaceable accepts it, so a non-replaceable
     * block is never overwritten.
     */
    private static void setIf(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (replaceable(level.m_8055_(pos))) {
            level.m_7731_(pos, state, 2);
        }
    }

    /**
     * True for a state where m_60795_ holds or that carries either of two block tags. The same
     * test decides both the trunk clearance and every guarded write.
     */
    private static boolean replaceable(BlockState state) {
        return state.m_60795_()
                || state.m_204336_(BlockTags.f_278411_)
                || state.m_204336_(BlockTags.f_13035_);
    }

}
