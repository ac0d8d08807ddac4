/*
 * Plans deterministic decoration writes for one v4 city template and returns them as a list
 * instead of writing them. plan decodes each part's palette and block list into a local Grid,
 * records occupied cells, doors and roof openings, and flood-fills the air reachable from the
 * grid's sides and top to tell outdoor air from enclosed air. It then runs passes in a fixed
 * order: fence tops for the trader, the mailbox, roof gardens, then the role's vine, ground cover,
 * cobweb or snow passes. Every pass hands candidate cells to one shared Placer, which enforces the
 * global cap, first-come claims, door clearance and the caller's blocked world points, then
 * transforms cells to world space and rotates states, so earlier passes win contested cells. All
 * randomness comes from mix and hash over the building id, frame origin, role and cell
 * coordinates, so the same inputs always give the same additions.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.compat.DecorStandIns;

import de.calsator.world.port211.Port211;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Deterministic biome dressing for a v4 template: vines, ground cover,
 * cobwebs, snow and roof gardens, plus fence tops on the trader and a
 * mailbox in front of anchored buildings.  Every choice is derived from a
 * content hash rather than a live random source.
 */
public final class DtcV4TemplateWeathering {

    /**
     * Hard cap on entries in one plan's result; the Placer drops every write once the list holds
     * this many, so passes that run later lose out first on busy buildings.
     */
    static final int MAX_ADDITIONS = 900;
    /**
     * Budget for roofGarden alone, counted from the list size when that pass starts; it is checked
     * before each roof column, and a column can add both a crust and a plant.
     */
    static final int MAX_ROOF_ADDITIONS = 320;
    /**
     * Height in blocks of the band above the road level that vines and cobwebs scan: levels dropY
     * + 1 through dropY + 8.
     */
    private static final int WALL_BAND_BLOCKS = 8;
    /**
     * A roof column grows greenery only when its topmost solid cell is at least this many blocks
     * above the road level.
     */
    private static final int MIN_ROOF_HEIGHT = 3;
    /**
     * Roof columns this close to the grid's x or z edge are skipped, which also keeps flatAround's
     * 3x3 window inside the grid.
     */
    private static final int ROOF_MARGIN = 1;
    /**
     * Compared against buildingId().toString(): this building alone gets fence tops, and it skips
     * the roof garden and the ground cover of three roles.
     */
    static final String TRADER_BUILDING_ID = "b7_cities:haendler1";
    /**
     * Default block ids for the trader's fence pass; netting is matched through
     * DecorStandIns.tableId, while the top is resolved from the block registry.
     */
    static final String FENCE_NETTING_ID = "doomsday_decoration:ironnetting";
    static final String FENCE_TOP_ID = "doomsday_decoration:wiremesh_2";

    // Overridable decor hooks; a null state skips the pass.
    static volatile String fenceNettingId = FENCE_NETTING_ID;
    /**
     * Resolved through get() on each trader plan, so the lookup happens at plan time; a supplier
     * returning null makes fenceTops do nothing.
     */
    static volatile java.util.function.Supplier<BlockState> fenceTop = () -> registryState(FENCE_TOP_ID);

    /**
     * Resolves an id to its block's default state, returning null when the id does not parse, no
     * block is found, or the filter rejects the state; fenceTop depends on this null to skip its
     * pass.
     */
    private static BlockState registryState(String id) {
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        return loc == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.f_256975_
                .m_6612_(loc).map(Block::m_49966_).filter(b -> !b.m_60795_()).orElse(null);
    }

    /**
     * Replaceable like fenceTop; the default supplier looks the id up each time it is called, and
     * a null result makes plan skip the mailbox.
     */
    static final String MAILBOX_BLOCK_ID = "doomsday_decoration:mailbox_1";
    static volatile java.util.function.Supplier<BlockState> mailboxBlock =
            DtcV4TemplateWeathering::doomsdayMailbox;
    /**
     * Half-width, in columns, of the square kept bare around each roof opening: 2 gives a 5x5
     * patch, wider than the 3x3 kept around doors.
     */
    private static final int ROOF_ACCESS_MARGIN = 2;

    private DtcV4TemplateWeathering() {
    }

    /** One planned block write; {@code replaces} is the template state it overwrites, if any. */
    public record Addition(BlockPos position, BlockState state, BlockState replaces) {
        /**
         * position and state are required; replaces may be null and is null for writes that do not
         * overwrite a template block.
         */
        public Addition {
            Objects.requireNonNull(position, "weathering position");
            Objects.requireNonNull(state, "weathering state");
        }

        /** An addition that replaces nothing. */
        public Addition(BlockPos position, BlockState state) {
            this(position, state, null);
        }
    }

