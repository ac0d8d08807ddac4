/*
 * Adds weathering and plant growth to one freshly generated city chunk: weeds, moss, cracked
 * paving, leaf bushes, trees, vines or glow lichen, and roof plants. run checks that a Capture
 * exists for the chunk and that the chunk holds no b7_power blocks, then builds a Pass. The Pass
 * folds the capture into 256-entry per-column buffers, caches the top block of every column, and
 * then runs the ground, facade and roof steps in that order, all sharing one write cap. Every
 * random choice comes from rnd or patch over the world seed, the global column and a split number,
 * so the same chunk always gets the same result.
 */
package de.ixvenia.b7overgrowth.gen;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.materialization.v4.DtcV4DynamicTrees;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.materialization.v4.DtcV4TraderSafezone;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.ixvenia.b7overgrowth.B7Overgrowth;
import de.ixvenia.b7overgrowth.block.WeedsBlock;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Overgrowth pass for city chunks: weeds, moss, cracks, bushes, trees, vines
 * and roof plants. Every choice is derived from the world seed and the block
 * position, so the result is the same each time a chunk is generated.
 */
public final class Overgrow {
    /** Block update flags used for every write. */
    static final int FLAGS = 2 | 16 | 512 | 32;
    /** Hard cap of block writes per chunk, safety against runaway settings. */
    static final int MAX_CHANGES = 900;

    /** Pass timing, nanoseconds. */
    public static final AtomicLong PASS_NS = new AtomicLong();
    /**
     * Tree diagnostics, shared by all passes: attempts that got past the species check, then
     * rejects for a moved trunk spot, a claimed area, missing headroom, and growth calls that
     * returned false or threw.
     */
    public static final AtomicLong TREE_TRIES = new AtomicLong();
    public static final AtomicLong TREE_EDGE = new AtomicLong();
    public static final AtomicLong TREE_AREA = new AtomicLong();
    public static final AtomicLong TREE_AIR = new AtomicLong();
    public static final AtomicLong TREE_GROW = new AtomicLong();

    /** Surface classification, index z * 16 + x. */
    private static final byte K_NONE = 0, K_STREET = 1, K_PLAZA = 2, K_PARKING = 3, K_PARK = 4, K_PATH = 5, K_PAD = 6;
    /** Road palette role, independent of the classification. */
    private static final byte R_NONE = 0, R_ASPHALT = 1, R_MARK = 2, R_SIDEWALK = 3;

    /**
     * Only static members and the nested Pass are used, so no instance is ever created.
     */
    private Overgrow() {
    }

    /** Biome dependent coverage. Every number is a per-cell chance per pass. */
    record Profile(
            double weedWalk, double mossWalk, double crackWalk, double bushWalk,
            double weedEdge, double crackEdge, double crackLane,
            double weedPlaza, double mossPlaza, double mossyPlaza, double bushPlaza, double treePlaza,
            double weedPark, double crackPark, double bushPark, double treePark,
            double lawnBush, double lawnTree, double lawnTall,
            double vine,
            double roofMoss, double roofWeed,

            int weedKind,
            /** Weed kinds picked at random; when empty, weedKind is used. */
            int[] alt,
            String leaves, String tree, String treeAlt,
            boolean lichen, boolean dry) {
    }

    /**
     * Picks coverage numbers by biome role; pine is the namespace put in front of the
     * charred_spruce and weathered_oak species ids.
     */
    static Profile profile(DtcBiomeRole role, String pine) {
        // A missing role is handled as pine forest, which in this switch falls through to the
        // default profile.
        if (role == null) role = DtcBiomeRole.PINE_FOREST;
        // Field order in each row matches the record: walk, edge and lane rows, then plaza, park,
        // lawn, vine and roof rows, then weed kinds, block ids and the lichen and dry flags.
        return switch (role) {
            // Snow picks between the same spruce species for both tree slots, so the 25 percent
            // alternate pick changes nothing here.
            case SNOW -> new Profile(
                    0.05, 0.02, 0.02, 0.01,
                    0.03, 0.02, 0.002,
                    0.04, 0.03, 0.05, 0.015, 0.004,
                    0.05, 0.02, 0.015, 1 / 150.0,
                    0.03, 1 / 60.0, 0.04,
                    0.10, 0.03, 0.01,
                    0, new int[] {5, 4},
                    "minecraft:spruce_leaves", "dynamictrees:spruce", "dynamictrees:spruce", false, false);
            // Leaves are null, so bush() falls back to weeds of kind 2; dry swaps moss for nothing
            // and selects the dry crack blocks and tree marker.
            case BURNT_FOREST -> new Profile(
                    0.09, 0.0, 0.04, 0.0,
                    0.05, 0.03, 0.003,
                    0.07, 0.0, 0.03, 0.0, 0.004,
                    0.08, 0.03, 0.0, 1 / 150.0,
                    0.02, 1 / 70.0, 0.05,
                    0.05, 0.0, 0.02,
                    2, new int[] {0, 2},
                    null, pine + ":charred_spruce", "dynamictrees:birch", false, true);
            // Tree ids are null and every tree chance is zero, so tree() returns false at once and
            // no tree is tried in desert chunks.
            case DESERT -> new Profile(
                    0.05, 0.0, 0.02, 0.0,
                    0.03, 0.015, 0.002,
                    0.04, 0.0, 0.0, 0.0, 0.0,
                    0.05, 0.02, 0.0, 0.0,
                    0.015, 0.0, 0.03,
                    0.02, 0.0, 0.01,
                    2, new int[] {2},
                    null, null, null, false, true);
            // The lichen flag makes facades() place glow lichen instead of vines for this role.
            case RADIOACTIVE_WASTELAND -> new Profile(
                    0.08, 0.02, 0.03, 0.01,
                    0.05, 0.02, 0.002,
                    0.07, 0.03, 0.04, 0.02, 0.004,
                    0.07, 0.02, 0.02, 1 / 150.0,
                    0.04, 1 / 70.0, 0.05,
                    0.16, 0.03, 0.02,
                    3, new int[] {3, 2},
                    "minecraft:birch_leaves", pine + ":weathered_oak", "dynamictrees:birch", true, false);
            // Has the highest chances of all the profiles, for example a 0.40 vine chance against
            // 0.02 for desert, and four weed kinds to pick from.
            default -> new Profile( // pine forest and every other role
                    0.15, 0.05, 0.07, 0.03,
                    0.07, 0.05, 0.004,
                    0.11, 0.07, 0.13, 0.05, 1 / 90.0,
                    0.12, 0.07, 0.05, 1 / 45.0,
                    0.08, 0.04, 0.10,
                    0.40, 0.12, 0.03,
                    0, new int[] {0, 1, 4, 5},
                    "minecraft:oak_leaves", "dynamictrees:birch", "dynamictrees:oak", false, false);
        };
    }

