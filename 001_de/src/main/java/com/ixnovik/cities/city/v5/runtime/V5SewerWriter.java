/*
 * Turns a planned sewer network into block states grouped by chunk, all inside the constructor.
 * plan() first collects tunnel and room cells into hollow, shell and water sets. It then resolves
 * them so that no shell block closes a space another edge or room opened, and adds collapses,
 * manhole shafts and chests. Every put lands in the map of the chunk holding it, and later puts
 * replace earlier ones, so the order of these steps decides which block wins. writeCurrentChunk
 * only replays one chunk's map.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes the sewer of one town into the world: brick tunnels under the streets with a water
 * channel, manhole shafts up to the street, rooms, hidden rooms and collapsed spots. The tunnel
 * floor (the upper sewer level) lies 12 blocks under the town's ground. The blocks are worked out
 * once and written per chunk.
 */
public final class V5SewerWriter {
    /** Depth of the upper sewer level under the ground. */
    static final int DEPTH = 12;

    private final String cityId;
    private final int originX;
    private final int originZ;
    private final int width;
    private final int height;
    private final int baseY;
    private final long seed;
    private final List<V5TownPlan.Lot> lots;
    private final V5Sewer.Network network;
    private final boolean[] mask;
    private final List<V5TownPlan.Roundabout> roundabouts;
    /**
     * Chunk key from V5Decor.chunkKey, to world position key, to block. plan() fills it once and
     * it is only read afterwards.
     */
    private final Map<Long, Map<Long, BlockState>> byChunk = new HashMap<>();

    /** The sewer of a town plan placed with its local (0, 0) at (ox, oz) and its ground at baseY. */
    public V5SewerWriter(String realm, int ox, int oz, int baseY, V5TownPlan tp) {
        // This path digs without a mask, anywhere inside the plan's width by height.
        this(realm, ox, oz, tp.width(), tp.height(), baseY, seedOf(realm), tp.lots(),
                tp.sewer(), null, tp.roundabouts());
    }

    /**
     * The sewer of a width by height town at (originX, originZ) with ground baseY; mask (one
     * entry per town cell, x + z * width) limits where it may dig, null for everywhere.
     */
    public V5SewerWriter(String cityId, int originX, int originZ, int width, int height, int baseY, long seed,
                         List<V5TownPlan.Lot> lots, V5Sewer.Network network, boolean[] mask,
                         List<V5TownPlan.Roundabout> roundabouts) {
        this.cityId = Objects.requireNonNull(cityId, "cityId");
        this.network = Objects.requireNonNull(network, "network");
        // A mask of the wrong size is refused before any planning starts.
        if (mask != null && mask.length != width * height) {
            throw new IllegalArgumentException("Sewer mask does not cover the town: " + cityId);
        }
        this.originX = originX;
        this.originZ = originZ;
        this.width = width;
        this.height = height;
        this.baseY = baseY;
        this.seed = seed;
        this.lots = List.copyOf(lots);
        this.mask = mask;
        this.roundabouts = List.copyOf(roundabouts);
        plan();
    }

    private static long seedOf(String realm) {
        // The seed depends only on the realm name, so the same name always yields the same brick
        // pattern.
        return V6Bauten.mix(realm.hashCode() * 0x9E3779B97F4A7C15L);
    }

    /** The treatment plant or waterworks lot centre, where the sewer drains; null without one. */
    /** The centre of the town's treatment plant or waterworks lot, where the sewer drains; null without one. */
    public static V5Geometry.P water(List<V5TownPlan.Lot> lots) {
        // Words are tried in this order over all lots, so a lot matching an earlier word wins over
        // an earlier lot matching a later word. The centre uses w / 2.0, so a 9-wide lot at x0 = 0
        // drains at x = 4.5.
        for (String word : new String[]{"klaer", "treatment", "wasserwerk", "waterworks"}) {
            for (V5TownPlan.Lot lot : lots) {
                if (lot.buildingId().contains(word)) return new V5Geometry.P(lot.x0() + lot.w() / 2.0, lot.z0() + lot.h() / 2.0);
            }
        }
        return null;
    }