    /**
     * Plans biome-specific greenery and surface growth.
     *
     * @param building routed template and its frame
     * @param decodedParts decoded template parts
     * @param role runtime biome role for the building
     * @param blockedPoints world points whose surroundings stay untouched
     * @param blocks block lookup for the palettes
     * @return bounded block additions
     */
    static List<Addition> plan(
            DtcV4CatalogTemplatePlan.BuildingSlice building,
            List<DecodedPart> decodedParts,
            DtcBiomeRole role,
            Set<DtcV4CatalogTemplatePlan.WorldPoint> blockedPoints,
            HolderGetter<Block> blocks) {
        // Steps run in a fixed order: bounds, decoding into local cells, the outdoor flood fill,
        // door and blocked-point clearances, then the decoration passes. A null decodedParts fails
        // on the isEmpty call below rather than with a named message.
        Objects.requireNonNull(building, "building plan");
        Objects.requireNonNull(role, "biome role");
        Objects.requireNonNull(blocks, "block lookup");
        // An empty part list yields an empty, immutable result before any bounds work.
        if (decodedParts.isEmpty()) {
            return List.of();
        }

        // Union of all part bounds in template-local coordinates; block positions are later offset
        // by each part's own minimum corner.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (DecodedPart decoded : decodedParts) {
            CityBuildingMetadataAdapter.LocalBounds bounds = decoded.part().localBounds();
            minX = Math.min(minX, bounds.minimum().x());
            minY = Math.min(minY, bounds.minimum().y());
            minZ = Math.min(minZ, bounds.minimum().z());
            maxX = Math.max(maxX, bounds.maximum().x());
            maxY = Math.max(maxY, bounds.maximum().y());
            maxZ = Math.max(maxZ, bounds.maximum().z());
        }
        // Two extra layers above the highest part give fence tops and roof plants room above the
        // template's top, and give the flood fill true air to seed from there.
        Grid grid = new Grid(minX, minY, minZ, maxX, maxY + 2, maxZ);
        // Templates over four million cells are skipped; the cap also keeps size(), an int cast of
        // volume(), and every cell index within int range for the BitSets.
        if (grid.volume() > 4_000_000L) {
            return List.of();
        }
        // occupied maps a cell index to the decoded state for every block the m_60795_ test does
        // not exclude; doors and roofOpenings hold cell indices picked out by block id substrings.
        Map<Integer, BlockState> occupied = new HashMap<>();
        Set<Integer> doors = new HashSet<>();
        Set<Integer> roofOpenings = new HashSet<>();
        for (DecodedPart decoded : decodedParts) {
            // Each part's palette is decoded once into an array so block entries can refer to
            // states by index; a palette entry that is not a compound makes orElseThrow throw.
            ListTag palette = Port211.getListOrEmpty(decoded.fixed(), "palette");
            BlockState[] states = new BlockState[palette.size()];
            for (int i = 0; i < palette.size(); i++) {
                states[i] = NbtUtils.m_247651_(
                        blocks,
                        Port211.getCompound(palette, i).orElseThrow());
            }

            CityBuildingMetadataAdapter.LocalPosition origin = decoded.part().localBounds().minimum();
            // Every block entry is cast to CompoundTag; a missing pos component counts as 0 and a
            // missing state index as -1, which the check below skips, as it does cells outside the
            // grid.
            for (Tag raw : Port211.getListOrEmpty(decoded.fixed(), "blocks")) {
                CompoundTag blockTag = (CompoundTag) raw;
                ListTag pos = Port211.getListOrEmpty(blockTag, "pos");
                int x = origin.x() + Port211.getInt(pos, 0).orElse(0);
                int y = origin.y() + Port211.getInt(pos, 1).orElse(0);
                int z = origin.z() + Port211.getInt(pos, 2).orElse(0);
                int paletteIndex = Port211.getInt(blockTag, "state").orElse(-1);
                if (paletteIndex < 0 || paletteIndex >= states.length || !grid.contains(x, y, z)) {
                    continue;
                }
                BlockState state = states[paletteIndex];
                if (!state.m_60795_()) {
                    int index = grid.index(x, y, z);
                    occupied.put(index, state);
                    // Classification uses substrings of the registry id: an id containing trapdoor
                    // lands only in roofOpenings, while one containing door but not trapdoor lands
                    // only in doors; a later block at the same cell overwrites the earlier state.
                    String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
                    // Doors only; trapdoors count as roof openings below.
                    if (id.contains("door") && !id.contains("trapdoor")) {
                        doors.add(index);
                    }
                    if (id.contains("trapdoor") || id.contains("ladder")
                            || id.contains("hatch") || id.contains("scaffolding")) {
                        roofOpenings.add(index);
                    }
                }
            }
        }
        if (occupied.isEmpty()) {
            return List.of();
        }

        // solid marks occupied cells only; air and skipped entries stay clear, so the flood fill
        // and every pass treat them as passable.
        BitSet solid = new BitSet(grid.size());
        occupied.keySet().forEach(index -> solid.set(index));

