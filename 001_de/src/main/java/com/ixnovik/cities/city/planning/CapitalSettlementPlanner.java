/*
 * Turns one capital's inputs into a CapitalCity in fixed steps: mark street chunks on a period-4
 * grid, place the primary trader, fill free chunks with catalog buildings that front a street,
 * give every remaining chunk a footpath or open-space use, and pick a road exit. Each choice
 * compares seeded SHA-256 ranks as unsigned ints. A shared set of taken chunks makes the trader
 * claim its chunks before any other building. withFlatBorderContract is a second pass that adds
 * the border band to a planned city, and circle builds a round chunk set for the shape input.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.model.TraderRoadConnection;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lays out one physical capital on its shape of chunks: a street grid every fourth chunk row and
 * column through the centre chunk, the primary trader first (a trader building whose catalog
 * frontage faces a street, with its walk from the entrance to the street), the other catalog
 * buildings where they front a street, open space in the remaining chunks, and the street where
 * the capital's road leaves the city. Every choice is a seeded rank over the world seed, the
 * catalog and layout policy roots and the capital id.
 */
public final class CapitalSettlementPlanner {
    /** Capital layouts with road exits and per-city ground, without flat border contracts. */
    public static final int PLANNER_REVISION = 15;
    /** Capital layouts whose flat capitals also carry their border contracts. */
    public static final int FLAT_BORDER_PLANNER_REVISION = 16;
    /** A flat capital's border band is the ring of chunks just outside it, so no blend is wider than a chunk. */
    public static final int MAX_FLAT_BORDER_BLEND_BLOCKS = 16;
    /**
     * These bytes are fed first into every rank.
     */
    private static final byte[] DOMAIN = "dtc-cities-capital-settlement-layout-v1".getBytes(StandardCharsets.UTF_8);
    /**
     * A chunk is a street when its relative x or z, reduced with floorMod 4, equals 2; this gives
     * rows and columns at -6, -2, 2, 6 and so on, but none at 0.
     */
    private static final int STREET_PERIOD = 4;
    private static final int STREET_PHASE = 2;
    /** Out of 100: how many free chunks get a building where one fits. */
    private static final int DENSITY = 85;

    /**
     * One capital to lay out: its id, role, centre chunk, surface and city ground heights, its
     * chunks relative to the centre, and the catalog buildings it may place.
     */
    public record Inputs(long worldSeed, String catalogRootSha256, CityLayoutPolicy policy, String capitalId,
                         DtcBiomeRole biomeRole, int centerChunkX, int centerChunkZ, int surfaceY, int cityGroundY,
                         Set<CityChunk> shape, List<CityBuildingCandidate> candidates) {
        /**
         * Set.copyOf and List.copyOf freeze the caller's collections and reject null elements; the
         * centre and the two heights are not checked.
         */
        public Inputs {
            Objects.requireNonNull(catalogRootSha256, "catalog root");
            Objects.requireNonNull(policy, "city layout policy");
            Objects.requireNonNull(capitalId, "capital id");
            Objects.requireNonNull(biomeRole, "biome role");
            shape = Set.copyOf(shape);
            candidates = List.copyOf(candidates);
            if (shape.isEmpty()) {
                throw new IllegalArgumentException("Capital " + capitalId + " has no chunks");
            }
        }
    }

