/*
 * Picks a buried-soil mission site in the wilderness for one trader offer, and later re-checks
 * stored sites against the settlement index and the world. select keys a Session by settlement,
 * player, trader position, tier and epoch, and builds a ranked list of candidate chunks once, with
 * centers 107 to 593 blocks from the trader. Each step, at most one per STEP_TICKS for a session,
 * first advances the server-wide warmup, then surveys already-loaded candidates, then may start a
 * warmup for an unloaded one. Sessions live in a per-server SessionCache whose single Pending slot
 * lets just one candidate per server be prepared or ticketed at a time. A survey runs the
 * footprint checks, asks WildernessBuriedSoil for soil and targets, and looks for a walkable rally
 * point on one of four sides before it builds the PoiRecord; preparing and safe rebuild the search
 * from a stored record and repeat the checks.
 */
package de.quavero.settlements.runtime.mission;

import b7port.b7_world.B7Alt;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.roads.RoadCorridorContracts;

import de.calsator.world.port211.SrvPort;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;
import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Selects wilderness buried-soil mission sites around a trader, surveying loaded chunks and
 * warming up at most one candidate chunk per server at a time.
 */
public final class WildernessBuriedSites {
    /**
     * Building id written into every PoiRecord that createSite builds, so stored wilderness sites
     * can be told apart from other POIs.
     */
    public static final String BUILDING_ID = "b7_settlements:wilderness_buried_site";

