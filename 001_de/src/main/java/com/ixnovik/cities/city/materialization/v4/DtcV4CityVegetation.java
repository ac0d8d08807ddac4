/*
 * Dresses one city chunk with vegetation in two separate passes. apply calls plan, which sorts
 * each of the 256 columns by the surface writes and derives a fixed per-chunk seed. A Placer then
 * reserves block positions for fixed trees, shrubs and ground cover, or collects Dynamic Trees
 * sites. apply grows those sites first and then writes each planned addition that lands on air and
 * passes the survival check. applyInfill reads the live level for columns the plan does not own,
 * sorts them into ring and yard columns, and grows sites and writes cover there directly. Both
 * passes avoid the Exclusions built from loaded buildings and paved road columns, and all
 * randomness comes from mix and hash, so equal inputs give equal vegetation.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Dresses each V4 outdoor city chunk with trees, shrubs and ground cover.
 * The surface plan is the ground truth: every planted column is derived from
 * a natural ground cell the plan itself wrote, and building volumes, entrance
 * aprons and paved road columns are kept free.
 */
public final class DtcV4CityVegetation {
    /**
     * Upper bound on the planned additions for one chunk. Placer.add drops anything past it, and a
     * fixed tree is refused when its estimated writes would pass it.
     */
    static final int MAX_ADDITIONS_PER_CHUNK = 420;
    private static final int CHUNK_SIZE = 16;
    /**
     * Cap for fixed trees: the log count is limited to this minus two, so a fixed trunk is at most
     * 10 blocks tall.
     */
    private static final int MAX_TREE_HEIGHT_ABOVE_GROUND = 12;
    /**
     * Chebyshev distance kept between fixed trunks, plus the radius recorded for each earlier
     * trunk. TREE_SPACING - 2 is also the horizontal exclusion margin checked along a fixed trunk.
     */
    private static final int TREE_SPACING = 4;
    /**
     * Columns this close to the chunk edge never take a fixed trunk, so fixed trunks stand on
     * local 2 to 13 on both axes.
     */
    private static final int TRUNK_BUILDING_MARGIN = 2;
    /**
     * Horizontal widening of building exclusion boxes when each fixed shrub block is checked.
     */
    private static final int SHRUB_BUILDING_MARGIN = 1;
    /** Cells near a building doorway stay passable; no dressing may block it. */
    private static final int ENTRANCE_APRON_DEPTH = 3;
    /**
     * Widening, in blocks, on every horizontal side of each trader part footprint. It applies to
     * the plan exclusions and to the infill trader zones.
     */
    static final int TRADER_CLEAR_MARGIN = 4;
    /**
     * Dynamic Trees sites for city chunks. Heights are the finished-tree
     * heights kept clear above each site.
     */
    static final int DT_LIVING_HEIGHT = 18;
    /**
     * Extra clear height for each step of crown radius above 2; see livingHeight.
     */
    static final int DT_HEIGHT_PER_RADIUS = 5;
    static final int DT_DEAD_HEIGHT = 11;
    static final int DT_BUSH_HEIGHT = 4;

    /**
     * Clear height for a living site. Radius 2 or less gives 18, radius 3 gives 23 and radius 4
     * gives 28.
     */
    static int livingHeight(int radius) {
        return DT_LIVING_HEIGHT + DT_HEIGHT_PER_RADIUS * Math.max(0, radius - 2);
    }

    /**
     * Flags passed with every level write made by this class.
     */
    private static final int WRITE_FLAGS = 50;
    /**
     * Infill column kinds: not used, a ring column accepted by the reserved-column lookup, or a
     * yard column inside a building part footprint near road level.
     */
    private static final byte INFILL_NONE = 0;
    private static final byte INFILL_RING = 1;
    private static final byte INFILL_YARD = 2;

    private DtcV4CityVegetation() {
    }

    /**
     * One planned block write in world coordinates. Both parts are required.
     */
    public record Addition(BlockPos position, BlockState state) {
        public Addition {
            Objects.requireNonNull(position, "vegetation position");
            Objects.requireNonNull(state, "vegetation state");
        }
    }

    /**
     * Counts from apply. trees, shrubs and groundCover are planned placements, writtenBlocks
     * counts the level writes that reported success, and dynamicTrees counts the sites that grew.
     */
    public record Result(int trees, int shrubs, int groundCover, int writtenBlocks, int dynamicTrees) {
        public static final Result EMPTY = new Result(0, 0, 0, 0, 0);

        /** Outcome without any Dynamic Trees growth. */
        public Result(int trees, int shrubs, int groundCover, int writtenBlocks) {
            this(trees, shrubs, groundCover, writtenBlocks, 0);
        }
    }

    /**
     * Plans vegetation for the chunk, grows the Dynamic Trees sites and
     * writes the additions that land on air and can survive there.
     */
    public static Result apply(
        WorldGenLevel level,
        DtcV4CatalogTemplatePlan.ChunkKey key,
        DtcBiomeRole biome,
        List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
        DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalSnapshot,
        List<DtcV4RoadCorridorContract.Piece> roadContract,
        Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings
    ) {
        Objects.requireNonNull(level, "server-level accessor");
        // Checked once and passed into the plan. Trees and shrubs then become either Dynamic Trees
        // sites or fixed blocks, and ground cover is fixed blocks either way.
        boolean dynamicTrees = DtcV4DynamicTrees.available();
        // The plan gets the level's minimum Y and its maximum less two as the vertical range any
        // planned block may use.
        Plan plan = plan(key, biome, surfaceWrites, naturalSnapshot, roadContract,
            Exclusions.from(Objects.requireNonNull(buildings, "loaded buildings")),
            level.m_141937_(), level.m_151558_() - 2, dynamicTrees);
        int dynamicResult = 0;
        // Sites are grown before fixed additions are written, so the air check below sees every
        // block the grown trees now fill.
        for (DtcV4DynamicTrees.Site site : plan.sites()) {
            if (DtcV4DynamicTrees.grow(level, site)) {
                dynamicResult++;
            }
        }
        int writtenBlocks = 0;
        for (Addition addition : plan.additions()) {
            BlockPos position = addition.position();
            BlockState existing = level.m_8055_(position);
            // An addition is skipped, not forced, when its target is not air or the state fails
            // the survival check at that position. A null existing state is skipped the same way.
            if (existing == null || !existing.m_60795_() || !addition.state().m_60710_(level, position)) {
                continue;
            }
            // Only writes the level reports as done are counted, so writtenBlocks can be lower
            // than the number of planned additions.
            if (level.m_7731_(position, addition.state(), WRITE_FLAGS)) {
                writtenBlocks++;
            }
        }
        // Tree, shrub and cover counts come from the plan, so they report placements rather than
        // written blocks.
        return new Result(plan.trees(), plan.shrubs(), plan.groundCover(), writtenBlocks, dynamicResult);
    }

    /** Pure plan; nothing here touches blocks. */
    record Plan(List<Addition> additions, List<DtcV4DynamicTrees.Site> sites,
                int trees, int shrubs, int groundCover) {
        /**
         * Copies both lists, so the Plan does not change with the Placer lists it was built from.
         */
        Plan {
            additions = List.copyOf(additions);
            sites = List.copyOf(sites);
        }

        /** Fixed-tree (and flora-only) plan without dynamic sites. */
        Plan(List<Addition> additions, int trees, int shrubs, int groundCover) {
            this(additions, List.of(), trees, shrubs, groundCover);
        }

        static final Plan EMPTY = new Plan(List.of(), List.of(), 0, 0, 0);
    }

    /**
     * Same as the full overload with Dynamic Trees off, so the plan holds only fixed blocks and no
     * sites.
     */
    static Plan plan(
        DtcV4CatalogTemplatePlan.ChunkKey key,
        DtcBiomeRole biome,
        List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
        DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalSnapshot,
        List<DtcV4RoadCorridorContract.Piece> roadContract,
        Exclusions exclusions,
        int minBuildY,
        int maxBuildY
    ) {
        return plan(key, biome, surfaceWrites, naturalSnapshot, roadContract, exclusions,
            minBuildY, maxBuildY, false);
    }

