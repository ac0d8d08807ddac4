/*
 * Computes and plans the fenced safezone around the trader building. geometry derives a
 * world-space box from the placement frame: the footprint is widened by MARGIN, the gate is
 * centred on the front side, lamps are spaced along the ring, and the utility blocks go in the
 * back corners. plan turns that geometry into block writes keyed by position, so a later write to
 * a cell replaces an earlier one. Blocks that are not registered are skipped, not treated as
 * errors. The enabled flag is shared static state set by bindWorld and clearWorld. plan itself
 * never reads it.
 */
package com.ixnovik.cities.city.materialization.v4;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The trader's safezone around the capital trader building: a fenced yard with a gate on the
 * building's front, UV floodlights on posts along the fence, a generator and a bunker hatch. The
 * safezone is written only in worlds whose trader-safezone flag is enabled; the flag is bound per
 * world at Overworld load and cleared when the server stops.
 */
public final class DtcV4TraderSafezone {
    /**
     * Matched against the string form of a slice's building id, so the full namespaced id must be
     * equal.
     */
    public static final String TRADER_BUILDING_ID = "b7_cities:haendler1";
    /** Blocks between the building envelope and the fence. */
    static final int MARGIN = 6;
    /** Height of the safezone area above the building's local zero. */
    static final int AREA_HEIGHT = 12;
    /** Lamp posts every this many fence cells. */
    static final int LAMP_SPACING = 8;
    /**
     * The gate opening spans this many ring cells starting at the master cell. Fence and lamps
     * leave all of them out, but only the master cell gets the gate block.
     */
    static final int GATE_WIDTH = 8;

    static final ResourceLocation FENCE = ResourceLocation.fromNamespaceAndPath("minecraft", "iron_bars");
    static final ResourceLocation POST = ResourceLocation.fromNamespaceAndPath("minecraft", "cobblestone_wall");
    static final ResourceLocation LAMP = ResourceLocation.fromNamespaceAndPath("b7_zombies", "uv_wall_floodlight");
    static final ResourceLocation GATE = ResourceLocation.fromNamespaceAndPath("b7_furniture", "trader_gate");
    static final ResourceLocation GENERATOR = ResourceLocation.fromNamespaceAndPath("b7_zombies", "safezone_generator");
    static final ResourceLocation BUNKER_HATCH = ResourceLocation.fromNamespaceAndPath("b7_furniture", "bunker_hatch_classic");
    static final ResourceLocation SUPPLY_CHEST = ResourceLocation.fromNamespaceAndPath("minecraft", "chest");
    static final ResourceKey<LootTable> SUPPLY_LOOT = ResourceKey.m_135785_(Port211.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("b7_cities", "chests/trader_safezone"));

    /**
     * Volatile, so a value written by bindWorld or clearWorld on one thread is seen by readers on
     * other threads. It is a single process-wide value, not one per world object.
     */
    private static volatile boolean worldEnabled;

    private DtcV4TraderSafezone() {
    }

    /** The layout of one safezone in world coordinates. */
    public record Geometry(DtcV4CatalogTemplatePlan.WorldBox area, BlockPos gateMaster, Direction gateFacing,
                           List<BlockPos> lamps, BlockPos generator, BlockPos bunkerHatch, BlockPos supplyChest) {
        public Geometry {
            Objects.requireNonNull(area, "area");
            Objects.requireNonNull(gateMaster, "gateMaster");
            Objects.requireNonNull(gateFacing, "gateFacing");
            lamps = List.copyOf(lamps);
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(bunkerHatch, "bunkerHatch");
            Objects.requireNonNull(supplyChest, "supplyChest");
        }
    }

    /** One block the safezone writes; a container may carry a loot table. */
    public record Write(BlockPos position, BlockState state, ResourceKey<LootTable> lootTable) {
        public Write {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(state, "state");
        }
    }

    /** The geometry and its writes, in write order. */
    public record Overlay(Geometry geometry, List<Write> writes) {
        public Overlay {
            Objects.requireNonNull(geometry, "geometry");
            writes = List.copyOf(writes);
        }
    }

    public static void bindWorld(boolean enabled) {
        worldEnabled = enabled;
    }

    public static void clearWorld() {
        worldEnabled = false;
    }

    public static boolean worldEnabled() {
        return worldEnabled;
    }

    public static boolean isTrader(DtcV4CatalogTemplatePlan.BuildingSlice slice) {
        // A null slice is never the trader.
        return slice != null && TRADER_BUILDING_ID.equals(slice.buildingId().toString());
    }