    private void plan() {
        // With ground at y 70, the tunnel floor is at y 58 and the floor blocks below it are at y
        // 57.
        int floorY = baseY - DEPTH;
        Set<Long> hollow = new HashSet<>();
        Set<Long> water = new HashSet<>();
        Set<Long> shell = new HashSet<>();
        for (V5Sewer.Edge e : network.edges()) {
            // Each path point carves a square of side 2 * half + 1 inside a one-block shell ring:
            // a width of 3 gives half 1, a 3 by 3 hollow inside a 5 by 5 box.
            int half = e.size().width / 2;
            for (V5Geometry.P p : e.path()) {
                int cx = (int) Math.floor(p.x());
                int cz = (int) Math.floor(p.z());
                for (int dz = -half - 1; dz <= half + 1; dz++) {
                    for (int dx = -half - 1; dx <= half + 1; dx++) {
                        if (!allowed(cx + dx, cz + dz)) continue;
                        boolean inner = Math.abs(dx) <= half && Math.abs(dz) <= half;
                        // Runs from the floor layer under floorY to the ceiling layer at floorY +
                        // height; for height 3, the hollow spans floorY to floorY + 2.
                        for (int y = floorY - 1; y <= floorY + e.size().height; y++) {
                            long k = V6Bauten.key(originX + cx + dx, y, originZ + cz + dz);
                            if (inner && y >= floorY && y < floorY + e.size().height) hollow.add(k);
                            else shell.add(k);
                        }
                        // Only non-branch sizes get the one-cell water channel, sunk into the
                        // floor layer at the path's centre; branches stay dry.
                        if (e.size() != V5Sewer.Size.BRANCH && dx == 0 && dz == 0) {
                            water.add(V6Bauten.key(originX + cx, floorY - 1, originZ + cz));
                        }
                    }
                }
            }
        }
        for (V5Sewer.Room r : network.rooms()) {
            // A klaerkammer stands two levels taller than other rooms.
            int top = floorY + (r.kind().equals("klaerkammer") ? 6 : 4);
            for (int z = r.z0() - 1; z <= r.z0() + r.h(); z++) {
                for (int x = r.x0() - 1; x <= r.x0() + r.w(); x++) {
                    if (!allowed(x, z)) continue;
                    boolean inner = x >= r.x0() && x < r.x0() + r.w() && z >= r.z0() && z < r.z0() + r.h();
                    for (int y = floorY - 1; y <= top; y++) {
                        long k = V6Bauten.key(originX + x, y, originZ + z);
                        if (inner && y >= floorY && y < top) hollow.add(k);
                        else shell.add(k);
                    }
                    // A 5 by 5 pool around the room centre, cut into the room's floor.
                    if (inner && r.kind().equals("klaerkammer") && Math.abs(x - (r.x0() + r.w() / 2)) <= 2
                            && Math.abs(z - (r.z0() + r.h() / 2)) <= 2) {
                        water.add(V6Bauten.key(originX + x, floorY - 1, originZ + z));
                    }
                }
            }
        }
        BlockState air = V6Bauten.b("minecraft:air");
        BlockState bricks = V6Bauten.b("minecraft:stone_bricks");
        BlockState mossy = V6Bauten.b("minecraft:mossy_stone_bricks");
        BlockState cracked = V6Bauten.b("minecraft:cracked_stone_bricks");
        BlockState waterState = V6Bauten.b("minecraft:water");
        // Shell cells that another edge or room hollowed stay open, so overlapping squares of
        // consecutive path points and crossing tunnels join without walls.
        for (long k : shell) {
            if (hollow.contains(k)) continue;
            // For each position, r in 0..9 picks mossy for 0 and 1, cracked for 2 and plain bricks
            // otherwise: 20, 10 and 70 percent.
            int r = (int) Long.remainderUnsigned(V6Bauten.mix(seed ^ k), 10);
            put(k, r < 2 ? mossy : r < 3 ? cracked : bricks);
        }
        for (long k : hollow) put(k, air);
        // Water is put after the shell, so the channel replaces the floor block laid there.
        for (long k : water) put(k, waterState);
        BlockState gravel = V6Bauten.b("minecraft:gravel");
        for (V5Geometry.P c : network.collapses()) {
            int cx = (int) Math.floor(c.x());
            int cz = (int) Math.floor(c.z());
            // Gravel heaps rise 3, 2 and 1 blocks at Chebyshev distance 0, 1 and 2 from the
            // collapse point. They only fill hollow cells, so they never replace walls or floor.
            for (int dz = -2; dz <= 2; dz++)
                for (int dx = -2; dx <= 2; dx++)
                    for (int y = floorY; y < floorY + 3 - Math.max(Math.abs(dx), Math.abs(dz)); y++)
                        if (allowed(cx + dx, cz + dz)) putIf(V6Bauten.key(originX + cx + dx, y, originZ + cz + dz), gravel, hollow);
        }
        BlockState ladder = V6Bauten.b("minecraft:ladder", "facing", "north");
        BlockState cover = V6Bauten.b("minecraft:iron_trapdoor", "half", "top");
        for (V5Geometry.P m : network.manholes()) {
            int x = (int) Math.floor(m.x());
            int z = (int) Math.floor(m.z());
            if (!allowed(x, z)) continue;
            // The ladder runs from the tunnel floor to just under the ground. The bricks one block
            // south, at z + 1, give the north-facing ladder a wall to hang on, whatever shell or
            // air was there before.
            for (int y = floorY; y < baseY; y++) {
                put(V6Bauten.key(originX + x, y, originZ + z), ladder);
                put(V6Bauten.key(originX + x, y, originZ + z + 1), bricks);
            }
            // The cover sits in the ground layer itself, at baseY.
            put(V6Bauten.key(originX + x, baseY, originZ + z), cover);
        }
        BlockState chest = V6Bauten.b("minecraft:chest");
        for (V5Geometry.P s : network.secrets()) {
            int x = (int) Math.floor(s.x());
            int z = (int) Math.floor(s.z());
            // Chests stand on the tunnel floor and replace whatever the earlier passes put in that
            // cell.
            if (allowed(x, z)) put(V6Bauten.key(originX + x, floorY, originZ + z), chest);
        }
    }