    static Plan plan(
        DtcV4CatalogTemplatePlan.ChunkKey key,
        DtcBiomeRole biome,
        List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
        DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalSnapshot,
        List<DtcV4RoadCorridorContract.Piece> roadContract,
        Exclusions exclusions,
        int minBuildY,
        int maxBuildY,
        boolean dynamicTrees
    ) {
        Objects.requireNonNull(key, "current chunk");
        Objects.requireNonNull(biome, "biome role");
        Objects.requireNonNull(surfaceWrites, "surface writes");
        Objects.requireNonNull(roadContract, "road corridor pieces");
        Objects.requireNonNull(exclusions, "building exclusions");
        // Without surface writes there is no ground to derive any column from.
        if (surfaceWrites.isEmpty()) {
            return Plan.EMPTY;
        }

        Columns columns = Columns.from(key, surfaceWrites);
        // Paved public columns can only carry a crown over them, so a chunk with no natural column
        // returns an empty plan.
        if (columns.naturalCount == 0) {
            return Plan.EMPTY;
        }

        // Columns that kept their natural surface in the snapshot or lie on
        // a paved road are not dressed.
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                byte kind = columns.kind[localX][localZ];
                if (kind != Columns.NATURAL && kind != Columns.PAVED_PUBLIC) {
                    continue;
                }
                int x = key.minBlockX() + localX;
                int z = key.minBlockZ() + localZ;
                // A null snapshot counts as preserving no column.
                boolean preservedNatural = naturalSnapshot != null
                    && naturalSnapshot.preservesSurfaceColumn(x, z);
                // An empty road contract skips the lookup, and no column counts as paved.
                boolean pavedRoad = !roadContract.isEmpty()
                    && DtcV4RoadCorridorContract.pavedColumn(roadContract, x, z);
                // Demoted columns become OTHER, so later passes use them neither as trunk ground
                // nor as crown space. Only demoted natural columns lower the natural count.
                if (preservedNatural || pavedRoad) {
                    columns.kind[localX][localZ] = Columns.OTHER;
                    if (kind == Columns.NATURAL) {
                        columns.naturalCount--;
                    }
                }
            }
        }
        if (columns.naturalCount == 0) {
            return Plan.EMPTY;
        }

        // The seed mixes the city key, the chunk coordinates and the biome, so planning the same
        // chunk again gives the same vegetation.
        long chunkRandom = mix(columns.cityKey.hashCode(), key.x(), key.z(), biome.ordinal());
        Palette palette = Palette.of(biome);
        Placer placer = new Placer(key, columns, exclusions, minBuildY, maxBuildY, dynamicTrees);

        int treeTarget = treeTarget(columns, chunkRandom, palette);
        int treesPlaced = 0;
        int deadPlaced = 0;
        // At most 24 attempts, each at a hashed spot. A failed attempt is simply spent, so fewer
        // trees than the target may be placed.
        for (int attempt = 0; attempt < 24 && treesPlaced < treeTarget; attempt++) {
            long positionRandom = hash(chunkRandom, 11, attempt, 0);
            // (bits >>> 8) is never negative, so the remainder is 0 to 11 and the spot lies on
            // local 2 to 13.
            int localX = 2 + (int) ((positionRandom >>> 8) % 12);
            int localZ = 2 + (int) ((positionRandom >>> 24) % 12);
            // A chance of 1.0 makes every tree dead. Otherwise a tree is dead only when its roll
            // is under the chance and dead trees so far are at most one in six. The first tree may
            // be dead, but after one dead tree a second needs six trees already placed.
            boolean dead = palette.deadTreeChance >= 1.0
                || (unit(hash(chunkRandom, 16, attempt, 0)) < palette.deadTreeChance
                    && deadPlaced * 6 <= treesPlaced);
            // The height roll (domain 12) and column bits (domain 18) are hashed apart from the
            // position (domain 11). The groomed flag is true when the chunk holds at least 100
            // natural park writes.
            if (placer.tree(localX, localZ, palette, dead, unit(hash(chunkRandom, 12, attempt, 0)),
                columns.parkCount >= 100,
                hash(chunkRandom, 18, attempt, 0))) {
                treesPlaced++;
                if (dead) {
                    deadPlaced++;
                }
            }
        }

        // Shrub target is the natural column count over the palette divisor, plus one coin bit,
        // capped at 6. For example, 200 natural columns in a pine chunk give 14 plus 0 or 1, and
        // the cap makes it 6. A divisor of 0 means no shrubs.
        int shrubTarget = palette.shrubDivisor == 0 ? 0
            : Math.min(6, columns.naturalCount / palette.shrubDivisor
                + (int) (hash(chunkRandom, 13, 0, 0) & 1));
        int shrubsPlaced = 0;
        for (int attempt = 0; attempt < 30 && shrubsPlaced < shrubTarget; attempt++) {
            long positionRandom = hash(chunkRandom, 14, attempt, 0);
            // Spots lie on local 1 to 14, one column wider than tree spots, because a fixed shrub
            // needs only its direct neighbours.
            int localX = 1 + (int) ((positionRandom >>> 8) % 14);
            int localZ = 1 + (int) ((positionRandom >>> 24) % 14);
            if (placer.shrub(localX, localZ, palette, unit(hash(chunkRandom, 17, attempt, 0)),
                hash(chunkRandom, 19, attempt, 0))) {
                shrubsPlaced++;
            }
        }

        int groundCoverPlaced = 0;
        // Ground cover runs last, so cells already taken by trunks, leaves and shrubs are refused
        // by free and add.
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                if (columns.kind[localX][localZ] != Columns.NATURAL) {
                    continue;
                }
                // Each natural column rolls once, hashed from its local coordinates in domain 15.
                long columnRandom = hash(chunkRandom, 15, localX, localZ);
                if (placer.groundCover(localX, localZ, palette, unit(columnRandom), columnRandom)) {
                    groundCoverPlaced++;
                }
            }
        }

        // The Placer lists are handed to Plan, which copies them.
        return new Plan(placer.additions, placer.sites, treesPlaced, shrubsPlaced, groundCoverPlaced);
    }

    /**
     * Chooses how many trees to try for, from the chunk's park writes and natural columns, and
     * thins sparse biomes.
     */
    private static int treeTarget(Columns columns, long chunkRandom, Palette palette) {
        if (palette.treeFactor == 0) {
            return 0;
        }
        int base;
        if (columns.parkCount >= 100) {
            // 100 or more park writes give 2 or 3 trees, 60 or more natural columns give 1 or 2,
            // 25 or more give 0 or 1, and fewer give none.
            base = 2 + (int) (hash(chunkRandom, 10, 0, 0) & 1);
        } else if (columns.naturalCount >= 60) {
            base = 1 + (int) (hash(chunkRandom, 10, 1, 0) & 1);
        } else if (columns.naturalCount >= 25) {
            base = (int) (hash(chunkRandom, 10, 2, 0) & 1);
        } else {
            return 0;
        }
        if (palette.treeFactor == 1) {
            return base;
        }
        // Sparse biomes keep trees in only some chunks, and fewer of them there.
        long skipCutoff = palette.treeFactor == 2 ? 2 : 1;
        return (hash(chunkRandom, 10, 3, 0) & 0b11) < skipCutoff ? Math.max(1, base - 1) : 0;
    }

    /**
     * Per-column view of the chunk built from the surface plan, indexed by local x and z.
     */
    private static final class Columns {
        /**
         * Column kinds. NONE has no write, NATURAL is adaptable natural ground, PAVED_PUBLIC is
         * park or footpath surface that may carry a crown, PROP holds a decoration, and OTHER is
         * any other surface.
         */
        static final byte NONE = 0;
        static final byte NATURAL = 1;
        static final byte PAVED_PUBLIC = 2;
        static final byte PROP = 3;
        static final byte OTHER = 4;

        final byte[][] kind = new byte[CHUNK_SIZE][CHUNK_SIZE];
        /**
         * Y of the surface write for each column. It is meaningful only where a surface write
         * landed.
         */
        final int[][] groundY = new int[CHUNK_SIZE][CHUNK_SIZE];
        int naturalCount;
        /**
         * Counts surface writes that are natural park ground, not distinct columns.
         */
        int parkCount;
        /**
         * City prefix of the first natural owner id. It is used only to seed the chunk random.
         */
        String cityKey = "";

        static Columns from(DtcV4CatalogTemplatePlan.ChunkKey key,
                            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites) {
            Columns columns = new Columns();
            for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
                int localX = write.position().x() - key.minBlockX();
                int localZ = write.position().z() - key.minBlockZ();
                // Writes outside this chunk are ignored, so neighbouring plan pieces do not mark
                // any column here.
                if (localX < 0 || localX >= CHUNK_SIZE || localZ < 0 || localZ >= CHUNK_SIZE) {
                    continue;
                }
                // A decoration marks its column as a prop even after a surface write, and later
                // surface writes leave a prop column alone. Props therefore win in any list order.
                if (write.layer() == V4PineCitySurfacePlan.Layer.DECORATION) {
                    columns.kind[localX][localZ] = PROP;
                    continue;
                }
                if (write.layer() != V4PineCitySurfacePlan.Layer.SURFACE) {
                    continue;
                }
                if (columns.kind[localX][localZ] == PROP) {
                    continue;
                }
                // A later surface write on the same column replaces the earlier ground Y and kind.
                columns.groundY[localX][localZ] = write.position().y();
                if (write.groundRole() == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL) {
                    columns.kind[localX][localZ] = NATURAL;
                    // Only the first natural write sets the key. An owner id "abc/part" gives
                    // "abc", and an id without a slash after index 0 is used whole.
                    if (columns.cityKey.isEmpty()) {
                        String ownerId = write.ownerId();
                        int separator = ownerId.indexOf('/');
                        columns.cityKey = separator > 0 ? ownerId.substring(0, separator) : ownerId;
                    }
                } else if (write.kind() == V4PineCitySurfacePlan.V4SurfaceKind.PARK
                    || write.kind() == V4PineCitySurfacePlan.V4SurfaceKind.FOOTPATH) {
                    columns.kind[localX][localZ] = PAVED_PUBLIC;
                } else {
                    columns.kind[localX][localZ] = OTHER;
                }
            }
            // Counted only after all writes, so columns overwritten or turned into props are not
            // counted.
            for (int localX = 0; localX < CHUNK_SIZE; localX++) {
                for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                    if (columns.kind[localX][localZ] == NATURAL) {
                        columns.naturalCount++;
                    }
                }
            }
            // This loop has no chunk bounds check, so natural park writes anywhere in the list
            // count toward parkCount.
            for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
                if (write.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                    && write.groundRole() == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL
                    && write.kind() == V4PineCitySurfacePlan.V4SurfaceKind.PARK) {
                    columns.parkCount++;
                }
            }
            return columns;
        }
    }

    /**
     * Volumes kept free of vegetation: building parts and clearances,
     * entrance aprons and protected template ground.
     */
    static final class Exclusions {
        /**
         * Boxes are checked with horizontal widening, and cells are exact world positions packed
         * into longs by BlockPos.
         */
        final List<DtcV4CatalogTemplatePlan.WorldBox> boxes = new ArrayList<>();
        final Set<Long> cells = new HashSet<>();

        Exclusions() {
        }

        /** Exclusions from explicit boxes and cells. */
        Exclusions(List<DtcV4CatalogTemplatePlan.WorldBox> boxes, Set<Long> cells) {
            // Copies the given collections, for callers that build exclusions directly.
            this.boxes.addAll(Objects.requireNonNull(boxes, "exclusion boxes"));
            this.cells.addAll(Objects.requireNonNull(cells, "exclusion cells"));
        }

        /**
         * Gathers each loaded building's clearances, part bounds, entrance aprons and protected
         * ground. A null building fails at once.
         */
        static Exclusions from(Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings) {
            Exclusions exclusions = new Exclusions();
            for (DtcV4CatalogTemplateWriter.LoadedBuilding building : buildings) {
                DtcV4CatalogTemplatePlan.BuildingSlice plan = Objects.requireNonNull(
                    building, "loaded building").plan();
                // Each optional clearance box is added only when it is present.
                plan.preparation().aboveGroundClearance().ifPresent(exclusions.boxes::add);
                plan.preparation().basementClearance().ifPresent(exclusions.boxes::add);
                // The trader keeps a wider and taller clear zone around each part.
                boolean trader = "b7_cities:haendler1".equals(plan.buildingId().toString());
                for (DtcV4CatalogTemplatePlan.PartSlice part : plan.parts()) {
                    exclusions.boxes.add(part.worldBounds());
                    if (trader) {
                        DtcV4CatalogTemplatePlan.WorldBox bounds = part.worldBounds();
                        // The trader box is 4 blocks wider on each horizontal side, reaches 2
                        // below the part and reaches DT_LIVING_HEIGHT (18) above it, so no tree
                        // crown can reach over the trader.
                        exclusions.boxes.add(new DtcV4CatalogTemplatePlan.WorldBox(
                            bounds.minX() - TRADER_CLEAR_MARGIN, bounds.minY() - 2,
                            bounds.minZ() - TRADER_CLEAR_MARGIN,
                            bounds.maxX() + TRADER_CLEAR_MARGIN,
                            bounds.maxY() + DT_LIVING_HEIGHT,
                            bounds.maxZ() + TRADER_CLEAR_MARGIN));
                    }
                }
                for (DtcV4CatalogTemplatePlan.EntranceClearance clearance
                    : plan.preparation().entranceClearances()) {
                    DtcV4CatalogTemplatePlan.WorldPoint anchor = clearance.anchor();
                    // The facing gives the apron's forward step. Lateral offsets use the swapped
                    // step, so the three-wide band runs across the doorway for all four facings.
                    // EAST gives stepX 1 and stepZ 0, covering x+0 to x+3 and z-1 to z+1.
                    int stepX = switch (clearance.facing()) {
                        case EAST -> 1;
                        case WEST -> -1;
                        default -> 0;
                    };
                    int stepZ = switch (clearance.facing()) {
                        case SOUTH -> 1;
                        case NORTH -> -1;
                        default -> 0;
                    };
                    // Depth 0 to 3, three wide, and y from one below to two above the anchor: 4 x
                    // 3 x 4 = 48 cells per entrance.
                    for (int depth = 0; depth <= ENTRANCE_APRON_DEPTH; depth++) {
                        for (int lateral = -1; lateral <= 1; lateral++) {
                            int x = anchor.x() + stepX * depth + stepZ * lateral;
                            int z = anchor.z() + stepZ * depth + stepX * lateral;
                            for (int y = anchor.y() - 1; y <= anchor.y() + 2; y++) {
                                exclusions.cells.add(BlockPos.m_121882_(x, y, z));
                            }
                        }
                    }
                }
                // Each protected ground cell blocks itself and the two blocks above it.
                for (DtcV4CatalogTemplatePlan.WorldPoint cell : plan.protectedTemplateGroundCells()) {
                    for (int y = cell.y(); y <= cell.y() + 2; y++) {
                        exclusions.cells.add(BlockPos.m_121882_(cell.x(), y, cell.z()));
                    }
                }
            }
            return exclusions;
        }

        /**
         * True when the exact cell is listed, or when the position lies in a box widened by
         * horizontalMargin on X and Z. Y is never widened. For example, a box with x 10 to 20 and
         * margin 2 blocks x 8 to 22.
         */
        boolean blocked(int x, int y, int z, int horizontalMargin) {
            if (cells.contains(BlockPos.m_121882_(x, y, z))) {
                return true;
            }
            for (DtcV4CatalogTemplatePlan.WorldBox box : boxes) {
                if (x >= box.minX() - horizontalMargin && x <= box.maxX() + horizontalMargin
                    && z >= box.minZ() - horizontalMargin && z <= box.maxZ() + horizontalMargin
                    && y >= box.minY() && y <= box.maxY()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Cumulative upper bound of a roll that selects the plant.
     */
    private record Cover(double threshold, Plant plant) {
    }

    /**
     * Ground plants a palette may list. Each maps to a block state in groundCover and in
     * writeInfillPlant.
     */
    private enum Plant {
        SHORT_GRASS, FERN, TALL_GRASS, LARGE_FERN, LEAF_LITTER, MOSS_CARPET, DEAD_BUSH, BUSH, SWEET_BERRY,
        BROWN_MUSHROOM, RED_MUSHROOM, WILDFLOWERS, DANDELION, OXEYE_DAISY,
        SHORT_DRY_GRASS, TALL_DRY_GRASS,
        /** 1 to 3 blocks tall. */
        CACTUS,
        FIREFLY_BUSH
    }

    /**
     * Per-biome settings read by both the plan and the infill pass.
     */
    private static final class Palette {
        /**
         * Running totals built by cumulative, in listed order.
         */
        final List<Cover> cover;
        final BlockState log;
        final BlockState deadLog;
        final BlockState leaves;
        final BlockState shrubLeaves;
        /**
         * Roll threshold for dead trees. 1.0 makes every tree dead in both passes.
         */
        final double deadTreeChance;
        /** 0 none, 1 full stand, 2 and 3 thinned stands that are often empty (3 more often). */
        final int treeFactor;
        /**
         * Natural columns per shrub in the plan target. 0 means no shrubs.
         */
        final int shrubDivisor;
        /**
         * When set, fixed living trees get snow layers over their cap leaves.
         */
        final boolean snowCaps;
        /** Dynamic Trees species; null plants no tree of that kind. */
        String livingSpecies;
        String deadSpecies;
        /** Bush species for shrub columns; null skips dynamic shrubs. */
        String bushSpecies;
        /** Non-empty: random species per living tree. */
        List<String> livingMix = List.of();

        /**
         * Picks from livingMix using bits 20 and up of the column random. With an empty mix, the
         * single living species is used. In the pine mix of eight, five entries are spruce, so
         * about five of every eight living trees are spruce.
         */
        String living(long columnRandom) {
            if (livingMix.isEmpty()) {
                return livingSpecies;
            }
            return livingMix.get((int) Math.floorMod(columnRandom >>> 20, (long) livingMix.size()));
        }

        private Palette(List<Cover> cover, BlockState log, BlockState deadLog, BlockState leaves,
                        BlockState shrubLeaves, double deadTreeChance, int treeFactor, int shrubDivisor,
                        boolean snowCaps) {
            this.cover = cover;
            this.log = log;
            this.deadLog = deadLog;
            this.leaves = leaves;
            this.shrubLeaves = shrubLeaves;
            this.deadTreeChance = deadTreeChance;
            this.treeFactor = treeFactor;
            this.shrubDivisor = shrubDivisor;
            this.snowCaps = snowCaps;
        }

        /**
         * Builds the palette in layers. The first switch sets cover, blocks and densities, and the
         * later switches set Dynamic Trees species for some biomes.
         */
        static Palette of(DtcBiomeRole biome) {
            // Log and leaf states shared by all five biome roles. Leaves go through persistent.
            BlockState oakLog = Blocks.f_50000_.m_49966_();
            BlockState oakLeaves = persistent(Blocks.f_50051_.m_49966_());
            BlockState charredLog = Blocks.f_50004_.m_49966_();
            BlockState strippedLog = Blocks.f_50005_.m_49966_();
            // Ground cover weights, logs, leaves and tree density per biome role.
            Palette palette = switch (biome) {
                // Temperate, lush, generous.
                case PINE_FOREST -> new Palette(cumulative(
                    0.20, Plant.SHORT_GRASS, 0.10, Plant.FERN, 0.03, Plant.TALL_GRASS,
                    0.03, Plant.LARGE_FERN, 0.05, Plant.LEAF_LITTER, 0.03, Plant.BUSH,
                    0.02, Plant.MOSS_CARPET, 0.01, Plant.SWEET_BERRY, 0.01, Plant.DEAD_BUSH,
                    0.006, Plant.BROWN_MUSHROOM, 0.004, Plant.RED_MUSHROOM,
                    0.006, Plant.WILDFLOWERS, 0.004, Plant.DANDELION, 0.004, Plant.OXEYE_DAISY),
                    oakLog, strippedLog, oakLeaves, oakLeaves, 0.12, 1, 14, false);
                // Bare and frozen: thin turf, snow caps on the trees.
                case SNOW -> new Palette(cumulative(
                    0.08, Plant.FERN, 0.04, Plant.SHORT_GRASS, 0.02, Plant.LARGE_FERN,
                    0.03, Plant.DEAD_BUSH, 0.02, Plant.BUSH, 0.004, Plant.BROWN_MUSHROOM),
                    oakLog, strippedLog, oakLeaves, oakLeaves, 0.20, 1, 20, true);
                // Fallout: dead bushes, a few dry grasses, toadstools and rare turf.
                case RADIOACTIVE_WASTELAND -> new Palette(cumulative(
                    0.05, Plant.DEAD_BUSH, 0.03, Plant.SHORT_DRY_GRASS,
                    0.01, Plant.TALL_DRY_GRASS, 0.01, Plant.BROWN_MUSHROOM,
                    0.008, Plant.RED_MUSHROOM, 0.01, Plant.SHORT_GRASS),
                    charredLog, charredLog, oakLeaves, oakLeaves, 1.0, 2, 0, false);
                // Dry scrub and dead trees only.
                case BURNT_FOREST -> new Palette(cumulative(
                    0.06, Plant.DEAD_BUSH, 0.05, Plant.SHORT_DRY_GRASS,
                    0.01, Plant.TALL_DRY_GRASS, 0.01, Plant.BROWN_MUSHROOM,
                    0.006, Plant.RED_MUSHROOM, 0.02, Plant.LEAF_LITTER),
                    charredLog, charredLog, oakLeaves, oakLeaves, 1.0, 2, 0, false);
                // Almost bare: dead bushes, dry grass and rare cacti.
                case DESERT -> new Palette(cumulative(
                    0.05, Plant.DEAD_BUSH, 0.05, Plant.SHORT_DRY_GRASS,
                    0.012, Plant.TALL_DRY_GRASS, 0.006, Plant.CACTUS),
                    charredLog, charredLog, oakLeaves, oakLeaves, 1.0, 3, 0, false);
            };
            // Dynamic Trees species, used only when that mod is available.
            switch (biome) {
                // Pine forest and snow get spruce as the single living species, the biome's
                // charred spruce as dead species and an undergrowth bush.
                case PINE_FOREST, SNOW -> palette.species(
                    "dynamictrees:spruce", biomeSpecies("charred_spruce"),
                    "dynamictrees:oak_undergrowth");
                default -> {
                }
            }
            // Temperate stands mix spruce with birch.
            switch (biome) {
                // Both mixes are non-empty, so living() ignores the single living species set just
                // above.
                case PINE_FOREST -> palette.livingMix = List.of(
                    "dynamictrees:spruce", "dynamictrees:spruce", "dynamictrees:spruce",
                    "dynamictrees:spruce", "dynamictrees:spruce",
                    "dynamictrees:birch", "dynamictrees:birch", "dynamictrees:tall_birch");
                case SNOW -> palette.livingMix = List.of(
                    "dynamictrees:spruce", "dynamictrees:spruce", "dynamictrees:spruce",
                    "dynamictrees:spruce", "dynamictrees:spruce", "dynamictrees:spruce",
                    "dynamictrees:tall_birch");
                default -> {
                }
            }
            // Dry biomes grow only their own species and no bushes.
            switch (biome) {
                // Dry biomes use biome-namespaced species and a null bush, so their dynamic shrub
                // sites fail. Their deadTreeChance of 1.0 also makes every tree dead.
                case BURNT_FOREST -> palette.species(
                    biomeSpecies("charred_spruce"), biomeSpecies("charred_spruce"), null);
                case RADIOACTIVE_WASTELAND, DESERT -> palette.species(
                    biomeSpecies("weathered_oak"), biomeSpecies("weathered_oak"), null);
                default -> {
                }
            }
            return palette;
        }

        /**
         * Prefixes the path with the namespace of the pine forest role identifier, giving
         * "namespace:path".
         */
        private static String biomeSpecies(String path) {
            return DtcBiomeRole.PINE_FOREST.identifier().m_135827_() + ":" + path;
        }

        /**
         * Sets the three species together and returns the palette for chaining.
         */
        private Palette species(String living, String dead, String bush) {
            this.livingSpecies = living;
            this.deadSpecies = dead;
            this.bushSpecies = bush;
            return this;
        }

        /**
         * Switches this boolean property on when the state has it, and returns other states
         * unchanged.
         */
        private static BlockState persistent(BlockState state) {
            return state.m_61138_(BlockStateProperties.f_61447_)
                ? state.m_61124_(BlockStateProperties.f_61447_, true) : state;
        }

        /**
         * Turns weight and plant pairs into running totals. A roll below a total picks that plant,
         * and a roll above the last total picks none. Pine forest gives 0.20, 0.30, 0.33 and so on
         * up to about 0.504, so short grass takes rolls under 0.20, fern takes 0.20 to 0.30, and
         * about half the columns get nothing.
         */
        private static List<Cover> cumulative(Object... pairs) {
            List<Cover> covers = new ArrayList<>();
            double threshold = 0;
            for (int i = 0; i < pairs.length; i += 2) {
                threshold += (Double) pairs[i];
                covers.add(new Cover(threshold, (Plant) pairs[i + 1]));
            }
            // Totals above 1 are rejected, because rolls never reach 1 and later entries could
            // never be chosen.
            if (threshold > 1) {
                throw new IllegalStateException("ground cover weights exceed 1");
            }
            return Collections.unmodifiableList(covers);
        }
    }

    /**
     * Collects fixed additions and dynamic sites for one plan. A set of taken world positions is
     * shared by trees, shrubs and ground cover, so later placements never overlap earlier ones.
     */
    private static final class Placer {
        private final DtcV4CatalogTemplatePlan.ChunkKey chunk;
        private final Columns columns;
        private final Exclusions exclusions;
        private final int worldMinY;
        private final int worldMaxY;
        /**
         * World positions packed into longs, either reserved or already added.
         */
        private final Set<Long> occupied = new HashSet<>();
        /**
         * Each entry holds local x, local z and a footprint radius. Spacing checks add that radius
         * to the required distance.
         */
        private final List<int[]> trunks = new ArrayList<>();
        private final boolean dynamicTrees;
        final List<Addition> additions = new ArrayList<>();
        final List<DtcV4DynamicTrees.Site> sites = new ArrayList<>();

        Placer(DtcV4CatalogTemplatePlan.ChunkKey chunk, Columns columns, Exclusions exclusions,
               int worldMinY, int worldMaxY, boolean dynamicTrees) {
            this.chunk = chunk;
            this.columns = columns;
            this.exclusions = exclusions;
            this.worldMinY = worldMinY;
            this.worldMaxY = worldMaxY;
            this.dynamicTrees = dynamicTrees;
        }

        /** Marks a block as taken. */
        private void reserve(int localX, int y, int localZ) {
            // A reserved position is refused later by both add and free.
            occupied.add(BlockPos.m_121882_(worldX(localX), y, worldZ(localZ)));
        }

        /**
         * Adds a Dynamic Trees site when the area around it is plantable and
         * clear up to the finished height, and reserves its trunk column.
         */
        private boolean dynamicSite(int localX, int localZ, String species,
                                    int internalRadius, int probeRadius, int finishedHeight,
                                    int reserveMargin, int spacing, long columnRandom) {
            // The probe square must stay one block inside the chunk. Probe 3 allows local 4 to 11,
            // and probe 5 allows only 6 to 9. A null species fails here.
            if (species == null || localX < probeRadius + 1 || localX > 14 - probeRadius
                || localZ < probeRadius + 1 || localZ > 14 - probeRadius) {
                return false;
            }
            for (int[] trunk : trunks) {
                // The Chebyshev distance to each earlier trunk must reach the spacing plus that
                // trunk's radius.
                if (Math.max(Math.abs(trunk[0] - localX), Math.abs(trunk[1] - localZ)) < spacing + trunk[2]) {
                    return false;
                }
            }
            if (nearProp(localX, localZ, 1)) {
                return false;
            }
            // Every column in the probe square must be crown space, with ground at most two above
            // the base, and clear from two above the base (or above its own ground) up to the
            // finished height.
            int baseY = columns.groundY[localX][localZ];
            for (int dx = -probeRadius; dx <= probeRadius; dx++) {
                for (int dz = -probeRadius; dz <= probeRadius; dz++) {
                    int x = localX + dx;
                    int z = localZ + dz;
                    if (!canopyColumn(x, z)) {
                        return false;
                    }
                    // Neighbouring ground may rise at most two blocks above the base.
                    if (columns.groundY[x][z] > baseY + 2) {
                        return false;
                    }
                    for (int y = Math.max(baseY + 2, columns.groundY[x][z] + 1);
                         y <= baseY + finishedHeight; y++) {
                        if (!free(x, y, z, 0)) {
                            return false;
                        }
                    }
                }
            }
            // The trunk column itself is checked from one above the base, with exclusion boxes
            // widened by reserveMargin.
            for (int y = baseY + 1; y <= baseY + finishedHeight; y++) {
                if (!free(localX, y, localZ, reserveMargin)) {
                    return false;
                }
            }
            // The trunk column up to the finished height and the four blocks beside its base are
            // reserved, so ground cover and fixed blocks stay off them.
            for (int y = baseY + 1; y <= baseY + finishedHeight; y++) {
                reserve(localX, y, localZ);
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                reserve(localX + side.m_122429_(), baseY + 1, localZ + side.m_122431_());
            }
            // Bits 40 and 41 choose one of the four horizontal facings.
            Direction facing = Direction.m_122407_((int) ((columnRandom >>> 40) & 0b11));
            sites.add(new DtcV4DynamicTrees.Site(
                new BlockPos(worldX(localX), baseY, worldZ(localZ)),
                species, internalRadius, facing, columnRandom));
            // Records the probe radius, so later sites keep further away from this one.
            trunks.add(new int[]{localX, localZ, probeRadius});
            return true;
        }

        private int worldX(int localX) {
            return chunk.minBlockX() + localX;
        }

        private int worldZ(int localZ) {
            return chunk.minBlockZ() + localZ;
        }

        private boolean inside(int localX, int localZ) {
            return localX >= 0 && localX < CHUNK_SIZE && localZ >= 0 && localZ < CHUNK_SIZE;
        }

        /**
         * Columns a crown may hang over: inside the chunk and either natural or paved public.
         */
        private boolean canopyColumn(int localX, int localZ) {
            if (!inside(localX, localZ)) {
                return false;
            }
            byte kind = columns.kind[localX][localZ];
            return kind == Columns.NATURAL || kind == Columns.PAVED_PUBLIC;
        }

        /**
         * True when any column inside the chunk within the square of side 2 x radius + 1 is a
         * prop.
         */
        private boolean nearProp(int localX, int localZ, int radius) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (inside(localX + dx, localZ + dz) && columns.kind[localX + dx][localZ + dz] == Columns.PROP) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * A position is free when it lies within the vertical range, is not taken, and is not
         * excluded under the given margin.
         */
        private boolean free(int localX, int y, int localZ, int horizontalMargin) {
            if (y < worldMinY || y > worldMaxY) {
                return false;
            }
            if (occupied.contains(BlockPos.m_121882_(worldX(localX), y, worldZ(localZ)))) {
                return false;
            }
            return !exclusions.blocked(worldX(localX), y, worldZ(localZ), horizontalMargin);
        }

        /**
         * Skips the block without notice when the cap is reached or the position is taken. An
         * accepted position is marked taken.
         */
        private void add(int localX, int y, int localZ, BlockState state) {
            if (additions.size() >= MAX_ADDITIONS_PER_CHUNK) {
                return;
            }
            long key = BlockPos.m_121882_(worldX(localX), y, worldZ(localZ));
            if (!occupied.add(key)) {
                return;
            }
            additions.add(new Addition(new BlockPos(worldX(localX), y, worldZ(localZ)), state));
        }

        /**
         * Places one tree on a natural column and returns whether it was placed.
         */
        boolean tree(int localX, int localZ, Palette palette, boolean dead, double heightRandom,
                     boolean groomed, long columnRandom) {
            if (!inside(localX, localZ) || columns.kind[localX][localZ] != Columns.NATURAL) {
                return false;
            }
            // With Dynamic Trees, a dead tree tries a single site with probe radius 3 and 11
            // blocks kept clear.
            if (dynamicTrees) {
                if (dead) {
                    return dynamicSite(localX, localZ, palette.deadSpecies, 2, 3,
                        DT_DEAD_HEIGHT, 2, 4, columnRandom);
                }
                // Try the widest crown first, then smaller ones.
                String species = palette.living(columnRandom);
                // The living radius is 2 plus 0, 1 or 2 from the roll, then falls back to smaller
                // crowns. A roll of 0.8 gives radius 4 (probe 5, height 28), then 3 (probe 4,
                // height 23), then 2 (probe 3, height 18).
                int radius = 2 + Math.min(2, (int) (heightRandom * 3));
                while (radius >= 2) {
                    if (dynamicSite(localX, localZ, species, radius, radius + 1,
                        livingHeight(radius), 2, 4, columnRandom)) {
                        return true;
                    }
                    radius--;
                }
                return false;
            }
            // A fixed tree needs local 2 to 13, no trunk within 4 plus its radius, no prop within
            // 2, and a flat 5 by 5 pad of crown-space columns at the base height.
            if (localX < TRUNK_BUILDING_MARGIN || localX > CHUNK_SIZE - 1 - TRUNK_BUILDING_MARGIN
                || localZ < TRUNK_BUILDING_MARGIN || localZ > CHUNK_SIZE - 1 - TRUNK_BUILDING_MARGIN) {
                return false;
            }
            for (int[] trunk : trunks) {
                if (Math.max(Math.abs(trunk[0] - localX), Math.abs(trunk[1] - localZ)) < TREE_SPACING + trunk[2]) {
                    return false;
                }
            }
            if (nearProp(localX, localZ, 2)) {
                return false;
            }

            int baseY = columns.groundY[localX][localZ];
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (!canopyColumn(localX + dx, localZ + dz)) {
                        return false;
                    }
                    if (columns.groundY[localX + dx][localZ + dz] != baseY) {
                        return false;
                    }
                }
            }

            // Dead logs run 4 to 6 blocks and living logs 5 to 8, then the cap of 10 applies.
            int logHeight = dead ? 4 + (int) (heightRandom * 3) : 5 + (int) (heightRandom * 4);
            logHeight = Math.min(logHeight, MAX_TREE_HEIGHT_ABOVE_GROUND - 2);
            int trunkBaseY = baseY + 1;
            // Budget estimate of the log count plus 40 leaf blocks. The tree is refused when this
            // would pass the chunk cap.
            int writes = logHeight + 40;
            if (additions.size() + writes > MAX_ADDITIONS_PER_CHUNK) {
                return false;
            }
            for (int y = trunkBaseY; y < trunkBaseY + logHeight; y++) {
                // Trunk cells are checked with exclusion boxes widened by 2.
                if (!free(localX, y, localZ, TREE_SPACING - 2)) {
                    return false;
                }
            }
            List<int[]> leafCells = new ArrayList<>();
            // The whole crown is checked before any block is added, so a refused tree leaves no
            // partial blocks. The crown is built around the top log at trunkBaseY + logHeight - 1.
            if (!collectCanopy(localX, localZ, trunkBaseY + logHeight - 1, leafCells)) {
                return false;
            }

            // Dead trees still need free crown space but get no leaves.
            BlockState log = dead ? palette.deadLog : palette.log;
            for (int y = trunkBaseY; y < trunkBaseY + logHeight; y++) {
                add(localX, y, localZ, log);
            }
            if (dead) {
                // A dead tree gets up to two sideways logs, with the log axis set to each face's
                // axis, starting two below the top log and stepping down one per face. With 4 logs
                // the first lands at trunkBaseY + 2 and the loop stops before the second.
                int barkY = trunkBaseY + logHeight - 2;
                Direction bark = Direction.m_122407_((int) (heightRandom * 4) & 0b11);
                Direction side = bark.m_122427_();
                for (Direction face : new Direction[]{bark, side}) {
                    int lx = localX + face.m_122429_();
                    int lz = localZ + face.m_122431_();
                    if (inside(lx, lz) && canopyColumn(lx, lz) && free(lx, barkY, lz, 0)) {
                        add(lx, barkY, lz, log.m_61124_(BlockStateProperties.f_61365_, face.m_122434_()));
                    }
                    barkY--;
                    if (barkY <= trunkBaseY + 1) {
                        break;
                    }
                }
            } else {
                for (int[] leaf : leafCells) {
                    add(leaf[0], leaf[1], leaf[2], palette.leaves);
                }
                // Snow layers sit above leaves flagged as caps, and only where that position is
                // free.
                if (palette.snowCaps) {
                    for (int[] leaf : leafCells) {
                        if (leaf[3] == 1 && free(leaf[0], leaf[1] + 1, leaf[2], 0)) {
                            add(leaf[0], leaf[1] + 1, leaf[2], Blocks.f_50125_.m_49966_()
                                .m_61124_(BlockStateProperties.f_61417_, 1));
                        }
                    }
                }
            }
            // Fixed trunks are recorded with radius 0.
            trunks.add(new int[]{localX, localZ, 0});
            return true;
        }

        /**
         * Collects crown cells into leaves as {x, y, z, capFlag}. Returns false as soon as any
         * cell is outside crown space or not free.
         */
        private boolean collectCanopy(int localX, int localZ, int topY, List<int[]> leaves) {
            // Crown layers from one above the top log down; the top layer and
            // the crown's outer cells are marked for snow caps.
            int[][] layers = {{topY + 1, 0}, {topY, 1}, {topY - 1, 2}, {topY - 2, 1}, {topY - 3, 2}, {topY - 4, 1}};
            // Below the tip, radii alternate 1 and 2, and each radius-2 layer skips its four
            // corners. A full crown has 1 + 3 x 8 + 2 x 20 = 65 cells.
            for (int[] layer : layers) {
                int y = layer[0];
                int radius = layer[1];
                // Layers at or below one above the ground are dropped. With groundY 64 and 5 logs,
                // topY is 69, and the lowest layer at 65 is skipped.
                if (y <= columns.groundY[localX][localZ] + 1) {
                    break;
                }
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // The centre below the tip is the trunk itself.
                        if (dx == 0 && dz == 0 && y <= topY) {
                            continue;
                        }
                        if (radius == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) {
                            continue;
                        }
                        int lx = localX + dx;
                        int lz = localZ + dz;
                        if (!canopyColumn(lx, lz) || !free(lx, y, lz, 0)) {
                            return false;
                        }
                        // Cap cells are the tip, the outer ring of each radius-2 layer, and the
                        // radius-1 layer at the top log.
                        boolean cap = layer == layers[0]
                            || (radius == 2 && (Math.abs(dx) == 2 || Math.abs(dz) == 2))
                            || (radius == 1 && layer[0] == topY);
                        leaves.add(new int[]{lx, y, lz, cap ? 1 : 0});
                    }
                }
            }
            return !leaves.isEmpty();
        }

        /**
         * Places one shrub. With Dynamic Trees it is a bush site with probe radius 2 (local 3 to
         * 12), 4 blocks kept clear, trunk margin 1 and spacing 3.
         */
        boolean shrub(int localX, int localZ, Palette palette, double heightRandom, long columnRandom) {
            if (!inside(localX, localZ) || columns.kind[localX][localZ] != Columns.NATURAL) {
                return false;
            }
            if (dynamicTrees) {
                return dynamicSite(localX, localZ, palette.bushSpecies, 2, 2, DT_BUSH_HEIGHT,
                    1, 3, columnRandom);
            }
            // A fixed shrub is a plus of five leaves one above flat natural ground, one leaf on
            // top, and sometimes a diagonal extra.
            if (nearProp(localX, localZ, 1)) {
                return false;
            }
            int baseY = columns.groundY[localX][localZ];
            int[][] ring = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] cell : ring) {
                int lx = localX + cell[0];
                int lz = localZ + cell[1];
                if (!inside(lx, lz) || columns.kind[lx][lz] != Columns.NATURAL) {
                    return false;
                }
                if (columns.groundY[lx][lz] != baseY) {
                    return false;
                }
                if (!free(lx, baseY + 1, lz, SHRUB_BUILDING_MARGIN)) {
                    return false;
                }
            }
            if (!free(localX, baseY + 2, localZ, SHRUB_BUILDING_MARGIN)) {
                return false;
            }
            for (int[] cell : ring) {
                add(localX + cell[0], baseY + 1, localZ + cell[1], palette.shrubLeaves);
            }
            add(localX, baseY + 2, localZ, palette.shrubLeaves);
            // Rolls under 0.5 add a diagonal leaf: below 0.125 at (+1,+1), up to 0.25 at (+1,-1),
            // up to 0.375 at (-1,+1), and otherwise at (-1,-1).
            if (heightRandom < 0.5) {
                int lx = localX + (heightRandom < 0.25 ? 1 : -1);
                int lz = localZ + (heightRandom < 0.125 || (heightRandom >= 0.25 && heightRandom < 0.375) ? 1 : -1);
                if (inside(lx, lz) && columns.kind[lx][lz] == Columns.NATURAL
                    && columns.groundY[lx][lz] == baseY && free(lx, baseY + 1, lz, SHRUB_BUILDING_MARGIN)) {
                    add(lx, baseY + 1, lz, palette.shrubLeaves);
                }
            }
            // Returns true once the plus shape passes its checks, even if the cap makes add drop
            // some leaves.
            return true;
        }

        /**
         * Picks the first cover whose cumulative threshold is above the roll. A roll past the last
         * threshold plants nothing.
         */
        boolean groundCover(int localX, int localZ, Palette palette, double threshold, long columnRandom) {
            Plant plant = null;
            for (Cover cover : palette.cover) {
                if (threshold < cover.threshold()) {
                    plant = cover.plant();
                    break;
                }
            }
            if (plant == null) {
                return false;
            }
            // The plant goes on the block above the recorded ground.
            int y = columns.groundY[localX][localZ] + 1;
            if (!free(localX, y, localZ, 0)) {
                return false;
            }
            switch (plant) {
                case SHORT_GRASS -> add(localX, y, localZ, Blocks.f_50034_.m_49966_());
                case FERN -> add(localX, y, localZ, Blocks.f_50035_.m_49966_());
                case TALL_GRASS -> doublePlant(localX, y, localZ, Blocks.f_50359_);
                case LARGE_FERN -> doublePlant(localX, y, localZ, Blocks.f_50360_);
                case TALL_DRY_GRASS -> add(localX, y, localZ, Blocks.f_50036_.m_49966_());
                case SHORT_DRY_GRASS -> add(localX, y, localZ, Blocks.f_50036_.m_49966_());
                case LEAF_LITTER -> add(localX, y, localZ, segmented(Blocks.f_50348_.m_49966_(), columnRandom));
                case WILDFLOWERS -> add(localX, y, localZ, flowerBed(Blocks.f_271445_.m_49966_(), columnRandom));
                case MOSS_CARPET -> add(localX, y, localZ, Blocks.f_152543_.m_49966_());
                case DEAD_BUSH -> add(localX, y, localZ, Blocks.f_50036_.m_49966_());
                case BUSH -> add(localX, y, localZ, Blocks.f_50035_.m_49966_());
                case FIREFLY_BUSH -> add(localX, y, localZ, Blocks.f_50035_.m_49966_());
                case SWEET_BERRY -> add(localX, y, localZ, Blocks.f_50685_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61407_, 2));
                case BROWN_MUSHROOM -> add(localX, y, localZ, Blocks.f_50072_.m_49966_());
                case RED_MUSHROOM -> add(localX, y, localZ, Blocks.f_50073_.m_49966_());
                case DANDELION -> add(localX, y, localZ, Blocks.f_50111_.m_49966_());
                case OXEYE_DAISY -> add(localX, y, localZ, Blocks.f_50120_.m_49966_());
                case CACTUS -> {
                    // Stack 1 to 3 blocks while the column stays free.
                    int height = 1 + (int) ((columnRandom >>> 20) % 3);
                    for (int dy = 0; dy < height && free(localX, y + dy, localZ, 0); dy++) {
                        add(localX, y + dy, localZ, Blocks.f_50128_.m_49966_());
                    }
                }
            }
            // True once a plant is chosen and its base cell is free, even when add drops the block
            // at the cap.
            return true;
        }

        /**
         * Writes lower and upper halves when the block above is also free.
         */
        private void doublePlant(int localX, int y, int localZ, Block plant) {
            // Falls back to a short plant when the block above is not free.
            if (!free(localX, y + 1, localZ, 0)) {
                add(localX, y, localZ, Blocks.f_50034_.m_49966_());
                return;
            }
            add(localX, y, localZ, plant.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
            add(localX, y + 1, localZ, plant.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER));
        }

        /**
         * When the state has the segment-count property, sets it to 1 to 4 from bits 48 and up,
         * then applies a facing.
         */
        static BlockState segmented(BlockState state, long columnRandom) {
            if (state.m_61138_(BlockStateProperties.f_271526_)) {
                state = state.m_61124_(BlockStateProperties.f_271526_, 1 + (int) ((columnRandom >>> 48) % 4));
            }
            return horizontal(state, columnRandom);
        }

        /**
         * Same segment count and facing rule as segmented, used for flower beds.
         */
        static BlockState flowerBed(BlockState state, long columnRandom) {
            if (state.m_61138_(BlockStateProperties.f_271526_)) {
                state = state.m_61124_(BlockStateProperties.f_271526_, 1 + (int) ((columnRandom >>> 48) % 4));
            }
            return horizontal(state, columnRandom);
        }

        /**
         * When the state has the facing property, bits 52 and 53 choose the facing.
         */
        private static BlockState horizontal(BlockState state, long columnRandom) {
            if (state.m_61138_(BlockStateProperties.f_61374_)) {
                state = state.m_61124_(BlockStateProperties.f_61374_,
                    Direction.m_122407_((int) ((columnRandom >>> 52) & 0b11)));
            }
            return state;
        }
    }

    /** Counts from one infill pass. */
    public record InfillResult(int ringColumns, int yardColumns, int trees, int shrubs, int groundCover, int litter) {
        public static final InfillResult EMPTY = new InfillResult(0, 0, 0, 0, 0, 0);

        /**
         * Trees and shrubs count grown sites, not blocks. Ring and yard column counts are not
         * included.
         */
        public int written() {
            return trees + shrubs + groundCover + litter;
        }
    }

    /**
     * A building part footprint in world X and Z, with the slice's road surface Y as the expected
     * ground and the part's top Y.
     */
    private record Yard(int minX, int maxX, int minZ, int maxZ, int groundY, int maxY) {
        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /** Trader footprints, already widened by TRADER_CLEAR_MARGIN. */
    static boolean insideTraderZone(List<DtcV4CatalogTemplatePlan.WorldBox> traderBoxes, int x, int z) {
        // Box edges count as inside, and Y is not checked.
        for (DtcV4CatalogTemplatePlan.WorldBox box : traderBoxes) {
            if (x >= box.minX() && x <= box.maxX() && z >= box.minZ() && z <= box.maxZ()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dresses the chunk columns the surface plan does not own: ring columns
     * accepted by the reserved-column lookup and building yards at road
     * level. Ground is found from the live height field and must be soil.
     */
    public static InfillResult applyInfill(
        WorldGenLevel level,
        DtcV4CatalogTemplatePlan.ChunkKey key,
        DtcBiomeRole biome,
        List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
        List<DtcV4RoadCorridorContract.Piece> roadContract,
        Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
        IntBinaryOperator reservedColumn
    ) {
        Objects.requireNonNull(level, "server-level accessor");
        Objects.requireNonNull(key, "current chunk");
        Objects.requireNonNull(biome, "biome role");
        Objects.requireNonNull(surfaceWrites, "surface writes");
        Objects.requireNonNull(roadContract, "road corridor pieces");
        Objects.requireNonNull(buildings, "loaded buildings");
        Objects.requireNonNull(reservedColumn, "reserved-column lookup");

        // Columns with a surface or decoration write belong to apply and are skipped here.
        boolean[][] planOwned = new boolean[CHUNK_SIZE][CHUNK_SIZE];
        for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
            int localX = write.position().x() - key.minBlockX();
            int localZ = write.position().z() - key.minBlockZ();
            if (localX < 0 || localX >= CHUNK_SIZE || localZ < 0 || localZ >= CHUNK_SIZE) {
                continue;
            }
            if (write.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                || write.layer() == V4PineCitySurfacePlan.Layer.DECORATION) {
                planOwned[localX][localZ] = true;
            }
        }

        // Trader zones stay bare; other building parts touching this chunk become yards.
        List<Yard> yards = new ArrayList<>();
        List<DtcV4CatalogTemplatePlan.WorldBox> traderBoxes = new ArrayList<>();
        // Trader parts are collected wherever they lie. Other parts become yards only when their
        // footprint overlaps this chunk.
        for (DtcV4CatalogTemplateWriter.LoadedBuilding building : buildings) {
            DtcV4CatalogTemplatePlan.BuildingSlice slice = building.plan();
            boolean trader = "b7_cities:haendler1".equals(slice.buildingId().toString());
            for (DtcV4CatalogTemplatePlan.PartSlice part : slice.parts()) {
                DtcV4CatalogTemplatePlan.WorldBox bounds = part.worldBounds();
                if (trader) {
                    // The trader zone is 4 blocks wider in X and Z and keeps the part's own Y
                    // range.
                    traderBoxes.add(new DtcV4CatalogTemplatePlan.WorldBox(
                        bounds.minX() - TRADER_CLEAR_MARGIN, bounds.minY(),
                        bounds.minZ() - TRADER_CLEAR_MARGIN,
                        bounds.maxX() + TRADER_CLEAR_MARGIN, bounds.maxY(),
                        bounds.maxZ() + TRADER_CLEAR_MARGIN));
                    continue;
                }
                if (bounds.maxX() < key.minBlockX() || bounds.minX() > key.maxBlockX()
                    || bounds.maxZ() < key.minBlockZ() || bounds.minZ() > key.maxBlockZ()) {
                    continue;
                }
                // Yard ground level comes from the slice's road surface Y, not from the part box.
                yards.add(new Yard(bounds.minX(), bounds.maxX(), bounds.minZ(), bounds.maxZ(),
                    slice.worldRoadSurfaceY(), bounds.maxY()));
            }
        }
        // Only the exclusion cells are read in this pass, at the block above the found ground.
        Exclusions exclusions = Exclusions.from(buildings);

        byte[][] kinds = new byte[CHUNK_SIZE][CHUNK_SIZE];
        int[][] groundYs = new int[CHUNK_SIZE][CHUNK_SIZE];
        int ringColumns = 0;
        int yardColumns = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                if (planOwned[localX][localZ]) {
                    continue;
                }
                int x = key.minBlockX() + localX;
                int z = key.minBlockZ() + localZ;
                if (!roadContract.isEmpty()
                    && DtcV4RoadCorridorContract.pavedColumn(roadContract, x, z)) {
                    continue;
                }
                if (insideTraderZone(traderBoxes, x, z)) {
                    continue;
                }
                // Step down past at most four air or overgrowable blocks to the ground.
                int groundY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Starting at the heightmap value minus one, the search steps down past air and
                // overgrowable blocks. For example, a snow layer at 69 over grass at 68 gives 68.
                // There are at most four steps, and the search never goes to or below the level's
                // minimum Y.
                int probes = 0;
                while (probes < 4 && groundY > level.m_141937_()) {
                    BlockState state = level.m_8055_(cursor.m_122178_(x, groundY, z));
                    if (state.m_60795_() || overgrowable(state)) {
                        groundY--;
                        probes++;
                    } else {
                        break;
                    }
                }
                BlockState soil = level.m_8055_(cursor.m_122178_(x, groundY, z));
                // The found block must be infill soil, or the column is skipped.
                if (!DtcV4CityVegetation.isInfillSoil(soil, biome)) {
                    continue;
                }
                if (exclusions.cells.contains(BlockPos.m_121882_(x, groundY + 1, z))) {
                    continue;
                }

                Yard yard = null;
                for (Yard candidate : yards) {
                    if (candidate.contains(x, z)) {
                        yard = candidate;
                        break;
                    }
                }
                if (yard != null) {
                    // Yard columns sit at the building's road level with open air up to its top.
                    if (Math.abs(groundY - yard.groundY()) > 1) {
                        continue;
                    }
                    boolean clear = true;
                    // The column must hold air or overgrowable blocks from one above the ground to
                    // one above the part's top.
                    for (int y = groundY + 1; clear && y <= yard.maxY() + 1; y++) {
                        BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
                        clear = state.m_60795_() || overgrowable(state);
                    }
                    if (!clear) {
                        continue;
                    }
                    kinds[localX][localZ] = INFILL_YARD;
                    yardColumns++;
                } else {
                    // Outside yards, the lookup must return a non-zero value for the column to
                    // become a ring column.
                    if (reservedColumn.applyAsInt(x, z) == 0) {
                        continue;
                    }
                    kinds[localX][localZ] = INFILL_RING;
                    ringColumns++;
                }
                // groundYs is filled only for accepted columns.
                groundYs[localX][localZ] = groundY;
            }
        }
        if (ringColumns == 0 && yardColumns == 0) {
            return InfillResult.EMPTY;
        }

        Palette palette = Palette.of(biome);
        // The seed depends on biome and chunk but not on the city, and uses fixed constants
        // different from plan, so infill patterns differ from plan patterns.
        long chunkRandom = mix(0x7e570026L ^ biome.ordinal(), key.x(), key.z(), 26);
        boolean dynamicTrees = DtcV4DynamicTrees.available();
        // Columns taken by grown sites. Cover later skips them.
        boolean[][] occupied = new boolean[CHUNK_SIZE][CHUNK_SIZE];
        List<int[]> trunks = new ArrayList<>();
        int trees = 0;
        int shrubs = 0;

        // Without Dynamic Trees, or with treeFactor 0, infill grows no trees or bushes, only cover
        // and litter.
        if (dynamicTrees && palette.treeFactor > 0) {
            // Tree count grows with ring and yard size; sparse biomes often cap it at one.
            int treeTarget = 0;
            // 120 or more ring columns give 2 or 3 trees, and 50 or more give one. 60 or more yard
            // columns may add one more. For example, 130 ring and 70 yard columns give 2 to 4
            // trees.
            if (ringColumns >= 120) {
                treeTarget += 2 + (int) (hash(chunkRandom, 1, 0, 0) & 1);
            } else if (ringColumns >= 50) {
                treeTarget += 1;
            }
            if (yardColumns >= 60) {
                treeTarget += (int) (hash(chunkRandom, 1, 1, 0) & 1);
            }
            // Sparse biomes cap the target at one when the low two bits reach the cutoff. That is
            // half of all chunks for factor 2 and three quarters for factor 3.
            if (palette.treeFactor > 1 && (hash(chunkRandom, 1, 2, 0) & 0b11)
                >= (palette.treeFactor == 2 ? 2 : 1)) {
                treeTarget = Math.min(treeTarget, 1);
            }
            for (int attempt = 0; attempt < 30 && trees < treeTarget; attempt++) {
                long attemptBits = hash(chunkRandom, 2, attempt, 0);
                // Spots lie on local 4 to 11.
                int localX = 4 + (int) ((attemptBits >>> 8) % 8);
                int localZ = 4 + (int) ((attemptBits >>> 24) % 8);
                boolean dead = palette.deadTreeChance >= 1.0
                    || unit(hash(chunkRandom, 3, attempt, 0)) < palette.deadTreeChance;
                long columnRandom = hash(chunkRandom, 4, attempt, 0);
                String species = dead ? palette.deadSpecies : palette.living(columnRandom);
                // On about half of the attempts (bit 12 of the column random clear), a living tree
                // first tries a park site: a 9 by 9 area, 23 blocks clear and crown radius 3.
                // Otherwise, or when that fails, it tries a 7 by 7 site kept clear 18 blocks (11
                // when dead) with radius 2.
                boolean park = !dead && (columnRandom >>> 12 & 1) == 0;
                if (park && infillSite(level, key, kinds, groundYs, occupied, trunks,
                    localX, localZ, 4, livingHeight(3), 5)
                    && growInfill(level, key, groundYs, occupied, trunks,
                    localX, localZ, 4, 3, species, columnRandom)) {
                    trees++;
                } else if (infillSite(level, key, kinds, groundYs, occupied, trunks,
                    localX, localZ, 3, dead ? DT_DEAD_HEIGHT : DT_LIVING_HEIGHT, 5)
                    && growInfill(level, key, groundYs, occupied, trunks,
                    localX, localZ, 3, 2, species, columnRandom)) {
                    trees++;
                }
            }
            // The bush target is ring/45 + yard/70 plus a coin bit, capped at 5. A null bush
            // species gives none. For example, 100 ring and 80 yard columns give 2 + 1 + 0 or 1.
            int shrubTarget = palette.bushSpecies == null ? 0
                : Math.min(5, ringColumns / 45 + yardColumns / 70
                    + (int) (hash(chunkRandom, 5, 0, 0) & 1));
            for (int attempt = 0; attempt < 30 && shrubs < shrubTarget; attempt++) {
                long attemptBits = hash(chunkRandom, 6, attempt, 0);
                // Spots lie on local 3 to 12 with a 5 by 5 area.
                int localX = 3 + (int) ((attemptBits >>> 8) % 10);
                int localZ = 3 + (int) ((attemptBits >>> 24) % 10);
                if (infillSite(level, key, kinds, groundYs, occupied, trunks,
                    localX, localZ, 2, DT_BUSH_HEIGHT, 3)
                    && growInfill(level, key, groundYs, occupied, trunks,
                    localX, localZ, 2, 2, palette.bushSpecies,
                    hash(chunkRandom, 7, attempt, 0))) {
                    shrubs++;
                }
            }
        }

        // Loose litter is rare and only on ring columns.
        int groundCover = 0;
        int litter = 0;
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                if (kinds[localX][localZ] == INFILL_NONE || occupied[localX][localZ]) {
                    continue;
                }
                int x = key.minBlockX() + localX;
                int z = key.minBlockZ() + localZ;
                BlockPos plantPos = new BlockPos(x, groundYs[localX][localZ] + 1, z);
                // Plants go only into air in the live level.
                if (!level.m_8055_(plantPos).m_60795_()) {
                    continue;
                }
                long columnRandom = hash(chunkRandom, 8, localX, localZ);
                // Ring columns have a 1% roll for loose litter. When the litter state is null,
                // cannot survive there or is not written, the column falls through to ground
                // cover.
                if (kinds[localX][localZ] == INFILL_RING
                    && unit(hash(chunkRandom, 9, localX, localZ)) < 0.010) {
                    BlockState trash = DtcV4CityLitter.looseLitter(hash(chunkRandom, 10, localX, localZ));
                    if (trash != null && trash.m_60710_(level, plantPos)
                        && level.m_7731_(plantPos, trash, WRITE_FLAGS)) {
                        litter++;
                        continue;
                    }
                }
                // Dividing the roll raises cover density: by 1.45 on ring columns and 1.15 on
                // yards. Pine cover ends near 0.504, so ring columns get cover for raw rolls under
                // about 0.73 and yards under about 0.58.
                double threshold = unit(columnRandom)
                    / (kinds[localX][localZ] == INFILL_RING ? 1.45 : 1.15);
                Plant plant = null;
                for (Cover cover : palette.cover) {
                    if (threshold < cover.threshold()) {
                        plant = cover.plant();
                        break;
                    }
                }
                // Only plants that were written are counted.
                if (plant != null && writeInfillPlant(level, plantPos, plant, columnRandom)) {
                    groundCover++;
                }
            }
        }
        return new InfillResult(ringColumns, yardColumns, trees, shrubs, groundCover, litter);
    }

    /**
     * Checks that an infill site fits: its square area is one infill kind,
     * untaken, within two blocks of the base height and open up to the
     * given height, and it stands off earlier trunks.
     */
    private static boolean infillSite(WorldGenLevel level,
                                      DtcV4CatalogTemplatePlan.ChunkKey key,
                                      byte[][] kinds,
                                      int[][] groundYs,
                                      boolean[][] occupied,
                                      List<int[]> trunks,
                                      int localX, int localZ,
                                      int clearance, int height, int spacing) {
        // The square must fit inside the chunk. Clearance 3 allows local 3 to 12.
        if (localX - clearance < 0 || localX + clearance > 15
            || localZ - clearance < 0 || localZ + clearance > 15) {
            return false;
        }
        byte kind = kinds[localX][localZ];
        if (kind == INFILL_NONE) {
            return false;
        }
        for (int[] trunk : trunks) {
            if (Math.max(Math.abs(trunk[0] - localX), Math.abs(trunk[1] - localZ)) < spacing + trunk[2]) {
                return false;
            }
        }
        int baseY = groundYs[localX][localZ];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -clearance; dx <= clearance; dx++) {
            for (int dz = -clearance; dz <= clearance; dz++) {
                int x = localX + dx;
                int z = localZ + dz;
                // Every column must share the centre's kind, so a site never spans ring and yard
                // columns, and none may be taken.
                if (kinds[x][z] != kind || occupied[x][z]) {
                    return false;
                }
                // Ground may differ from the base by at most two, up or down.
                if (Math.abs(groundYs[x][z] - baseY) > 2) {
                    return false;
                }
                // Each column must be air or overgrowable from above the higher of base and own
                // ground, up to base plus height.
                for (int y = Math.max(baseY + 1, groundYs[x][z] + 1); y <= baseY + height; y++) {
                    BlockState state = level.m_8055_(cursor.m_122178_(key.minBlockX() + x, y, key.minBlockZ() + z));
                    if (!state.m_60795_() && !overgrowable(state)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Soil blocks infill may plant on; the desert accepts two more. */
    static boolean isInfillSoil(BlockState baseState, DtcBiomeRole biome) {
        // Six soil blocks are accepted in every biome.
        if (baseState.m_60713_(Blocks.f_50440_) || baseState.m_60713_(Blocks.f_50493_)
            || baseState.m_60713_(Blocks.f_50546_) || baseState.m_60713_(Blocks.f_50599_)
            || baseState.m_60713_(Blocks.f_152549_) || baseState.m_60713_(Blocks.f_152544_)) {
            return true;
        }
        // The desert also accepts two more blocks.
        return biome == DtcBiomeRole.DESERT
            && (baseState.m_60713_(Blocks.f_49992_) || baseState.m_60713_(Blocks.f_49993_));
    }

    /**
     * Clears overgrowth above the base, grows a Dynamic Trees site there and
     * marks its area as taken.
     */
    private static boolean growInfill(WorldGenLevel level,
                                      DtcV4CatalogTemplatePlan.ChunkKey key,
                                      int[][] groundYs,
                                      boolean[][] occupied,
                                      List<int[]> trunks,
                                      int localX, int localZ,
                                      int clearance, int treeRadius,
                                      String species, long columnRandom) {
        if (species == null) {
            return false;
        }
        // The site sits on the ground block itself.
        BlockPos base = new BlockPos(key.minBlockX() + localX,
            groundYs[localX][localZ], key.minBlockZ() + localZ);
        // A non-air block above the ground must be overgrowable and is cleared by a level write
        // first. That write stays even if growing then fails.
        BlockState foundation = level.m_8055_(base.m_7494_());
        if (!foundation.m_60795_()) {
            if (!overgrowable(foundation)) {
                return false;
            }
            level.m_7731_(base.m_7494_(), Blocks.f_50016_.m_49966_(), WRITE_FLAGS);
        }
        // Bits 40 and 41 pick the facing, as in dynamicSite.
        Direction facing = Direction.m_122407_((int) ((columnRandom >>> 40) & 0b11));
        if (!DtcV4DynamicTrees.grow(level,
            new DtcV4DynamicTrees.Site(base, species, treeRadius, facing, columnRandom))) {
            return false;
        }
        // Marks the whole clearance square as taken and records the trunk with its clearance as
        // radius, matching the spacing rule in infillSite.
        for (int dx = -clearance; dx <= clearance; dx++) {
            for (int dz = -clearance; dz <= clearance; dz++) {
                occupied[localX + dx][localZ + dz] = true;
            }
        }
        trunks.add(new int[]{localX, localZ, clearance});
        return true;
    }

    /** Writes one cover plant straight into the level, using the {@link Placer} states. */
    private static boolean writeInfillPlant(WorldGenLevel level, BlockPos pos, Plant plant, long columnRandom) {
        // Maps each plant to a block state. Tall plants map to null and are handled below, and
        // cactus is a single block here.
        BlockState state = switch (plant) {
            case SHORT_GRASS -> Blocks.f_50034_.m_49966_();
            case FERN -> Blocks.f_50035_.m_49966_();
            case TALL_GRASS, LARGE_FERN -> null;
            case TALL_DRY_GRASS, SHORT_DRY_GRASS ->
                Blocks.f_50036_.m_49966_();
            case LEAF_LITTER -> Placer.segmented(Blocks.f_50348_.m_49966_(), columnRandom);
            case WILDFLOWERS -> Placer.flowerBed(Blocks.f_271445_.m_49966_(), columnRandom);
            case MOSS_CARPET -> Blocks.f_152543_.m_49966_();
            case DEAD_BUSH -> Blocks.f_50036_.m_49966_();
            case BUSH -> Blocks.f_50035_.m_49966_();
            case FIREFLY_BUSH -> Blocks.f_50035_.m_49966_();
            case SWEET_BERRY -> Blocks.f_50685_.m_49966_()
                .m_61124_(BlockStateProperties.f_61407_, 2);
            case BROWN_MUSHROOM -> Blocks.f_50072_.m_49966_();
            case RED_MUSHROOM -> Blocks.f_50073_.m_49966_();
            case DANDELION -> Blocks.f_50111_.m_49966_();
            case OXEYE_DAISY -> Blocks.f_50120_.m_49966_();
            case CACTUS -> Blocks.f_50128_.m_49966_();
        };
        if (state == null) {
            Block tall = plant == Plant.TALL_GRASS
                ? Blocks.f_50359_ : Blocks.f_50360_;
            BlockState lower = tall.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER);
            // Both halves are written only when the block above is air and the lower half can
            // survive. Otherwise the column falls back to short grass.
            if (level.m_8055_(pos.m_7494_()).m_60795_() && lower.m_60710_(level, pos)) {
                level.m_7731_(pos, lower, WRITE_FLAGS);
                level.m_7731_(pos.m_7494_(), tall.m_49966_()
                    .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), WRITE_FLAGS);
                return true;
            }
            state = Blocks.f_50034_.m_49966_();
        }
        // The state must pass the survival check. The result is whether the level reports the
        // write as done.
        if (!state.m_60710_(level, pos)) {
            return false;
        }
        return level.m_7731_(pos, state, WRITE_FLAGS);
    }

    /**
     * Air, moss carpet, leaf litter, snow up to two layers and other
     * replaceable blocks without fluid.
     */
    private static boolean overgrowable(BlockState state) {
        // Air, moss carpet and leaf litter count as overgrowth.
        if (state.m_60795_() || state.m_60713_(Blocks.f_152543_) || state.m_60713_(Blocks.f_50348_)) {
            return true;
        }
        if (state.m_60713_(Blocks.f_50125_)) {
            // Snow counts only up to two layers.
            return state.m_61143_(BlockStateProperties.f_61417_) <= 2;
        }
        // Other blocks count when replaceable and holding no fluid.
        return state.m_247087_() && state.m_60819_().m_76178_();
    }

    /**
     * Fixed 64-bit mix of a seed and three values. Each step multiplies and xors, so every input
     * reaches every bit, and the final xor-shift folds high bits into low ones.
     */
    private static long mix(long seed, long a, long b, long c) {
        long value = 0x9e3779b97f4a7c15L ^ seed ^ a * -4658895280553007687L;
        value = value * -7723592293110705685L ^ b * -4658895280553007687L;
        value = value * -7723592293110705685L ^ c * -4658895280553007687L;
        value = value * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Derives a value for each (domain, a, b) from a base. Callers use a separate domain for each
     * purpose, so positions, rolls and column bits do not move together. Three shift-multiply
     * rounds spread the inputs.
     */
    private static long hash(long base, int domain, int a, int b) {
        long value = base;
        value ^= (long) domain * -7046029254386353131L;
        value ^= (long) a * -4417276706812531889L;
        value ^= (long) b * 1609587929392839161L;
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        return value;
    }

    /**
     * The top 53 bits scaled by 2^-53 give a double in [0, 1).
     */
    private static double unit(long bits) {
        return (bits >>> 11) * 0x1.0p-53;
    }

    /**
     * Resolves a block id that may come from an optional mod; null when the
     * id is invalid or not registered.
     */
    static BlockState optionalBlock(String idText) {
        // Returns null for malformed text or an id missing from the block registry, and otherwise
        // the block's default state.
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id)) {
            return null;
        }
        return BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
    }
}