    /**
     * Half-width of the square footprint: bounds spans center ±7, which is 15 by 15 columns. The
     * rally sits exactly this far from the center along one axis.
     */
    private static final int SITE_RADIUS = 7;
    /**
     * Local x and z of the site center inside its chunk. expectedGeometry tests (x & 15) == 8,
     * which also holds for negative coordinates, e.g. -40 & 15 = 8.
     */
    private static final int CHUNK_CENTER = 8;
    /**
     * potentialArea narrows this by SITE_RADIUS to 107, so a rally 7 blocks from the center is
     * never nearer than 100 blocks to the trader.
     */
    private static final int MIN_DISTANCE = 20 * 5;
    /**
     * Narrowed to 593 in potentialArea. It also sets the chunk window in candidates: with the
     * trader at x = 0, chunks -38 to 37 (floorDiv of -600 and 600 by 16), so 76 by 76 = 5776
     * chunks are tested.
     */
    private static final int MAX_DISTANCE = 40 * 15;
    /**
     * Extra blocks around the footprint when testing the mandatory city reservation and the bounds
     * of known settlements.
     */
    private static final int CITY_MARGIN = 8;
    /**
     * The breadth-first rally walk steps in this fixed order; survey reshuffles a copy per offer
     * to pick which side it tries first.
     */
    private static final List<Direction> CARDINAL = List.of(
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    /**
     * Full surveys of loaded chunks per step. Candidates skipped before the routing-cell check do
     * not use up this budget.
     */
    private static final int MAX_LOADED_SURVEYS = 8;
    /**
     * Most warmup requests one session may ever issue.
     */
    private static final int MAX_WARM_CANDIDATES = 12;
    /**
     * Candidates startWarmup may scan in one call; the cursor keeps its place for the next step.
     */
    private static final int MAX_WARM_PREFLIGHTS = 64;
    /**
     * Most chunks one session may hold with a WarmTicket over its lifetime.
     */
    private static final int MAX_WARM_CHUNKS = 4;
    /**
     * Soft cap on sessions per server; going over it evicts one entry from the access-ordered map.
     */
    private static final int MAX_SESSIONS = 128;
    // 300 game seconds of idle time before a session is dropped.
    private static final long CACHE_TICKS = 300 * 20;
    /**
     * Minimum ticks between two work steps of the same session.
     */
    private static final long STEP_TICKS = 10;
    /**
     * A Pending expires this many ticks after it is created; placing the ticket creates a new
     * Pending with a fresh expiry, so one candidate can wait up to 800 ticks in total.
     */
    private static final long WARM_TICKS = 400;
    /**
     * One cache per server; the weak keys let a stopped server's cache be collected.
     */
    private static final Map<MinecraftServer, SessionCache> CACHES = new WeakHashMap<>();

    private WildernessBuriedSites() {
    }

    public static boolean isWilderness(PoiRecord record) {
        return BuriedSearchSite.wilderness(record);
    }

    /**
     * Runs select and drops the result. The session, candidate list and warmup state are still
     * updated, so a later select can return a site at once.
     */
    public static void warm(
            ServerLevel level, UUID settlementId, UUID playerId, BlockPos trader,
            int missionTier, long offerEpoch
    ) {
        select(level, settlementId, playerId, trader, missionTier, offerEpoch);
    }

    public static Optional<Site> select(
            ServerLevel level, UUID settlementId, UUID playerId,
            BlockPos trader, int missionTier, long offerEpoch
    ) {
        Context context = context(level);
        // The tier indexes DtcBiomeRole.ordered() as tier - 1, so only 1 to its size is accepted.
        if (context == null || missionTier < 1 || missionTier > DtcBiomeRole.ordered().size()) {
            return Optional.empty();
        }
        // Every field takes part in equality, so a new epoch or a different trader position opens
        // a new session with fresh candidates and rejections.
        OfferKey key = new OfferKey(settlementId, playerId, trader.m_7949_(), missionTier, offerEpoch);
        SessionCache cache = cache(level.m_7654_());
        long now = level.m_46467_();
        // Sessions idle longer than CACHE_TICKS are dropped before the lookup; if the owner of the
        // pending warmup was dropped, advanceWarmup later finds no owner to record the rejection.
        cache.sessions.entrySet().removeIf(entry -> now - entry.getValue().lastUse > CACHE_TICKS);
        // Creating the entry also moves it to the end of the access-ordered map, so the eviction
        // below never picks the session just touched.
        Session session = cache.sessions.computeIfAbsent(key, unused -> new Session());
        session.lastUse = now;
        // The first entry of an access-ordered LinkedHashMap is the least recently used one.
        if (cache.sessions.size() > MAX_SESSIONS) {
            B7Alt.pollFirstEntry(cache.sessions);
        }
        // A found site is returned on later calls only while it is still unreserved; otherwise the
        // search resumes.
        if (session.site != null) {
            if (unreserved(context, session.site)) {
                return Optional.of(session.site);
            }
            session.site = null;
        }
        // Throttle: without this, every call would rescan candidates and reissue routing requests.
        if (now < session.nextStep) {
            return Optional.empty();
        }
        session.nextStep = now + STEP_TICKS;
        // Fetched once per step and shared by candidate ranking, warmup and surveys in this call.
        List<SettlementRecord> settlements = context.index()
                .findSettlements(context.dimension(), trader, 615);
        // Built lazily on the first step only; later steps reuse the ranked list and its
        // rejections.
        if (session.candidates == null) {
            session.candidates = candidates(context, key, settlements);
        }
        advanceWarmup(context, cache, key, session, settlements, now);
        // While this session owns the pending warmup, it waits for that chunk instead of surveying
        // loaded ones; other sessions still survey loaded chunks.
        if (session.site == null && (cache.pending == null || !cache.pending.key().equals(key))) {
            findLoadedSite(context, key, session, settlements);
        }
        // A new warmup starts only when no session on this server has one pending; advanceWarmup
        // may have just cleared the slot, so a new one can start in the same call.
        if (session.site == null && cache.pending == null) {
            startWarmup(context, cache, key, session, settlements, now);
        }
        return Optional.ofNullable(session.site);
    }

    public static boolean unreserved(ServerLevel level, Site site) {
        Context context = context(level);
        return context != null && unreserved(context, site);
    }

    /**
     * A site stays offerable while it is in this dimension, its id is not yet indexed, and its
     * footprint overlaps no indexed POI property.
     */
    private static boolean unreserved(Context context, Site site) {
        return context.dimension().equals(site.poi().dimension())
                && context.index().poi(site.id()).isEmpty()
                && outsideOtherProperties(context, site.poi().propertyBounds(), site.search().center(), null);
    }

    /**
     * Returns true while the site's chunk is absent or its routing cell is still pending after a
     * fresh request; a record that fails the stored geometry never counts as preparing.
     */
    public static boolean preparing(ServerLevel level, PoiRecord record) {
        Context context = context(level);
        BuriedSearchSite site = indexedSearch(context, record);
        if (site == null || !expectedGeometry(record, site.center())) return false;
        BlockPos center = site.center();
        ChunkPos chunkPos = B7Alt.chunkPos(center);
        // An absent chunk counts as still preparing; it is not loaded here.
        if (level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_) == null) return true;
        // A missing or READY cell ends preparation; only a non-ready cell is re-requested, and
        // only a PENDING answer keeps it preparing.
        DtcV4TerrainView.PreparedRoutingCell observed = peek(context, center);
        if (observed == null || observed.status() == DtcV4TerrainView.PreparedRoutingStatus.READY) return false;
        DtcV4TerrainView.PreparedRoutingCell current = request(context, center);
        return current != null && current.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING;
    }

    /**
     * Re-checks a stored site in full: the exact indexed record, the loaded chunk, the stored
     * geometry, the area rules with the site's own POI ignored, the stored rally, and a fresh soil
     * survey.
     */
    public static boolean safe(ServerLevel level, PoiRecord record) {
        Context context = context(level);
        BuriedSearchSite site = indexedSearch(context, record);
        if (site == null) return false;
        BlockPos center = site.center();
        ChunkPos chunkPos = B7Alt.chunkPos(center);
        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        if (chunk == null || !expectedGeometry(record, center)) return false;
        List<SettlementRecord> settlements = context.index().findSettlements(
                context.dimension(), center, 15);
        if (!validArea(context, record.propertyBounds(), center, chunk, settlements, record.poiUuid(),
                record.missionTier().level())
                || !clearRally(level, chunk, B7Alt.getFirst(record.rallyAnchors()).position().blockPos(), center)) {
            return false;
        }
        // The new survey may find more soil or targets than were stored; it fails only if a stored
        // entry is gone or changed.
        BuriedSearchSite surveyed = WildernessBuriedSoil.survey(level, center);
        return surveyed != null
                && surveyed.soil().entrySet().containsAll(site.soil().entrySet())
                && surveyed.targets().containsAll(site.targets());
    }