    /* --- deterministic pseudo random from seed and position --- */

    static long mix(long a, long b) {
        // Mixes two longs into one well-spread 64-bit hash by multiplying each input by a fixed
        // constant, then running three xor-shift and multiply rounds.
        long x = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    /** Pseudo random value from 0 to 1 per global column and split. */
    static double rnd(long seed, int gx, int gz, int split) {
        // Hashes the global column in first and then the split, so different splits give unrelated
        // numbers for the same column, and each call site uses its own split to stay independent.
        long h = mix(mix(seed, gx * 341873128712L + gz * 132897987541L), split);
        // Keeps the upper 53 bits of the hash and scales them into the 0 to 1 range that the
        // callers compare against chances.
        return (h >>> 11) * 1.110223e-16F;
    }

    /** Smoothed value noise, patches of the given cell size. */
    static double patch(long seed, int gx, int gz, int cell, int split) {
        // floorDiv keeps cells aligned for negative coordinates: for gx = -3 and cell 7 it gives
        // cx = -1 and fx = 4/7, where plain division would give 0.
        int cx = Math.floorDiv(gx, cell);
        int cz = Math.floorDiv(gz, cell);
        double fx = (gx - (double) cx * cell) / cell;
        double fz = (gz - (double) cz * cell) / cell;
        // Smoothstep weights flatten the blend at cell borders. For gx = 10 and cell 7, fx = 3/7 ≈
        // 0.429 and ux ≈ 0.394, so the left corner value weighs about 0.61.
        double ux = fx * fx * (3 - 2 * fx);
        double uz = fz * fz * (3 - 2 * fz);
        // Bilinear blend of the four corner values of the cell, first along x in rows a and b,
        // then along z; the result stays within 0 to 1.
        double a = rnd(seed, cx, cz, split) * (1 - ux) + rnd(seed, cx + 1, cz, split) * ux;
        double b = rnd(seed, cx, cz + 1, split) * (1 - ux) + rnd(seed, cx + 1, cz + 1, split) * ux;
        return a * (1 - uz) + b * uz;
    }

    /**
     * Entry point for each chunk. It does nothing when Capture.take has no data for this chunk
     * position.
     */
    public static void run(DtcV4MaterializationSessions.CurrentChunkContext ctx) {
        Capture capture = Capture.take(ctx.currentChunkPos().f_45578_, ctx.currentChunkPos().f_45579_);
        if (capture == null) return;
        // Chunks holding blocks of the b7_power namespace are left untouched.
        if (hasPowerPlant(ctx.currentChunk())) return;
        // Everything after this point is written through the context's write level, and only
        // inside this chunk's 16 by 16 columns.
        new Pass(ctx, capture).run();
    }

    static boolean hasPowerPlant(ChunkAccess chunk) {
        // Missing sections and sections that report empty are skipped before the per-state
        // namespace test, which is the costly part.
        for (LevelChunkSection section : chunk.m_7103_()) {
            if (section == null || section.m_188008_()) continue;
            if (section.m_63002_(state -> "b7_power".equals(
                    BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_()))) return true;
        }
        return false;
    }

    /** All the work of one pass, buffers sized per chunk. */
    static final class Pass {
        /**
         * Region that every block write goes through; reads go to the chunk instead.
         */
        final WorldGenRegion level;
        final ChunkAccess chunk;
        /**
         * World x and z of the chunk's corner; every buffer and helper uses chunk-local x and z
         * from 0 to 15, plus this offset.
         */
        final int bx, bz;
        final long seed;
        final Profile prof;
        final Capture capture;

        /**
         * Y of the captured surface write per column, or Integer.MIN_VALUE when the column has no
         * surface write; ground() then sends that column to yard().
         */
        final int[] surfaceY = new int[256];
        final byte[] kind = new byte[256];
        final byte[] road = new byte[256];
        final boolean[] natural = new boolean[256];
        final boolean[] deco = new boolean[256];
        /**
         * free marks columns kept clear around doors, litter-free spots and protected ground;
         * blocked marks trader zones and paved corridor columns. Both stop ground growth and
         * vines, and blocked also stops roof plants.
         */
        final boolean[] free = new boolean[256];
        final boolean[] blocked = new boolean[256];
        /** Columns inside placed building parts. */
        final boolean[] footprint = new boolean[256];
        /**
         * Columns claimed by grown trees, so a later tree cannot overlap an earlier one.
         */
        final boolean[] used = new boolean[256];
        /**
         * changes is the write count checked against MAX_CHANGES; the others only feed Stats.
         */
        int changes, weeds, mosses, cracks, bushes, trees, vines, roofs;
        /**
         * Shared mutable position used only by get, so a position read from it must not be kept
         * past the next get call.
         */
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        /**
         * Lazily filled cache of column tops; see topOf.
         */
        int[] tops;

        /**
         * Needs a capture that is not null; run takes care of that before building a Pass.
         */
        Pass(DtcV4MaterializationSessions.CurrentChunkContext ctx, Capture capture) {
            this.level = ctx.writeLevel();
            this.chunk = ctx.currentChunk();
            this.bx = ctx.minBlockX();
            this.bz = ctx.minBlockZ();
            this.seed = level.m_7328_();
            this.capture = capture;
            // The pine forest role's namespace is passed along so the two modded species ids in
            // profile() resolve in that namespace.
            prof = Overgrow.profile(capture.role, DtcBiomeRole.PINE_FOREST.identifier().m_135827_());
            // Fills every column with the no-surface sentinel before classify() sets the columns
            // that have a surface write.
            Arrays.fill(surfaceY, Integer.MIN_VALUE);
        }

        int index(int x, int z) {
            // Row-major layout, z * 16 + x, the same order that topOf uses for its own array.
            return x + (z << 4);
        }

        boolean inChunk(int x, int z) {
            return x >= 0 && x < 16 && z >= 0 && z < 16;
        }

        /** Fold the capture into the per-column buffers, clipped to this chunk. */
        void classify() {
            // Capture writes can lie outside this chunk; each one is moved to local coordinates
            // and dropped by inChunk when it falls outside.
            for (V4PineCitySurfacePlan.SurfaceWrite write : capture.surface) {
                int x = write.position().x() - bx;
                int z = write.position().z() - bz;
                if (!inChunk(x, z)) continue;
                int i = index(x, z);
                // Only SURFACE writes set height and kind; DECORATION only marks deco, and all
                // other layers are ignored.
                switch (write.layer()) {
                    case SURFACE -> {
                        surfaceY[i] = write.position().y();
                        // Every surface kind that is not listed, pads included, maps to K_PAD.
                        kind[i] = switch (write.kind()) {
                            case STREET -> K_STREET;
                            case PLAZA -> K_PLAZA;
                            case PARKING, PARKING_ACCESS -> K_PARKING;
                            case PARK -> K_PARK;
                            case FOOTPATH -> K_PATH;
                            default -> K_PAD;
                        };
                        V4CityRoadPalette.SurfaceRole role = write.roadRole();
                        road[i] = role == null ? R_NONE : switch (role) {
                            case ASPHALT -> R_ASPHALT;
                            case CENTER_MARKING -> R_MARK;
                            case SIDEWALK -> R_SIDEWALK;
                        };
                        // Only ADAPTABLE_NATURAL ground counts as natural; for paths and pads this
                        // decides between lawn and weeds only.
                        natural[i] = write.groundRole() == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL;
                    }
                    case DECORATION -> deco[i] = true;
                    default -> {
                    }
                }
            }
            // Each key packs world x in the upper 32 bits and world z in the lower 32, and casting
            // the long to int keeps only the z half.
            for (Long key : capture.litterFree) {
                int x = (int) (key >> 32) - bx;
                int z = (int) (long) key - bz;
                if (inChunk(x, z)) free[index(x, z)] = true;
            }
            // A building whose plan throws is skipped whole, so it adds no footprint, door
            // clearance or protected cells.
            for (DtcV4CatalogTemplateWriter.LoadedBuilding loaded : capture.buildings.keySet()) {
                DtcV4CatalogTemplatePlan.BuildingSlice slice;
                try {
                    slice = loaded.plan();
                } catch (Throwable t) {
                    continue;
                }
                // Trader safe zones and a five block margin around them stay bare.
                if (DtcV4TraderSafezone.isTrader(slice)) {
                    try {
                        var area = DtcV4TraderSafezone.geometry(slice.frame()).area();
                        // The margin widens the zone by five on every side; mark then clips the
                        // box to this chunk.
                        mark(blocked, area.minX() - 5, area.minZ() - 5, area.maxX() + 5, area.maxZ() + 5);
                    } catch (Throwable ignored) {
                    }
                }
                for (DtcV4CatalogTemplatePlan.PartSlice part : slice.parts()) {
                    var box = part.worldBounds();
                    // Footprint later decides which columns without a surface write may get roof
                    // plants.
                    mark(footprint, box.minX(), box.minZ(), box.maxX(), box.maxZ());
                }
                for (DtcV4CatalogTemplatePlan.EntranceClearance clearance : slice.preparation().entranceClearances()) {
                    // Keep a square around each door and four steps in front of it free.
                    var at = clearance.anchor();
                    // For a required width of 3, half = 3 / 2 + 1 = 2, a 5 by 5 square; width 6
                    // gives half 4, a 9 by 9 square. Half is never less than 2.
                    int half = Math.max(2, clearance.requiredFreeWidth() / 2 + 1);
                    mark(free, at.x() - half, at.z() - half, at.x() + half, at.z() + half);
                    int dx = 0;
                    int dz = 0;
                    // Facings other than the four horizontal ones leave dx and dz at zero, so the
                    // step loop re-marks the anchor square only.
                    switch (clearance.facing()) {
                        case NORTH -> dz = -1;
                        case SOUTH -> dz = 1;
                        case EAST -> dx = 1;
                        case WEST -> dx = -1;
                        default -> {
                        }
                    }
                    // Shifts the same square one to four blocks along the facing, clearing a path
                    // of squares in front of the door.
                    for (int step = 1; step <= 4; step++) {
                        mark(free, at.x() + dx * step - half, at.z() + dz * step - half,
                                at.x() + dx * step + half, at.z() + dz * step + half);
                    }
                }
                // Protected template ground cells keep a one block margin free.
                for (var cell : slice.protectedTemplateGroundCells()) {
                    // Marks a 3 by 3 square around each protected cell.
                    mark(free, cell.x() - 1, cell.z() - 1, cell.x() + 1, cell.z() + 1);
                }
            }
            // Asks the corridor contract about each of the 256 columns; a column whose check
            // throws stays unblocked.
            if (!capture.corridor.isEmpty()) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        try {
                            if (DtcV4RoadCorridorContract.pavedColumn(capture.corridor, bx + x, bz + z)) {
                                blocked[index(x, z)] = true;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

        void mark(boolean[] target, int x0, int z0, int x1, int z1) {
            // Turns a world rectangle, given with corners in any order, into local bounds clipped
            // to 0..15. With bx = 32, x from 28 to 34 gives local 0 to 2; a rectangle fully
            // outside ends up with min above max, so nothing is marked.
            int minX = Math.max(0, Math.min(x0, x1) - bx);
            int maxX = Math.min(15, Math.max(x0, x1) - bx);
            int minZ = Math.max(0, Math.min(z0, z1) - bz);
            int maxZ = Math.min(15, Math.max(z0, z1) - bz);
            for (int z = minZ; z <= maxZ; z++)
                for (int x = minX; x <= maxX; x++) target[index(x, z)] = true;
        }

        /* --- block access, chunk local x/z, world y --- */

        BlockState get(int x, int y, int z) {
            // x and z are chunk-local and y is a world height; the shared cursor is moved on each
            // call.
            return chunk.m_8055_(cursor.m_122178_(bx + x, y, bz + z));
        }

        boolean air(int x, int y, int z) {
            // Columns outside the chunk never count as air, so placement checks near the border
            // fail instead of reading neighbours.
            return inChunk(x, z) && get(x, y, z).m_60795_();
        }

        boolean put(int x, int y, int z, BlockState state) {
            // Once the cap is reached every write is refused; only writes the level reports as
            // successful count toward the cap.
            if (changes >= MAX_CHANGES || !inChunk(x, z)) return false;
            BlockPos pos = new BlockPos(bx + x, y, bz + z);
            if (level.m_7731_(pos, state, FLAGS)) {
                changes++;
                return true;
            }
            return false;
        }

        /** Ground below a freshly planted thing must hold on to it. */
        boolean sturdyTop(int x, int y, int z) {
            // Rejects air, blocks in one tag and states matching the third check, and requires the
            // upward face check to pass at the real world position.
            BlockState below = get(x, y, z);
            return !below.m_60795_()
                    && !below.m_204336_(BlockTags.f_13035_)
                    && !below.m_278721_()
                    && below.m_60783_(level, new BlockPos(bx + x, y, bz + z), Direction.UP);
        }

        /* --- weeds & moss --- */

        BlockState weedState(int x, int z) {
            // Callers pass global coordinates, so the weed kind stays stable per world column.
            // Index = floor(rnd * length); with four kinds, rnd = 0.6 picks alt[2].
            int kind = prof.alt().length == 0
                    ? prof.weedKind()
                    : prof.alt()[(int) (rnd(seed, x, z, 91) * prof.alt().length)];
            // Kind 4 is mostly swapped for plain weeds.
            if (kind == 4 && rnd(seed, x, z, 92) < 0.7) kind = 0;
            // The kind is stored as the KIND property on the default weeds state.
            return B7Overgrowth.WEEDS.get().m_49966_().m_61124_(WeedsBlock.KIND, kind);
        }

        BlockState stateOf(String id) {
            // Returns null for a null id, for an id the registry does not resolve to a block, and
            // for the block this code compares against, so callers can treat all three alike.
            if (id == null) return null;
            Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse(id));
            return block == null || block == Blocks.f_50016_ ? null : block.m_49966_();
        }

        boolean plantOn(int x, int y, int z, BlockState plant) {
            // Needs air directly above and a sturdy top beneath; the extra checks below rule out
            // more kinds of ground.
            if (plant == null || !air(x, y + 1, z) || !sturdyTop(x, y, z)) return false;
            // Carpets and blocks of the two excluded tags never carry plants.
            BlockState below = get(x, y, z);
            if (below.m_60734_() instanceof CarpetBlock
                    || below.m_204336_(BlockTags.f_13031_)
                    || below.m_204336_(BlockTags.f_13030_)) return false;
            return put(x, y + 1, z, plant);
        }

        /**
         * Unlike plantOn, the plant state itself is asked whether it can stand at the target spot,
         * so soil plants pass on their own ground rules.
         */
        boolean soilPlant(int x, int y, int z, BlockState plant) {
            if (plant == null || !air(x, y + 1, z)) return false;
            if (!plant.m_60710_(level, new BlockPos(bx + x, y + 1, bz + z))) return false;
            return put(x, y + 1, z, plant);
        }

        boolean tallPlant(int x, int y, int z, Block block) {
            // Both the lower and the upper cell must be air before the lower half is checked at y
            // + 1.
            if (!air(x, y + 1, z) || !air(x, y + 2, z)) return false;
            BlockState state = block.m_49966_();
            if (!state.m_60710_(level, new BlockPos(bx + x, y + 1, bz + z))) return false;
            if (!put(x, y + 1, z, state.m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER))) return false;
            // The result of the upper-half write is ignored; the plant counts as placed once the
            // lower half is in.
            put(x, y + 2, z, state.m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER));
            return true;
        }

        /**
         * Small leaf bush, sometimes two high or with a side block. Profiles
         * without leaves get a weed of kind 2 instead.
         */
        boolean bush(int x, int y, int z, int split) {
            // Leaves come from the profile id; profiles with null leaves take the weed branch
            // below.
            BlockState leaf = stateOf(prof.leaves());
            if (leaf == null) {
                BlockState dead = stateOf("minecraft:dead_bush");
                if (dead == null) return false;
                // The fallback weed is placed through plantOn and does not raise the bush count.
                return plantOn(x, y, z, B7Overgrowth.WEEDS.get().m_49966_().m_61124_(WeedsBlock.KIND, 2));
            }
            // When the leaf state has this LeavesBlock property, it is set to true before any leaf
            // is placed.
            if (leaf.m_61138_(LeavesBlock.f_54419_)) leaf = leaf.m_61124_(LeavesBlock.f_54419_, true);
            if (!air(x, y + 1, z) || !sturdyTop(x, y, z)) return false;
            if (!put(x, y + 1, z, leaf)) return false;
            bushes++;
            // One roll chooses the shape: r below 0.45 adds a second leaf on top when there is
            // air, r from 0.45 to 0.8 tries a side leaf, and otherwise the bush stays a single
            // block.
            double r = rnd(seed, bx + x, bz + z, split);
            if (r < 0.45 && air(x, y + 2, z)) {
                put(x, y + 2, z, leaf);
            } else if (r < 0.8) {
                // A second split picks the side: 0 gives +x, 1 gives -x, 2 gives +z, 3 gives -z.
                int dir = (int) (rnd(seed, bx + x, bz + z, split + 1) * 4);
                int sx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                int sz = z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                // The side leaf follows the same column rules as trees, with no free or blocked
                // columns and no asphalt or markings, plus air and a sturdy top.
                if (inChunk(sx, sz) && !free[index(sx, sz)] && !blocked[index(sx, sz)]
                        && road[index(sx, sz)] != R_ASPHALT && road[index(sx, sz)] != R_MARK
                        && air(sx, y + 1, sz) && sturdyTop(sx, y, sz)) {
                    put(sx, y + 1, sz, leaf);
                }
            }
            return true;
        }

        /**
         * Grow a Dynamic Trees tree of this profile. With reserve the spot
         * first gets a soil block, which is put back if growing fails. Grown
         * trees claim the area around the trunk, later calls skip there.
         */
        boolean tree(int x, int y, int z, boolean reserve, int split) {
            // 75 percent of rolls pick the main species and the rest the alternate; a null species
            // or unavailable Dynamic Trees ends the attempt before any counter moves.
            String species = rnd(seed, bx + x, bz + z, split) < 0.75 ? prof.tree() : prof.treeAlt();
            if (species == null || !DtcV4DynamicTrees.available()) return false;
            TREE_TRIES.incrementAndGet();
            // half width of the claimed area, 1 or 2
            int half = 1 + (int) (rnd(seed, bx + x, bz + z, split + 1) * 2);
            // Clamps the trunk so the whole claimed square plus one more column stays inside the
            // chunk: with half = 2, x = 0 becomes cx = 3 and x = 15 becomes cx = 12.
            int cx = Math.max(half + 1, Math.min(14 - half, x));
            int cz = Math.max(half + 1, Math.min(14 - half, z));
            // A moved trunk is only used when the new spot is solid at y and air at y + 1, since y
            // comes from the column that was asked for.
            if ((cx != x || cz != z) && (air(cx, y, cz) || !air(cx, y + 1, cz))) {
                TREE_EDGE.incrementAndGet();
                return false; // moved trunk spot must be ground with air above
            }
            for (int dz = -half; dz <= half; dz++) {
                for (int dx = -half; dx <= half; dx++) {
                    int i = index(cx + dx, cz + dz);
                    // Any claimed column that is decoration, inside a building, kept free, blocked
                    // or already used by a tree rejects the tree.
                    if (deco[i] || footprint[i] || free[i] || blocked[i] || used[i]) {
                        TREE_AREA.incrementAndGet();
                        return false;
                    }
                    // No trees on asphalt or road markings.
                    if (road[i] == R_ASPHALT || road[i] == R_MARK) {
                        TREE_AREA.incrementAndGet();
                        return false;
                    }
                }
            }
            // fourteen blocks of air above the trunk
            for (int fy = y + 1; fy <= y + 14; fy++) {
                if (!air(cx, fy, cz)) { TREE_AIR.incrementAndGet(); return false; }
            }
            BlockPos pos = new BlockPos(bx + cx, y, bz + cz);
            // Remembers the original ground so a failed growth can restore it when a marker was
            // placed.
            BlockState reserved = get(cx, y, cz);
            if (reserve) {
                // With reserve, a marker soil block is written under the trunk before growth, a
                // different block for dry profiles; if that write fails the tree is dropped.
                BlockState marker = prof.dry()
                        ? Blocks.f_50546_.m_49966_()
                        : Blocks.f_50440_.m_49966_();
                if (!level.m_7731_(pos, marker, FLAGS)) return false;
            }
            // The facing comes from a hash of the seed and the packed trunk position, and two bits
            // of it pick one of four horizontal directions.
            Direction facing = Direction.m_122407_((int) (mix(seed, pos.m_121878_()) >>> 40 & 3));
            boolean grown = false;
            // Any exception from the growth call is swallowed and handled the same as a growth
            // that returned false.
            try {
                grown = DtcV4DynamicTrees.grow(level, new DtcV4DynamicTrees.Site(
                        pos, species, half, facing, mix(seed, pos.m_121878_() + split)));
            } catch (Throwable ignored) {
            }
            if (!grown) TREE_GROW.incrementAndGet();
            // Puts the original block back only after a failed growth that placed a marker;
            // without reserve nothing was changed.
            if (!grown && reserve) level.m_7731_(pos, reserved, FLAGS);
            if (grown) {
                trees++;
                // Blocks placed by the tree are not counted one by one, so a fixed 20 is added
                // toward MAX_CHANGES.
                changes += 20; // rough accounting for the block cap
                for (int dz = -half; dz <= half; dz++)
                    for (int dx = -half; dx <= half; dx++)
                        used[index(cx + dx, cz + dz)] = true;
            }
            return grown;
        }

        boolean isEdge(int x, int z, byte role) {
            // Looks at the four horizontal neighbours inside the chunk; neighbours across the
            // chunk border never count.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                int sx = x + side.m_122429_();
                int sz = z + side.m_122431_();
                if (inChunk(sx, sz) && road[index(sx, sz)] == role) return true;
            }
            return false;
        }

        boolean outerWalk(int x, int z) {
            // True when a neighbouring column is not street surface.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                int sx = x + side.m_122429_();
                int sz = z + side.m_122431_();
                // In-chunk neighbours only, so a sidewalk cell on the chunk border is judged by
                // its inside neighbours alone.
                if (inChunk(sx, sz) && kind[index(sx, sz)] != K_STREET) return true;
            }
            return false;
        }

