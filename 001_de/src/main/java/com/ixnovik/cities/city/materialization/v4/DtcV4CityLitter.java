/*
 * Plans and writes deterministic street litter for one chunk of a city surface, then runs a
 * further pass with the same inputs. `plan` reads the chunk's surface writes into a 16×16 grid of
 * zones and heights, clears columns that must stay bare, and seeds every roll from the city
 * namespace, chunk coordinates and biome role. It rolls a lying corpse with blood, a shopping
 * cart, seat candidates for a seated corpse and per-column items, all into one capped list.
 * `apply` writes that list into the region only where the target is still air, then tries the
 * seated corpse. Because every roll is a hash, the same chunk and surface always yield the same
 * plan.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan.ChunkKey;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan.GroundRole;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan.Layer;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan.SurfaceWrite;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class DtcV4CityLitter {

    private DtcV4CityLitter() {
    }

    /**
     * Same as the full overload, with no columns marked litter-free.
     */
    public static Result apply(
            WorldGenRegion level,
            ChunkKey key,
            DtcBiomeRole role,
            List<SurfaceWrite> surfaceWrites,
            NaturalSurfaceSnapshot naturalSurface,
            List<DtcV4RoadCorridorContract.Piece> roadCorridor,
            Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings) {
        return apply(level, key, role, surfaceWrites, naturalSurface, roadCorridor, buildings, Set.of());
    }

    public static Result apply(
            WorldGenRegion level,
            ChunkKey key,
            DtcBiomeRole role,
            List<SurfaceWrite> surfaceWrites,
            NaturalSurfaceSnapshot naturalSurface,
            List<DtcV4RoadCorridorContract.Piece> roadCorridor,
            Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
            Set<Long> litterFree) {
        Objects.requireNonNull(level, "server-level accessor");
        // The plan gets the region's height bounds and resolves ids through the block registry, so
        // items from mods that aren't loaded are silently dropped.
        Plan plan = plan(
                key,
                role,
                surfaceWrites,
                naturalSurface,
                roadCorridor,
                DtcV4CityVegetation.Exclusions.from(Objects.requireNonNull(buildings, "loaded buildings")),
                level.m_141937_(),
                level.m_151558_() - 1 - 1,
                DtcV4CityLitter::registryState,
                litterFree);
        int written = 0;
        for (Addition addition : plan.additions()) {
            BlockPos pos = addition.position();
            // The world is re-read at write time: a planned spot is skipped unless it is still air
            // and the state's own placement check accepts the position. A skipped addition still
            // counts in `planned` but not in `writtenBlocks`.
            BlockState current = level.m_8055_(pos);
            if (current == null || !current.m_60795_() || !addition.state().m_60710_(level, pos)) {
                continue;
            }
            if (level.m_7731_(pos, addition.state(), WRITE_FLAGS)) {
                written++;
            }
        }
        // The seated corpse is tried only after all loose litter is written, so a seat candidate
        // already taken by litter fails its air test and the next candidate is used.
        int corpses = plan.corpses();
        if (plan.seated() != null && placeSeated(level, key, plan.seated())) {
            corpses++;
            written++;
        }
        // The result is fixed before the next pass runs, so whatever that pass writes is not
        // counted here.
        Result result = new Result(plan.additions().size(), corpses, written);
        B7Freiflaechen.nachMuell(level, key, role, surfaceWrites, naturalSurface,
                roadCorridor, buildings, litterFree);
        return result;
    }

    /** Writes the seated corpse at the first usable candidate; returns whether that write succeeded. */
    static boolean placeSeated(
            WorldGenRegion level,
            ChunkKey key,
            SeatedCorpse seated) {
        for (BlockPos seat : seated.candidates()) {
            if (!level.m_8055_(seat).m_60795_() || !level.m_8055_(seat.m_7494_()).m_60795_()) {
                continue;
            }
            // The first facing to try comes from the seat's coordinates, so it is stable per
            // position. Example: x=5, z=3 gives 5·31+3·17=206, and 206 mod 4 = 2, so indices 2, 3,
            // 0, 1 are tried in that order.
            int start = Math.floorMod(seat.m_123341_() * 31 + seat.m_123343_() * 17, 4);
            for (int turn = 0; turn < 4; turn++) {
                Direction facing = Direction.m_122407_((start + turn) & 3);
                if (!seatable(level, key, seat, facing)) {
                    continue;
                }
                // `facing` points toward the backrest, so the block is turned the opposite way,
                // toward the open air in front of it.
                BlockState state = withFacing(seated.state(), facing.m_122424_());
                if (state.m_60710_(level, seat)) {
                    // The first seat and direction that pass every check get the single write
                    // attempt; if that write fails, no other candidate is tried.
                    return level.m_7731_(seat, state, WRITE_FLAGS);
                }
            }
        }
        return false;
    }

    /**
     * A seat must lie in the current chunk, have air in front, and two sturdy blocks behind it
     * (seat height and above) — no doors, panes, leaves, fences or glass.
     */
    static boolean seatable(
            WorldGenRegion level,
            ChunkKey key,
            BlockPos seat,
            Direction facing) {
        if (!insideChunk(key, seat)) {
            return false;
        }
        // The block in front of the seat, on the side away from the backrest, must be air.
        if (!level.m_8055_(seat.m_121945_(facing.m_122424_())).m_60795_()) {
            return false;
        }
        BlockPos backrest = seat.m_121945_(facing);
        for (BlockPos side : new BlockPos[]{backrest, backrest.m_7494_()}) {
            BlockState state = level.m_8055_(side);
            // Each backrest block must present a sturdy face toward the seat side, not merely be
            // non-air.
            if (state == null || state.m_60795_()
                    || !state.m_60783_(level, side, facing.m_122424_())) {
                return false;
            }
            // The exclusion is a substring test on the registry path, so any block whose id merely
            // contains one of these words is rejected, whatever its shape.
            String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
            if (path.contains("door") || path.contains("pane") || path.contains("leaves")
                    || path.contains("fence") || path.contains("glass")) {
                return false;
            }
        }
        return true;
    }

    private static boolean insideChunk(ChunkKey key, BlockPos pos) {
        // Bounds are inclusive on both ends, matching the chunk's min and max block coordinates.
        return pos.m_123341_() >= key.minBlockX()
                && pos.m_123341_() <= key.maxBlockX()
                && pos.m_123343_() >= key.minBlockZ()
                && pos.m_123343_() <= key.maxBlockZ();
    }

    private static BlockState withFacing(BlockState state, Direction facing) {
        // A block without a "facing" property is returned unchanged. A value the property does not
        // accept also leaves the state as it was, through `withValue`.
        Property<?> property = state.m_60734_().m_49965_().m_61081_("facing");
        if (property == null) {
            return state;
        }
        return withValue(state, property, facing.m_7912_());
    }

    /** Standalone loose litter block (small/flat only). */
    static BlockState looseLitter(long seed) {
        // Only FLAT and SMALL items from LOOSE can be chosen. Weighting, registry filtering and a
        // random facing work as in `plan`; the facing uses bits of the seed shifted right by 17 so
        // that it varies apart from the pick.
        List<Item> flat = new ArrayList<>();
        for (Item item : LOOSE) {
            if (item.size() != Size.LARGE) {
                flat.add(item);
            }
        }
        return facing(pick(flat, unit(seed), DtcV4CityLitter::registryState), seed >>> 17);
    }

    /** Default state of a registered block, or null when the id is unknown or resolves to air. */
    static BlockState registryState(String id) {
        // An id that cannot be parsed yields null before any registry lookup is made.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            return null;
        }
        return BuiltInRegistries.f_256975_.m_6612_(location)
                .map(Block::m_49966_)
                .filter((state) -> !state.m_60795_())
                .orElse(null);
    }

    /**
     * Overload without litter-free columns; tests or callers can pass their own height bounds and
     * block resolver here.
     */
    static Plan plan(
            ChunkKey key,
            DtcBiomeRole role,
            List<SurfaceWrite> surfaceWrites,
            NaturalSurfaceSnapshot naturalSurface,
            List<DtcV4RoadCorridorContract.Piece> roadCorridor,
            DtcV4CityVegetation.Exclusions buildings,
            int minY,
            int maxYInclusive,
            Function<String, BlockState> blocks) {
        return plan(key, role, surfaceWrites, naturalSurface, roadCorridor, buildings, minY,
                maxYInclusive, blocks, Set.of());
    }

    /**
     * @param localFree world columns (x in the high, z in the low 32 bits) that get no litter
     */
    static Plan plan(
            ChunkKey key,
            DtcBiomeRole role,
            List<SurfaceWrite> surfaceWrites,
            NaturalSurfaceSnapshot naturalSurface,
            List<DtcV4RoadCorridorContract.Piece> roadCorridor,
            DtcV4CityVegetation.Exclusions buildings,
            int minY,
            int maxYInclusive,
            Function<String, BlockState> blocks,
            Set<Long> localFree) {
        // A null or empty surface-write list is the one nullable input besides `naturalSurface`.
        // It yields the shared empty plan, with no rolls made.
        Objects.requireNonNull(localFree, "litter-free columns");
        Objects.requireNonNull(key, "current chunk");
        Objects.requireNonNull(role, "biome role");
        Objects.requireNonNull(roadCorridor, "road corridor pieces");
        Objects.requireNonNull(buildings, "building exclusions");
        Objects.requireNonNull(blocks, "block resolver");
        if (surfaceWrites == null || surfaceWrites.isEmpty()) {
            return Plan.EMPTY;
        }
        // Per-column grids indexed by local x and z (0–15). A null zone after the scan means no
        // SURFACE write reached that column.
        Zone[][] zone = new Zone[CHUNK_SIZE][CHUNK_SIZE];
        int[][] surfaceY = new int[CHUNK_SIZE][CHUNK_SIZE];
        boolean[][] decorated = new boolean[CHUNK_SIZE][CHUNK_SIZE];
        String cityNamespace = "";
        for (SurfaceWrite write : surfaceWrites) {
            int localX = write.position().x() - key.minBlockX();
            int localZ = write.position().z() - key.minBlockZ();
            // Writes outside the current chunk are ignored, so neighbouring chunks' surfaces never
            // add litter here.
            if (localX < 0 || localX >= CHUNK_SIZE || localZ < 0 || localZ >= CHUNK_SIZE) {
                continue;
            }
            if (write.layer() == Layer.DECORATION) {
                decorated[localX][localZ] = true;
            } else if (write.layer() == Layer.SURFACE) {
                // If a column has several SURFACE writes, the last one in list order sets its
                // height and zone.
                surfaceY[localX][localZ] = write.position().y();
                zone[localX][localZ] = zoneOf(write);
                // The namespace is the first SURFACE owner id up to its first slash, for example
                // "city7/block3" → "city7". An owner with no slash, or one starting with a slash,
                // is used whole. It keeps seeds apart for different cities over the same chunk.
                if (cityNamespace.isEmpty()) {
                    String owner = write.ownerId();
                    int slash = owner.indexOf('/');
                    cityNamespace = slash > 0 ? owner.substring(0, slash) : owner;
                }
            }
        }
        // No litter on columns without surface, with decoration, preserved natural surface,
        // paved road corridor or marked as litter-free.
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                if (zone[localX][localZ] == null || decorated[localX][localZ]) {
                    zone[localX][localZ] = Zone.NONE;
                    continue;
                }
                int worldX = key.minBlockX() + localX;
                int worldZ = key.minBlockZ() + localZ;
                if ((naturalSurface != null && naturalSurface.preservesSurfaceColumn(worldX, worldZ))
                        || (!roadCorridor.isEmpty()
                        && DtcV4RoadCorridorContract.pavedColumn(roadCorridor, worldX, worldZ))
                        || (!localFree.isEmpty()
                        && localFree.contains((long) worldX << 32 ^ worldZ & 0xffffffffL))) {
                    zone[localX][localZ] = Zone.NONE;
                }
            }
        }
        // Every later roll is hashed from this base with its own salt: 1–4 lying corpse, 5–6 cart,
        // 7–9 per-column litter, 20–22 seated corpse. Changing the namespace, chunk or role
        // reshuffles all of them.
        long base = mix(
                Integer.hashCode(cityNamespace.hashCode()),
                key.x(),
                key.z(),
                0x5EED23L + role.ordinal());
        double biomeFactor = biomeFactor(role);
        List<Addition> additions = new ArrayList<>();
        Set<Long> occupied = new HashSet<>();
        int corpses = 0;
        // At most one lying corpse per chunk. Its chance is 7% scaled by biome, for example 0.07 ×
        // 1.25 = 0.0875 in radioactive wasteland.
        if (unit(hash(base, 1, 0, 0)) < 0.07 * biomeFactor) {
            for (int attempt = 0; attempt < 12 && corpses == 0; attempt++) {
                long seed = hash(base, 2, attempt, 0);
                // Centres fall in 1–14, so a LARGE item's four neighbours always lie inside the
                // chunk.
                int lx = 1 + (int) ((seed >>> 8) % 14);
                int lz = 1 + (int) ((seed >>> 24) % 14);
                Zone here = zone[lx][lz];
                if (here != Zone.CARRIAGEWAY && here != Zone.SIDEWALK) {
                    continue;
                }
                BlockState corpse = pick(CORPSES, unit(hash(base, 3, attempt, 0)), blocks);
                // If no corpse block is registered, the remaining attempts would fail the same
                // way, so the loop stops.
                if (corpse == null) {
                    break;
                }
                if (place(key, zone, surfaceY, buildings, occupied, additions,
                        lx, lz, Size.LARGE, facing(corpse, seed), minY, maxYInclusive)) {
                    corpses++;
                    BlockState blood = pick(BLOOD, unit(hash(base, 4, attempt, 0)), blocks);
                    if (blood != null) {
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            // Blood goes two columns away in the first horizontal direction that
                            // fits. One column away is always refused, because `place` keeps the
                            // 3×3 ring around the corpse free.
                            if (place(key, zone, surfaceY, buildings, occupied, additions,
                                    lx + side.m_122429_() * 2, lz + side.m_122431_() * 2,
                                    Size.FLAT, facing(blood, seed >>> 4), minY, maxYInclusive)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // A single shopping cart, 5% scaled by biome, goes on the first of ten rolled paved,
        // sidewalk or lot centres that accepts a LARGE item; carriageways and green columns are
        // never used.
        if (unit(hash(base, 5, 0, 0)) < 0.05 * biomeFactor) {
            BlockState cart = blocks.apply(SHOPPING_CART.id());
            if (cart != null) {
                for (int attempt = 0; attempt < 10; attempt++) {
                    long seed = hash(base, 6, attempt, 0);
                    int lx = 1 + (int) ((seed >>> 8) % 14);
                    int lz = 1 + (int) ((seed >>> 24) % 14);
                    Zone here = zone[lx][lz];
                    if ((here == Zone.PAVED || here == Zone.SIDEWALK || here == Zone.LOT)
                            && place(key, zone, surfaceY, buildings, occupied, additions,
                            lx, lz, Size.LARGE, facing(cart, seed), minY, maxYInclusive)) {
                        break;
                    }
                }
            }
        }
        // Seated corpse: own roll, up to 24 candidate seats on free sidewalk, paved or lot columns.
        SeatedCorpse seated = null;
        if (unit(hash(base, 20, 0, 0)) < 0.10 * biomeFactor) {
            // A fixed facing is used here only to resolve the state and clear waterlogging;
            // `placeSeated` sets the real facing at write time.
            BlockState state = facing(
                    pick(SEATED_CORPSES, unit(hash(base, 21, 0, 0)), blocks), 0L);
            if (state != null) {
                List<BlockPos> candidates = new ArrayList<>();
                for (int attempt = 0; attempt < 40 && candidates.size() < 24; attempt++) {
                    long seed = hash(base, 22, attempt, 0);
                    // Unlike the corpse and cart, seat columns can lie on the chunk edge (0–15),
                    // since a seat needs no in-chunk neighbours here. `seatable` later requires
                    // the chosen backrest direction to stay in the chunk.
                    int lx = (int) ((seed >>> 8) % CHUNK_SIZE);
                    int lz = (int) ((seed >>> 24) % CHUNK_SIZE);
                    Zone here = zone[lx][lz];
                    if (here != Zone.SIDEWALK && here != Zone.PAVED && here != Zone.LOT) {
                        continue;
                    }
                    // Only the corpse, blood and cart are in `occupied` at this point; per-column
                    // litter is planned afterwards, and conflicts with it are settled by the air
                    // test at write time.
                    if (occupied.contains(key(lx, lz))) {
                        continue;
                    }
                    int y = surfaceY[lx][lz] + 1;
                    int wx = key.minBlockX() + lx;
                    int wz = key.minBlockZ() + lz;
                    // The seat and the block above it must both fit within the height bounds and
                    // be clear of buildings.
                    if (y < minY || y + 1 > maxYInclusive
                            || buildings.blocked(wx, y, wz, 0)
                            || buildings.blocked(wx, y + 1, wz, 0)) {
                        continue;
                    }
                    BlockPos pos = new BlockPos(wx, y, wz);
                    // Several attempts can roll the same column, so duplicates are skipped; the
                    // list keeps roll order.
                    if (!candidates.contains(pos)) {
                        candidates.add(pos);
                    }
                }
                if (!candidates.isEmpty()) {
                    seated = new SeatedCorpse(state, candidates);
                }
            }
        }
        // Every column gets its own independent roll, so litter density follows the zone map
        // rather than a fixed count.
        for (int lx = 0; lx < CHUNK_SIZE; lx++) {
            for (int lz = 0; lz < CHUNK_SIZE; lz++) {
                // Once the cap of 48 is reached, each remaining row stops at its first column, and
                // `place` would refuse in any case.
                if (additions.size() >= MAX_ADDITIONS_PER_CHUNK) {
                    break;
                }
                Zone here = zone[lx][lz];
                if (here == Zone.NONE) {
                    continue;
                }
                long seed = hash(base, 7, lx, lz);
                // Example: a sidewalk column in pine forest gets litter when its roll is below
                // 0.035 × 1.0, about one column in 29.
                if (unit(seed) >= density(here) * biomeFactor) {
                    continue;
                }
                // Personal belongings replace loose trash for a zone-dependent share of the
                // littered columns, for example 10% on lots and green.
                boolean belongings = unit(hash(base, 8, lx, lz)) < belongingsShare(here);
                Item item = pickItem(belongings ? BELONGINGS : LOOSE, unit(hash(base, 9, lx, lz)), blocks);
                if (item == null) {
                    continue;
                }
                // A LARGE pick on a carriageway drops the column instead of re-rolling, which
                // thins the carriageway further.
                if (here == Zone.CARRIAGEWAY && item.size() == Size.LARGE) {
                    continue;
                }
                BlockState state = blocks.apply(item.id());
                // A refused placement is simply lost; the column is not retried.
                place(key, zone, surfaceY, buildings, occupied, additions,
                        lx, lz, item.size(), facing(state, seed >>> 13), minY, maxYInclusive);
            }
        }
        return new Plan(additions, corpses, seated);
    }

    private static Zone zoneOf(SurfaceWrite write) {
        // STREET splits by road role: only sidewalk becomes SIDEWALK, and every other street role
        // becomes CARRIAGEWAY. Park and footpath count as GREEN only on adaptable natural ground.
        // Unlisted kinds get no litter.
        return switch (write.kind()) {
            case STREET -> write.roadRole() == V4CityRoadPalette.SurfaceRole.SIDEWALK
                    ? Zone.SIDEWALK
                    : Zone.CARRIAGEWAY;
            case PLAZA, PARKING, PARKING_ACCESS -> Zone.PAVED;
            case PARK, FOOTPATH -> write.groundRole() == GroundRole.ADAPTABLE_NATURAL
                    ? Zone.GREEN
                    : Zone.PAVED;
            case BUILDING_PADDING -> Zone.LOT;
            default -> Zone.NONE;
        };
    }

    /**
     * Adds one item at the column's surface height plus one and marks the column occupied. It
     * returns false, changing nothing, when the state is null, the cap is reached, the column is
     * unusable, or the footprint or its clearance fails.
     */
    private static boolean place(
            ChunkKey key,
            Zone[][] zone,
            int[][] surfaceY,
            DtcV4CityVegetation.Exclusions buildings,
            Set<Long> occupied,
            List<Addition> additions,
            int lx,
            int lz,
            Size size,
            BlockState state,
            int minY,
            int maxYInclusive) {
        if (state == null || additions.size() >= MAX_ADDITIONS_PER_CHUNK) {
            return false;
        }
        if (lx < 0 || lx >= CHUNK_SIZE || lz < 0 || lz >= CHUNK_SIZE || zone[lx][lz] == Zone.NONE) {
            return false;
        }
        // Litter sits directly on the surface write's block; a column whose height is outside the
        // bounds is refused.
        int y = surfaceY[lx][lz] + 1;
        if (y < minY || y > maxYInclusive) {
            return false;
        }
        // FLAT and SMALL items check only their own column, while LARGE also checks the four
        // orthogonal neighbours. The footprint's zone, height and building clearance are checked
        // on those cells.
        int radius = size == Size.LARGE ? 1 : 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int nx = lx + dx;
                int nz = lz + dz;
                boolean insideChunk = nx >= 0 && nx < CHUNK_SIZE && nz >= 0 && nz < CHUNK_SIZE;
                // The occupied test covers the whole 3×3 ring, diagonals included, for every size,
                // so no two additions ever touch.
                if (insideChunk && occupied.contains(key(nx, nz))) {
                    return false;
                }
                if (Math.abs(dx) + Math.abs(dz) > radius) {
                    continue;
                }
                // A LARGE footprint must be level, with all five cells at the same surface height,
                // and fully inside the chunk.
                if (!insideChunk || zone[nx][nz] == Zone.NONE || surfaceY[nx][nz] != surfaceY[lx][lz]) {
                    return false;
                }
                int worldX = key.minBlockX() + nx;
                int worldZ = key.minBlockZ() + nz;
                // LARGE items also keep a one-block margin from buildings at their base, and every
                // item needs a free block above it.
                if (buildings.blocked(worldX, y, worldZ, size == Size.LARGE ? 1 : 0)
                        || buildings.blocked(worldX, y + 1, worldZ, 0)) {
                    return false;
                }
            }
        }
        occupied.add(key(lx, lz));
        additions.add(new Addition(new BlockPos(key.minBlockX() + lx, y, key.minBlockZ() + lz), state));
        return true;
    }

    private static long key(int lx, int lz) {
        // Local coordinates are 0–15, so shifting x by 8 bits keeps each key unique; neighbour
        // cells outside the chunk are never looked up.
        return ((long) lx << 8) | lz;
    }

    private static BlockState pick(List<Item> items, double roll, Function<String, BlockState> blocks) {
        // Returns the resolved state of the weighted pick, or null when none of the listed blocks
        // is registered.
        Item item = pickItem(items, roll, blocks);
        return item == null ? null : blocks.apply(item.id());
    }

    /** Weighted pick among registry-present items only. */
    private static Item pickItem(List<Item> items, double roll, Function<String, BlockState> blocks) {
        // Entries whose block is not registered are dropped before weighting, so their weight
        // passes to the rest. Repeated ids add their weights.
        double total = 0.0;
        List<Item> present = new ArrayList<>(items.size());
        for (Item item : items) {
            if (blocks.apply(item.id()) != null) {
                present.add(item);
                total += item.weight();
            }
        }
        if (present.isEmpty()) {
            return null;
        }
        // The roll, which lies in [0, 1), is scaled to the total weight and walked down the list.
        // Example with all SEATED_CORPSES present: total 6 and roll 0.5 give 3; after 1, 1 and 2
        // are taken away it is below zero at remains_1. The final return covers rounding at the
        // top end.
        double pick = roll * total;
        for (Item item : present) {
            pick -= item.weight();
            if (pick < 0.0) {
                return item;
            }
        }
        return present.get(present.size() - 1);
    }

    private static BlockState facing(BlockState state, long seed) {
        if (state == null) {
            return null;
        }
        Property<?> property = state.m_60734_().m_49965_().m_61081_("facing");
        if (property != null) {
            // The two low seed bits choose one of four directions. Callers pass shifted seeds so
            // that the facing does not follow the bits used for the pick.
            state = withValue(state, property, Direction.m_122407_((int) (seed & 3)).m_7912_());
        }
        // Litter is always placed without water.
        Property<?> waterlogged = state.m_60734_().m_49965_().m_61081_("waterlogged");
        if (waterlogged != null) {
            state = withValue(state, waterlogged, "false");
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState withValue(
            BlockState state, Property<T> property, String value) {
        return property.m_6215_(value)
                .map((parsed) -> state.m_61124_(property, (T) parsed))
                .orElse(state);
    }

    /**
     * Per-column chance before biome scaling; the sidewalk is densest and the carriageway
     * sparsest.
     */
    static double density(Zone zone) {
        return switch (zone) {
            case NONE -> 0.0;
            // Bürgersteig ist das dichteste Littering, dann befestigte Flächen.
            case SIDEWALK -> 0.035;
            case PAVED -> 0.025;
            case LOT -> 0.014;
            case GREEN -> 0.012;
            case CARRIAGEWAY -> 0.006;
        };
    }

    // Anteil persönlicher Habe am Müll einer Zone.
    private static double belongingsShare(Zone zone) {
        // NONE never reaches this, because NONE columns are skipped before the share is rolled.
        return switch (zone) {
            case GREEN, LOT -> 0.10;
            case SIDEWALK, PAVED -> 0.08;
            case CARRIAGEWAY -> 0.05;
            default -> 0.0;
        };
    }

    // Skalierung der Mülldichte je Biom.
    private static double biomeFactor(DtcBiomeRole role) {
        // Multiplies every chance in `plan`, so the corpse, cart, seat and column rates all scale
        // together. The switch covers every role with no default.
        return switch (role) {
            case PINE_FOREST -> 1.0;
            case SNOW -> 0.7;
            case BURNT_FOREST -> 0.9;
            case RADIOACTIVE_WASTELAND -> 1.25;
            case DESERT -> 1.10;
        };
    }

    private static long mix(long a, long b, long c, long d) {
        // Folds the namespace hash, chunk x, chunk z and the salted role into the chunk's base
        // seed through a chain of xor-multiply steps.
        long z = a ^ 0x9E3779B97F4A7C15L;
        z = (z ^ b * 0xBF58476D1CE4E5B9L) * 0x94D049BB133111EBL;
        z = (z ^ c * 0xBF58476D1CE4E5B9L) * 0x94D049BB133111EBL;
        z = (z ^ d * 0xBF58476D1CE4E5B9L) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static long hash(long base, int a, int b, int c) {
        // Derives one roll from the base seed and three small ints (salt, attempt or local x,
        // local z). Each step mixes high bits back into low bits so that nearby inputs spread
        // apart.
        long z = base ^ a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779F9L;
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }

    private static double unit(long hash) {
        // Keeps the top 53 bits and scales them by 2^-53, giving a double in [0, 1).
        return (hash >>> 11) * 0x1.0p-53f;
    }

    /**
     * Litter class of a column; NONE means the column stays bare, and it is also set for columns
     * cleared during the scan.
     */
    enum Zone {
        NONE,
        CARRIAGEWAY,
        SIDEWALK,
        PAVED,
        /** Park- oder Fußwegfläche auf natürlichem Boden. */
        GREEN,
        /** Padding um Gebäude. */
        LOT,
    }

    /**
     * Footprint class: only LARGE takes the five-cell level footprint and the building margin.
     */
    enum Size {
        FLAT,
        SMALL,
        LARGE,
    }

    /**
     * `weight` is relative within its list, not a probability.
     */
    record Item(String id, double weight, Size size) {
    }

    public record Addition(BlockPos position, BlockState state) {
        /**
         * Both fields must be non-null, so a plan never holds an unresolved block.
         */
        public Addition {
            Objects.requireNonNull(position, "litter position");
            Objects.requireNonNull(state, "litter state");
        }
    }

    /**
     * {@code candidates} are seat positions in roll order; the writer takes the first one with
     * room and a usable backrest, or places nothing.
     */
    record SeatedCorpse(BlockState state, List<BlockPos> candidates) {
        SeatedCorpse {
            Objects.requireNonNull(state, "seated corpse state");
            // The copy is immutable and rejects null candidates.
            candidates = List.copyOf(candidates);
        }
    }

    record Plan(List<Addition> additions, int corpses, SeatedCorpse seated) {
        /**
         * The shared plan for chunks without surface writes has no additions, no corpses and no
         * seated corpse.
         */
        static final Plan EMPTY = new Plan(List.of(), 0);

        Plan {
            // The additions are copied, so later changes to the builder list do not reach the
            // plan.
            additions = List.copyOf(additions);
        }

        Plan(List<Addition> additions, int corpses) {
            this(additions, corpses, null);
        }
    }

    /** {@code planned} covers decoration additions; the sitting corpse adds +1 {@code corpses}.
     *  {@code writtenBlocks} counts successful placements across decoration AND corpse seat. */
    public record Result(int planned, int corpses, int writtenBlocks) {
        /**
         * Zero counts throughout.
         */
        public static final Result EMPTY = new Result(0, 0, 0);
    }

    /**
     * The width of a chunk in blocks, used for every local grid and index range.
     */
    private static final int CHUNK_SIZE = 16;
    private static final int WRITE_FLAGS = 2 | 16 | 512 | 32;
    /**
     * The cap counts every planned addition: corpse, blood, cart and per-column litter. The seated
     * corpse is kept outside it.
     */
    static final int MAX_ADDITIONS_PER_CHUNK = 48;
    /**
     * If this block is not registered, no lying corpse or blood is planned.
     */
    static final List<Item> CORPSES = List.of(
            new Item("doomsday_decoration:bodybag", 1.0, Size.LARGE));
    /**
     * All entries are SMALL; the size is not used on the seated path.
     */
    static final List<Item> SEATED_CORPSES = List.of(
            new Item("horror_element_mod:hazzmat_body", 1.0, Size.SMALL),
            new Item("horror_element_mod:scientist_body", 1.0, Size.SMALL),
            new Item("doomsday_decoration:remains_1", 2.0, Size.SMALL),
            new Item("doomsday_decoration:remains_4", 1.0, Size.SMALL),
            new Item("doomsday_decoration:remains_8", 1.0, Size.SMALL));
    /**
     * Flat marks placed around a lying corpse.
     */
    static final List<Item> BLOOD = List.of(
            new Item("doomsday_decoration:blood", 1.0, Size.FLAT),
            new Item("doomsday_decoration:blood_4", 1.0, Size.FLAT),
            new Item("doomsday_decoration:blood_5", 1.0, Size.FLAT),
            new Item("doomsday_decoration:blood_6", 1.0, Size.FLAT));
    /**
     * Resolved directly, so a missing registration simply skips the cart roll.
     */
    private static final Item SHOPPING_CART =
            new Item("doomsday_decoration:shopping_cart", 1.0, Size.LARGE);
    /**
     * Chosen instead of LOOSE for a zone's belongings share; all are SMALL, so they can appear on
     * carriageways.
     */
    private static final List<Item> BELONGINGS = List.of(
            new Item("doomsday_decoration:luggage", 2.0, Size.SMALL),
            new Item("doomsday_decoration:redluggage", 1.0, Size.SMALL),
            new Item("doomsday_decoration:blueluggage", 1.0, Size.SMALL),
            new Item("doomsday_decoration:greyluggage", 1.0, Size.SMALL),
            new Item("zcraft_decorations:sfz_heisebeibao", 2.0, Size.SMALL),
            new Item("zcraft_decorations:sfz_lvsebeibao", 2.0, Size.SMALL),
            new Item("doomsday_decoration:luggage", 1.0, Size.SMALL));
    /**
     * The two LARGE trash bags are never placed on carriageways or by `looseLitter`; paper items
     * are FLAT and the rest are SMALL.
     */
    private static final List<Item> LOOSE = List.of(
            new Item("doomsday_decoration:wastepaper_1", 6.0, Size.FLAT),
            new Item("doomsday_decoration:wastepaper_2", 6.0, Size.FLAT),
            new Item("doomsday_decoration:newspaper", 4.0, Size.FLAT),
            new Item("doomsday_decoration:newspaper", 3.0, Size.FLAT),
            new Item("zcraft_decorations:sfz_wenjian_33", 3.0, Size.SMALL),
            new Item("doomsday_decoration:bottle", 3.0, Size.SMALL),
            new Item("doomsday_decoration:bottle_2", 3.0, Size.SMALL),
            new Item("doomsday_decoration:bottle", 3.0, Size.SMALL),
            new Item("doomsday_decoration:bottle_2", 2.0, Size.SMALL),
            new Item("doomsday_decoration:cup", 2.0, Size.SMALL),
            new Item("doomsday_decoration:cup_2", 2.0, Size.SMALL),
            new Item("doomsday_decoration:cup", 2.0, Size.SMALL),
            new Item("doomsday_decoration:trashbag", 5.0, Size.SMALL),
            new Item("doomsday_decoration:trashbag_2", 3.0, Size.LARGE),
            new Item("doomsday_decoration:trashbag_3", 2.0, Size.LARGE),
            new Item("doomsday_decoration:carton", 1.5, Size.SMALL));
}