        // Flood the air reachable from the side faces and the top of the grid.
        BitSet outside = new BitSet(grid.size());
        // Breadth-first queue of cell indices; a cell is marked outside before it is queued, so
        // none is queued twice.
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                for (int y = grid.minY; y <= grid.maxY; y++) {
                    // The bottom layer is not seeded, so air under a floor counts as outdoor only
                    // when it connects to a side face or the top; air fully enclosed by solid
                    // cells is never reached and stays indoor.
                    boolean boundary = x == grid.minX || x == grid.maxX || z == grid.minZ
                            || z == grid.maxZ || y == grid.maxY;
                    if (!boundary) {
                        continue;
                    }
                    int index = grid.index(x, y, z);
                    if (!solid.get(index) && !outside.get(index)) {
                        outside.set(index);
                        queue.add(index);
                    }
                }
            }
        }
        // The six face neighbours; diagonal gaps do not connect air, so an opening that touches
        // only at a corner keeps a room enclosed.
        int[] stepX = {1, -1, 0, 0, 0, 0};
        int[] stepY = {0, 0, 1, -1, 0, 0};
        int[] stepZ = {0, 0, 0, 0, 1, -1};
        while (!queue.isEmpty()) {
            int current = queue.poll();
            int x = grid.x(current);
            int y = grid.y(current);
            int z = grid.z(current);
            for (int step = 0; step < 6; step++) {
                int nx = x + stepX[step];
                int ny = y + stepY[step];
                int nz = z + stepZ[step];
                if (grid.contains(nx, ny, nz)) {
                    int next = grid.index(nx, ny, nz);
                    if (!solid.get(next) && !outside.get(next)) {
                        outside.set(next);
                        queue.add(next);
                    }
                }
            }
        }

        // Cells around each door stay clear.
        Set<Integer> doorAccessCells = new HashSet<>();
        // Each door claims a 3x3 block of columns from one level below to two above it, 36 cells
        // clipped to the grid; the Placer refuses all of them and mailboxCell checks them as well.
        for (int door : doors) {
            int dx = grid.x(door);
            int dy = grid.y(door);
            int dz = grid.z(door);
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 2; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (grid.contains(dx + ox, dy + oy, dz + oz)) {
                            doorAccessCells.add(grid.index(dx + ox, dy + oy, dz + oz));
                        }
                    }
                }
            }
        }

        // The same 3-wide, 4-tall box around each caller point, but in world coordinates and keyed
        // by the packed long from BlockPos, so it is matched after the Placer transforms a cell;
        // points need not lie in the grid.
        Set<Long> blockedTranslated = new HashSet<>();
        for (DtcV4CatalogTemplatePlan.WorldPoint point : blockedPoints) {
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 2; y++) {
                    for (int z = -1; z <= 1; z++) {
                        blockedTranslated.add(BlockPos.m_121882_(
                                point.x() + x, point.y() + y, point.z() + z));
                    }
                }
            }
        }
        // Road surface expressed as a template-local y; the passes measure from here, with dropY +
        // 1 as the first level above the road. Example: road at world y 64 and local zero at world
        // y 62 give dropY 2.
        int dropY = building.worldRoadSurfaceY() - building.frame().localZeroWorldY();
        // Per-building seed: the same id, origin and role give the same salt, so replanning yields
        // identical additions; each pass XORs in its own constant so passes do not share rolls.
        long contentSalt = mix(building.buildingId().toString().hashCode(),
                building.frame().originX(),
                building.frame().originZ(),
                role.ordinal());
        // Template states are kept unrotated in the grid; the Placer turns each placed and
        // replaced state by this rotation so facing-dependent blocks such as vines match the
        // frame's orientation.
        Rotation rotation = switch (building.frame().rotation()) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
        List<Addition> additions = new ArrayList<>();
        Set<Integer> claimed = new HashSet<>();
        // The single gate for every write. Checks run in order: global cap, cell already claimed,
        // door clearance, then the blocked world box; a rejected write returns silently, so passes
        // cannot tell whether a write landed.
        Placer placer = (index, placed, original) -> {
            if (additions.size() >= MAX_ADDITIONS || claimed.contains(index)
                    || doorAccessCells.contains(index)) {
                return;
            }
            int x = grid.x(index);
            int y = grid.y(index);
            int z = grid.z(index);
            // The local cell is mapped into world space once; the same world point feeds both the
            // blocked check and the Addition.
            DtcV4CatalogTemplatePlan.WorldPoint world = building.frame().transformWorldPoint(
                    new CityBuildingMetadataAdapter.LocalPosition(x, y, z));
            long worldPos = BlockPos.m_121882_(world.x(), world.y(), world.z());
            if (blockedTranslated.contains(worldPos)) {
                return;
            }
            // Claiming makes the first accepted pass own the cell and later passes aiming at it
            // are ignored, which turns the order of passes below into a priority order.
            claimed.add(index);
            additions.add(new Addition(
                    new BlockPos(world.x(), world.y(), world.z()),
                    placed.m_60717_(rotation),
                    original == null ? null : original.m_60717_(rotation)));
        };

        // Fence tops run first so no later pass can take the cells above the netting.
        if (TRADER_BUILDING_ID.equals(building.buildingId().toString())) {
            fenceTops(grid, solid, occupied, fenceTop.get(), placer);
        }

        // The mailbox pass runs for every building with a mailbox anchor.
        building.mailboxAnchor().ifPresent(anchor -> {
            // Fetched per building so a replaced supplier takes effect on the next plan.
            BlockState mailbox = mailboxBlock.get();
            if (mailbox == null) {
                return;
            }
            // The anchor's facing is converted by enum constant name, so its constant names must
            // match Direction's.
            Direction facing = Direction.valueOf(anchor.facing().name());
            // The low salt bit picks which side mailboxCell tries first, so the chosen side varies
            // between buildings yet stays fixed for one building.
            int[] cell = mailboxCell(grid, solid, outside, occupied, doorAccessCells, dropY,
                    anchor.position().x(), anchor.position().z(), facing, (contentSalt & 1) == 0);
            if (cell != null) {
                placer.place(grid.index(cell[0], cell[1], cell[2]), withFacing(mailbox, facing));
            }
        });

        // The roof garden runs before the role passes so its crust and plants win roof cells; the
        // snow pass can still reach roof columns the garden left bare.
        if (!TRADER_BUILDING_ID.equals(building.buildingId().toString())) {
            roofGarden(grid, solid, occupied, roofOpenings, doors, dropY,
                    contentSalt ^ 0x6a09e667f3bcc909L, role, placer, additions);
        }
        // Each role calls its passes with its own salt constants and probabilities; PINE_FOREST
        // ground cover also runs for the trader and is limited to cells next to walls.
        switch (role) {
            case PINE_FOREST -> {
                vines(grid, solid, outside, occupied, dropY, contentSalt, placer);
                groundCover(grid, solid, outside, occupied, dropY, contentSalt ^ 0x5deece66dL,
                        Blocks.f_152543_.m_49966_(), 0.16, true, placer);
            }
            case BURNT_FOREST -> {
                if (!TRADER_BUILDING_ID.equals(building.buildingId().toString())) {
                    groundCover(grid, solid, outside, occupied, dropY, contentSalt ^ 0x9e3779b9L,
                            Blocks.f_50036_.m_49966_(), 0.045, false, placer);
                }
                cobwebs(grid, solid, outside, dropY, contentSalt ^ 0x7f4a7c15L, 0.045, placer);
            }
            case DESERT -> {
                if (!TRADER_BUILDING_ID.equals(building.buildingId().toString())) {
                    groundCover(grid, solid, outside, occupied, dropY, contentSalt ^ 0x9e3779b9L,
                            Blocks.f_50036_.m_49966_(), 0.06, false, placer);
                }
            }
            case SNOW -> snow(grid, solid, outside, dropY, contentSalt ^ 0x2545f491L, placer);
            case RADIOACTIVE_WASTELAND -> {
                if (!TRADER_BUILDING_ID.equals(building.buildingId().toString())) {
                    groundCover(grid, solid, outside, occupied, dropY, contentSalt ^ 0x9e3779b9L,
                            Blocks.f_50036_.m_49966_(), 0.05, false, placer);
                }
                cobwebs(grid, solid, outside, dropY, contentSalt ^ 0x7f4a7c15L, 0.06, placer);
            }
        }
        // The returned list cannot be modified; its order is the order in which writes were
        // accepted.
        return Collections.unmodifiableList(additions);
    }

    /** A template part with its data-fixed structure tag. */
    record DecodedPart(
            DtcV4CatalogTemplatePlan.PartSlice part,
            CompoundTag fixed) {
        /**
         * Both components are required; plan reads the part's local bounds and the tag's palette
         * and blocks lists.
         */
        DecodedPart {
            Objects.requireNonNull(part, "structure part");
            Objects.requireNonNull(fixed, "data-fixed template tag");
        }
    }

    /**
     * Puts a top block one cell above every netting block whose upper
     * neighbour is free.
     */
    private static void fenceTops(
            Grid grid,
            BitSet solid,
            Map<Integer, BlockState> occupied,
            BlockState top,
            Placer placer) {
        // A null top, from an unregistered id or a replaced supplier, skips the pass.
        if (top == null) {
            return;
        }
        for (Map.Entry<Integer, BlockState> entry : occupied.entrySet()) {
            BlockState state = entry.getValue();
            // Netting is recognised through DecorStandIns.tableId rather than the block's registry
            // id, compared against the current fenceNettingId hook.
            if (!fenceNettingId.equals(DecorStandIns.tableId(state))) {
                continue;
            }
            int index = entry.getKey();
            int x = grid.x(index);
            int y = grid.y(index);
            int z = grid.z(index);
            // Netting on the grid's top layer has no cell above and is skipped; the two padding
            // layers above the template keep this to parts that reach the grid top.
            if (!grid.contains(x, y + 1, z)) {
                continue;
            }
            int above = grid.index(x, y + 1, z);
            // Only a cell the template leaves empty gets a top.
            if (solid.get(above)) {
                continue;
            }
            BlockState placed = top;
            // Carry the netting's facing over to the top when both have one.
            Property fTop = state.m_60734_().m_49965_().m_61081_("facing");
            // Facing is copied only when the netting's block declares a facing property the state
            // holds and the top declares one too; otherwise the top keeps its default facing.
            if (fTop != null && state.m_61138_(fTop)
                    && top.m_60734_().m_49965_().m_61081_("facing") != null) {
                placed = copyFacing(state, top);
            }
            placer.place(above, placed);
        }
    }

    /** Copies the facing value by name from one state onto another. */
    private static BlockState copyFacing(BlockState from, BlockState to) {
        Property fFrom = from.m_60734_().m_49965_().m_61081_("facing");
        Property fTo = to.m_60734_().m_49965_().m_61081_("facing");
        if (fFrom == null || fTo == null) {
            return to;
        }
        // The value travels by its string name, so a facing the top block cannot represent leaves
        // the top unchanged instead of failing.
        Optional<?> candidate = fTo.m_6215_(fFrom.m_6940_(from.m_61143_(fFrom)));
        return candidate.isPresent()
                ? (BlockState) to.m_61124_(fTo, (Comparable) candidate.get())
                : to;
    }

    /** Resolves the mailbox block, or null when it is not registered. */
    private static BlockState doomsdayMailbox() {
        // Same lookup and null rules as registryState, applied to MAILBOX_BLOCK_ID.
        ResourceLocation loc = ResourceLocation.m_135820_(MAILBOX_BLOCK_ID);
        return loc == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.f_256975_
                .m_6612_(loc).map(Block::m_49966_).filter(b -> !b.m_60795_()).orElse(null);
    }

    /** Sets the facing, when the block has one, and clears waterlogged. */
    private static BlockState withFacing(BlockState state, Direction facing) {
        // Facing is set by the direction's m_7912_ name through withValue, so a name the property
        // cannot parse leaves the state as it was.
        Property f = state.m_60734_().m_49965_().m_61081_("facing");
        if (f != null) {
            state = withValue(state, f, facing.m_7912_());
        }
        // The waterlogged flag is forced to false when the block has one.
        Property w = state.m_60734_().m_49965_().m_61081_("waterlogged");
        return w != null ? withValue(state, w, "false") : state;
    }

    /**
     * Parses the text with the property; an unparsable value returns the state untouched.
     */
    private static <T extends Comparable<T>> BlockState withValue(
            BlockState state, Property<T> property, String value) {
        return property.m_6215_(value).map(v -> state.m_61124_(property, v)).orElse(state);
    }

    /**
     * Finds an outdoor air cell one above the road level for the mailbox:
     * starting at the farthest in-grid step along {@code facing} and moving
     * back up to four steps, it tries offsets of two or three cells to either
     * side.  The cell and the one above must be free and the cell below must
     * have a full top face.  Returns {@code null} when nothing fits.
     */
    static int[] mailboxCell(Grid grid, BitSet solid, BitSet outside,
            Map<Integer, BlockState> occupied, Set<Integer> doorAccessCells,
            int dropY, int anchorX, int anchorZ, Direction facing, boolean offsetPositive) {
        // The mailbox stands one level above the road surface.
        int y = dropY + 1;
        int fx = facing.m_122429_();
        int fz = facing.m_122431_();
        // Lateral offsets follow the sideways direction's x and z steps, facing's steps give the
        // distance from the anchor.
        Direction sideways = facing.m_122427_();
        int sx = sideways.m_122429_();
        int sz = sideways.m_122431_();
        // Farthest step along the ray that is still inside the grid.
        int frontier = 0;
        // Walks up to 96 steps from the anchor along facing and keeps the last in-grid step,
        // stopping at the first step outside the grid. Example: an anchor with 3 in-grid cells
        // ahead along facing gives frontier 3.
        for (int t = 1; t <= 96; t++) {
            if (!grid.contains(anchorX + fx * t, y, anchorZ + fz * t)) {
                break;
            }
            frontier = t;
        }
        // Tries the frontier and up to four steps back toward the anchor; frontier 10 tries t =
        // 10, 9, 8, 7, 6, while frontier 3 tries only 3 and 2, and frontier 0 or 1 finds nothing.
        for (int back = 0; back <= 4; back++) {
            int t = frontier - back;
            if (t < 2) { // keep at least two steps away from the anchor
                break;
            }
            // The side order depends on offsetPositive, +2, -2, +3, -3 or its mirror, so the
            // nearer offset on the preferred side comes first and the first fitting cell wins.
            for (int side : offsetPositive ? new int[]{2, -2, 3, -3} : new int[]{-2, 2, -3, 3}) {
                int cx = anchorX + fx * t + sx * side;
                int cz = anchorZ + fz * t + sz * side;
                // Both the level below and the level above must lie in the grid before their cells
                // are indexed.
                if (!grid.contains(cx, y - 1, cz) || !grid.contains(cx, y + 1, cz)) {
                    continue;
                }
                int cell = grid.index(cx, y, cz);
                // The cell must be non-solid air the flood fill reached, outside door clearance,
                // with a non-solid cell above.
                if (solid.get(cell) || !outside.get(cell) || doorAccessCells.contains(cell)
                        || solid.get(grid.index(cx, y + 1, cz))) {
                    continue;
                }
                // The support must be a decoded template block passing the full top face test; a
                // free cell over empty space is rejected.
                BlockState below = occupied.get(grid.index(cx, y - 1, cz));
                if (below != null && below.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)) {
                    return new int[]{cx, y, cz};
                }
            }
        }
        return null;
    }

    /**
     * Per-role roof palette: noise at or above threshold lays crust, taking altCrust when a cell
     * roll falls below altCrustShare, and may top it with a plant from the cumulative plants
     * table; noise just under threshold can lay fringe instead.
     */
    private record RoofFlora(
            BlockState crust,
            BlockState altCrust,
            /** Chance that [altCrust] is used instead of [crust]. */
            double altCrustShare,
            double threshold,
            BlockState fringe,
            double fringeChance,
            List<Map.Entry<Double, BlockState>> plants) {}

    private static RoofFlora roofFlora(DtcBiomeRole role) {
        // An air fringe is read by roofGarden as no fringe, as in DESERT.
        BlockState air = Blocks.f_50016_.m_49966_(); // sentinel: place nothing
        return switch (role) {
            case PINE_FOREST -> new RoofFlora(
                    Blocks.f_152544_.m_49966_(),
                    Blocks.f_152549_.m_49966_(),
                    0.30,
                    0.46,
                    Blocks.f_152543_.m_49966_(),
                    0.5,
                    plants(0.40, Blocks.f_50034_.m_49966_(),
                            0.14, Blocks.f_50035_.m_49966_(),
                            0.10, Blocks.f_152543_.m_49966_(),
                            0.06, Blocks.f_50035_.m_49966_(),
                            0.05, Blocks.f_50348_.m_49966_(),
                            0.01, Blocks.f_50072_.m_49966_()));
            case BURNT_FOREST -> new RoofFlora(
                    Blocks.f_50546_.m_49966_(),
                    Blocks.f_152549_.m_49966_(),
                    0.20,
                    0.54,
                    Blocks.f_50348_.m_49966_(),
                    0.35,
                    plants(0.25, Blocks.f_50036_.m_49966_(),
                            0.12, Blocks.f_50036_.m_49966_(),
                            0.08, Blocks.f_50348_.m_49966_(),
                            0.02, Blocks.f_50072_.m_49966_()));
            case DESERT -> new RoofFlora(
                    Blocks.f_49992_.m_49966_(),
                    Blocks.f_49992_.m_49966_(),
                    0.0,
                    0.54,
                    air,
                    0.0,
                    plants(0.20, Blocks.f_50036_.m_49966_(),
                            0.10, Blocks.f_50036_.m_49966_()));
            case SNOW -> new RoofFlora(
                    Blocks.f_152544_.m_49966_(),
                    Blocks.f_50546_.m_49966_(),
                    0.30,
                    0.52,
                    Blocks.f_152543_.m_49966_(),
                    0.30,
                    plants(0.65, Blocks.f_50125_.m_49966_(),
                            0.10, Blocks.f_50035_.m_49966_(),
                            0.04, Blocks.f_50034_.m_49966_()));
            case RADIOACTIVE_WASTELAND -> new RoofFlora(
                    Blocks.f_50546_.m_49966_(),
                    Blocks.f_49994_.m_49966_(),
                    0.35,
                    0.54,
                    Blocks.f_50348_.m_49966_(),
                    0.25,
                    plants(0.20, Blocks.f_50036_.m_49966_(),
                            0.10, Blocks.f_50036_.m_49966_(),
                            0.03, Blocks.f_50072_.m_49966_(),
                            0.02, Blocks.f_50073_.m_49966_()));
        };
    }

    /** Crust to use when it takes the place of the supporting slab itself. */
    static BlockState supportedCrust(BlockState support) {
        // Maps three specific blocks to other states and returns any other state as given;
        // roofGarden passes the chosen crust through here when the crust takes a bottom slab's
        // place.
        if (support.m_60713_(Blocks.f_49992_)) {
            return Blocks.f_50062_.m_49966_();
        }
        if (support.m_60713_(Blocks.f_49993_)) {
            return Blocks.f_50394_.m_49966_();
        }
        if (support.m_60713_(Blocks.f_49994_)) {
            return Blocks.f_50546_.m_49966_();
        }
        return support;
    }

    /** Builds a cumulative table from weight/state pairs. */
    private static List<Map.Entry<Double, BlockState>> plants(Object... pairs) {
        // Arguments alternate weight and state; each entry's key is the running total. Example:
        // weights 0.25, 0.12, 0.08, 0.02 give keys 0.25, 0.37, 0.45, 0.47, so a roll of 0.40 picks
        // the third state and any roll at or above 0.47 picks none.
        List<Map.Entry<Double, BlockState>> table = new ArrayList<>();
        double cumulative = 0;
        for (int i = 0; i < pairs.length; i += 2) {
            cumulative += (Double) pairs[i];
            table.add(Map.entry(cumulative, (BlockState) pairs[i + 1]));
        }
        // Totals above 1 throw when roofFlora builds the table; whatever share is left below 1 is
        // the share of crust cells without a plant.
        if (cumulative > 1.0) {
            throw new IllegalStateException("roof plant weights exceed 1");
        }
        return Collections.unmodifiableList(table);
    }

    /**
     * Grows crust, plants and fringe in noise patches on flat and slab roofs
     * at least {@link #MIN_ROOF_HEIGHT} above the road level, only where the
     * surrounding 3x3 roof is level and away from doors and roof openings.
     */
    private static void roofGarden(
            Grid grid,
            BitSet solid,
            Map<Integer, BlockState> occupied,
            Set<Integer> roofOpenings,
            Set<Integer> doors,
            int dropY,
            long salt,
            DtcBiomeRole role,
            Placer placer,
            List<Addition> additions) {
        // width and height here are the grid's x and z extents; both arrays are indexed [x -
        // minX][z - minZ].
        int width = grid.width();
        int height = grid.depth();

        // Per column: the topmost solid cell and its growth level in half blocks.
        int[][] roofTop = new int[width][height];
        int[][] roofSupport = new int[width][height];
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                int top = Integer.MIN_VALUE;
                // Start below the two air layers added above the template.
                for (int y = grid.maxY - 2; y >= grid.minY; y--) {
                    if (solid.get(grid.index(x, y, z))) {
                        top = y;
                        break;
                    }
                }
                int growTop = Integer.MIN_VALUE;
                // Growth level in half blocks: a flat roof or top slab at y 10 gives 22, while a
                // bottom slab at y 10 gives 21. Columns too low or topped by another block keep
                // MIN_VALUE and never grow.
                if (top != Integer.MIN_VALUE && top >= dropY + MIN_ROOF_HEIGHT) {
                    BlockState roofCell = occupied.get(grid.index(x, top, z));
                    if (isFlatRoof(roofCell) || isTopSlabRoof(roofCell)) {
                        // Grow on top of the block.
                        growTop = 2 * (top + 1);
                    } else if (isBottomSlabRoof(roofCell)) {
                        // Grow in place of the bottom slab's empty upper half.
                        growTop = 2 * top + 1;
                    }
                }
                roofTop[x - grid.minX][z - grid.minZ] = growTop;
                // roofSupport keeps the raw top y even for columns that cannot grow; only growable
                // columns read it.
                roofSupport[x - grid.minX][z - grid.minZ] = top;
            }
        }

        // Columns around roof openings and doors stay bare.
        Set<Long> doorColumns = new HashSet<>();
        // Roof openings bare a 5x5 patch of columns and doors a 3x3 patch at every height, so a
        // door at street level also keeps the roof above it bare.
        for (int door : roofOpenings) {
            int dx = grid.x(door);
            int dz = grid.z(door);
            for (int ox = -ROOF_ACCESS_MARGIN; ox <= ROOF_ACCESS_MARGIN; ox++) {
                for (int oz = -ROOF_ACCESS_MARGIN; oz <= ROOF_ACCESS_MARGIN; oz++) {
                    doorColumns.add(columnKey(dx + ox, dz + oz));
                }
            }
        }
        for (int door : doors) {
            int dx = grid.x(door);
            int dz = grid.z(door);
            for (int ox = -1; ox <= 1; ox++) {
                for (int oz = -1; oz <= 1; oz++) {
                    doorColumns.add(columnKey(dx + ox, dz + oz));
                }
            }
        }

        RoofFlora flora = roofFlora(role);
        // The roof budget counts only additions made from here on, since the list may already hold
        // fence tops and the mailbox.
        int startSize = additions.size();

        for (int x = grid.minX + ROOF_MARGIN; x <= grid.maxX - ROOF_MARGIN; x++) {
            for (int z = grid.minZ + ROOF_MARGIN; z <= grid.maxZ - ROOF_MARGIN; z++) {
                if (additions.size() - startSize >= MAX_ROOF_ADDITIONS) {
                    return;
                }
                int top = roofTop[x - grid.minX][z - grid.minZ];
                // Besides eligibility and clearances, the whole 3x3 window must share this exact
                // growth level, so slab edges and roof steps stop a patch.
                if (top == Integer.MIN_VALUE || doorColumns.contains(columnKey(x, z))
                        || !flatAround(roofTop, grid, x, z, top)) {
                    continue;
                }
                int faceY = roofSupport[x - grid.minX][z - grid.minZ];
                // An odd level marks a bottom slab: the crust replaces the slab at faceY and
                // records it as replaced; an even level puts the crust in the air above.
                boolean placeOnFace = (top & 1) == 1;
                // Noise decides patches across columns, while h gives each cell independent rolls
                // for crust choice, plant pick, snow depth and fringe from different bit ranges.
                double noise = patchNoise(salt, x, z);
                long h = hash(salt ^ 0x3c6ef372fe94f82bL, x, z, faceY);
                int placeY = placeOnFace ? faceY : faceY + 1;
                int placeIndex = grid.index(x, placeY, z);
                // Example with the PINE_FOREST threshold 0.46: noise 0.50 lays crust and rolls a
                // plant; noise 0.41 falls in the 0.07 band below and rolls fringe at chance 0.5
                // unless the roof is a bottom slab; noise 0.30 leaves the cell bare.
                if (noise >= flora.threshold()) {
                    BlockState crust = unit(h) < flora.altCrustShare()
                            ? flora.altCrust() : flora.crust();
                    if (placeOnFace) { // the crust replaces the bottom slab
                        placer.place(
                                placeIndex,
                                supportedCrust(crust),
                                occupied.get(grid.index(x, faceY, z)));
                    } else {
                        placer.place(placeIndex, crust);
                    }
                    // The plant roll uses shifted bits XORed with a constant so it does not track
                    // the crust roll; entries are scanned in key order and the first key above the
                    // roll wins.
                    double pick = unit(h >>> 7 ^ 0x9e3779b97f4a7c15L);
                    for (var e : flora.plants()) {
                        if (pick < e.getKey()) {
                            BlockState plant = e.getValue();
                            // Snow gets one or two layers.
                            if (plant.m_60713_(Blocks.f_50125_)) {
                                plant = plant.m_61124_(SnowLayerBlock.f_56581_,
                                        unit(h >>> 21) < 0.25 ? 2 : 1);
                            }
                            // The plant goes one level above the crust and is skipped only when
                            // that level leaves the grid.
                            if (grid.contains(x, placeY + 1, z)) {
                                placer.place(grid.index(x, placeY + 1, z), plant);
                            }
                            break;
                        }
                    }
                } else if (!placeOnFace && noise >= flora.threshold() - 0.07
                        && !flora.fringe().m_60795_()
                        && unit(h >>> 13) < flora.fringeChance()) {
                    placer.place(placeIndex, flora.fringe());
                }
            }
        }
    }


    // True when the whole 3x3 neighbourhood lies in the grid at the same growth level.
    private static boolean flatAround(int[][] roofTop, Grid grid, int x, int z, int top) {
        // Columns past the grid edge fail outright, and an ineligible neighbour holds MIN_VALUE,
        // which never equals a real level.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int cx = x + ox;
                int cz = z + oz;
                if (cx < grid.minX || cx > grid.maxX || cz < grid.minZ || cz > grid.maxZ
                        || roofTop[cx - grid.minX][cz - grid.minZ] != top) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * roofGarden grows on top of roofs matching this, the same as on a flat roof.
     */
    static boolean isTopSlabRoof(BlockState state) {
        return slabOfType(state, SlabType.TOP);
    }

    static boolean isBottomSlabRoof(BlockState state) {
        return slabOfType(state, SlabType.BOTTOM);
    }

    /** Matches a non-glass, non-waterlogged slab of the given type. */
    private static boolean slabOfType(BlockState state, SlabType type) {
        // Null or m_60795_ states never match, and ids containing glass never count as slabs.
        if (state == null || state.m_60795_()) {
            return false;
        }
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        if (!path.contains("slab") || path.contains("glass")) {
            return false;
        }
        EnumProperty<SlabType> vanillaType = BlockStateProperties.f_61397_;
        // The state needs the vanilla slab type property with the requested value, and a
        // waterlogged flag, where present, must be false.
        return state.m_61138_(vanillaType) && state.m_61143_(vanillaType) == type
                && (!state.m_61138_(BlockStateProperties.f_61362_)
                || !state.m_61143_(BlockStateProperties.f_61362_));
    }


    /** Two octaves of value noise; a pure function of salt and position. */
    static double patchNoise(long salt, int x, int z) {
        // Weights 0.72 and 0.28 sum to 1 and each lattice value lies in [0, 1), so the result
        // stays in [0, 1) and is directly comparable with the flora thresholds; the 5-block layer
        // shapes patches and the 2-block layer roughens their edges.
        return 0.72 * lattice(salt, x, z, 5) + 0.28 * lattice(salt ^ 0xbb67ae8584caa73bL, x, z, 2);
    }

    private static double lattice(long salt, int x, int z, int cell) {
        // floorDiv keeps cells aligned for negative coordinates: x = -3 with cell 5 lands in cell
        // -1 at fraction 0.4, just as x = 7 lands in cell 1 at fraction 0.4.
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        double fx = (x - cx * cell) / (double) cell;
        double fz = (z - cz * cell) / (double) cell;
        // Corner values hash the cell coordinates and size, so neighbouring columns in one cell
        // share corners and vary smoothly.
        double a = unit(hash(salt, cx, cz, cell));
        double b = unit(hash(salt, cx + 1, cz, cell));
        double c = unit(hash(salt, cx, cz + 1, cell));
        double d = unit(hash(salt, cx + 1, cz + 1, cell));
        // Bilinear blend: first along x on both z edges, then along z between the two.
        double ab = a + (b - a) * fx;
        double cd = c + (d - c) * fx;
        return ab + (cd - ab) * fz;
    }


    private static long columnKey(int x, int z) {
        // x fills the high 32 bits and z the low 32 as an unsigned value, so negative coordinates
        // still give distinct keys.
        return (long) x << 32 ^ (z & 0xffffffffL);
    }

    // Full-faced blocks and double slabs count as flat roof; glass, leaves,
    // stairs, fences, walls, panes, trapdoors, carpets and snow do not.
    static boolean isFlatRoof(BlockState state) {
        // Null and m_60795_ states are never roof; the excluded names match anywhere in the id.
        if (state == null || state.m_60795_()) {
            return false;
        }
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        if (path.contains("glass") || path.contains("leaves") || path.contains("stairs")
                || path.contains("fence") || path.contains("wall") || path.contains("pane")
                || path.contains("trapdoor") || path.contains("carpet")
                || path.contains("snow")) {
            return false;
        }
        // Slabs count only when double; single slabs are left to the slab-roof checks.
        if (path.contains("slab")) {
            return state.m_61138_(BlockStateProperties.f_61397_)
                    && state.m_61143_(BlockStateProperties.f_61397_) == SlabType.DOUBLE;
        }
        // Anything else must pass the full top face test against an empty block getter, so the
        // answer depends on the state alone, not on neighbours.
        return state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    /**
     * Grows short vine runs on the outdoor faces of solid walls in the band
     * above the road level: a run starts at the first wall contact and stops
     * at the first gap after it or when its budget is used up.
     */
    private static void vines(
            Grid grid,
            BitSet solid,
            BitSet outside,
            Map<Integer, BlockState> occupied,
            int dropY,
            long salt,
            Placer placer) {
        // A fixed side order, whose ordinals feed the roll, keeps the per-side hashes stable.
        Direction[] horizontals = {
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
        };
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                for (Direction side : horizontals) {
                    long h = hash(salt, x, z, side.ordinal());
                    // About 7 percent of column-side pairs start a run.
                    if (unit(h) >= 0.07) {
                        continue;
                    }
                    // h >>> 8 is non-negative, so the budget is 2 to 6 vines; for example (h >>>
                    // 8) % 5 = 3 gives 5.
                    int budget = 2 + (int) ((h >>> 8) % 5L);
                    int laid = 0;
                    boolean attachedToWall = false;
                    // Climbs from the first level above the road through the wall band, stopping
                    // at the grid top or when the budget is spent.
                    for (int y = dropY + 1; y <= dropY + WALL_BAND_BLOCKS
                            && laid < budget && grid.contains(x, y, z); y++) {
                        int index = grid.index(x, y, z);
                        int wx = x + side.m_122429_();
                        int wz = z + side.m_122431_();
                        boolean supported = outside.get(index) && !solid.get(index)
                                && grid.contains(wx, y, wz)
                                && isWall(occupied.get(grid.index(wx, y, wz)));
                        // Before any contact the run keeps searching upward; after contact the
                        // first unsupported level ends it, so each run is one unbroken strip.
                        if (!supported) {
                            if (attachedToWall) {
                                break;
                            }
                            continue;
                        }
                        attachedToWall = true;
                        // The vine's face toward the wall side is set true; a write the Placer
                        // refuses still counts against the budget.
                        placer.place(index, Blocks.f_50191_.m_49966_()
                                .m_61124_(VineBlock.m_57883_(side), Boolean.TRUE));
                        laid++;
                    }
                }
            }
        }
    }

    /**
     * Checks the first outdoor cell on ground in each column near the road
     * level and places the cover there by chance.
     */
    private static void groundCover(
            Grid grid,
            BitSet solid,
            BitSet outside,
            Map<Integer, BlockState> occupied,
            int dropY,
            long salt,
            BlockState state,
            double probability,
            boolean wallContactOnly,
            Placer placer) {
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                // Scans the three levels just above the road and uses only the first cell that
                // qualifies.
                for (int y = dropY + 1; y <= dropY + 3; y++) {
                    if (!grid.contains(x, y, z) || !grid.contains(x, y - 1, z)) {
                        continue;
                    }
                    int index = grid.index(x, y, z);
                    // A qualifying cell is outdoor air over a ground block and, when
                    // wallContactOnly is set, beside a wall at the same level.
                    if (solid.get(index) || !outside.get(index)
                            || !isGround(occupied.get(grid.index(x, y - 1, z)))
                            || wallContactOnly && !touchesWall(grid, occupied, x, y, z)) {
                        continue;
                    }
                    // Example: with probability 0.06, a cell whose hash maps to 0.05 gets the
                    // cover and one at 0.07 does not.
                    if (unit(hash(salt, x, z, y)) < probability) {
                        placer.place(index, state);
                    }
                    // Breaking after the roll means a failed roll never moves the cover higher in
                    // the column.
                    break;
                }
            }
        }
    }

    /**
     * From the top down, considers only the first outdoor air cell resting
     * on a solid cell in each column and snows it by chance.
     */
    private static void snow(
            Grid grid, BitSet solid, BitSet outside, int dropY, long salt, Placer placer) {
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                // Scans down from the grid top to dropY + 1, so snow can rest on the road-level
                // surface but not below it.
                for (int y = grid.maxY; y > dropY; y--) {
                    if (!grid.contains(x, y - 1, z)) {
                        continue;
                    }
                    int index = grid.index(x, y, z);
                    int support = grid.index(x, y - 1, z);
                    // Solid cells and enclosed air are passed over; the first outdoor air cell
                    // with a solid cell below decides the column.
                    if (solid.get(index) || !outside.get(index) || !solid.get(support)) {
                        continue;
                    }
                    long h = hash(salt, x, z, y);
                    if (unit(h) < 0.60) {
                        // Layers reuse the same hash shifted by 16 bits: about a quarter of snowed
                        // cells get 2 layers.
                        int layers = unit(h >>> 16) < 0.25 ? 2 : 1;
                        placer.place(index, Blocks.f_50125_.m_49966_()
                                .m_61124_(SnowLayerBlock.f_56581_, layers));
                    }
                    break; // one top-touching roof face per column
                }
            }
        }
    }

    /**
     * Places old spider webbing in outdoor air cells. At least two solid
     * neighbours keep them to corners rather than covering ordinary open wall
     * runs.
     */
    private static void cobwebs(
            Grid grid,
            BitSet solid,
            BitSet outside,
            int dropY,
            long salt,
            double probability,
            Placer placer) {
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                // Every level of the wall band is scanned without breaking, so one column can hold
                // several webs.
                for (int y = dropY + 1; y <= dropY + WALL_BAND_BLOCKS; y++) {
                    if (!grid.contains(x, y, z)) {
                        continue;
                    }
                    int index = grid.index(x, y, z);
                    if (solid.get(index) || !outside.get(index)) {
                        continue;
                    }
                    // Counts solid cells above and on the four horizontal sides; the cell below is
                    // ignored, so a floor alone adds nothing. Example: a cell under an overhang
                    // beside one wall counts 2 and may get a web.
                    int neighbours = 0;
                    if (grid.contains(x, y + 1, z) && solid.get(grid.index(x, y + 1, z))) {
                        neighbours++;
                    }
                    if (grid.contains(x + 1, y, z) && solid.get(grid.index(x + 1, y, z))) {
                        neighbours++;
                    }
                    if (grid.contains(x - 1, y, z) && solid.get(grid.index(x - 1, y, z))) {
                        neighbours++;
                    }
                    if (grid.contains(x, y, z + 1) && solid.get(grid.index(x, y, z + 1))) {
                        neighbours++;
                    }
                    if (grid.contains(x, y, z - 1) && solid.get(grid.index(x, y, z - 1))) {
                        neighbours++;
                    }
                    if (neighbours >= 2 && unit(hash(salt, x, z, y)) < probability) {
                        placer.place(index, Blocks.f_50033_.m_49966_());
                    }
                }
            }
        }
    }

    /**
     * Looks at the four horizontal neighbours at the same level; neighbours outside the grid never
     * count.
     */
    private static boolean touchesWall(
            Grid grid, Map<Integer, BlockState> occupied, int x, int y, int z) {
        for (Direction side : new Direction[] {
                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
        }) {
            int wx = x + side.m_122429_();
            int wz = z + side.m_122431_();
            if (grid.contains(wx, y, wz) && isWall(occupied.get(grid.index(wx, y, wz)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vines and wall-contact ground cover need this: blocks passing the full top face test,
     * excluding ids that contain door, fence, wall, slab, stairs, glass or leaves.
     */
    static boolean isWall(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        if (path.contains("glass") || path.contains("leaves") || path.contains("door")
                || path.contains("fence") || path.contains("wall") || path.contains("slab")
                || path.contains("stairs")) {
            return false;
        }
        return state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    /**
     * Exact id matches plus any id ending in terracotta or sidewalk; other blocks never carry
     * ground cover.
     */
    static boolean isGround(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        return path.equals("grass_block") || path.equals("dirt") || path.equals("coarse_dirt")
                || path.equals("podzol") || path.equals("sand") || path.equals("red_sand")
                || path.endsWith("terracotta") || path.equals("mud") || path.equals("rooted_dirt")
                || path.equals("moss_block") || path.equals("gravel") || path.equals("cobblestone")
                || path.equals("stone") || path.equals("mossy_cobblestone")
                || path.endsWith("sidewalk") || path.equals("asphalt");
    }

    /** Local bounding box with a y-major cell index. */
    record Grid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Bounds are inclusive at both ends, so a grid from 0 to 9 is 10 cells wide.
         */
        int width() {
            return maxX - minX + 1;
        }

        int height() {
            return maxY - minY + 1;
        }

        int depth() {
            return maxZ - minZ + 1;
        }

        /**
         * Computed in long so the size check in plan sees the true volume before the int cast in
         * size().
         */
        long volume() {
            return (long) width() * height() * depth();
        }

        int size() {
            return (int) volume();
        }

        boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /**
         * x varies fastest, then z, then y. Example: with min 0,0,0 and max 9,4,7 (width 10, depth
         * 8), cell (3, 2, 5) has index (2 * 8 + 5) * 10 + 3 = 213.
         */
        int index(int x, int y, int z) {
            return ((y - minY) * depth() + (z - minZ)) * width() + (x - minX);
        }

        /**
         * The three decoders invert index for indices it produced: 213 gives x = 213 % 10 = 3, z =
         * 21 % 8 = 5 and y = 213 / 80 = 2.
         */
        int x(int index) {
            return index % width() + minX;
        }

        int z(int index) {
            return index / width() % depth() + minZ;
        }

        int y(int index) {
            return index / (width() * depth()) + minY;
        }
    }

    /**
     * Takes a local cell index; the two-argument form records that nothing is replaced.
     */
    @FunctionalInterface
    private interface Placer {
        void place(int index, BlockState state, BlockState replaces);

        default void place(int index, BlockState state) {
            place(index, state, null);
        }
    }

    /**
     * Folds the seed and three values into one long by XOR, multiply and a final shift-XOR; plan
     * uses it once per building to form contentSalt.
     */
    private static long mix(long seed, long x, long z, long salt) {
        long h = 0x9e3779b97f4a7c15L ^ seed;
        h = (h ^ x * -4658895280553007687L) * -7723592293110705685L;
        h = (h ^ z * -4658895280553007687L) * -7723592293110705685L;
        h = (h ^ salt * -4658895280553007687L) * -7723592293110705685L;
        return h ^ h >>> 31;
    }

    /**
     * Per-cell hash of a seed, two coordinates and a small salt, finished with shift-XOR and
     * multiply rounds so nearby cells give unrelated values; callers pass a level y, a side
     * ordinal or a noise cell size as the salt.
     */
    private static long hash(long seed, int x, int z, int salt) {
        long h = seed ^ x * 0x9e3779b97f4a7c15L ^ z * 0xc2b2ae3d27d4eb4fL
                ^ salt * 1609587929392839161L;
        h = (h ^ h >>> 33) * 0xff51afd7ed558ccdL;
        h = (h ^ h >>> 33) * 0xc4ceb9fe1a85ec53L;
        return h ^ h >>> 33;
    }

    /**
     * Keeps the top 53 bits and scales them by 2^-53, giving a value in [0, 1) that is compared
     * directly against probabilities and thresholds.
     */
    private static double unit(long hash) {
        return (hash >>> 11) * 0x1.0p-53f;
    }
}