        /** Weathered replacement for a paving block, or null. */
        BlockState swapCrack(BlockState state) {
            // Matching on the registry path alone means any namespace's asphalt or sidewalk block
            // is swapped.
            String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
            if (path.equals("asphalt")) {
                return (prof.dry() ? B7Overgrowth.ASPHALT_WEEDS_DRY : B7Overgrowth.ASPHALT_WEEDS).get().m_49966_();
            }
            if (path.equals("sidewalk") || path.equals("sidewalk_cracked")) {
                return (prof.dry() ? B7Overgrowth.SIDEWALK_WEEDS_DRY : B7Overgrowth.SIDEWALK_MOSS).get().m_49966_();
            }
            // Each of the two vanilla checks below maps a specific block to its weathered form;
            // the second one has no replacement in dry profiles.
            if (state.m_60713_(Blocks.f_50222_)) {
                return prof.dry() ? Blocks.f_50224_.m_49966_() : Blocks.f_50223_.m_49966_();
            }
            if (state.m_60713_(Blocks.f_50652_) && !prof.dry()) return Blocks.f_50079_.m_49966_();
            return null;
        }

        boolean crack(int x, int y, int z) {
            BlockState crack = swapCrack(get(x, y, z));
            // The crack needs air above, so paving under a block is left as it is.
            if (crack == null || !air(x, y + 1, z)) return false;
            if (put(x, y, z, crack)) {
                cracks++;
                return true;
            }
            return false;
        }