    /** The direction the building front faces in the world: catalog north turned by the frame. */
    static Direction front(DtcV4CatalogTemplatePlan.QuarterTurn rotation) {
        return switch (rotation) {
            case NORTH -> Direction.NORTH;
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
        };
    }

    /**
     * The safezone of a trader building placed with this frame: the building envelope widened by
     * MARGIN on every side, the gate centred on the front fence, lamps at the corners and every
     * LAMP_SPACING cells along the fence, the generator, hatch and chest in the back corners.
     */
    public static Geometry geometry(DtcV4CatalogTemplatePlan.PlacementFrame frame) {
        Objects.requireNonNull(frame, "placement frame");
        int groundY = frame.localZeroWorldY();
        // Example: originX 100 and width 16 give minX 94 and maxX 100 + 16 - 1 + 6 = 121, a ring
        // 28 cells wide. The same pattern applies to z.
        int minX = frame.originX() - MARGIN;
        int minZ = frame.originZ() - MARGIN;
        int maxX = frame.originX() + frame.worldWidthX() - 1 + MARGIN;
        int maxZ = frame.originZ() + frame.worldDepthZ() - 1 + MARGIN;
        DtcV4CatalogTemplatePlan.WorldBox area = new DtcV4CatalogTemplatePlan.WorldBox(
                minX, groundY, minZ, maxX, groundY + AREA_HEIGHT, maxZ);
        Direction facing = front(frame.rotation());
        // Integer division rounds the centre down for even spans: 94..121 gives 107.
        int centerX = (minX + maxX) / 2;
        int centerZ = (minZ + maxZ) / 2;
        // The gate runs along the right-hand direction of its facing from its master cell.
        BlockPos gateMaster = switch (facing) {
            // With x 94..121 the NORTH master is at x 103 and the SOUTH master at x 110, the two
            // ends of the span 103..110. The EAST and WEST masters mirror this in z.
            case NORTH -> new BlockPos(centerX - GATE_WIDTH / 2, groundY, minZ);
            case SOUTH -> new BlockPos(centerX + GATE_WIDTH / 2 - 1, groundY, maxZ);
            case EAST -> new BlockPos(maxX, groundY, centerZ - GATE_WIDTH / 2);
            default -> new BlockPos(minX, groundY, centerZ + GATE_WIDTH / 2 - 1);
        };
        List<BlockPos> lamps = new ArrayList<>();
        for (BlockPos cell : perimeter(minX, minZ, maxX, maxZ, groundY)) {
            boolean corner = (cell.m_123341_() == minX || cell.m_123341_() == maxX)
                    && (cell.m_123343_() == minZ || cell.m_123343_() == maxZ);
            // Corners always get a lamp. Any other ring cell gets one when the sum of its offsets
            // from minX and minZ is a multiple of LAMP_SPACING, so offset (8, 0) qualifies and (3,
            // 0) does not. floorMod keeps the test non-negative.
            if (corner || Math.floorMod(cell.m_123341_() - minX + cell.m_123343_() - minZ, LAMP_SPACING) == 0) {
                // Cells in the gate opening get no lamp, so the gate stays clear. The list stores
                // the offset lamp cell, not the ring cell.
                if (!inGate(cell, gateMaster, facing)) {
                    lamps.add(cell.m_6630_(1));
                }
            }
        }
        Direction back = facing.m_122424_();
        // Both corner spots sit two cells inside the fence on the back side. The generator takes
        // backCorner, the hatch takes otherCorner, and the chest goes one step from the generator
        // in the facing direction.
        BlockPos backCorner = switch (back) {
            case NORTH -> new BlockPos(minX + 2, groundY, minZ + 2);
            case SOUTH -> new BlockPos(maxX - 2, groundY, maxZ - 2);
            case EAST -> new BlockPos(maxX - 2, groundY, minZ + 2);
            default -> new BlockPos(minX + 2, groundY, maxZ - 2);
        };
        BlockPos otherCorner = switch (back) {
            case NORTH -> new BlockPos(maxX - 2, groundY, minZ + 2);
            case SOUTH -> new BlockPos(minX + 2, groundY, maxZ - 2);
            case EAST -> new BlockPos(maxX - 2, groundY, maxZ - 2);
            default -> new BlockPos(minX + 2, groundY, minZ + 2);
        };
        return new Geometry(area, gateMaster, facing, lamps, backCorner, otherCorner,
                backCorner.m_121945_(facing));
    }