    /** The chunks (relative to the centre chunk) whose centres lie within a radius of the centre block. */
    public static Set<CityChunk> circle(int centerBlockX, int centerBlockZ, int radiusBlocks) {
        // floorDiv keeps negative block coordinates in the right chunk: block -1 lies in chunk -1,
        // not in chunk 0.
        int centerChunkX = Math.floorDiv(centerBlockX, 16);
        int centerChunkZ = Math.floorDiv(centerBlockZ, 16);
        // Scanning one chunk beyond the radius in chunks reaches every chunk whose centre can fall
        // inside the radius; radius 40 gives reach 3, a 7 x 7 scan.
        int reach = radiusBlocks / 16 + 1;
        // Squared distances are compared as longs, so large radii and coordinates cannot overflow.
        long radiusSquared = (long) radiusBlocks * radiusBlocks;
        Set<CityChunk> chunks = new TreeSet<>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                long x = ((long) centerChunkX + dx) * 16 + 8 - centerBlockX;
                long z = ((long) centerChunkZ + dz) * 16 + 8 - centerBlockZ;
                if (x * x + z * z <= radiusSquared) {
                    chunks.add(new CityChunk(dx, dz));
                }
            }
        }
        // The centre chunk is always included, so the shape is never empty. With centre block (0,
        // 0) and radius 8, chunk (0, 0) has its centre at (8, 8); 128 > 64, so only this line
        // keeps it.
        chunks.add(new CityChunk(0, 0));
        return chunks;
    }

    public CapitalCity plan(Inputs inputs) {
        Objects.requireNonNull(inputs, "capital inputs");
        // A sorted copy makes every later loop visit the chunks in the same order, whatever kind
        // of set the inputs hold.
        TreeSet<CityChunk> shape = new TreeSet<>(inputs.shape());
        Set<CityChunk> streets = new TreeSet<>();
        for (CityChunk chunk : shape) {
            if (Math.floorMod(chunk.x(), STREET_PERIOD) == STREET_PHASE
                    || Math.floorMod(chunk.z(), STREET_PERIOD) == STREET_PHASE) {
                streets.add(chunk);
            }
        }
        // taken starts as the streets and grows with each placed building; a footprint may only
        // use chunks that are in the shape and not in taken.
        Set<CityChunk> taken = new HashSet<>(streets);
        List<CityBuildingCandidate> candidates = new ArrayList<>(inputs.candidates());
        // Sorting by building id makes each candidate's index, which enters its rank, independent
        // of the order of the catalog list.
        candidates.sort(Comparator.comparing(CityBuildingCandidate::buildingId));
        List<CityBuildingPlacement> buildings = new ArrayList<>();
        // The trader is placed first, so no other building can claim its chunks, and it takes
        // placement index 0.
        PrimaryTraderSite trader = placeTrader(inputs, shape, streets, taken, candidates, buildings);
        for (CityChunk chunk : shape) {
            // A chunk already under a street or a building is skipped. Otherwise its occupancy
            // rank modulo 100 must be below DENSITY, so values 85 to 99 leave the chunk for open
            // space.
            if (taken.contains(chunk)
                    || Integer.remainderUnsigned(rank(inputs, "occupancy", chunk.x(), chunk.z()), 100) >= DENSITY) {
                continue;
            }
            CityBuildingCandidate best = null;
            int bestRank = 0;
            for (int index = 0; index < candidates.size(); index++) {
                CityBuildingCandidate candidate = candidates.get(index);
                // Traders are excluded here, so the primary trader is the only trader building
                // placed. A candidate must fit with this chunk as its top-left corner and must
                // touch a street.
                if (candidate.isTrader() || !fits(candidate, chunk, shape, taken)
                        || frontage(candidate, chunk, streets).isEmpty()) {
                    continue;
                }
                // The kind string carries the chunk and the index carries the candidate's sorted
                // position, so each chunk draws its own ordering of candidates.
                int candidateRank = rank(inputs, "building/" + chunk.x() + "," + chunk.z(), 0, index);
                // Ranks are compared unsigned, and on equal ranks the earlier candidate stays.
                if (best == null || Integer.compareUnsigned(candidateRank, bestRank) > 0) {
                    best = candidate;
                    bestRank = candidateRank;
                }
            }
            if (best != null) {
                // Ids follow the list size, so the trader is building 0 and the other buildings
                // count up from 1 in placement order.
                CityBuildingPlacement placement = best.place(placementId(inputs, buildings.size()), chunk);
                // Marking every footprint chunk as taken stops a later chunk from placing an
                // overlapping building.
                taken.addAll(placement.chunks());
                buildings.add(placement);
            }
        }
        Set<CityChunk> footpaths = new TreeSet<>();
        Set<CityChunk> parking = new TreeSet<>();
        Set<CityChunk> plazas = new TreeSet<>();
        Set<CityChunk> parks = new TreeSet<>();
        for (CityChunk chunk : shape) {
            if (taken.contains(chunk)) {
                continue;
            }
            // The thresholds split the 100 values into 0-29 parking, 30-54 plaza, 55-69 footpath
            // and 70-99 park; a pick of 42 becomes a plaza.
            int pick = Integer.remainderUnsigned(rank(inputs, "open_space", chunk.x(), chunk.z()), 100);
            (pick < 30 ? parking : pick < 55 ? plazas : pick < 70 ? footpaths : parks).add(chunk);
        }
        // The z extent needs a scan, while the x extent below is read from the first and last
        // chunks in sort order.
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (CityChunk chunk : shape) {
            minZ = Math.min(minZ, chunk.z());
            maxZ = Math.max(maxZ, chunk.z());
        }
        CityShape cityShape = new CityShape(CitySizeClass.CAPITAL, shape.last().x() - shape.first().x() + 1,
                maxZ - minZ + 1, shape);
        // The border contract is left empty here; withFlatBorderContract adds it to the finished
        // city.
        return new CapitalCity(inputs.capitalId(), inputs.biomeRole(), inputs.centerChunkX(), inputs.centerChunkZ(),
                inputs.surfaceY(), inputs.cityGroundY(), cityShape, streets, footpaths, parking, plazas, parks,
                buildings, trader, roadExit(inputs, shape, streets), Optional.empty());
    }

    /**
     * The capital with its flat border contract: every chunk outside its shape that touches it (sides
     * and corners) blends from the city ground into the natural terrain sampled at that chunk's
     * centre, over as many blocks as the two heights differ (at least 1, at most a chunk); a column
     * of the chunk blends when it lies within that width of the city.
     */
    public CapitalCity withFlatBorderContract(CapitalCity city, CapitalTerrainSampler terrain) {
        Objects.requireNonNull(city, "capital");
        Objects.requireNonNull(terrain, "terrain sampler");
        Set<CityChunk> exterior = new TreeSet<>();
        // Every side or corner neighbour of a city chunk that is not itself in the shape joins the
        // exterior ring. The sorted set removes duplicates and fixes the order of the contract's
        // chunk list, which the contract digest depends on.
        for (CityChunk chunk : city.shape().chunks()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!city.shape().contains(chunk.offset(dx, dz))) {
                        exterior.add(chunk.offset(dx, dz));
                    }
                }
            }
        }
        List<FlatCapitalBorderContract.ChunkRows> rows = new ArrayList<>();
        for (CityChunk chunk : exterior) {
            // The absolute chunk times 16 gives the chunk's minimum block, and the terrain is
            // sampled at the chunk centre, minX + 8 and minZ + 8.
            int minX = city.absoluteChunkX(chunk) * 16;
            int minZ = city.absoluteChunkZ(chunk) * 16;
            // The width is the height difference clamped to 1..16: terrain at 80 against ground 71
            // gives 9, and equal heights still give 1. The clamp keeps every width within the
            // maximum the contract is built with.
            int width = Math.max(1, Math.min(MAX_FLAT_BORDER_BLEND_BLOCKS,
                    Math.abs(terrain.sample(minX + 8, minZ + 8).surfaceY() - city.cityGroundY())));
            List<Integer> masks = new ArrayList<>(16);
            List<Integer> widths = new ArrayList<>();
            // Rows are visited z first, then x, so widths are appended in the same row-major order
            // of set bits that ChunkRows.blendWidth indexes by.
            for (int z = 0; z < 16; z++) {
                int mask = 0;
                for (int x = 0; x < 16; x++) {
                    // Each exterior chunk touches the city, so its column next to the touching
                    // side or corner lies at distance 1 and always blends, which gives ChunkRows
                    // the non-empty mask it requires. With only a city chunk at dx = -1 and width
                    // 3, columns x 0..2 blend in every row: mask 7 and 48 widths.
                    if (distanceToCity(city, chunk, x, z) <= width) {
                        mask |= 1 << x;
                        widths.add(width);
                    }
                }
                masks.add(mask);
            }
            rows.add(new FlatCapitalBorderContract.ChunkRows(city.absoluteChunkX(chunk), city.absoluteChunkZ(chunk),
                    masks, widths));
        }
        // The contract's maximum is the constant 16, not the widest width actually used.
        FlatCapitalBorderContract contract = new FlatCapitalBorderContract(city.id(), city.centerChunkX(),
                city.centerChunkZ(), city.cityGroundY(), MAX_FLAT_BORDER_BLEND_BLOCKS, city.shape(), rows);
        // Every other field is carried over unchanged; only the border contract is filled in.
        return new CapitalCity(city.id(), city.biomeRole(), city.centerChunkX(), city.centerChunkZ(), city.surfaceY(),
                city.cityGroundY(), city.shape(), city.streets(), city.footpaths(), city.parking(), city.plazas(),
                city.parks(), city.buildings(), city.primaryTrader(), city.roadExit(), Optional.of(contract));
    }

    /** Blocks (chessboard distance) from a column of an exterior chunk to the nearest column of the city beside it. */
    private static int distanceToCity(CapitalCity city, CityChunk chunk, int localX, int localZ) {
        // Only neighbours inside the shape count. The chunk itself lies outside the shape, so the
        // zero offset never contributes.
        int distance = Integer.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (city.shape().contains(chunk.offset(dx, dz))) {
                    // A neighbour at dx < 0 lies localX + 1 blocks away, one at dx > 0 lies 16 -
                    // localX, and dx = 0 adds nothing on that axis; z works the same way. Column
                    // (0, 15) with a neighbour at (-1, +1) is max(1, 1) = 1 block away.
                    int x = dx < 0 ? localX + 1 : dx > 0 ? 16 - localX : 0;
                    int z = dz < 0 ? localZ + 1 : dz > 0 ? 16 - localZ : 0;
                    distance = Math.min(distance, Math.max(x, z));
                }
            }
        }
        return distance;
    }

    /**
     * Places the primary trader: the best-ranked trader building and chunk whose catalog frontage
     * faces a street chunk, unrotated, with a level walk from its entrance through the frontage
     * and the road edge onto the street.
     */
    private static PrimaryTraderSite placeTrader(Inputs inputs, Set<CityChunk> shape, Set<CityChunk> streets,
                                                 Set<CityChunk> taken, List<CityBuildingCandidate> candidates,
                                                 List<CityBuildingPlacement> buildings) {
        PrimaryTraderSite best = null;
        CityBuildingPlacement bestPlacement = null;
        int bestRank = 0;
        for (int index = 0; index < candidates.size(); index++) {
            CityBuildingCandidate candidate = candidates.get(index);
            // Only trader buildings with access metadata can give a site; traderSite also reads
            // their trader metadata.
            if (!candidate.isTrader() || candidate.accessMetadata().isEmpty()) {
                continue;
            }
            // Every trader candidate is tried with every chunk of the shape as its top-left
            // corner; at this point taken holds only the streets.
            for (CityChunk chunk : shape) {
                if (!fits(candidate, chunk, shape, taken)) {
                    continue;
                }
                // The trial placement takes index 0 because the trader is the first building
                // placed.
                CityBuildingPlacement placement = candidate.place(placementId(inputs, 0), chunk);
                Optional<PrimaryTraderSite> site = traderSite(inputs, candidate, placement, shape, streets);
                if (site.isEmpty()) {
                    continue;
                }
                // The trader has its own rank kind, so its ranks are independent of the building
                // ranks for the same chunk.
                int candidateRank = rank(inputs, "trader/" + chunk.x() + "," + chunk.z(), 0, index);
                if (best == null || Integer.compareUnsigned(candidateRank, bestRank) > 0) {
                    best = site.orElseThrow();
                    bestPlacement = placement;
                    bestRank = candidateRank;
                }
            }
        }
        // Planning fails with IllegalStateException when no trader site fronts a street, for
        // example when there is no trader candidate or no reachable street chunk.
        if (best == null) {
            throw new IllegalStateException("No catalog trader building fronts a street in capital " + inputs.capitalId());
        }
        // The winning trial placement is kept as it is, so its id is the index-0 id.
        taken.addAll(bestPlacement.chunks());
        buildings.add(bestPlacement);
        return best;
    }

    private static Optional<PrimaryTraderSite> traderSite(Inputs inputs, CityBuildingCandidate candidate,
                                                          CityBuildingPlacement placement, Set<CityChunk> shape,
                                                          Set<CityChunk> streets) {
        CityBuildingCandidate.BuildingAccessMetadata access = candidate.accessMetadata().orElseThrow();
        CityBuildingCandidate.TraderMetadata traderAnchor = candidate.traderMetadata().orElseThrow();
        // The site is used only unrotated (NORTH), with the entrance facing the same way as the
        // frontage and at the same height, so the walk below can stay on one level.
        if (!access.allowedRotations().contains(PrimaryTraderSite.Direction.NORTH)
                || access.entranceDirection() != access.frontageDirection()
                || access.entrancePoint().y() != access.frontagePoint().y()) {
            return Optional.empty();
        }
        // The footprint's top-left chunk, made absolute and multiplied by 16, is the block origin
        // that the catalog's local points are offset from.
        int originX = (inputs.centerChunkX() + placement.topLeft().x()) * 16;
        int originZ = (inputs.centerChunkZ() + placement.topLeft().z()) * 16;
        // The walk lies one block above the city ground.
        int level = inputs.cityGroundY() + 1;
        CityBlockPoint entrance = world(originX, originZ, level, access.entrancePoint());
        CityBlockPoint frontage = world(originX, originZ, level, access.frontagePoint());
        PrimaryTraderSite.Direction facing = access.frontageDirection();
        // The road edge lies distanceToRoadEdge blocks out from the frontage along its facing, and
        // the road access one block beyond that; the access block must fall in a street chunk of
        // the shape.
        CityBlockPoint edge = shift(frontage, facing, access.distanceToRoadEdge());
        CityBlockPoint roadAccess = shift(edge, facing, 1);
        // floorDiv maps the access block to its absolute chunk before the centre is subtracted, so
        // negative coordinates land in the right chunk.
        CityChunk accessChunk = new CityChunk(Math.floorDiv(roadAccess.x(), 16) - inputs.centerChunkX(),
                Math.floorDiv(roadAccess.z(), 16) - inputs.centerChunkZ());
        if (!streets.contains(accessChunk) || !shape.contains(accessChunk)) {
            return Optional.empty();
        }
        // Insertion order keeps the walk in sequence, and add returning false means the walk would
        // revisit a cell, which rejects the site.
        LinkedHashSet<CityBlockPoint> path = new LinkedHashSet<>();
        path.add(entrance);
        CityBlockPoint cursor = entrance;
        // The walk runs from the entrance along x to the frontage, then along z, then
        // distanceToRoadEdge + 1 steps along the facing, ending on the road access block. An
        // entrance 2 blocks from the frontage on one axis with distance 2 gives 1 + 2 + 3 = 6
        // cells.
        while (cursor.x() != frontage.x()) {
            cursor = new CityBlockPoint(cursor.x() + Integer.signum(frontage.x() - cursor.x()), level, cursor.z());
            if (!path.add(cursor)) {
                return Optional.empty();
            }
        }
        while (cursor.z() != frontage.z()) {
            cursor = new CityBlockPoint(cursor.x(), level, cursor.z() + Integer.signum(frontage.z() - cursor.z()));
            if (!path.add(cursor)) {
                return Optional.empty();
            }
        }
        for (int step = 0; step <= access.distanceToRoadEdge(); step++) {
            cursor = shift(cursor, facing, 1);
            if (!path.add(cursor)) {
                return Optional.empty();
            }
        }
        // A walk of a single cell, or one longer than MAX_PATH_CELLS, is not used.
        if (path.size() > TraderRoadConnection.MAX_PATH_CELLS || path.size() < 2) {
            return Optional.empty();
        }
        try {
            TraderRoadConnection connection = new TraderRoadConnection(
                    TraderRoadConnection.accessAnchorIdFor(access.frontageId()), access.requiredRoadProfileId(),
                    frontage, access.connectionCategory(), access.connectorWidth(), access.requiredLotWidth(),
                    access.distanceToRoadEdge(), level, access.allowedRotations(), PrimaryTraderSite.Direction.NORTH,
                    edge, roadAccess, List.copyOf(path));
            // The site id depends only on the biome role, through PrimaryTraderSite.idFor.
            return Optional.of(new PrimaryTraderSite(PrimaryTraderSite.idFor(inputs.biomeRole()), inputs.capitalId(),
                    inputs.biomeRole(), placement.placementId(), placement.buildingId(),
                    traderAnchor.traderAnchorId(), world(originX, originZ, level, traderAnchor.traderPoint()),
                    access.entranceAnchorId(), entrance, access.entranceDirection(), access.frontageId(),
                    access.frontageDirection(), accessChunk, connection, true, 0));
        } catch (IllegalArgumentException unusable) {
            // The catalog anchors of this building give no valid walk here: try the next site.
            return Optional.empty();
        }
    }

    /** The street chunk at the edge of the shape that ranks highest, facing out of the city. */
    private static Optional<CapitalCity.RoadExit> roadExit(Inputs inputs, Set<CityChunk> shape, Set<CityChunk> streets) {
        // The candidates are every pair of street chunk and direction whose neighbouring chunk
        // lies outside the shape, and the highest unsigned rank wins; the result is empty when no
        // street reaches the edge of the shape.
        CapitalCity.RoadExit best = null;
        int bestRank = 0;
        for (CityChunk street : streets) {
            for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
                if (shape.contains(street.offset(direction.chunkOffsetX(), direction.chunkOffsetZ()))) {
                    continue;
                }
                // The direction goes into the kind, and the street's x and z act as salt and
                // index, so each edge street and direction draws its own rank.
                int exitRank = rank(inputs, "road_exit/" + direction.name(), street.x(), street.z());
                if (best == null || Integer.compareUnsigned(exitRank, bestRank) > 0) {
                    best = new CapitalCity.RoadExit(street, direction);
                    bestRank = exitRank;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean fits(CityBuildingCandidate candidate, CityChunk topLeft, Set<CityChunk> shape,
                                Set<CityChunk> taken) {
        // The footprint spans widthChunks by depthChunks from the top-left chunk toward positive x
        // and z; a single chunk outside the shape or already taken rejects the spot.
        for (int dx = 0; dx < candidate.widthChunks(); dx++) {
            for (int dz = 0; dz < candidate.depthChunks(); dz++) {
                CityChunk chunk = topLeft.offset(dx, dz);
                if (!shape.contains(chunk) || taken.contains(chunk)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A street chunk next to the footprint, if the building fronts one. */
    private static Optional<CityChunk> frontage(CityBuildingCandidate candidate, CityChunk topLeft,
                                                Set<CityChunk> streets) {
        // Each footprint chunk's neighbour in every Direction is checked, and the first street
        // found is returned; plan only uses whether one exists.
        for (int dx = 0; dx < candidate.widthChunks(); dx++) {
            for (int dz = 0; dz < candidate.depthChunks(); dz++) {
                CityChunk chunk = topLeft.offset(dx, dz);
                for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
                    CityChunk next = chunk.offset(direction.chunkOffsetX(), direction.chunkOffsetZ());
                    if (streets.contains(next)) {
                        return Optional.of(next);
                    }
                }
            }
        }
        return Optional.empty();
    }

    private static String placementId(Inputs inputs, int index) {
        return inputs.capitalId() + "/building/" + index;
    }

    private static CityBlockPoint world(int originX, int originZ, int level, CityBuildingCandidate.LocalPoint local) {
        return new CityBlockPoint(originX + local.x(), level, originZ + local.z());
    }

    /**
     * The direction's chunk offsets serve as unit block steps, and y is kept.
     */
    private static CityBlockPoint shift(CityBlockPoint point, PrimaryTraderSite.Direction direction, int blocks) {
        return new CityBlockPoint(point.x() + direction.chunkOffsetX() * blocks, point.y(),
                point.z() + direction.chunkOffsetZ() * blocks);
    }

    /**
     * The seeded rank of one choice of one capital: the first four bytes of SHA-256 over the
     * domain, the world seed, the catalog and policy roots, the capital id, the kind of choice, a
     * salt and an index (strings NUL-terminated, numbers big-endian).
     */
    private static int rank(Inputs inputs, String kind, int salt, int index) {
        // A new digest is created on each call, so ranking keeps no state between calls.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
        digest.update(DOMAIN);
        digest.update(ByteBuffer.allocate(8).putLong(inputs.worldSeed()).array());
        for (String value : new String[]{inputs.catalogRootSha256(), inputs.policy().rootSha256(),
                inputs.capitalId(), kind}) {
            // The NUL after each string fixes the boundaries, so capital id "ab" with kind "c"
            // does not hash like "a" with "bc".
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
        digest.update(ByteBuffer.allocate(8).putInt(salt).putInt(index).array());
        // Callers treat the result as unsigned, comparing with compareUnsigned or reducing with
        // remainderUnsigned, so its sign never matters.
        return ByteBuffer.wrap(digest.digest()).getInt();
    }
}
