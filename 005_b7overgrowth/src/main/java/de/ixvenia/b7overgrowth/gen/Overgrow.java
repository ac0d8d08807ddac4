/*
 * Adds decay to a freshly materialized city chunk: weeds, moss carpets, cracked paving, leaf
 * bushes, dynamic trees, wall vines or lichen, and roof growth. run takes the captured surface
 * data for the chunk, gives up when there is none or the chunk holds b7_power blocks, and hands
 * the chunk to a Pass. Pass first fills per-column arrays from the capture (surface height,
 * surface kind, road role, protected and blocked cells). It then runs ground, facade and roof
 * steps that roll deterministic hash noise, built from the world seed and world coordinates,
 * against a per-biome Profile. Every placement through put counts against one per-chunk change
 * budget, and the static counters sum totals across all chunks.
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
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Overgrow {
    /**
     * Flag value passed unchanged to every level.setBlock call made directly in this class.
     */
    static final int FLAGS = 562;
    /**
     * Per-pass cap on counted changes: put refuses once changes reaches it, and each grown tree
     * adds 20 to changes, using up room for later put calls.
     */
    static final int MAX_CHANGES = 900;
    // Diagnostic counters: pass time and tree placement outcomes.
    public static final AtomicLong PASS_NS = new AtomicLong();
    /**
     * TREE_TRIES counts attempts that got past the species and availability check, and each
     * failure reason (edge clamp, crowded area, obstructed air column, failed growth) increments
     * its own counter; they are static, so they sum across every pass on every thread.
     */
    public static final AtomicLong TREE_TRIES = new AtomicLong();
    public static final AtomicLong TREE_EDGE = new AtomicLong();
    public static final AtomicLong TREE_AREA = new AtomicLong();
    public static final AtomicLong TREE_AIR = new AtomicLong();
    public static final AtomicLong TREE_GROW = new AtomicLong();

    /**
     * Surface kind codes stored in Pass.surfaceKind; K_NONE equals the array's default zero, so a
     * column without a SURFACE write reads as K_NONE.
     */
    private static final byte K_NONE = 0, K_STREET = 1, K_PLAZA = 2, K_PARKING = 3,
            K_PARK = 4, K_PATH = 5, K_PAD = 6;
    /**
     * Road role codes stored in Pass.roadCode; R_NONE likewise matches the default zero and is
     * also written when a surface write has no road role.
     */
    private static final byte R_NONE = 0, R_ASPHALT = 1, R_MARK = 2, R_SIDEWALK = 3;

    private Overgrow() {}

    /** Per-biome vocabulary. */
    record Profile(
            double weedWalk,     // sidewalk cell -> weeds
            double mossWalk,     // -> moss carpet
            double crackWalk,    // -> swapped to cracked/wet/weed variant (in place)
            double bushWalk,     // outer walk tile -> bush block on top
            double weedEdge,     // asphalt tile next to sidewalk -> weeds
            double crackEdge,    // -> cracked road
            double crackLane,    // asphalt mid-lane -> cracked road
            double weedPlaza, double mossPlaza, double mossyPlaza, double bushPlaza, double treePlaza,
            double weedPark, double crackPark, double bushPark, double treePark,
            double lawnBush, double lawnTree, double lawnTall,
            double vine, double roofMoss, double roofWeed,
            int weedKind, int[] alt,
            String leaves, String tree, String treeAlt,
            boolean lichen, boolean dry) {}

    /**
     * Picks the probability table for a biome role; arguments are positional, so their order must
     * follow the Profile components exactly. A null role takes the PINE_FOREST path, which has no
     * case of its own and lands on the default table with every other unlisted role. Chances are
     * per column and are later scaled by patch noise. A null leaves switches bushes to the weed
     * fallback, and a null tree or treeAlt makes that tree roll fail. namespace prefixes the
     * pack's own species.
     */
    static Profile profile(DtcBiomeRole role, String namespace) {
        if (role == null) role = DtcBiomeRole.PINE_FOREST;
        return switch (role) {
            case BURNT_FOREST -> new Profile(
                    0.09, 0.00, 0.04, 0.00,
                    0.05, 0.03, 0.003,
                    0.07, 0.00, 0.03, 0.00, 0.004,
                    0.08, 0.03, 0.00, 0.006666666666666667, 0.02, 0.014285714285714285, 0.05, 0.05, 0.00, 0.02,
                    2, new int[]{0, 2}, null, namespace + ":charred_spruce", "dynamictrees:birch",
                    false, true);
            case SNOW -> new Profile(
                    0.05, 0.02, 0.02, 0.01,
                    0.03, 0.02, 0.002,
                    0.04, 0.03, 0.05, 0.015, 0.004,
                    0.05, 0.02, 0.015, 0.006666666666666667, 0.03, 0.016666666666666666, 0.04, 0.10, 0.03, 0.01,
                    0, new int[]{5, 4}, "minecraft:spruce_leaves", "dynamictrees:spruce", "dynamictrees:spruce",
                    false, false);
            case RADIOACTIVE_WASTELAND -> new Profile(
                    0.08, 0.02, 0.03, 0.01,
                    0.05, 0.02, 0.002,
                    0.07, 0.03, 0.04, 0.02, 0.004,
                    0.07, 0.02, 0.02, 0.006666666666666667, 0.04, 0.014285714285714285, 0.05, 0.16, 0.03, 0.02,
                    3, new int[]{3, 2}, "minecraft:birch_leaves", namespace + ":weathered_oak",
                    "dynamictrees:birch", true, false);
            case DESERT -> new Profile(
                    0.05, 0.00, 0.02, 0.00,
                    0.03, 0.015, 0.002,
                    0.04, 0.00, 0.00, 0.00, 0.00,
                    0.05, 0.02, 0.00, 0.00, 0.015, 0.00, 0.03, 0.02, 0.00, 0.01,
                    2, new int[]{2}, null, null, null,
                    false, true);
            default -> new Profile(
                    0.15, 0.05, 0.07, 0.03,
                    0.07, 0.05, 0.004,
                    0.11, 0.07, 0.13, 0.05, 0.011111111111111112,
                    0.12, 0.07, 0.05, 0.022222222222222223, 0.08, 0.04, 0.10, 0.40, 0.12, 0.03,
                    0, new int[]{0, 1, 4, 5}, "minecraft:oak_leaves", "dynamictrees:birch",
                    "dynamictrees:oak", false, false);
        };
    }

    // ------------------------------------------------------------------ noise

    static long mix(long a, long b) {
        // Each input is multiplied by its own odd constant and the products are XORed, then two
        // multiply-and-xorshift rounds spread every input bit over the result; the same inputs
        // always give the same hash.
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 30; h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27; h *= 0x94D049BB133111EBL;
        return h ^ h >>> 31;
    }

    static double rnd(long seed, int x, int z, int salt) {
        // Uniform double in [0, 1): the coordinates are folded into one long with two large
        // multipliers, hashed with the seed, then with salt, and the top 53 bits are scaled by
        // 2^-53. Different salts give independent rolls for the same column, which is why each
        // decision below uses its own salt number.
        return (mix(mix(seed, x * 341873128712L + z * 132897987541L), salt) >>> 11) * 0x1.0p-53;
    }

    static double patch(long seed, int x, int z, int cell, int salt) {
        // Smooth value noise in [0, 1): floorDiv puts negative coordinates in the correct cell (x
        // -1 with cell 7 gives cx -1 and tx 6/7), and the four corner rnd values are blended with
        // a smoothstep curve. Example with cell 7 and x 10: cx 1, tx 3/7 ≈ 0.429, sx ≈ 0.394, so
        // the west corners weigh about 0.61.
        int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
        double tx = (x - (double) cx * cell) / cell, tz = (z - (double) cz * cell) / cell;
        double sx = tx * tx * (3 - 2 * tx), sz = tz * tz * (3 - 2 * tz);
        double a = rnd(seed, cx, cz, salt) * (1 - sx) + rnd(seed, cx + 1, cz, salt) * sx;
        double b = rnd(seed, cx, cz + 1, salt) * (1 - sx) + rnd(seed, cx + 1, cz + 1, salt) * sx;
        return a * (1 - sz) + b * sz;
    }

    // ------------------------------------------------------------------ entry

    public static void run(DtcV4MaterializationSessions.CurrentChunkContext ctx) {
        // Capture.take is keyed by chunk coordinates; a null result ends the call with no changes.
        Capture capture = Capture.take(ctx.currentChunkPos().x(), ctx.currentChunkPos().z());
        if (capture == null) return;
        // Chunks holding power plant blocks are left untouched.
        if (hasPowerPlant(ctx.currentChunk())) return;
        new Pass(ctx, capture).run();
    }

    // Detects power plant blocks by their registry namespace.
    static boolean hasPowerPlant(ChunkAccess chunk) {
        // Checks each section's palette with maybeHas, skipping null and all-air sections, and
        // returns true on the first state whose block registry namespace is b7_power.
        for (LevelChunkSection section : chunk.getSections()) {
            if (section == null || section.hasOnlyAir()) continue;
            if (section.maybeHas(state ->
                    "b7_power".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ pass

    static final class Pass {
        /**
         * All writes go to level; reads go to chunk. originX and originZ are the chunk's minimum
         * block coordinates, which turn local 0..15 offsets into world positions.
         */
        final WorldGenRegion level;
        final ChunkAccess chunk;
        final int originX, originZ;
        final long seed;
        final Profile profile;
        final Capture capture;

        /**
         * Per-column arrays indexed by index(x, z), all filled by classify before any placement.
         * surfaceY keeps Integer.MIN_VALUE where the capture had no SURFACE write, which ground
         * reads as natural ground.
         */
        final int[] surfaceY = new int[256];
        final byte[] surfaceKind = new byte[256];
        final byte[] roadCode = new byte[256];
        final boolean[] naturalGround = new boolean[256];
        final boolean[] decorated = new boolean[256];
        /**
         * freeCell marks litter-free, entrance and protected cells; blocked marks padded trader
         * zones and paved corridor columns; footprint marks building part bounds; canopy marks
         * crown squares of trees grown in this pass.
         */
        final boolean[] freeCell = new boolean[256];
        final boolean[] blocked = new boolean[256];
        final boolean[] footprint = new boolean[256];
        final boolean[] canopy = new boolean[256];

        /**
         * changes counts successful writes toward MAX_CHANGES; the other counters feed Stats at
         * the end of run.
         */
        int changes;
        int weeds, mosses, cracks, bushes, trees, vines, roofs;
        /**
         * Reused by get so reads allocate nothing; every get call overwrites its position.
         */
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        Pass(DtcV4MaterializationSessions.CurrentChunkContext ctx, Capture capture) {
            this.level = ctx.writeLevel();
            this.chunk = ctx.currentChunk();
            this.originX = ctx.minBlockX();
            this.originZ = ctx.minBlockZ();
            this.seed = level.getSeed();
            this.capture = capture;
            // Tree species ids in the Profile are prefixed with the namespace of the PINE_FOREST
            // identifier, whatever role was captured.
            String pack = DtcBiomeRole.PINE_FOREST.identifier().getNamespace();
            this.profile = Overgrow.profile(capture.role, pack);
            // Integer.MIN_VALUE is the no-surface sentinel tested throughout; without this fill,
            // unrecorded columns would read as height 0.
            Arrays.fill(surfaceY, Integer.MIN_VALUE);
        }

        int index(int x, int z) {
            // Local column index 0..255 for x and z in 0..15; callers check inside first, since
            // out-of-range values alias other columns (x 16, z 0 gives the index of x 0, z 1) or
            // leave the array.
            return x + (z << 4);
        }

        boolean inside(int x, int z) {
            return x >= 0 && x < 16 && z >= 0 && z < 16;
        }

        // --------------------------------------------------------- classify

        void classify() {
            // SURFACE writes set height, kind, road role and the natural-ground flag; DECORATION
            // writes only mark the column; other layers are ignored. Writes outside this chunk are
            // dropped, and a later SURFACE write for a column overwrites an earlier one.
            for (V4PineCitySurfacePlan.SurfaceWrite write : capture.surface) {
                int x = write.position().x() - originX, z = write.position().z() - originZ;
                if (!inside(x, z)) continue;
                int idx = index(x, z);
                switch (write.layer()) {
                    case SURFACE -> {
                        surfaceY[idx] = write.position().y();
                        // Any surface kind not listed here becomes K_PAD.
                        surfaceKind[idx] = switch (write.kind()) {
                            case STREET -> K_STREET;
                            case PLAZA -> K_PLAZA;
                            case PARKING, PARKING_ACCESS -> K_PARKING;
                            case PARK -> K_PARK;
                            case FOOTPATH -> K_PATH;
                            default -> K_PAD;
                        };
                        V4CityRoadPalette.SurfaceRole rr = write.roadRole();
                        roadCode[idx] = rr == null ? R_NONE : switch (rr) {
                            case ASPHALT -> R_ASPHALT;
                            case CENTER_MARKING -> R_MARK;
                            case SIDEWALK -> R_SIDEWALK;
                        };
                        naturalGround[idx] = write.groundRole() == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL;
                    }
                    case DECORATION -> decorated[idx] = true;
                    default -> {}
                }
            }
            for (long key : capture.litterFree) {
                // Each key packs world x in its high 32 bits and world z in its low 32 bits; the
                // int cast keeps the low half as a signed z.
                int x = (int) (key >> 32) - originX, z = (int) key - originZ;
                if (inside(x, z)) freeCell[index(x, z)] = true;
            }
            for (DtcV4CatalogTemplateWriter.LoadedBuilding building : capture.buildings.keySet()) {
                DtcV4CatalogTemplatePlan.BuildingSlice slice;
                // A building whose plan cannot be produced is skipped entirely: it adds no
                // footprint, clearance or trader zone.
                try {
                    slice = building.plan();
                } catch (Throwable ignored) {
                    continue;
                }
                // Trader safe zones plus a 5-block margin stay untouched.
                if (DtcV4TraderSafezone.isTrader(slice)) {
                    try {
                        var area = DtcV4TraderSafezone.geometry(slice.frame()).area();
                        // Example: a trader area spanning x 100..110 is marked as 95..115 before
                        // clipping to this chunk.
                        markArea(blocked, area.minX() - 5, area.minZ() - 5, area.maxX() + 5, area.maxZ() + 5);
                    } catch (Throwable ignored) {}
                }
                for (DtcV4CatalogTemplatePlan.PartSlice part : slice.parts()) {
                    var box = part.worldBounds();
                    // Footprints stop trees and let roofs probe cells that have no surface record;
                    // ground and facades do not read them.
                    markArea(footprint, box.minX(), box.minZ(), box.maxX(), box.maxZ());
                }
                for (DtcV4CatalogTemplatePlan.EntranceClearance clearance : slice.preparation().entranceClearances()) {
                    var anchor = clearance.anchor();
                    // Half-width of the kept-clear square: a required width of 3 gives 3/2+1 = 2,
                    // a 5x5 square, and widths up to 3 all give the minimum of 2.
                    int half = Math.max(2, clearance.requiredFreeWidth() / 2 + 1);
                    markArea(freeCell, anchor.x() - half, anchor.z() - half, anchor.x() + half, anchor.z() + half);
                    int dx = 0, dz = 0;
                    switch (clearance.facing()) {
                        case NORTH -> dz = -1;
                        case SOUTH -> dz = 1;
                        case EAST -> dx = 1;
                        case WEST -> dx = -1;
                        default -> {}
                    }
                    // Four more squares, each shifted one block further in the facing direction,
                    // stretch the clear zone into a strip reaching step 4 plus half blocks out, 6
                    // with half 2. Facings other than the four horizontals leave dx and dz at
                    // zero, so the same square is marked again.
                    for (int step = 1; step <= 4; step++) {
                        markArea(freeCell, anchor.x() + dx * step - half, anchor.z() + dz * step - half,
                                anchor.x() + dx * step + half, anchor.z() + dz * step + half);
                    }
                }
                for (DtcV4CatalogTemplatePlan.WorldPoint point : slice.protectedTemplateGroundCells()) {
                    // Each protected ground point is widened to a 3x3 square.
                    markArea(freeCell, point.x() - 1, point.z() - 1, point.x() + 1, point.z() + 1);
                }
            }
            // Columns paved by the road corridor are blocked.
            if (!capture.corridor.isEmpty()) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // A failure for one column only skips that column.
                        try {
                            if (DtcV4RoadCorridorContract.pavedColumn(capture.corridor, originX + x, originZ + z)) {
                                blocked[index(x, z)] = true;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }
        }

        void markArea(boolean[] target, int minX, int minZ, int maxX, int maxZ) {
            // Takes world bounds in either order, converts them to local offsets and clamps to
            // 0..15, inclusive at both ends. An area wholly outside the chunk yields x0 > x1 or z0
            // > z1, so nothing is marked: minX = originX + 20 gives x0 20 and x1 15.
            int x0 = Math.max(0, Math.min(minX, maxX) - originX), x1 = Math.min(15, Math.max(minX, maxX) - originX);
            int z0 = Math.max(0, Math.min(minZ, maxZ) - originZ), z1 = Math.min(15, Math.max(minZ, maxZ) - originZ);
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) target[index(x, z)] = true;
            }
        }

        // --------------------------------------------------------- helpers

        BlockState get(int x, int y, int z) {
            // Reads from the current chunk at a local column; get does no bounds check of its own.
            return chunk.getBlockState(cursor.set(originX + x, y, originZ + z));
        }

        boolean air(int x, int y, int z) {
            // Columns outside the chunk count as not air, so every test built on air refuses to
            // place across the chunk border.
            return inside(x, z) && get(x, y, z).isAir();
        }

        boolean put(int x, int y, int z, BlockState state) {
            // Refuses writes outside the chunk and once the budget is used; only a write that
            // setBlock reports as done is counted.
            if (changes >= MAX_CHANGES || !inside(x, z)) return false;
            BlockPos pos = new BlockPos(originX + x, y, originZ + z);
            if (level.setBlock(pos, state, FLAGS)) {
                changes++;
                return true;
            }
            return false;
        }

        boolean sturdyTop(int x, int y, int z) {
            BlockState state = get(x, y, z);
            // Air, leaves and liquids never support a plant, whatever isFaceSturdy would report.
            if (state.isAir() || state.is(BlockTags.LEAVES) || state.liquid()) return false;
            return state.isFaceSturdy(level, new BlockPos(originX + x, y, originZ + z), Direction.UP);
        }

        BlockState weedsState(int x, int z) {
            // The kind is picked uniformly from alt by a roll on the coordinates passed in
            // (callers pass world ones); kind 4 then becomes kind 0 70% of the time, so in the
            // default profile, alt {0, 1, 4, 5}, kind 4 comes up about 7.5% rather than 25%.
            int kind = profile.alt().length == 0 ? profile.weedKind()
                    : profile.alt()[(int) (rnd(seed, x, z, 91) * profile.alt().length)];
            if (kind == 4 && rnd(seed, x, z, 92) < 0.7) kind = 0;
            return B7Overgrowth.WEEDS.get().defaultBlockState().setValue(WeedsBlock.KIND, kind);
        }

        BlockState stateOf(String id) {
            if (id == null) return null;
            // Returns null for a null id or one that resolves to air, so callers treat a missing
            // block and an unset profile entry alike.
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
            return block == null || block == Blocks.AIR ? null : block.defaultBlockState();
        }

        boolean plantOn(int x, int y, int z, BlockState plant) {
            // The block above must be air and the ground must have a sturdy top; carpets, slabs
            // and stairs are refused as ground even when sturdy.
            if (plant == null || !air(x, y + 1, z) || !sturdyTop(x, y, z)) return false;
            BlockState ground = get(x, y, z);
            if (ground.getBlock() instanceof CarpetBlock || ground.is(BlockTags.SLABS) || ground.is(BlockTags.STAIRS)) {
                return false;
            }
            return put(x, y + 1, z, plant);
        }

        boolean soilPlant(int x, int y, int z, BlockState plant) {
            // Unlike plantOn, the plant's own survival rule decides which ground is acceptable, so
            // a soil-only plant is refused on paving.
            if (plant == null || !air(x, y + 1, z)) return false;
            BlockPos pos = new BlockPos(originX + x, y + 1, originZ + z);
            if (!plant.canSurvive(level, pos)) return false;
            return put(x, y + 1, z, plant);
        }

        boolean tallPlant(int x, int y, int z, Block block) {
            // Needs two air blocks, and survival is checked for the lower half only; the result is
            // decided by the lower half's put.
            if (!air(x, y + 1, z) || !air(x, y + 2, z)) return false;
            BlockState state = block.defaultBlockState();
            if (!state.canSurvive(level, new BlockPos(originX + x, y + 1, originZ + z))) return false;
            if (!put(x, y + 1, z, state.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER))) return false;
            put(x, y + 2, z, state.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
            return true;
        }

        boolean bush(int x, int y, int z, int salt) {
            // One persistent leaves block goes on sturdy ground; then a roll below 0.45 adds a
            // second block on top, and a roll below 0.8 spreads one to a random side neighbour,
            // otherwise the bush stays single. When the block above is not air, a roll under 0.45
            // falls through to the sideways branch, since it is also below 0.8.
            BlockState leaves = stateOf(profile.leaves());
            if (leaves == null) {
                // Profiles without leaves get weeds of kind 2 instead, provided
                // minecraft:dead_bush resolves; this fallback does not count toward bushes.
                BlockState dead = stateOf("minecraft:dead_bush");
                if (dead == null) return false;
                return plantOn(x, y, z, B7Overgrowth.WEEDS.get().defaultBlockState()
                        .setValue(WeedsBlock.KIND, 2));
            }
            if (leaves.hasProperty(LeavesBlock.PERSISTENT)) {
                // Persistent leaves do not decay, which matters because no log stands near a bush.
                leaves = leaves.setValue(LeavesBlock.PERSISTENT, true);
            }
            if (!air(x, y + 1, z) || !sturdyTop(x, y, z)) return false;
            if (!put(x, y + 1, z, leaves)) return false;
            bushes++;
            double roll = rnd(seed, originX + x, originZ + z, salt);
            if (roll < 0.45 && air(x, y + 2, z)) {
                put(x, y + 2, z, leaves);
            } else if (roll < 0.8) {
                // dir 0..3 selects +x, -x, +z, -z.
                int dir = (int) (rnd(seed, originX + x, originZ + z, salt + 1) * 4);
                int nx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                int nz = z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                // The spread block avoids free and blocked cells and road lanes and markings, and
                // checks air and sturdy ground at the bush's own ground y, so on a step it is
                // skipped.
                if (inside(nx, nz) && !freeCell[index(nx, nz)] && !blocked[index(nx, nz)]
                        && roadCode[index(nx, nz)] != R_ASPHALT && roadCode[index(nx, nz)] != R_MARK
                        && air(nx, y + 1, nz) && sturdyTop(nx, y, nz)) {
                    put(nx, y + 1, nz, leaves);
                }
            }
            return true;
        }

        boolean tree(int x, int y, int z, boolean groundOnly, int salt) {
            // Mostly the primary species, sometimes the alternate.
            String tree = rnd(seed, originX + x, originZ + z, salt) < 0.75 ? profile.tree() : profile.treeAlt();
            // A null species, as with the DESERT profile, or an unavailable DtcV4DynamicTrees ends
            // the try before it is counted.
            if (tree == null || !DtcV4DynamicTrees.available()) return false;
            TREE_TRIES.incrementAndGet();
            // Crown radius is 1 or 2, from a roll independent of the species roll.
            int radius = 1 + (int) (rnd(seed, originX + x, originZ + z, salt + 1) * 2);
            // Clamp the site so the whole crown radius stays inside the chunk.
            int cx = x, cz = z;
            // Example with radius 2: x 0 becomes 3 and x 15 becomes 12, so x ± radius stays within
            // 1..14 and the crown loops can index without inside checks.
            x = Math.max(radius + 1, Math.min(14 - radius, x));
            z = Math.max(radius + 1, Math.min(14 - radius, z));
            // A moved site keeps the original y, so it is accepted only where that y is not air
            // and the block above is air; otherwise the try fails as an edge case.
            if ((cx != x || cz != z) && (air(x, y, z) || !air(x, y + 1, z))) {
                TREE_EDGE.incrementAndGet();
                return false;
            }
            // The crown area must be clear of protected cells, other trees and roads.
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int idx = index(x + dx, z + dz);
                    if (decorated[idx] || footprint[idx] || freeCell[idx] || blocked[idx] || canopy[idx]
                            || roadCode[idx] == R_ASPHALT || roadCode[idx] == R_MARK) {
                        TREE_AREA.incrementAndGet();
                        return false;
                    }
                }
            }
            // The trunk column needs 14 air blocks above the ground block.
            for (int yy = y + 1; yy <= y + 14; yy++) {
                if (!air(x, yy, z)) {
                    TREE_AIR.incrementAndGet();
                    return false;
                }
            }
            BlockPos origin = new BlockPos(originX + x, y, originZ + z);
            BlockState originalGround = get(x, y, z);
            // Plaza and parking trees pass groundOnly, which swaps the paving under the trunk for
            // grass, or coarse dirt in dry profiles, with a direct setBlock that does not go
            // through put or the change budget.
            if (groundOnly) {
                BlockState soil = profile.dry() ? Blocks.COARSE_DIRT.defaultBlockState()
                        : Blocks.GRASS_BLOCK.defaultBlockState();
                if (!level.setBlock(origin, soil, FLAGS)) return false;
            }
            // Facing comes from two bits of a hash of seed and position, so regenerating the chunk
            // gives the same facing.
            Direction facing = Direction.from2DDataValue((int) (mix(seed, origin.asLong()) >>> 40 & 3));
            boolean grown;
            try {
                // Any exception from growth counts as a failed growth.
                grown = DtcV4DynamicTrees.grow(level, new DtcV4DynamicTrees.Site(
                        origin, tree, radius, facing, mix(seed, origin.asLong() + salt)));
            } catch (Throwable ignored) {
                grown = false;
            }
            if (!grown) TREE_GROW.incrementAndGet();
            // A failed growth restores the original ground block.
            if (!grown && groundOnly) level.setBlock(origin, originalGround, FLAGS);
            if (grown) {
                trees++;
                changes += 20; // a grown tree counts heavily against the change budget
                for (int dz = -radius; dz <= radius; dz++) {
                    // Canopy covers the same square the area check tested, so later trees in this
                    // pass cannot overlap this crown's square.
                    for (int dx = -radius; dx <= radius; dx++) canopy[index(x + dx, z + dz)] = true;
                }
            }
            return grown;
        }


        // --------------------------------------------------------- carpets

        boolean isEdge(int x, int z, byte kind) {
            // True when any in-chunk horizontal neighbour carries the given road code; neighbours
            // in other chunks are never considered.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int nx = x + dir.getStepX(), nz = z + dir.getStepZ();
                if (inside(nx, nz) && roadCode[index(nx, nz)] == kind) return true;
            }
            return false;
        }

        boolean outerWalk(int x, int z) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int nx = x + dir.getStepX(), nz = z + dir.getStepZ();
                // A sidewalk cell is outer when any in-chunk neighbour is not street surface,
                // including columns with no surface record, whose kind is K_NONE.
                if (inside(nx, nz) && surfaceKind[index(nx, nz)] != K_STREET) return true;
            }
            return false;
        }

        BlockState swapCrack(BlockState state) {
            // Chooses the worn variant by registry path only, so any namespace's asphalt, sidewalk
            // or sidewalk_cracked matches. Returns null for blocks with no variant, including
            // cobblestone in dry profiles.
            String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            return switch (path) {
                case "asphalt" -> (profile.dry()
                        ? B7Overgrowth.ASPHALT_WEEDS_DRY : B7Overgrowth.ASPHALT_WEEDS).get().defaultBlockState();
                case "sidewalk", "sidewalk_cracked" -> (profile.dry()
                        ? B7Overgrowth.SIDEWALK_WEEDS_DRY : B7Overgrowth.SIDEWALK_MOSS).get().defaultBlockState();
                default -> {
                    if (state.is(Blocks.STONE_BRICKS)) {
                        yield profile.dry() ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                                : Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
                    }
                    if (state.is(Blocks.COBBLESTONE) && !profile.dry()) {
                        yield Blocks.MOSSY_COBBLESTONE.defaultBlockState();
                    }
                    yield null;
                }
            };
        }

        boolean crack(int x, int y, int z) {
            BlockState swapped = swapCrack(get(x, y, z));
            // Paving with anything on top is left alone, so cracks never appear under a plant or
            // carpet.
            if (swapped == null || !air(x, y + 1, z)) return false;
            if (put(x, y, z, swapped)) {
                cracks++;
                return true;
            }
            return false;
        }

        // --------------------------------------------------------- ground

        void ground() {
            // Dry profiles have no moss carpet; on sidewalks and plazas a roll inside the moss
            // slice then falls to the crack branch instead.
            BlockState carpet = profile.dry() ? null : Blocks.MOSS_CARPET.defaultBlockState();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int idx = index(x, z);
                    // Protected, blocked and decorated columns get no ground growth.
                    if (freeCell[idx] || blocked[idx] || decorated[idx]) continue;
                    int wx = originX + x, wz = originZ + z;
                    int y = surfaceY[idx];
                    // Patch noise on a 7-block grid scales the ground chances: factor runs from
                    // 0.35 to just under 1.65, which clusters growth into patches. Example: patch
                    // 0.5 gives factor 1.0, so the profile's chances apply as listed.
                    double factor = 0.35 + 1.3 * patch(seed, wx, wz, 7, 3);
                    double roll = rnd(seed, wx, wz, 1);

                    if (y == Integer.MIN_VALUE) { // no surface record: natural ground
                        yard(x, z, factor);
                        continue;
                    }

                    switch (surfaceKind[idx]) {
                        case K_STREET -> {
                            switch (roadCode[idx]) {
                                case R_SIDEWALK -> {
                                    // Cumulative thresholds give each effect its own slice of one
                                    // roll. Default profile with factor 1: weeds below 0.15, moss
                                    // below 0.20, crack below 0.27, bush below 0.30 and only on an
                                    // outer walk cell; higher rolls leave the tile.
                                    if (roll < profile.weedWalk() * factor) {
                                        if (plantOn(x, y, z, weedsState(wx, wz))) weeds++;
                                    } else if (roll < (profile.weedWalk() + profile.mossWalk()) * factor && carpet != null) {
                                        if (plantOn(x, y, z, carpet)) mosses++;
                                    } else if (roll < (profile.weedWalk() + profile.mossWalk() + profile.crackWalk()) * factor) {
                                        crack(x, y, z);
                                    } else if (roll < (profile.weedWalk() + profile.mossWalk() + profile.crackWalk()
                                            + profile.bushWalk()) * factor
                                            && outerWalk(x, z)) {
                                        bush(x, y, z, 11);
                                    }
                                }
                                case R_ASPHALT -> {
                                    // Asphalt beside a sidewalk cracks or grows weeds; mid-lane
                                    // asphalt uses crackLane, not scaled by factor. Default with
                                    // factor 1: edge crack below 0.05, edge weeds below 0.12, lane
                                    // crack below 0.004.
                                    boolean edge = isEdge(x, z, R_SIDEWALK);
                                    if (edge && roll < profile.crackEdge() * factor) {
                                        crack(x, y, z);
                                    } else if (edge && roll < (profile.crackEdge() + profile.weedEdge()) * factor) {
                                        if (plantOn(x, y, z, weedsState(wx, wz))) weeds++;
                                    } else if (!edge && roll < profile.crackLane()) {
                                        crack(x, y, z);
                                    }
                                }
                                default -> {}
                            }
                        }
                        case K_PLAZA -> {
                            if (roll < profile.weedPlaza() * factor) {
                                if (plantOn(x, y, z, weedsState(wx, wz))) weeds++;
                            } else if (roll < (profile.weedPlaza() + profile.mossPlaza()) * factor && carpet != null) {
                                if (plantOn(x, y, z, carpet)) mosses++;
                            } else if (roll < (profile.weedPlaza() + profile.mossPlaza() + profile.mossyPlaza()) * factor) {
                                crack(x, y, z);
                            } else if (roll < (profile.weedPlaza() + profile.mossPlaza() + profile.mossyPlaza()
                                    + profile.bushPlaza()) * factor) {
                                bush(x, y, z, 13);
                            } else if (rnd(seed, wx, wz, 7) < profile.treePlaza()) {
                                tree(x, y, z, true, 21);
                            }
                        }
                        case K_PARKING -> {
                            // break ends only the switch, so the loop goes on to the next column.
                            if (roadCode[idx] == R_MARK) break; // markings stay clear
                            if (roll < profile.weedPark() * factor) {
                                if (plantOn(x, y, z, weedsState(wx, wz))) weeds++;
                            } else if (roll < (profile.weedPark() + profile.crackPark()) * factor) {
                                crack(x, y, z);
                            } else if (roll < (profile.weedPark() + profile.crackPark() + profile.bushPark()) * factor) {
                                bush(x, y, z, 17);
                            } else if (rnd(seed, wx, wz, 8) < profile.treePark()) {
                                tree(x, y, z, true, 23);
                            }
                        }
                        case K_PARK -> lawn(x, y, z, factor);
                        case K_PATH, K_PAD -> {
                            // Paths and pads on adaptable natural ground get lawn growth at 60%
                            // strength; other paths and pads only get weeds at the parking weed
                            // rate.
                            if (naturalGround[idx]) lawn(x, y, z, factor * 0.6);
                            else if (roll < profile.weedPark() * factor) {
                                if (plantOn(x, y, z, weedsState(wx, wz))) weeds++;
                            }
                        }
                        default -> {}
                    }
                }
            }
        }

    /**
     * A tree gets first call on an independent roll, with groundOnly false so the existing ground
     * stays. Otherwise one roll picks a bush below lawnBush × factor or a tall plant below
     * (lawnBush + lawnTall) × factor; a bush that fails to place falls through to the tall-plant
     * test, since its roll also meets the larger threshold. Default with factor 1: bush below
     * 0.08, tall plant below 0.18. Tall plants add to the weeds counter.
     */
    void lawn(int x, int y, int z, double factor) {
            int wx = originX + x, wz = originZ + z;
            double roll = rnd(seed, wx, wz, 31);
            // Trees roll independently of the bush and grass roll.
            if (rnd(seed, wx, wz, 32) < profile.lawnTree() && tree(x, y, z, false, 33)) {
                return;
            }
            if (roll < profile.lawnBush() * factor && bush(x, y, z, 35)) return;
            if (roll < (profile.lawnBush() + profile.lawnTall()) * factor) {
                // Whichever block is chosen, the instanceof test sends double plants through
                // tallPlant and other blocks through soilPlant.
                Block tall = profile.dry() ? Blocks.TALL_DRY_GRASS
                        : rnd(seed, wx, wz, 36) < 0.3 ? Blocks.LARGE_FERN : Blocks.TALL_GRASS;
                if (tall instanceof DoublePlantBlock) {
                    if (tallPlant(x, y, z, tall)) weeds++;
                } else if (soilPlant(x, y, z, tall.defaultBlockState())) {
                    weeds++;
                }
            }
        }

        /**
         * Topmost non-air y per column, filled once for all 256 columns on first use and never
         * refreshed, so it reflects the chunk before ground placed anything; Integer.MIN_VALUE
         * marks a column with nothing in the scan window.
         */
        int[] topCache;

        int topOf(int x, int z) {
            if (topCache == null) {
                topCache = new int[256];
                for (int zz = 0; zz < 16; zz++) {
                    for (int xx = 0; xx < 16; xx++) {
                        // Scan down from above the heightmap for the first non-air block.
                        int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, xx, zz) - 1;
                        int y = Integer.MIN_VALUE;
                        // The window runs from 80 above to 24 below the worldgen surface
                        // heightmap, clipped to the build range. Example: heightmap 70 gives h 69
                        // and a scan from y 149 down to y 45.
                        for (int yy = Math.min(chunk.getMaxY() - 1, h + 80); yy >= Math.max(level.getMinY(), h - 24); yy--) {
                            if (!get(xx, yy, zz).isAir()) {
                                y = yy;
                                break;
                            }
                        }
                        topCache[zz * 16 + xx] = y;
                    }
                }
            }
            return topCache[z * 16 + x];
        }

        void yard(int x, int z, double factor) {
            // The walk down reads live blocks, so growth placed earlier in this pass is stepped
            // over as well.
            int top = topOf(x, z);
            // Step down through leaves and replaceable blocks to the natural surface.
            while (top != Integer.MIN_VALUE && top > level.getMinY()
                    && (get(x, top, z).is(BlockTags.LEAVES) || get(x, top, z).canBeReplaced())) top--;
            if (top == Integer.MIN_VALUE || top < level.getMinY()) return;
            BlockState ground = get(x, top, z);
            // Only bare soil gets lawn growth, at 80% of the ground factor; stone, sand and any
            // other top is left as is.
            if (ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT) || ground.is(Blocks.PODZOL)
                    || ground.is(Blocks.COARSE_DIRT) || ground.is(Blocks.ROOTED_DIRT)) {
                lawn(x, top, z, factor * 0.8);
            }
        }

        // --------------------------------------------------------- facades

        boolean wallBlock(int x, int y, int z, Direction face) {
            // Columns outside the chunk are never wall, so vines do not reach across the border. A
            // block counts when it is sturdy on the given face and is none of the listed kinds,
            // glass or any TransparentBlock.
            if (!inside(x, z)) return false;
            BlockState state = get(x, y, z);
            if (state.isAir() || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.liquid()
                    || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)) return false;
            // Glass does not count as wall.
            if (state.is(Blocks.GLASS) || state.getBlock() instanceof TransparentBlock) return false;
            return state.isFaceSturdy(level, new BlockPos(originX + x, y, originZ + z), face);
        }

        boolean openSky(int x, int z, int y) {
            // Open sky means the cached top, taken before this pass placed anything, lies below y;
            // a column whose scan found nothing counts as open.
            int top = topOf(x, z);
            return top == Integer.MIN_VALUE || top < y;
        }

        void facades() {
            // Profiles with lichen set cover walls with glow lichen, the others with vines.
            BlockState wrap = profile.lichen() ? Blocks.GLOW_LICHEN.defaultBlockState()
                    : Blocks.VINE.defaultBlockState();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int idx = index(x, z);
                    if (freeCell[idx] || blocked[idx]) continue;
                    // Vines start from the column's ground: its surface record if any, else the
                    // cached top.
                    int base = groundAt(x, z);
                    if (base == Integer.MIN_VALUE || !openSky(x, z, base + 1)) continue; // skip covered columns
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        int nx = x + dir.getStepX(), nz = z + dir.getStepZ();
                        if (!inside(nx, nz)) continue;
                        int wx = originX + x, wz = originZ + z;
                        // Each face gets its own patch noise (salt 41 plus the direction ordinal)
                        // and its own roll; x is multiplied by 4 and offset by the 2D direction
                        // value so the four rolls of one column use distinct hash inputs.
                        double favour = profile.vine() * (0.4 + 1.2 * patch(seed, wx, wz, 9, 41 + dir.ordinal()));
                        if (rnd(seed, wx * 4 + dir.get2DDataValue(), wz, 43) >= favour) continue;
                        // The neighbour qualifies when it is wall at the two blocks above ground,
                        // or wall at the third while the first holds something that is neither air
                        // nor a door.
                        if (!(wallBlock(nx, base + 1, nz, dir.getOpposite()) && wallBlock(nx, base + 2, nz, dir.getOpposite()))
                                && !(wallBlock(nx, base + 3, nz, dir.getOpposite())
                                && !get(nx, base + 1, nz).is(BlockTags.DOORS)
                                && !get(nx, base + 1, nz).isAir())) continue;
                        int top = base + 1;
                        while (top < base + 30 && wallBlock(nx, top + 1, nz, dir.getOpposite())) top++;
                        int height = top - base;
                        // Walls shorter than three blocks get nothing.
                        if (height < 3) continue;
                        BlockState vine = withFace(wrap, dir);
                        if (vine == null) continue;
                        // Hanging vines, only on walls taller than five, grow down from the top;
                        // others grow up from the ground. growth is 2 plus a roll times min(14,
                        // height): with height 8 it is 2 to 9 blocks, and each loop also stops at
                        // base+1 or top.
                        boolean hang = rnd(seed, wx, wz, 47 + dir.ordinal()) < 0.4 && height > 5;
                        int growth = 2 + (int) (rnd(seed, wx, wz, 49 + dir.ordinal()) * Math.min(14, height));
                        int placed = 0;
                        if (hang) {
                            for (int y = top; y > top - growth && y > base; y--) {
                                placed += vineAt(x, y, z, nx, nz, dir, vine);
                            }
                        } else {
                            for (int y = base + 1; y < base + 1 + growth && y <= top; y++) {
                                placed += vineAt(x, y, z, nx, nz, dir, vine);
                            }
                        }
                        // vines counts faces that received at least one block, not blocks placed.
                        if (placed > 0) vines++;
                    }
                }
            }
        }

        int vineAt(int x, int y, int z, int nx, int nz, Direction dir, BlockState vine) {
            // Each block needs air in the column, wall behind it at the same height and open sky;
            // a height failing any of these is skipped while the loop goes on.
            if (!(air(x, y, z) && wallBlock(nx, y, nz, dir.getOpposite()))) return 0;
            // Only place vines under open sky.
            if (!openSky(x, z, y)) return 0;
            return put(x, y, z, vine) ? 1 : 0;
        }

        BlockState withFace(BlockState base, Direction dir) {
            // VineBlock has its own face property lookup; other blocks use the MultifaceBlock one.
            // The face set is dir, the side toward the wall, and null comes back when the block
            // lacks that property.
            BooleanProperty property = MultifaceBlock.getFaceProperty(dir);
            if (base.getBlock() instanceof VineBlock) property = VineBlock.getPropertyForFace(dir);
            if (property == null || !base.hasProperty(property)) return null;
            return base.setValue(property, true);
        }

        int groundAt(int x, int z) {
            int idx = index(x, z);
            // A surface record wins over the cached top; a cached top below the world minimum also
            // gives Integer.MIN_VALUE.
            if (surfaceY[idx] != Integer.MIN_VALUE) return surfaceY[idx];
            int top = topOf(x, z);
            return top == Integer.MIN_VALUE || top < level.getMinY() ? Integer.MIN_VALUE : top;
        }

        // --------------------------------------------------------- roofs

        void roofs() {
            // Skipped when the profile allows neither moss nor weeds on roofs.
            if (profile.roofMoss() <= 0 && profile.roofWeed() <= 0) return;
            BlockState carpet = profile.dry() ? null : Blocks.MOSS_CARPET.defaultBlockState();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int idx = index(x, z);
                    if (blocked[idx]) continue;
                    int base = surfaceY[idx] != Integer.MIN_VALUE ? surfaceY[idx] : Integer.MIN_VALUE;
                    if (base == Integer.MIN_VALUE) {
                        // No surface record: only building footprint cells get a roof probe.
                        if (!footprint[idx]) continue;
                        // Footprint cells without a surface record use the worldgen surface
                        // heightmap as their base.
                        base = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                    }
                    // Topmost non-air block between 4 and 64 blocks above the base.
                    int top = Integer.MIN_VALUE;
                    // Unlike topOf, this scan reads live blocks, so growth placed earlier in the
                    // pass can be found here.
                    for (int y = Math.min(base + 64, chunk.getMaxY() - 1); y >= base + 4; y--) {
                        if (!get(x, y, z).isAir()) {
                            top = y;
                            break;
                        }
                    }
                    // The roof block needs air above and must render as a full solid block;
                    // leaves, slabs, stairs and glass are refused.
                    if (top == Integer.MIN_VALUE || !get(x, top + 1, z).isAir()) continue;
                    BlockState roof = get(x, top, z);
                    if (roof.is(BlockTags.LEAVES) || roof.is(BlockTags.SLABS) || roof.is(BlockTags.STAIRS)
                            || roof.is(Blocks.GLASS) || !roof.isSolidRender()) continue;
                    int wx = originX + x, wz = originZ + z;
                    // Roofs use a finer 5-block patch grid and a wider factor, 0.2 to just under
                    // 1.8, so roof growth is patchier than ground growth. Default profile with
                    // factor 1: moss below 0.12, weeds below 0.15.
                    double factor = 0.2 + 1.6 * patch(seed, wx, wz, 5, 61);
                    double roll = rnd(seed, wx, wz, 63);
                    if (carpet != null && roll < profile.roofMoss() * factor) {
                        if (plantOn(x, top, z, carpet)) roofs++;
                    } else if (roll < (profile.roofMoss() + profile.roofWeed()) * factor) {
                        if (plantOn(x, top, z, weedsState(wx, wz))) roofs++;
                    }
                }
            }
        }

        /**
         * Order matters: classify fills the arrays every later step reads, and topOf runs before
         * ground so the column cache records the chunk before any growth, which openSky and
         * facades rely on. An exception stops the remaining steps while writes already made stay;
         * the warning names the chunk coordinates, and timing and Stats are still recorded.
         */
        void run() {
            long done = System.nanoTime();
            try {
                classify();
                topOf(0, 0); // fills the column cache up front
                ground();
                facades();
                roofs();
            } catch (Throwable error) {
                B7Overgrowth.LOG.warn("b7 overgrowth stopped in chunk {},{}: {}",
                        originX >> 4, originZ >> 4, error.toString());
            }
            PASS_NS.addAndGet(System.nanoTime() - done);
            if (Stats.ENABLED) Stats.add(changes, weeds, mosses, cracks, bushes, trees, vines, roofs);
        }
    }
}