        /* --- pass 1: ground, streets, plazas, parks, yards --- */

        void ground() {
            // Dry profiles have no moss, and every moss branch below is skipped through the moss
            // != null test.
            BlockState moss = prof.dry() ? null : Blocks.f_152543_.m_49966_();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int i = index(x, z);
                    // Free, blocked and decoration columns are left alone here; other steps apply
                    // their own filters.
                    if (free[i] || blocked[i] || deco[i]) continue;
                    int gx = bx + x, gz = bz + z;
                    int sy = surfaceY[i];
                    // patchiness, some spots grow a lot and some barely
                    double p = 0.35 + 1.3 * patch(seed, gx, gz, 7, 3);
                    double r = rnd(seed, gx, gz, 1);
                    // Columns without a surface write are handled as yard columns instead of by
                    // kind.
                    if (sy == Integer.MIN_VALUE) {
                        yard(x, z, p);
                        continue;
                    }
                    switch (kind[i]) {
                        case K_STREET -> {
                            if (road[i] == R_SIDEWALK) {
                                // Sidewalk bands stack on one roll with the default profile at p =
                                // 1.0: r < 0.15 weed, < 0.20 moss, < 0.27 crack, < 0.30 bush, and
                                // the bush only when a neighbour is not street.
                                if (r < prof.weedWalk() * p) {
                                    if (plantOn(x, sy, z, weedState(gx, gz))) weeds++;
                                } else if (r < (prof.weedWalk() + prof.mossWalk()) * p && moss != null) {
                                    if (plantOn(x, sy, z, moss)) mosses++;
                                } else if (r < (prof.weedWalk() + prof.mossWalk() + prof.crackWalk()) * p) {
                                    crack(x, sy, z);
                                } else if (r < (prof.weedWalk() + prof.mossWalk() + prof.crackWalk() + prof.bushWalk()) * p
                                        && outerWalk(x, z)) {
                                    bush(x, sy, z, 11);
                                }
                            } else if (road[i] == R_ASPHALT) {
                                // Asphalt next to sidewalk cracks or weeds more often; the inner
                                // lane only cracks, at a fixed chance that patch strength does not
                                // scale.
                                boolean edge = isEdge(x, z, R_SIDEWALK);
                                if (edge && r < prof.crackEdge() * p) {
                                    crack(x, sy, z);
                                } else if (edge && r < (prof.crackEdge() + prof.weedEdge()) * p) {
                                    if (plantOn(x, sy, z, weedState(gx, gz))) weeds++;
                                } else if (!edge && r < prof.crackLane()) {
                                    crack(x, sy, z);
                                }
                            }
                        }
                        case K_PLAZA -> {
                            if (r < prof.weedPlaza() * p) {
                                if (plantOn(x, sy, z, weedState(gx, gz))) weeds++;
                            } else if (r < (prof.weedPlaza() + prof.mossPlaza()) * p && moss != null) {
                                if (plantOn(x, sy, z, moss)) mosses++;
                            } else if (r < (prof.weedPlaza() + prof.mossPlaza() + prof.mossyPlaza()) * p) {
                                crack(x, sy, z);
                            } else if (r < (prof.weedPlaza() + prof.mossPlaza() + prof.mossyPlaza() + prof.bushPlaza()) * p) {
                                bush(x, sy, z, 13);
                            } else if (rnd(seed, gx, gz, 7) < prof.treePlaza()) {
                                tree(x, sy, z, true, 21);
                            }
                        }
                        case K_PARKING -> {
                            // Parking markings get nothing; other parking cells use the park rates
                            // plus a tree roll, with a marker block reserved under the trunk.
                            if (road[i] == R_MARK) break; // markings stay bare
                            if (r < prof.weedPark() * p) {
                                if (plantOn(x, sy, z, weedState(gx, gz))) weeds++;
                            } else if (r < (prof.weedPark() + prof.crackPark()) * p) {
                                crack(x, sy, z);
                            } else if (r < (prof.weedPark() + prof.crackPark() + prof.bushPark()) * p) {
                                bush(x, sy, z, 17);
                            } else if (rnd(seed, gx, gz, 8) < prof.treePark()) {
                                tree(x, sy, z, true, 23);
                            }
                        }
                        case K_PARK -> lawn(x, sy, z, p);
                        case K_PATH, K_PAD -> {
                            // Paved paths and pads only roll for weeds at the park rate; natural
                            // ones get lawn at 60 percent strength.
                            if (!natural[i]) {
                                // paved paths and pads only get weeds
                                if (r < prof.weedPark() * p && plantOn(x, sy, z, weedState(gx, gz))) weeds++;
                                break;
                            }
                            lawn(x, sy, z, p * 0.6);
                        }
                        default -> {
                        }
                    }
                }
            }
        }

        /** Natural ground: by chance a tree, a bush or a tall plant. */
        void lawn(int x, int y, int z, double p) {
            int gx = bx + x, gz = bz + z;
            // The tree roll uses its own split and comes first without reserve; when it fails, the
            // bush and tall plant bands share one roll r.
            double r = rnd(seed, gx, gz, 31);
            if (rnd(seed, gx, gz, 32) < prof.lawnTree() && tree(x, y, z, false, 33)) return;
            if (r < prof.lawnBush() * p && bush(x, y, z, 35)) return;
            if (r < (prof.lawnBush() + prof.lawnTall()) * p) {
                // Dry profiles use one block and the others choose between two blocks 30/70;
                // DoublePlantBlocks go through tallPlant and the rest through soilPlant.
                Block tall = prof.dry() ? Blocks.f_50036_
                        : rnd(seed, gx, gz, 36) < 0.3 ? Blocks.f_50360_ : Blocks.f_50359_;
                if (tall instanceof DoublePlantBlock) {
                    if (tallPlant(x, y, z, tall)) weeds++;
                } else if (soilPlant(x, y, z, tall.m_49966_())) {
                    weeds++;
                }
            }
        }

        /* --- topmost block per column, cached --- */

        int topOf(int x, int z) {
            // Built on first use and then kept for the rest of the pass; run fills it early so
            // later calls only read the array.
            if (tops == null) {
                tops = new int[256];
                for (int tz = 0; tz < 16; tz++) {
                    for (int tx = 0; tx < 16; tx++) {
                        int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, tx, tz) - 1;
                        int found = Integer.MIN_VALUE;
                        // Scans from 80 above to 24 below the heightmap top, kept inside the
                        // world's build limits, and records the first non-air block; columns with
                        // nothing in that range get Integer.MIN_VALUE.
                        for (int ty = Math.min(chunk.m_151558_() - 1 - 1, top + 80);
                                ty >= Math.max(level.m_141937_(), top - 24); ty--) {
                            if (!get(tx, ty, tz).m_60795_()) {
                                found = ty;
                                break;
                            }
                        }
                        tops[tz * 16 + tx] = found;
                    }
                }
            }
            return tops[z * 16 + x];
        }

        /** Columns without a surface write: only bare soil gets lawn. */
        void yard(int x, int z, double p) {
            int top = topOf(x, z);
            // Steps down past blocks of one tag and states matching the second check to reach the
            // real ground.
            while (top != Integer.MIN_VALUE && top > level.m_141937_()
                    && (get(x, top, z).m_204336_(BlockTags.f_13035_)
                    || get(x, top, z).m_247087_())) top--;
            if (top == Integer.MIN_VALUE || top < level.m_141937_()) return;
            BlockState state = get(x, top, z);
            // Only five ground blocks get lawn, among them both blocks tree() places as reserve
            // markers; every other top is left bare.
            if (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_)
                    || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_50546_)
                    || state.m_60713_(Blocks.f_152549_)) {
                lawn(x, top, z, p * 0.8);
            }
        }

        /** Solid wall face a vine can hang on. */
        boolean wallBlock(int x, int y, int z, Direction side) {
            // Columns outside the chunk never count as walls.
            if (!inChunk(x, z)) return false;
            BlockState state = get(x, y, z);
            if (state.m_60795_()) return false;
            // Air, several tags, one specific block and glass are rejected; anything else must
            // pass the face check on the given side.
            if (state.m_204336_(BlockTags.f_13035_)
                    || state.m_204336_(BlockTags.f_13106_)
                    || state.m_278721_()
                    || state.m_204336_(BlockTags.f_13103_)
                    || state.m_204336_(BlockTags.f_13036_)
                    || state.m_60713_(Blocks.f_50058_)
                    || state.m_60734_() instanceof AbstractGlassBlock) return false;
            return state.m_60783_(level, new BlockPos(bx + x, y, bz + z), side);
        }

        /** True when no block of the column sits at or above y. */
        boolean openSky(int x, int z, int y) {
            // An empty column counts as open, so vines are not held back by a missing top.
            int top = topOf(x, z);
            return top == Integer.MIN_VALUE || top < y;
        }

        /** Vines or glow lichen on walls next to open ground columns. */
        void facades() {
            // The profile's lichen flag chooses the hanging block once for the whole pass.
            BlockState vine = prof.lichen() ? Blocks.f_152475_.m_49966_()
                    : Blocks.f_50191_.m_49966_();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int i = index(x, z);
                    // Free and blocked columns get no vines, so door areas stay open.
                    if (free[i] || blocked[i]) continue; // exits stay walkable
                    int ground = groundAt(x, z);
                    // Vines hang only beside columns with nothing above ground + 1.
                    if (ground == Integer.MIN_VALUE || !openSky(x, z, ground + 1)) continue;
                    for (Direction side : Direction.Plane.HORIZONTAL) {
                        int px = x + side.m_122429_(), pz = z + side.m_122431_();
                        if (!inChunk(px, pz)) continue;
                        // Each side has its own patch split, so strength ranges from 0.4 to 1.6
                        // and is drawn apart for each of the four faces.
                        double w = 0.4 + 1.2 * patch(seed, bx + x, bz + z, 9, 41 + side.ordinal());
                        // The side's ordinal enters the x coordinate as gx * 4 + index, giving
                        // each face of a column its own roll.
                        if (rnd(seed, (bx + x) * 4 + side.m_122416_(), bz + z, 43) >= prof.vine() * w) continue;
                        // wall high enough above to hang from
                        int wallTop = ground + 1;
                        // Climbs while the neighbour keeps a wall face toward this column,
                        // stopping at ground + 30.
                        while (wallTop < ground + 30
                                && wallBlock(px, wallTop + 1, pz, side.m_122424_())) wallTop++;
                        int height = wallTop - ground;
                        // The wall must be solid at ground + 1 and + 2, or solid at ground + 3
                        // over a non-air block at ground + 1 that is not in one tag.
                        if (!(wallBlock(px, ground + 1, pz, side.m_122424_())
                                && wallBlock(px, ground + 2, pz, side.m_122424_()))
                                && !(wallBlock(px, ground + 3, pz, side.m_122424_())
                                && !get(px, ground + 1, pz).m_204336_(BlockTags.f_13103_)
                                && !get(px, ground + 1, pz).m_60795_())) continue;
                        // A wall fewer than three blocks tall gets no vine.
                        if (height < 3) continue;
                        BlockState face = withFace(vine, side);
                        if (face == null) continue;
                        // Taller walls, height above 5, start 40 percent of vines at the wall top
                        // and grow downward; the others grow up from the ground.
                        boolean fromTop = rnd(seed, bx + x, bz + z, 47 + side.ordinal()) < 0.4
                                && height > 5;
                        // Length is 2 plus a roll times at most 14; for a wall of height 8 that is
                        // 2 to 9 blocks, cut off by the wall bounds in the loops below.
                        int length = 2 + (int) (rnd(seed, bx + x, bz + z, 49 + side.ordinal()) * Math.min(14, height));
                        int laid = 0;
                        if (fromTop) {
                            for (int y = wallTop; y > wallTop - length && y > ground; y--) {
                                laid += vineAt(x, y, z, px, pz, side, face);
                            }
                        } else {
                            for (int y = ground + 1; y < ground + 1 + length && y <= wallTop; y++) {
                                laid += vineAt(x, y, z, px, pz, side, face);
                            }
                        }
                        // vines counts the runs that placed at least one block, not single vine
                        // blocks.
                        if (laid > 0) vines++;
                    }
                }
            }
        }

        int vineAt(int x, int y, int z, int px, int pz, Direction side, BlockState face) {
            // A vine cell needs air, a wall face at the same height and open sky, so it stops
            // where an overhang or a gap in the wall begins.
            if (!air(x, y, z) || !wallBlock(px, y, pz, side.m_122424_())) return 0;
            if (!openSky(x, z, y)) return 0;
            return put(x, y, z, face) ? 1 : 0;
        }

        BlockState withFace(BlockState base, Direction side) {
            // Multiface blocks and vines keep their side flags in different properties; a base
            // without the flag for this side yields null.
            BooleanProperty prop = MultifaceBlock.m_153933_(side);
            if (base.m_60734_() instanceof VineBlock) prop = VineBlock.m_57883_(side);
            if (prop == null || !base.m_61138_(prop)) return null;
            return base.m_61124_(prop, true);
        }

        /** Surface write height, else the top block of the column. */
        int groundAt(int x, int z) {
            int i = index(x, z);
            // Prefers the captured surface height and falls back to the cached top; a missing top
            // or one below the minimum height gives Integer.MIN_VALUE.
            if (surfaceY[i] != Integer.MIN_VALUE) return surfaceY[i];
            int top = topOf(x, z);
            return top == Integer.MIN_VALUE || top < level.m_141937_()
                    ? Integer.MIN_VALUE : top;
        }

        /** Sparse moss/weed on exposed roofs (covered tops are filtered out). */
        void roofs() {
            // A profile with neither roof chance skips the roof scan altogether.
            if (prof.roofMoss() <= 0 && prof.roofWeed() <= 0) return;
            BlockState moss = prof.dry() ? null : Blocks.f_152543_.m_49966_();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int i = index(x, z);
                    if (blocked[i]) continue;
                    // Columns without a surface write only count inside building parts.
                    int sy = surfaceY[i] != Integer.MIN_VALUE ? surfaceY[i] : Integer.MIN_VALUE;
                    // Without a surface write only building columns are scanned, and their base
                    // comes from the world surface heightmap.
                    if (sy == Integer.MIN_VALUE) {
                        if (!footprint[i]) continue;
                        sy = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                    }
                    int top = Integer.MIN_VALUE;
                    // Looks for a block from 4 to 64 above the base, so ground plants and low
                    // steps are not taken for a roof.
                    for (int y = Math.min(sy + 64, chunk.m_151558_() - 1 - 1); y >= sy + 4; y--) {
                        if (!get(x, y, z).m_60795_()) {
                            top = y;
                            break;
                        }
                    }
                    if (top == Integer.MIN_VALUE) continue;
                    // A roof top with a block right above it is skipped.
                    if (!get(x, top + 1, z).m_60795_()) continue; // covered
                    BlockState topState = get(x, top, z);
                    // Only solid full tops, minus a few excluded tags and blocks.
                    if (topState.m_204336_(BlockTags.f_13035_)
                            || topState.m_204336_(BlockTags.f_13031_)
                            || topState.m_204336_(BlockTags.f_13030_)
                            || topState.m_60713_(Blocks.f_50058_)
                            || !topState.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)) continue;
                    // Roof patches are smaller, 5 blocks, and their strength ranges from 0.2 to
                    // 1.8; the moss band comes first on the roll, then weeds.
                    double p = 0.2 + 1.6 * patch(seed, bx + x, bz + z, 5, 61);
                    double r = rnd(seed, bx + x, bz + z, 63);
                    if (moss != null && r < prof.roofMoss() * p) {
                        if (plantOn(x, top, z, moss)) roofs++;
                    } else if (r < (prof.roofMoss() + prof.roofWeed()) * p) {
                        if (plantOn(x, top, z, weedState(bx + x, bz + z))) roofs++;
                    }
                }
            }
        }

        /**
         * Order matters: classify fills the buffers that every later step reads, the top cache has
         * to exist before yard and facades, and ground runs first so its plants count as obstacles
         * for vines and roofs.
         */
        void run() {
            long stamp = System.nanoTime();
            // Any exception ends the remaining steps for this chunk and is logged with the chunk
            // coordinates; writes already made stay.
            try {
                classify();
                topOf(0, 0); // fill the column top cache
                ground();
                facades();
                roofs();
            } catch (Throwable t) {
                B7Overgrowth.LOG.warn("b7 overgrowth stopped in chunk {},{}: {}", bx >> 4, bz >> 4, t.toString());
            }
            // Time is added even after a failure; the counts are passed on only when Stats is
            // enabled.
            PASS_NS.addAndGet(System.nanoTime() - stamp);
            if (Stats.ENABLED) {
                Stats.add(changes, weeds, mosses, cracks, bushes, trees, vines, roofs);
            }
        }
    }
}