    /** The writes of a trader building's safezone; empty for any other building. */
    public static Optional<Overlay> plan(DtcV4CatalogTemplatePlan.BuildingSlice slice) {
        // Covers null slices and every building other than the trader.
        if (!isTrader(slice)) {
            return Optional.empty();
        }
        Geometry geometry = geometry(slice.frame());
        DtcV4CatalogTemplatePlan.WorldBox area = geometry.area();
        int groundY = area.minY();
        // Later writes to the same cell replace earlier ones, so lamp posts and the gate win over
        // the fence.
        Map<BlockPos, Write> writes = new LinkedHashMap<>();
        // state returns null for an unregistered block. Each write step below checks for null, so
        // a missing mod leaves its cells unwritten instead of failing the plan.
        BlockState fence = state(FENCE);
        BlockState post = state(POST);
        BlockState lamp = state(LAMP);
        BlockState gate = state(GATE);
        // Ring cells inside the gate opening are left open. A missing fence block leaves the whole
        // ring unfenced.
        for (BlockPos cell : perimeter(area.minX(), area.minZ(), area.maxX(), area.maxZ(), groundY)) {
            if (!inGate(cell, geometry.gateMaster(), geometry.gateFacing()) && fence != null) {
                writes.put(cell, new Write(cell, fence, null));
            }
        }
        for (BlockPos lampCell : geometry.lamps()) {
            if (post != null) {
                // Replacing an entry in a LinkedHashMap keeps its first insertion slot. A post
                // written over a fence cell therefore stays at the fence's place in the write
                // order.
                writes.put(lampCell.m_7495_(), new Write(lampCell.m_7495_(), post, null));
            }
            if (lamp != null) {
                writes.put(lampCell, new Write(lampCell, lamp, null));
            }
        }
        if (gate != null) {
            writes.put(geometry.gateMaster(), new Write(geometry.gateMaster(), gate, null));
        }
        put(writes, geometry.generator(), state(GENERATOR), null);
        put(writes, geometry.bunkerHatch(), state(BUNKER_HATCH), null);
        // Only the chest carries a loot table. The generator, hatch and chest are written last, so
        // they win over anything already planned for their cells.
        put(writes, geometry.supplyChest(), state(SUPPLY_CHEST), SUPPLY_LOOT);
        // The writes are copied into a list in map order, one write per position.
        return Optional.of(new Overlay(geometry, new ArrayList<>(writes.values())));
    }

    /**
     * Does nothing for a null state, so no Write is ever built with a missing block.
     */
    private static void put(Map<BlockPos, Write> writes, BlockPos position, BlockState state, ResourceKey<LootTable> loot) {
        if (state != null) {
            writes.put(position, new Write(position, state, loot));
        }
    }

    /** The fence ring cells at one height, each once, in x-then-z order around the box. */
    static List<BlockPos> perimeter(int minX, int minZ, int maxX, int maxZ, int y) {
        // Each ring cell is listed once. The order is pairs of near/far rows for each x, then
        // pairs of side cells for each z, so it is not a walk around the ring. A 28 by 28 box
        // gives 2 × 28 + 2 × 26 = 108 cells. A box one cell deep or wide gives a single line with
        // no duplicates.
        List<BlockPos> cells = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            cells.add(new BlockPos(x, y, minZ));
            if (maxZ != minZ) {
                cells.add(new BlockPos(x, y, maxZ));
            }
        }
        for (int z = minZ + 1; z < maxZ; z++) {
            cells.add(new BlockPos(minX, y, z));
            if (maxX != minX) {
                cells.add(new BlockPos(maxX, y, z));
            }
        }
        return cells;
    }

    /** True for the GATE_WIDTH cells of the gate along the right-hand direction of its facing. */
    static boolean inGate(BlockPos cell, BlockPos master, Direction facing) {
        // A cell at a different height is never in the gate.
        if (cell.m_123342_() != master.m_123342_()) {
            return false;
        }
        Direction right = facing.m_122427_();
        // Tests offsets 0 to GATE_WIDTH - 1 from the master along the right-hand direction of the
        // facing.
        for (int step = 0; step < GATE_WIDTH; step++) {
            if (master.m_5484_(right, step).equals(cell)) {
                return true;
            }
        }
        return false;
    }

    /** The default state of a registered block, or null when the block is not installed. */
    private static BlockState state(ResourceLocation id) {
        // Yields null both when the id is not in the registry and when the filter rejects the
        // default state.
        Optional<Block> block = BuiltInRegistries.f_256975_.m_6612_(id);
        return block.map(Block::m_49966_).filter(state -> !state.m_60795_()).orElse(null);
    }
}