    /**
     * Returns null for a missing context, a record that is not wilderness, from another dimension,
     * without a tier, or without exactly one rally anchor.
     */
    private static BuriedSearchSite indexedSearch(Context context, PoiRecord record) {
        if (context == null || !isWilderness(record) || !context.dimension().equals(record.dimension())
                || record.missionTier() == null || record.rallyAnchors().size() != 1) return null;
        // Only the exact record stored in the index is accepted.
        if (context.index().poi(record.poiUuid()).filter(record::equals).isEmpty()) return null;
        return BuriedSearchSite.from(record);
    }

    /**
     * Tests the shape createSite produces: center at local (8, 8), rally exactly 7 blocks out
     * along x or z only, property bounds equal to bounds(center), and mission bounds equal to
     * property bounds.
     */
    private static boolean expectedGeometry(PoiRecord record, BlockPos center) {
        BlockPos rally = B7Alt.getFirst(record.rallyAnchors()).position().blockPos();
        int dx = Math.abs(rally.m_123341_() - center.m_123341_());
        int dz = Math.abs(rally.m_123343_() - center.m_123343_());
        return (center.m_123341_() & 15) == CHUNK_CENTER && (center.m_123343_() & 15) == CHUNK_CENTER
                && (dx == SITE_RADIUS && dz == 0 || dz == SITE_RADIUS && dx == 0)
                && record.propertyBounds().equals(bounds(center))
                && record.missionBounds().equals(record.propertyBounds());
    }

    /**
     * Returns null unless the level has the expected dimension key, the server passes its check,
     * the generator is a DtcV4ChunkGenerator with a regional city plan provider, and both the
     * bound terrain view and the city plan exist.
     */
    private static Context context(ServerLevel level) {
        if (!level.m_46472_().equals(Level.f_46428_) || !level.m_7654_().m_18695_()
                || !(level.m_7726_().m_8481_() instanceof DtcV4ChunkGenerator generator)
                || !generator.hasRegionalCityPlanProvider()) {
            return null;
        }
        DtcV4TerrainView terrain = DtcCities.findBoundV4Terrain(level).orElse(null);
        DtcV4CityTerrainPlan plan = generator.boundCityPlan().orElse(null);
        return terrain == null || plan == null ? null : new Context(
                level, generator, terrain, plan, SettlementIndexSavedData.get(level.m_7654_()),
                level.m_46472_().m_135782_().toString());
    }