    /**
     * Takes town-local cells and refuses anything outside the frame, or outside the true cells of
     * a mask when there is one.
     */
    private boolean allowed(int x, int z) {
        if (x < 0 || z < 0 || x >= width || z >= height) return false;
        return mask == null || mask[x + z * width];
    }

    private void putIf(long key, BlockState state, Set<Long> hollow) {
        if (hollow.contains(key)) put(key, state);
    }

    private void put(long key, BlockState state) {
        long chunk = V5Decor.chunkKey(V6Bauten.keyX(key) >> 4, V6Bauten.keyZ(key) >> 4);
        byChunk.computeIfAbsent(chunk, c -> new HashMap<>()).put(key, state);
    }

    public String cityId() {
        return cityId;
    }

    /** The rooms of the sewer. */
    public List<V5Sewer.Room> rooms() {
        return network.rooms();
    }

    /** How many chunks the sewer writes into. */
    public int chunkCount() {
        return byChunk.size();
    }

    public boolean reachesChunk(int chunkX, int chunkZ) {
        return byChunk.containsKey(V5Decor.chunkKey(chunkX, chunkZ));
    }

    /** Writes the sewer blocks of the current chunk; true when a block changed. */
    public boolean writeCurrentChunk(DtcV4MaterializationSessions.CurrentChunkContext context) {
        Map<Long, BlockState> blocks = byChunk.get(
                V5Decor.chunkKey(context.currentChunkPos().f_45578_, context.currentChunkPos().f_45579_));
        if (blocks == null) return false;
        boolean changed = false;
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            long k = e.getKey();
            BlockPos pos = new BlockPos(V6Bauten.keyX(k), V6Bauten.keyY(k), V6Bauten.keyZ(k));
            // Only states that differ from the level's are written.
            if (!e.getValue().equals(context.writeLevel().m_8055_(pos))) {
                changed |= context.writeLevel().m_7731_(pos, e.getValue(), 2);
            }
        }
        return changed;
    }
}