    /**
     * Scans the square chunk window around the trader, keeps chunks potentialArea accepts, and
     * ranks them by squared distance plus per-offer jitter.
     */
    private static List<ChunkPos> candidates(Context context, OfferKey key, List<SettlementRecord> settlements) {
        int minX = Math.floorDiv(key.trader().m_123341_() - MAX_DISTANCE, 16);
        int maxX = Math.floorDiv(key.trader().m_123341_() + MAX_DISTANCE, 16);
        int minZ = Math.floorDiv(key.trader().m_123343_() - MAX_DISTANCE, 16);
        int maxZ = Math.floorDiv(key.trader().m_123343_() + MAX_DISTANCE, 16);
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                ChunkPos pos = new ChunkPos(x, z);
                if (potentialArea(context, pos, key, settlements)) chunks.add(pos);
            }
        }
        // The salt depends on the level value, settlement, player and epoch, so the order is the
        // same on every rebuild for one offer.
        long salt = rankSeed(context, key);
        // Jitter is 0 to 65535 squared blocks. At 200 blocks (40000) against 250 blocks (62500)
        // the gap is 22500, so the farther chunk can rank first; the chunk's long key breaks ties.
        chunks.sort(Comparator
                .comparingLong((ChunkPos pos) -> horizontalDistanceSquared(
                        candidateCenter(pos, 0), key.trader()) + (mix(salt ^ pos.m_45588_()) & 0xffffL))
                .thenComparingLong(ChunkPos::m_45588_));
        return List.copyOf(chunks);
    }

    /**
     * Uses the center at y = 0; only horizontal distance and the footprint's x/z extent matter
     * here.
     */
    private static boolean potentialArea(Context context, ChunkPos pos, OfferKey key, List<SettlementRecord> settlements) {
        BlockPos center = candidateCenter(pos, 0);
        long centerDistanceSq = horizontalDistanceSquared(center, key.trader());
        int minimum = MIN_DISTANCE + SITE_RADIUS;
        int maximum = MAX_DISTANCE - SITE_RADIUS;
        return centerDistanceSq >= (long) minimum * minimum
                && centerDistanceSq <= (long) maximum * maximum
                && context.level().m_6857_().m_61927_(pos)
                && outsideKnownTowns(context, bounds(center), settlements);
    }

    /**
     * The mandatory city reservation and every listed settlement are tested with the footprint
     * grown by CITY_MARGIN on each side.
     */
    private static boolean outsideKnownTowns(Context context, BlockBox area, List<SettlementRecord> settlements) {
        return !context.mandatory().intersectsReservedArea(
                area.minX() - CITY_MARGIN, area.minZ() - CITY_MARGIN,
                area.maxX() + CITY_MARGIN, area.maxZ() + CITY_MARGIN)
                && settlements.stream().noneMatch(record -> overlaps(area, record.worldBounds(), CITY_MARGIN));
    }

    /**
     * Walks candidates from the start on each step and skips rejected ones; a chunk whose lookup
     * returns null is skipped but not rejected, so it can be surveyed once it appears.
     */
    private static void findLoadedSite(Context context, OfferKey key, Session session, List<SettlementRecord> settlements) {
        int preflights = 0;
        for (ChunkPos candidate : session.candidates) {
            if (preflights == MAX_LOADED_SURVEYS) break;
            if (session.rejected.contains(candidate.m_45588_())) continue;
            LevelChunk chunk = context.level().m_7726_().m_7131_(candidate.f_45578_, candidate.f_45579_);
            if (chunk == null) continue;
            // The center takes the chunk's surface height at local (8, 8), so biome and routing
            // checks use the real ground level.
            BlockPos center = candidateCenter(candidate, surfaceY(chunk, CHUNK_CENTER, CHUNK_CENTER));
            if (!biomeMatches(chunk, center, key.tier())) continue;
            // Peeking does not request preparation, so an unplanned cell costs nothing here.
            DtcV4TerrainView.PreparedRoutingCell current = peek(context, center);
            // Missing or pending cells do not count against the survey budget.
            if (current == null || current.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) continue;
            preflights++;
            // A failed survey is remembered so later steps and startWarmup skip this chunk.
            Site site = survey(context, key, candidate, chunk, settlements);
            if (site != null) {
                session.site = site;
                return;
            }
            session.rejected.add(candidate.m_45588_());
        }
    }

    /**
     * Scans from the session's warm cursor for the first candidate that is still unrejected, still
     * in range, has the tier's biome per the generator, and clears roads; it then issues one
     * routing request and stores it as the server's Pending.
     */
    private static void startWarmup(
            Context context, SessionCache cache, OfferKey key, Session session,
            List<SettlementRecord> settlements, long now
    ) {
        // Once either per-session cap is reached this session never starts another warmup; only
        // loaded-chunk surveys remain.
        if (session.warmRequests >= MAX_WARM_CANDIDATES || session.warmChunks >= MAX_WARM_CHUNKS) return;
        RandomState biomeState = context.level().m_7726_().m_214994_();
        // The cursor only moves forward, so each candidate is tried for warmup at most once per
        // session.
        int scanLimit = Math.min(session.candidates.size(), session.nextWarmIndex + MAX_WARM_PREFLIGHTS);
        while (session.nextWarmIndex < scanLimit) {
            ChunkPos candidate = session.candidates.get(session.nextWarmIndex++);
            if (session.rejected.contains(candidate.m_45588_())
                    || !potentialArea(context, candidate, key, settlements)) continue;
            // The chunk is not loaded, so the biome is taken from the generator at the trader's
            // height rather than the real surface.
            BlockPos center = candidateCenter(candidate, key.trader().m_123342_());
            if (!context.generator().m_62218_().m_203407_(
                    QuartPos.m_175400_(center.m_123341_()), QuartPos.m_175400_(center.m_123342_()),
                    QuartPos.m_175400_(center.m_123343_()), biomeState.m_224579_())
                    .m_203565_(DtcBiomeRole.ordered().get(key.tier() - 1).registryKey())
                    || !outsideRoads(context, candidate, bounds(center))) continue;
            // At most one preparation request is issued per call.
            session.warmRequests++;
            cache.pending = new Pending(key, candidate, now + WARM_TICKS, false);
            // A null answer means the request threw or returned nothing; the chunk is rejected and
            // the slot freed for the next step.
            if (request(context, center) == null) {
                session.rejected.add(candidate.m_45588_());
                cache.pending = null;
            }
            return;
        }
    }

    /**
     * Returns null when the area checks fail, the soil survey finds nothing, or no side gives a
     * usable rally within 100 to 600 blocks of the trader.
     */
    private static Site survey(
            Context context, OfferKey key, ChunkPos candidate, LevelChunk chunk, List<SettlementRecord> settlements
    ) {
        BlockPos center = candidateCenter(candidate, surfaceY(chunk, CHUNK_CENTER, CHUNK_CENTER));
        BlockBox area = bounds(center);
        if (!validArea(context, area, center, chunk, settlements, null, key.tier())) return null;
        BuriedSearchSite search = WildernessBuriedSoil.survey(context.level(), center);
        if (search == null) return null;
        long salt = rankSeed(context, key);
        // Each offer tries the four sides in its own order, ranked by mixing the salt with the
        // direction's ordinal.
        List<Direction> directions = new ArrayList<>(CARDINAL);
        directions.sort(Comparator.comparingLong(direction -> mix(salt ^ direction.ordinal())));
        for (Direction direction : directions) {
            BlockPos edge = center.m_5484_(direction, SITE_RADIUS);
            // The rally stands one block above the surface column at the edge point.
            int rallyY = surfaceY(chunk, edge.m_123341_() & 15, edge.m_123343_() & 15);
            BlockPos rally = new BlockPos(edge.m_123341_(), rallyY + 1, edge.m_123343_());
            long rallyDistanceSq = horizontalDistanceSquared(rally, key.trader());
            if (rallyDistanceSq >= 100L * 100L && rallyDistanceSq <= 600L * 600L
                    && rallyUsable(context.level(), chunk, rally, center, area)) {
                return createSite(context.dimension(), key, center, search, area, rally, direction, salt);
            }
        }
        return null;
    }

    /**
     * Shared by survey and safe. ignoredPoiId is null for a new site; safe passes the record's own
     * id so its existing property does not block it.
     */
    private static boolean validArea(
            Context context, BlockBox area, BlockPos center, LevelChunk chunk,
            List<SettlementRecord> settlements, UUID ignoredPoiId, int missionTier
    ) {
        // Cheap chunk-level rejects first: the chunk-position check, known towns, roads, either of
        // the chunk's structure collections being non-empty or a StructureStart passing its check,
        // and the center biome.
        if (!context.level().m_6857_().m_61927_(chunk.m_7697_())
                || !outsideKnownTowns(context, area, settlements)
                || !outsideRoads(context, chunk.m_7697_(), area)
                || !chunk.m_62769_().isEmpty()
                || chunk.m_6633_().values().stream().anyMatch(StructureStart::m_73603_)
                || !biomeMatches(chunk, center, missionTier)) return false;
        // The terrain plan must be READY, CLEAR of city reservation and DRY_PASSABLE before the
        // per-column loop runs.
        DtcV4TerrainView.PreparedRoutingCell plan = peek(context, center);
        if (!plannedClear(plan) || !outsideRegionalTowns(context, area)
                || !outsideOtherProperties(context, area, center, ignoredPoiId)) return false;
        // Checks all 225 columns: each surface must lie at least 3 blocks inside both level height
        // limits, match the tier biome, and pass the fluid checks on the surface block and the one
        // above.
        for (int x = area.minX(); x <= area.maxX(); x++) for (int z = area.minZ(); z <= area.maxZ(); z++) {
            int y = surfaceY(chunk, x & 15, z & 15);
            BlockPos column = new BlockPos(x, y, z);
            if (y < context.level().m_141937_() + 3
                    || y >= context.level().m_151558_() - 1 - 3
                    || !biomeMatches(chunk, column, missionTier)
                    || !chunk.m_8055_(column).m_60819_().m_76178_()
                    || !chunk.m_8055_(column.m_7494_()).m_60819_().m_76178_()) return false;
            // Skipped when revalidating, since the site's own indexed property would match every
            // column.
            if (ignoredPoiId == null && context.index().hasPropertyAt(
                    context.level().m_46472_().m_135782_(), column)) return false;
        }
        return true;
    }

    /**
     * Queries POIs of each tier within 16 of the center; any overlap at zero margin fails, except
     * the POI whose id equals ignoredPoiId.
     */
    private static boolean outsideOtherProperties(Context context, BlockBox area, BlockPos center, UUID ignoredPoiId) {
        for (int tier = 1; tier <= PoiTier.values().length; tier++) {
            for (PoiRecord existing : context.index().findPois(context.dimension(), center, 16, tier)) {
                if (!existing.poiUuid().equals(ignoredPoiId) && overlaps(area, existing.propertyBounds(), 0)) return false;
            }
        }
        return true;
    }

    /**
     * Exceptions from the terrain view become null, which every caller treats as not ready or not
     * clear.
     */
    private static DtcV4TerrainView.PreparedRoutingCell peek(Context context, BlockPos position) {
        try {
            return context.terrain().peekPreparedRoutingCell(position.m_123341_(), position.m_123343_());
        } catch (IllegalStateException | CompletionException ignored) {
            return null;
        }
    }

    /**
     * Requests preparation and returns whatever the request holds right now; null means it failed
     * or has no answer yet.
     */
    private static DtcV4TerrainView.PreparedRoutingCell request(Context context, BlockPos position) {
        try {
            return context.terrain().requestPreparedRoutingCell(position.m_123341_(), position.m_123343_()).poll();
        } catch (IllegalStateException | CompletionException ignored) {
            return null;
        }
    }

    private static boolean plannedClear(DtcV4TerrainView.PreparedRoutingCell plan) {
        // A missing or unfinished plan never counts as clear.
        return plan != null && plan.status() == DtcV4TerrainView.PreparedRoutingStatus.READY
                && plan.cityReservation() == DtcV4TerrainView.CityReservation.CLEAR
                && plan.surface().orElseThrow().kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE;
    }

    private static boolean outsideRegionalTowns(Context context, BlockBox area) {
        return DtcCities.roadSettlementsIntersecting(
                        context.level(), area.minX(), area.minZ(), area.maxX(), area.maxZ())
                .stream().noneMatch(settlement -> {
                    RoadCorridorContracts.Bounds bounds = settlement.reservation();
                    return area.minX() <= bounds.maxX() && area.maxX() >= bounds.minX()
                            && area.minZ() <= bounds.maxZ() && area.maxZ() >= bounds.minZ();
                });
    }

    /**
     * Only pieces whose influence reaches the footprint grown by 2 are measured. Each column is
     * checked against that piece alone; for a half-width of 3, any column within 5.0 blocks
     * rejects the site.
     */
    private static boolean outsideRoads(Context context, ChunkPos chunk, BlockBox area) {
        for (DtcV4RoadCorridorContract.Piece piece : context.generator().roadCorridorPieces(chunk.f_45578_, chunk.f_45579_)) {
            if (!piece.influencesBox(area.minX() - 2, area.minZ() - 2, area.maxX() + 2, area.maxZ() + 2)) continue;
            List<DtcV4RoadCorridorContract.Piece> isolated = List.of(piece);
            for (int x = area.minX(); x <= area.maxX(); x++) for (int z = area.minZ(); z <= area.maxZ(); z++) {
                if (DtcV4RoadCorridorContract.nearest(isolated, x, z).distance()
                        <= piece.halfWidthBlocks() + 2.0) return false;
            }
        }
        return true;
    }

    /**
     * Finds a walkable path inside the footprint from the rally to the access point above the
     * center; every outcome is passed through B7Auftrag.schildSichtbar with the found flag.
     */
    private static boolean rallyUsable(
            ServerLevel level, LevelChunk chunk, BlockPos rally, BlockPos center, BlockBox area
    ) {
        if (!clearRally(level, chunk, rally, center)) return B7Auftrag.schildSichtbar(false, level, chunk, rally);
        BlockPos footprintAccess = center.m_7494_();
        // Breadth-first walk over the footprint surface from the rally point to the center.
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        open.add(rally);
        seen.add(rally);
        // Breadth-first order; each column's feet height is fixed at its surface plus one, so seen
        // holds at most one position per column.
        for (BlockPos current = open.pollFirst(); current != null;
             current = open.isEmpty() ? null : open.pollFirst()) {
            // Squared distance 1 or less means the same or an orthogonally adjacent column, with
            // height within 1 block.
            if (horizontalDistanceSquared(current, footprintAccess) <= 1L
                    && Math.abs(current.m_123342_() - footprintAccess.m_123342_()) <= 1)
                return B7Auftrag.schildSichtbar(true, level, chunk, rally);
            for (Direction direction : CARDINAL) {
                BlockPos raw = current.m_121945_(direction);
                if (raw.m_123341_() < area.minX() || raw.m_123341_() > area.maxX()
                        || raw.m_123343_() < area.minZ() || raw.m_123343_() > area.maxZ()) continue;
                int y = surfaceY(chunk, raw.m_123341_() & 15, raw.m_123343_() & 15);
                BlockPos next = new BlockPos(raw.m_123341_(), y + 1, raw.m_123343_());
                // Steps rise or drop at most one block, stay inside the footprint box including
                // its height range, and must pass canWalk.
                if (!area.contains(next) || Math.abs(next.m_123342_() - current.m_123342_()) > 1
                        || !seen.add(next) || !canWalk(level, chunk, next)) continue;
                open.add(next);
            }
        }
        return B7Auftrag.schildSichtbar(false, level, chunk, rally);
    }

    /**
     * Feet are walkable when the block below passes the same three support tests clearRally uses,
     * and the feet and head blocks both pass the fluid check and the shape check.
     */
    private static boolean canWalk(ServerLevel level, LevelChunk chunk, BlockPos feet) {
        BlockPos floor = feet.m_7495_();
        BlockState support = chunk.m_8055_(floor);
        if (!support.m_60819_().m_76178_() || support.m_155947_()
                || !support.m_60783_(level, floor, Direction.UP)) return false;
        BlockState body = chunk.m_8055_(feet);
        BlockState head = chunk.m_8055_(feet.m_7494_());
        return body.m_60819_().m_76178_() && head.m_60819_().m_76178_()
                && body.m_60812_(chunk, feet).m_83281_()
                && head.m_60812_(chunk, feet.m_7494_()).m_83281_();
    }

    private static boolean clearRally(ServerLevel level, LevelChunk chunk, BlockPos rally, BlockPos center) {
        // The rally must lie in the given chunk by SrvPort.contains, and its height must satisfy
        // |rally.y - center.y - 1| <= 2; with center y = 64 that allows 63 to 67.
        if (!SrvPort.contains(chunk.m_7697_(), rally)
                || Math.abs(rally.m_123342_() - center.m_123342_() - 1) > 2
                || !chunk.m_8055_(rally).m_60795_()
                || !chunk.m_8055_(rally.m_7494_()).m_60795_()) return false;
        BlockPos floor = rally.m_7495_();
        BlockState support = chunk.m_8055_(floor);
        return support.m_60819_().m_76178_() && !support.m_155947_()
                && support.m_60783_(level, floor, Direction.UP);
    }

    /**
     * Range-checks the tier itself because safe passes the stored record's tier, not one checked
     * by select.
     */
    private static boolean biomeMatches(LevelChunk chunk, BlockPos pos, int tier) {
        if (tier < 1 || tier > DtcBiomeRole.ordered().size()) return false;
        return chunk.m_203495_(
                QuartPos.m_175400_(pos.m_123341_()), QuartPos.m_175400_(pos.m_123342_()), QuartPos.m_175400_(pos.m_123343_()))
                .m_203565_(DtcBiomeRole.ordered().get(tier - 1).registryKey());
    }

    private static Site createSite(
            String dimension, OfferKey key, BlockPos center, BuriedSearchSite search,
            BlockBox area, BlockPos rally, Direction access, long salt
    ) {
        // A name-based UUID from dimension, settlement, player, epoch, salt and center key, so the
        // same offer choosing the same center always gets the same id.
        UUID id = UUID.nameUUIDFromBytes((
                "b7-wilderness-buried-v1:" + dimension + ':' + key.settlement()
                        + ':' + key.player() + ':' + key.epoch() + ':' + salt
                        + ':' + center.m_121878_()).getBytes(StandardCharsets.UTF_8));
        String facing = access.name();
        WorldRallyAnchor rallyAnchor = new WorldRallyAnchor(
                "rally_1", point(dimension, rally), facing, facing,
                3.0, true, "");
        List<WorldMissionMarker> markers = new ArrayList<>();
        // The anchor is added first, so target names start at 1: with two targets they are
        // buried_target_1 and buried_target_2, and soil continues from buried_soil_3.
        markers.add(marker("investigation_anchor", "buried_center_1", dimension, center,
                Map.of("contract", "b7-wilderness-buried-soil-1")));
        for (BlockPos target : search.targets()) {
            markers.add(marker("buried_target", "buried_target_" + markers.size(), dimension, target,
                    Map.of("contract", "b7-wilderness-buried-soil-1")));
        }
        // Soil entries are sorted by the position's long key so marker names and order match
        // across runs.
        search.soil().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingLong(BlockPos::m_121878_)))
                .forEach(soil -> markers.add(marker("buried_soil", "buried_soil_" + markers.size(),
                        dimension, soil.getKey(), Map.of("contract", "b7-wilderness-buried-soil-1",
                        "block", soil.getValue()))));
        // The same area serves as all three bounds, which expectedGeometry later requires; salt
        // and tier are stored with the record.
        PoiRecord poi = new PoiRecord(
                id, id,
                BUILDING_ID, dimension, area, area, area, List.of(),
                List.of(rallyAnchor), List.of(), List.of(), List.of(),
                List.of("investigation"), markers, List.of(),
                null, null, 0, false,
                salt, key.tier(), key.tier(), PoiTier.fromLevel(key.tier()));
        return new Site(poi, search);
    }

    private static WorldMissionMarker marker(
            String purpose, String name, String dimension, BlockPos position, Map<String, String> tags
    ) {
        return new WorldMissionMarker(
                name, purpose, point(dimension, position), "NORTH", tags);
    }

    private static WorldPoint point(String dimension, BlockPos position) {
        return new WorldPoint(dimension, position.m_123341_(), position.m_123342_(), position.m_123343_());
    }

    /**
     * Box of 15 by 15 columns, from 2 below the center up to 8 above it; the result depends on the
     * center's y.
     */
    private static BlockBox bounds(BlockPos center) {
        return new BlockBox(center.m_123341_() - SITE_RADIUS, center.m_123342_() - 2, center.m_123343_() - SITE_RADIUS,
                center.m_123341_() + SITE_RADIUS, center.m_123342_() + 8, center.m_123343_() + SITE_RADIUS);
    }

    /**
     * The y is supplied by the caller: 0 for horizontal checks, the trader's height for the biome
     * guess, or the surface height for surveys.
     */
    private static BlockPos candidateCenter(ChunkPos pos, int y) {
        return new BlockPos(pos.m_45604_() + CHUNK_CENTER, y, pos.m_45605_() + CHUNK_CENTER);
    }

    /**
     * Uses the motion-blocking-no-leaves heightmap, so leaves are ignored when picking ground.
     */
    private static int surfaceY(LevelChunk chunk, int localX, int localZ) {
        return chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ);
    }

    /**
     * Inclusive edges on x and z only; the margin widens box b on every side.
     */
    private static boolean overlaps(BlockBox a, BlockBox b, int margin) {
        return a.minX() <= b.maxX() + margin && a.maxX() >= b.minX() - margin
                && a.minZ() <= b.maxZ() + margin && a.maxZ() >= b.minZ() - margin;
    }

    /**
     * Coordinates are widened to long before subtracting, so the squares cannot overflow int.
     */
    private static long horizontalDistanceSquared(BlockPos a, BlockPos b) {
        long dx = (long) a.m_123341_() - b.m_123341_();
        long dz = (long) a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * XORs the level value, both halves of both UUIDs and the epoch, then mixes them into one salt
     * used for candidate ranking, side order and the site id.
     */
    private static long rankSeed(Context context, OfferKey key) {
        return mix(context.level().m_7328_()
                ^ key.settlement().getMostSignificantBits()
                ^ key.settlement().getLeastSignificantBits()
                ^ key.player().getMostSignificantBits()
                ^ key.player().getLeastSignificantBits()
                ^ key.epoch());
    }

    // SplitMix64 finalizer.
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Synchronized so the shared WeakHashMap is not altered by two callers at once; the returned
     * cache itself is not locked.
     */
    private static synchronized SessionCache cache(MinecraftServer server) {
        return CACHES.computeIfAbsent(server, ignored -> new SessionCache());
    }

    /**
     * Moves the server's Pending on: expires it, waits on its routing cell, drops it if the plan
     * is not clear, puts a WarmTicket on the chunk if it is not loaded, or surveys it once loaded.
     */
    private static void advanceWarmup(
            Context context, SessionCache cache, OfferKey key, Session session,
            List<SettlementRecord> settlements, long now
    ) {
        Pending pending = cache.pending;
        if (pending == null) return;
        // Expiry runs for any caller, so a stalled warmup cannot block the server slot; the
        // rejection goes to the owning session if it still exists.
        if (now >= pending.expires()) {
            Session owner = cache.sessions.get(pending.key());
            if (owner != null) owner.rejected.add(pending.chunk().m_45588_());
            cache.pending = null;
            return;
        }
        // Only the owning session advances a live warmup; other sessions leave it alone.
        if (!pending.key().equals(key)) return;
        ChunkPos chunk = pending.chunk();
        BlockPos center = candidateCenter(chunk, 0);
        DtcV4TerrainView.PreparedRoutingCell plan = peek(context, center);
        // A still-pending cell is re-requested once per step before the session keeps waiting.
        if (plan != null && plan.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) {
            plan = request(context, center);
            if (plan != null && plan.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) return;
        }
        ServerChunkCache source = context.level().m_7726_();
        // The ticket is removed only when one was placed, with the same ChunkPos used as both
        // position and value when it was added.
        if (!plannedClear(plan) || !outsideRegionalTowns(context, bounds(center))) {
            if (pending.ticketed()) source.m_8438_(WarmTicket.TYPE, chunk, 0, chunk);
            session.rejected.add(chunk.m_45588_());
            cache.pending = null;
            return;
        }
        LevelChunk loaded = source.m_7131_(chunk.f_45578_, chunk.f_45579_);
        // The ticket is placed once; the new Pending marks it as ticketed and restarts the expiry,
        // and later steps just wait for the chunk.
        if (loaded == null) {
            if (!pending.ticketed()) {
                source.m_8387_(WarmTicket.TYPE, chunk, 0, chunk);
                session.warmChunks++;
                cache.pending = new Pending(key, chunk, now + WARM_TICKS, true);
            }
            return;
        }
        // The survey result settles this warmup either way, and the ticket is released in the same
        // step.
        session.site = survey(context, key, chunk, loaded, settlements);
        if (session.site == null) session.rejected.add(chunk.m_45588_());
        if (pending.ticketed()) source.m_8438_(WarmTicket.TYPE, chunk, 0, chunk);
        cache.pending = null;
    }

    /**
     * A selected site: its POI record plus the soil search it was built from.
     */
    public record Site(PoiRecord poi, BuriedSearchSite search) {
        public UUID id() {
            return poi.poiUuid();
        }

        public BlockPos rally() {
            return B7Alt.getFirst(poi.rallyAnchors()).position().blockPos();
        }
    }

    /** Validated per-level authorities used while selecting a site. */
    private record Context(
            ServerLevel level, DtcV4ChunkGenerator generator, DtcV4TerrainView terrain,
            DtcV4CityTerrainPlan mandatory, SettlementIndexSavedData index, String dimension) {
    }

    /**
     * Identifies one offer; equality over all five fields keeps sessions for different epochs
     * apart.
     */
    private record OfferKey(UUID settlement, UUID player, BlockPos trader, int tier, long epoch) {
    }
    /**
     * The server's single in-flight warmup; ticketed records whether a WarmTicket must be removed
     * when it ends.
     */
    private record Pending(OfferKey key, ChunkPos chunk, long expires, boolean ticketed) {
    }

    /**
     * Ticket type created with a comparator on the chunk's long key and WARM_TICKS as its int
     * argument.
     */
    private static final class WarmTicket {
        private static final TicketType<ChunkPos> TYPE = TicketType.m_9465_(
                "b7_settlements_buried_warm",
                Comparator.comparingLong(ChunkPos::m_45588_),
                (int) WARM_TICKS);
    }

    private static final class SessionCache {
        /**
         * Access-ordered (the true flag), so iteration starts at the least recently used session.
         */
        private final LinkedHashMap<OfferKey, Session> sessions = new LinkedHashMap<>(16, 0.75f, true);
        /**
         * At most one per server; null means the warmup slot is free.
         */
        private Pending pending;
    }

    private static final class Session {
        /**
         * Long keys of chunks that failed a survey, a warmup or expiry; every later scan skips
         * them.
         */
        private final Set<Long> rejected = new HashSet<>();
        /**
         * Ranked once by candidates and never changed afterward.
         */
        private List<ChunkPos> candidates;
        /**
         * Cached result; cleared when it becomes reserved.
         */
        private Site site;
        private long lastUse;
        private long nextStep;
        /**
         * Cursor into candidates for startWarmup scans.
         */
        private int nextWarmIndex;
        /**
         * Counts warmup requests against MAX_WARM_CANDIDATES.
         */
        private int warmRequests;
        /**
         * Counts placed tickets against MAX_WARM_CHUNKS.
         */
        private int warmChunks;
    }
}
