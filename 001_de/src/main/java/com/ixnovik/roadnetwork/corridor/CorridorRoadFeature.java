/*
 * Writes road corridors into the world during feature placement, one chunk at a time. A placement
 * takes the corridor pieces near its chunk from the bound lifecycle snapshot and matches each
 * column of a 48 by 48 window to its nearest piece. From that it writes surface, clearance, bridge
 * decks and piers, tunnel linings, railings and construction-end markers, then the planned signs,
 * road works sites and a sweep of floating tree blocks. Per-placement state sits in thread-locals:
 * write counters, cut tree positions and the railing scope, which must be set before columns are
 * written because railing lookups answer null without it.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.ixnovik.roadnetwork.construction.ConstructionEndBlocks;
import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.slf4j.Logger;

public final class CorridorRoadFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Lateral half width of the driving lanes; columns outside ±3.5 of the centre line get
     * sidewalk blocks instead of asphalt.
     */
    private static final double LANE_HALF_WIDTH = 3.5D;
    /**
     * Height of the cleared space above the road level; it is also why the road level must stay at
     * least 17 below maxY before anything is written.
     */
    private static final int CLEAR_HEIGHT = 16;
    /**
     * Extra distance past a piece's half width within which trees are still cleared and columns
     * are still visited.
     */
    private static final double TREE_FREE_VERGE = 5.0D;
    /**
     * Tree clearing runs up to this many blocks above the road level, starting TUNNEL_HEIGHT
     * blocks below it.
     */
    private static final int TREE_CLEAR_HEIGHT = 24;
    /**
     * Air height kept inside a tunnel above the road level; the ceiling is sealed one block higher
     * and wall lights sit at road level plus three.
     */
    private static final int TUNNEL_HEIGHT = 6;
    /**
     * Pier spacing, in the same units as Column.along, which advances by four over each piece.
     */
    private static final int PIER_SPACING = 12;
    /**
     * Spacing of tunnel wall lights, in the same units as Column.along.
     */
    private static final int LIGHT_SPACING = 8;
    /**
     * Deepest a bridge pier reaches below its top block.
     */
    private static final int MAX_PIER_DEPTH = 96;
    /**
     * Depth of the stone fill put under earthwork road where the ground below is missing.
     */
    private static final int SUPPORT_FILL_DEPTH = 8;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by every catch in this class and never reset, so at most twenty failures are logged
     * in total across placements, signs, road works and sweeps.
     */
    private static final AtomicInteger FAILURES_LOGGED = new AtomicInteger();
    /**
     * Road works site layouts keyed by corridor, seed, end point and last sample index, so every
     * chunk near the same end works from one layout object.
     */
    private static final ConcurrentHashMap<String, RoadWorksSite.Site> SITES = new ConcurrentHashMap<>();
    /**
     * Caps the refusal summary logged at the end of a placement at forty lines.
     */
    private static final AtomicInteger REFUSALS_LOGGED = new AtomicInteger();
    // How far past the end of a piece a column still counts as part of the road band.
    private static final double BAND_END_SLACK = 0.75D;
    // Per-placement railing context: the pieces, the foreign structure boxes and a cache of
    // railing answers per column.
    private static final ThreadLocal<RailingScope> RAILINGS = new ThreadLocal<>();
    /**
     * Samples checked on each side of a piece when deciding whether an earthwork piece is a bridge
     * abutment.
     */
    static final int ABUTMENT_SAMPLES = 2;
    /**
     * How many columns past the band edge tunnelSideOpen probes.
     */
    static final int TUNNEL_SIDE_PROBE_COLUMNS = 2;
    /**
     * Registry namespaces whose blocks count as mod vegetation in vegetationLike.
     */
    private static final Set<String> VEGETATION_NAMESPACES = Set.of("dynamictrees", "dynamictreesplus", "dtbop", "dtbyg");
    // Per placement: block writes offered, writes refused by the region, and road columns
    // inside foreign structure pieces.
    private static final ThreadLocal<int[]> WRITE_STATS = ThreadLocal.withInitial(() -> new int[3]);
    // Positions where this placement removed tree blocks; the seeds of the orphan sweep.
    private static final ThreadLocal<LongArrayList> CUT = ThreadLocal.withInitial(LongArrayList::new);
    /**
     * Caps the floating-tree log lines at twenty.
     */
    private static final AtomicInteger SWEEPS_LOGGED = new AtomicInteger();

    public CorridorRoadFeature(final Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // A runtime exception anywhere in the placement is caught and logged, and the placement
        // reports false; blocks already written before the failure stay in place.
        try {
            return this.placeChecked(context);
        } catch (RuntimeException exception) {
            if (FAILURES_LOGGED.incrementAndGet() <= 20) {
                LOGGER.error(
                        "DTC Road corridor writer failed at {} ; road left incomplete in this chunk",
                        context.m_159777_(),
                        exception
                );
            }
            return false;
        }
    }

    private boolean placeChecked(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Only WorldGenRegion levels are handled, because the centre chunk, neighbour chunk access
        // and structure lookups all come from the region.
        final WorldGenLevel level = context.m_159774_();
        if (!(level instanceof final WorldGenRegion region)) {
            return false;
        }
        // Without a bound snapshot there is neither a corridor index nor a sign plan, so nothing
        // is placed.
        final Optional<CorridorLifecycle.Snapshot> snapshot = CorridorLifecycle.boundSnapshot(
                region.m_6018_().m_7654_()
        );
        if (snapshot.isEmpty()) {
            return false;
        }
        final CorridorPieceIndex index = snapshot.orElseThrow().index;
        final ChunkPos chunk = region.m_143488_();
        // The origin's block coordinates are turned into chunk coordinates with
        // SectionPos.m_123171_; a placement whose origin is not in the region's centre chunk is
        // skipped, so only the centre chunk's own placement writes here.
        final int regionX = SectionPos.m_123171_(context.m_159777_().m_123341_());
        final int regionZ = SectionPos.m_123171_(context.m_159777_().m_123343_());
        if (regionX != chunk.f_45578_ || regionZ != chunk.f_45579_) {
            return false;
        }
        // The window reaches 16 blocks past each side of the chunk: for chunk (2, 3) that is x 16
        // to 63 and z 32 to 79. Neighbouring columns are needed because trees, clearance and
        // railing connections cross the chunk border.
        final int minX = chunk.m_45604_() - 16;
        final int minZ = chunk.m_45605_() - 16;
        final int maxX = chunk.m_45608_() + 16;
        final int maxZ = chunk.m_45609_() + 16;
        // Pieces from the index that touch the window; with none there is no road near this chunk.
        final List<CorridorPieceIndex.IndexedPiece> pieces = index.indexedPiecesForBox(minX, minZ, maxX, maxZ);
        if (pieces.isEmpty()) {
            return false;
        }
        // Structure piece boxes around this chunk; road columns inside them are left alone.
        final List<BoundingBox> foreign = foreignPieceBoxes(region, chunk);
        // Vertical limits for every write.
        final int minY = level.m_141937_() + 1;
        final int maxY = level.m_151558_() - 1 - 1;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        // The three counters are reset for each placement because the thread-local array is reused
        // by every placement on the same thread.
        final int[] stats = WRITE_STATS.get();
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        // Cleared so cut positions from an earlier placement on this thread cannot seed this
        // placement's sweep.
        CUT.get().clear();
        // From here until the finally block, railing lookups have a scope; the scope caches its
        // answers per column for this placement only.
        RAILINGS.set(new RailingScope(pieces, foreign));
        // Road works sites at the construction ends of the corridors here.
        final List<RoadWorksSite.Site> sites = roadWorksSites(pieces, level.m_7328_());
        try {
            // Each column in the window is matched to its nearest piece; what is written depends
            // on its distance, whether it lies in the band and whether this chunk owns it.
            for (int z = minZ; z <= maxZ; z += 1) {
                for (int x = minX; x <= maxX; x += 1) {
                    final Column column = nearest(pieces, x, z);
                    if (column == null) {
                        continue;
                    }
                    final double halfWidth = column.piece().piece().halfWidthBlocks();
                    // Beyond the half width plus the five-block verge nothing happens: for a half
                    // width of 5, columns more than 10 blocks from the piece are skipped.
                    if (column.distance > halfWidth + TREE_FREE_VERGE) {
                        continue;
                    }
                    // Columns inside a foreign structure only get construction-end markers.
                    if (insideForeign(foreign, x, z)) {
                        // Only columns in this chunk and within one block past the half width are
                        // counted in the statistic and may get a construction-end marker.
                        if (ownColumn(chunk, x, z) && column.distance <= halfWidth + 1.0) {
                            stats[2] = stats[2] + 1;
                            changed |= constructionEnd(level, cursor, x, z, column, foreign, minY, maxY);
                        }
                        continue;
                    }
                    if (!inBand(column)) {
                        // Outside the road band only trees are cleared, and nothing beyond the verge.
                        clearTrees(level, cursor, x, z, column, minY, maxY);
                        // Out-of-band columns within one block of the band edge go on, so
                        // writeColumn can place tunnel wall lights there; farther out only the
                        // tree clearing applies.
                        if (column.distance > halfWidth + 1.0) {
                            continue;
                        }
                    }
                    // A column this chunk owns gets the full write; a neighbour's column only gets
                    // its clearance, because the neighbour's own placement writes its surface.
                    if (ownColumn(chunk, x, z)) {
                        changed |= writeColumn(level, cursor, x, z, column, minY, maxY);
                    } else if (!inSite(sites, x, z)) {
                        clearNeighbourColumn(level, cursor, x, z, column, minY, maxY);
                    }
                    // Neighbour columns inside a road works site are left to the works.
                }
            }
        } finally {
            // The scope is removed even on failure, so a later placement on this thread never sees
            // stale pieces or cached railings.
            RAILINGS.remove();
        }
        // Signs last, above the finished surface. Only the chunk that holds a piece's origin
        // writes its signs, so no sign is written twice.
        final RoadSignPlanner.Plan plan = snapshot.orElseThrow().plan();
        for (final CorridorPieceIndex.IndexedPiece piece : pieces) {
            // A piece's signs belong to the chunk holding the floor of its start point; a start at
            // x = -0.5 falls in the chunk that holds x = -1.
            final int originX = (int) Math.floor(piece.from().x());
            final int originZ = (int) Math.floor(piece.from().z());
            if (originX < chunk.m_45604_() || originX > chunk.m_45608_()
                    || originZ < chunk.m_45605_() || originZ > chunk.m_45609_()) {
                continue;
            }
            for (final RoadSignPlanner.Sign sign : plan.at(piece.corridor().id(), piece.ordinal())) {
                try {
                    final RoadSignPlanner.Footprint footprint = RoadSignPlanner.footprint(
                            piece.corridor(),
                            sign.index(),
                            sign.forward(),
                            sign.content()
                    );
                    // A null footprint means the sign cannot be laid out for this piece, so it is
                    // skipped without counting as a failure.
                    if (footprint == null) {
                        continue;
                    }
                    // The foreign test is handed over as a predicate so the sign writer avoids the
                    // same structure columns as the road does.
                    changed |= RoadSignWriter.place(
                            level,
                            footprint,
                            sign.content(),
                            (x, z) -> insideForeign(foreign, x, z),
                            minY,
                            maxY
                    );
                } catch (RuntimeException exception) {
                    // Its own catch: one failing sign costs only that sign.
                    if (FAILURES_LOGGED.incrementAndGet() <= 20) {
                        LOGGER.error(
                                "DTC Road corridor sign failed at sample {} of {}",
                                piece.ordinal(),
                                piece.corridor().id(),
                                exception
                        );
                    }
                }
            }
        }
        // Road works run after the columns and signs, and writeRoadWorks touches only this chunk's
        // own columns.
        for (final RoadWorksSite.Site site : sites) {
            try {
                changed |= writeRoadWorks(level, cursor, chunk, pieces, foreign, site, minY, maxY);
            } catch (RuntimeException exception) {
                // Its own catch: one failing site costs only that site.
                if (FAILURES_LOGGED.incrementAndGet() <= 20) {
                    LOGGER.error("DTC Road road works failed at {}", site.corridorId(), exception);
                }
            }
        }
        // Remove tree parts left floating by the cuts.
        try {
            // The sweep is seeded from the tree blocks this placement removed and is bounded by
            // the same window and height limits.
            sweepOrphans(level, cursor, foreign, minX, minZ, maxX, maxZ, minY, maxY);
        } catch (RuntimeException exception) {
            if (FAILURES_LOGGED.incrementAndGet() <= 20) {
                LOGGER.error(
                        "DTC Road orphan canopy sweep failed in chunk {},{}",
                        chunk.f_45578_,
                        chunk.f_45579_,
                        exception
                );
            }
        } finally {
            // Cleared in a finally so cut positions never carry into the next placement on this
            // thread.
            CUT.get().clear();
        }
        // A summary is logged only when some write was refused or some road column fell inside a
        // foreign structure.
        if (stats[1] > 0 || stats[2] > 0) {
            final int refusals = REFUSALS_LOGGED.incrementAndGet();
            if (refusals <= 40) {
                LOGGER.info(
                        "DTC Road corridor chunk {},{}: {} of {} block writes refused by the region, {} road columns inside foreign structure pieces {}",
                        chunk.f_45578_,
                        chunk.f_45579_,
                        stats[1],
                        stats[0],
                        stats[2],
                        describe(region, chunk, foreign)
                );
            }
        }
        // True when a column, marker, sign or road works write reported a change; tree clearing,
        // neighbour clearing and the sweep never set it.
        return changed;
    }

    /**
     * Road works sites for corridors ending at a construction site, one for each such corridor
     * whose last piece is among the given pieces.
     */
    private static List<RoadWorksSite.Site> roadWorksSites(
            final List<CorridorPieceIndex.IndexedPiece> pieces,
            final long seed
    ) {
        final List<RoadWorksSite.Site> sites = new ArrayList<>(1);
        for (final CorridorPieceIndex.IndexedPiece piece : pieces) {
            final CorridorNetwork.Corridor corridor = piece.corridor();
            // Only corridors whose destination id is the construction id have a works site.
            if (!"construction".equals(corridor.toCityId())) {
                continue;
            }
            final int last = corridor.samples().size() - 1;
            // Only the final piece qualifies: with ten samples, last is 9 and only the piece with
            // ordinal 8 yields a site, so a corridor gives at most one site per placement.
            if (piece.ordinal() != last - 1) {
                continue;
            }
            final CorridorNetwork.Sample end = corridor.samples().get(last);
            // The key also holds the seed and end point, so a different world or a moved end gets
            // its own layout.
            final String key = corridor.id() + "|" + seed + "|" + end.x() + "," + end.z() + "|" + last;
            // Bounded cache: cleared wholesale once it grows past 512 entries.
            if (SITES.size() > 512) {
                SITES.clear();
            }
            // computeIfAbsent lays a site out once per key; every chunk around the same end then
            // writes from the same layout.
            sites.add(SITES.computeIfAbsent(key, k -> RoadWorksSite.layout(corridor, seed)));
        }
        return sites;
    }

    private static boolean inSite(final List<RoadWorksSite.Site> sites, final int x, final int z) {
        for (final RoadWorksSite.Site site : sites) {
            // Straight-line distance to the site's end point: a column 21 east and 21 north is
            // 29.7 away and belongs to the site, 22 and 22 is 31.1 away and does not.
            if (Math.hypot(x - site.endX(), z - site.endZ()) <= 30.0D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive bounds covering the sixteen by sixteen columns of the chunk itself.
     */
    private static boolean ownColumn(final ChunkPos chunk, final int x, final int z) {
        return x >= chunk.m_45604_() && x <= chunk.m_45608_()
                && z >= chunk.m_45605_() && z <= chunk.m_45609_();
    }

    /** Writes the bed of a road works site and then its props, within this chunk's columns. */
    private static boolean writeRoadWorks(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final ChunkPos chunk,
            final List<CorridorPieceIndex.IndexedPiece> pieces,
            final List<BoundingBox> foreign,
            final RoadWorksSite.Site site,
            final int minY,
            final int maxY
    ) {
        boolean changed = false;
        // The site's end height, floored, is the level the ground search is centred on.
        final int levelY = (int) Math.floor(site.endY());
        // Each bed cell holds x, z and a type; type 0 picks the first block and any other type the
        // second.
        for (final int[] cell : site.bed()) {
            final int x = cell[0];
            final int z = cell[1];
            if (!ownColumn(chunk, x, z) || insideForeign(foreign, x, z)) {
                continue;
            }
            // Cells on the road band are skipped because the column write already owns that
            // surface.
            final Column column = nearest(pieces, x, z);
            if (column != null && inBand(column)) {
                continue; // road surface there
            }
            // With no ground-like block within the search range the cell is left as it is.
            final Integer ground = siteGround(level, cursor, x, z, levelY, minY, maxY);
            if (ground == null) {
                continue;
            }
            final BlockState sub = level.m_8055_(cursor.m_122178_(x, ground, z));
            // Only natural soil gets the bed.
            if (!soil(sub)) {
                continue;
            }
            setState(level, cursor, x, ground, z, cell[2] == 0
                    ? Blocks.f_49994_.m_49966_()
                    : Blocks.f_50546_.m_49966_());
            // A non-air block above the bed that passes both state checks is replaced with air,
            // leaving the bed uncovered.
            final BlockState above = level.m_8055_(cursor.m_122178_(x, ground + 1, z));
            if (!above.m_60795_() && above.m_247087_() && above.m_60819_().m_76178_()) {
                setState(level, cursor, x, ground + 1, z, Blocks.f_50016_.m_49966_());
            }
            changed = true;
        }
        // The level each prop stands on.
        final Map<Long, Integer> levels = RoadWorksSite.standLevels(site.props(), p -> {
            final int x = p.x();
            final int z = p.z();
            if (!ownColumn(chunk, x, z) || insideForeign(foreign, x, z)) {
                return null;
            }
            // A prop on an earthwork road band stands on the road surface; a half slab there
            // becomes a full block first.
            if (p.ground() == RoadWorksSite.Ground.ROAD) {
                final Column road = nearest(pieces, x, z);
                if (road != null && inBand(road) && road.piece().piece().kind() == RoadCorridorContracts.PieceKind.EARTHWORK) {
                    // Example: road level 70.6 gives base 70 and a half step, so a slab at 71 is
                    // made a full block and the prop stands at 72; road level 70.2 gives 71.
                    final int base = (int) Math.floor(road.roadLevel);
                    final boolean half = road.roadLevel - base >= 0.5D;
                    if (half) {
                        final BlockState above = level.m_8055_(cursor.m_122178_(x, base + 1, z));
                        if (above.m_60734_() instanceof SlabBlock) {
                            setState(level, cursor, x, base + 1, z, fullOf(above));
                        }
                    }
                    return base + (half ? 2 : 1);
                }
            }
            // Props off the road band stand one above the ground found by siteGround.
            final Integer g = siteGround(level, cursor, x, z, levelY, minY, maxY);
            return g == null ? null : g + 1;
        });
        for (final RoadWorksSite.Prop prop : site.props()) {
            final int x = prop.x();
            final int z = prop.z();
            final Integer top = levels.get(RoadWorksSite.column(x, z));
            if (top == null) {
                continue;
            }
            final BlockState state = propState(prop);
            if (state == null) {
                continue; // neither block nor fallback is registered
            }
            // A prop whose lifted height falls outside minY + 1 to maxY − 2 is dropped rather than
            // moved.
            final int y = top + prop.lift();
            if (y < minY + 1 || y > maxY - 2) {
                continue;
            }
            // Props go only where RoadSignWriter.clearable accepts the block already there.
            if (!RoadSignWriter.clearable(level.m_8055_(cursor.m_122178_(x, y, z)))) {
                continue;
            }
            setState(level, cursor, x, y, z, state);
            changed = true;
            if (!prop.loot().isEmpty()) {
                // The loot table's random source is seeded from the level's seed value XORed with
                // the packed position of the prop.
                RandomizableContainerBlockEntity.m_222766_(
                        level,
                        RandomSource.m_216335_(level.m_7328_() ^ cursor.m_121878_()),
                        cursor.m_7949_(),
                        ResourceKey.m_135785_(Port211.LOOT_TABLE, ResourceLocation.parse(prop.loot())).m_135782_()
                );
            }
            // A prop with text whose placed block holds a sign block entity gets its lines
            // written.
            if (prop.text() != null && level.m_7702_(cursor.m_122178_(x, y, z))
                    instanceof final SignBlockEntity sign) {
                writeSignText(level, sign, prop.text());
            }
        }
        return changed;
    }

    /**
     * The highest ground-like block from six above to eight below the site level, within the
     * write limits, or null if there is none.
     */
    private static Integer siteGround(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final int levelY,
            final int minY,
            final int maxY
    ) {
        // Scans downward so the highest match wins: with site level 64 the search runs from 70 to
        // 56, each end clipped to the write limits.
        for (int y = Math.min(maxY - 2, levelY + 6); y >= Math.max(minY + 1, levelY - 8); y -= 1) {
            if (RoadSignWriter.groundLike(level.m_8055_(cursor.m_122178_(x, y, z)))) {
                return y;
            }
        }
        return null;
    }

    /**
     * Natural ground is judged by four block tags and three specific blocks; anything else gets no
     * bed.
     */
    private static boolean soil(final BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_198156_)
                || state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_50129_);
    }

    /** The full block matching a road surface slab. */
    private static BlockState fullOf(final BlockState slab) {
        // Any other slab, the plain asphalt slab included, maps to full asphalt.
        if (slab.m_60713_(RoadSurfaceBlocks.SIDEWALK_SLAB.get())) {
            return RoadSurfaceBlocks.SIDEWALK.get().m_49966_();
        }
        if (slab.m_60713_(RoadSurfaceBlocks.ASPHALT_MARKING_SLAB.get())) {
            return RoadSurfaceBlocks.ASPHALT_MARKING.get().m_49966_();
        }
        return RoadSurfaceBlocks.ASPHALT.get().m_49966_();
    }

    static BlockState propState(final RoadWorksSite.Prop prop) {
        Block block = lookup(prop.block());
        // The fallback is used only when the primary block is not registered.
        if (block == null && !prop.fallback().isEmpty()) {
            block = lookup(prop.fallback());
        }
        if (block == null) {
            return null;
        }
        // Starts from the block's default state; only the two recognised properties are changed.
        BlockState state = block.m_49966_();
        // Only a property named "facing" with Direction values and an integer property named
        // "rotation" are set; all others keep their defaults.
        for (final Property<?> property : state.m_61147_()) {
            // Matched by property name and type, so modded blocks with the same properties work too.
            if (property.m_61708_().equals("facing") && property.m_61709_() == Direction.class) {
                state = withDirection(state, property, prop.facing());
            } else if (property.m_61708_().equals("rotation") && property instanceof final IntegerProperty ints
                    && ints.m_6908_().contains(prop.rotation())) {
                state = state.m_61124_(ints, prop.rotation());
            }
        }
        return state;
    }

    private static BlockState withDirection(
            final BlockState state, final Property<?> property, final Direction facing) {
        // A facing the property does not allow leaves the state unchanged instead of failing.
        if (!property.m_6908_().contains(facing)) {
            return state;
        }
        // The raw cast is needed because the property's value type is only known at run time; the
        // caller has already checked that it is Direction.
        @SuppressWarnings({"unchecked", "rawtypes"})
        final BlockState set = state.m_61124_((Property) property, facing);
        return set;
    }

    private static Block lookup(final String id) {
        // An id that fails to parse yields null, so the caller treats it like an unregistered
        // block.
        final ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            return null;
        }
        final var block = BuiltInRegistries.f_256975_.m_6612_(location);
        // Air counts as a missing entry.
        return block.isPresent() && block.get() != Blocks.f_50016_ ? block.get() : null;
    }

    /**
     * A sign line. A line containing the unit separator (0x1f) holds a German and an English
     * text and becomes a localized component.
     */
    static Component signLine(final String line) {
        // Lines without the separator become plain text components.
        if (line.indexOf(0x1f) < 0) {
            return Component.m_237113_(line);
        }
        // RoadSignContent splits the line into its German and English halves.
        final String german = RoadSignContent.german(line);
        try {
            return new LocalizedText(german, RoadSignContent.english(line)).component();
        } catch (IllegalArgumentException malformed) {
            // Falls back to the German text.
            return Component.m_237113_(german);
        }
    }

    private static void writeSignText(final WorldGenLevel level,
                                      final SignBlockEntity sign, final String[] lines) {
        SignText text = new SignText();
        // At most four lines are written; extra lines are ignored and missing ones keep the blank
        // default.
        for (int i = 0; i < 4 && i < lines.length; i += 1) {
            text = text.m_276913_(i, signLine(lines[i]));
        }
        text = text.m_276901_(DyeColor.RED);
        // The text is encoded with registry ops built from the level's registries before it is
        // stored as block entity data.
        final var ops = RegistryOps.m_255058_(NbtOps.f_128958_, level.m_9598_());
        final var encoded = SignText.f_276558_.encodeStart(ops, text).result();
        if (encoded.isEmpty()) {
            return; // the sign keeps its default text
        }
        // The back side is blank, or a copy of the front if blank text cannot be encoded.
        // Waxed so the text cannot be edited.
        final CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("front_text", encoded.get());
        nbt.m_128365_("back_text", SignText.f_276558_.encodeStart(ops, new SignText())
                .result().orElse(encoded.get()));
        nbt.m_128379_("is_waxed", true);
        // Loaded into the block entity so the text is part of its saved data.
        sign.m_142466_(nbt);
    }

    private static boolean constructionEnd(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final Column column,
            final List<BoundingBox> foreign,
            final int minY,
            final int maxY
    ) {
        final RoadCorridorContracts.Piece piece = column.piece().piece();
        final double dx = piece.x1() - piece.x0();
        final double dz = piece.z1() - piece.z0();
        final double length = Math.hypot(dx, dz);
        // A piece with no length has no direction, so no marker can be oriented.
        if (length < 1.0e-6D) {
            return false;
        }
        final double ux = dx / length;
        final double uz = dz / length;
        // Probes two blocks back and two blocks ahead along the piece; only where exactly one of
        // them lies outside the structure does a marker stand, on that side, facing the structure.
        final int leadingX = (int) Math.floor(x + 0.5D - ux * 2.0D);
        final int leadingZ = (int) Math.floor(z + 0.5D - uz * 2.0D);
        final int trailingX = (int) Math.floor(x + 0.5D + ux * 2.0D);
        final int trailingZ = (int) Math.floor(z + 0.5D + uz * 2.0D);
        final boolean leadingOutside = !insideForeign(foreign, leadingX, leadingZ);
        if (leadingOutside == !insideForeign(foreign, trailingX, trailingZ)) {
            return false;
        }
        final int roadY = (int) Math.floor(column.roadLevel);
        if (roadY < minY + 2 || roadY > maxY - 3) {
            return false;
        }
        final int ownedX = leadingOutside ? leadingX : trailingX;
        final int ownedZ = leadingOutside ? leadingZ : trailingZ;
        final double outwardX = leadingOutside ? ux : -ux;
        final double outwardZ = leadingOutside ? uz : -uz;
        // The dominant axis of the vector picks the facing: (0.8, 0.6) faces east, (−0.3, 0.95)
        // faces south.
        final Direction facing = Math.abs(outwardX) >= Math.abs(outwardZ)
                ? (outwardX > 0.0D ? Direction.EAST : Direction.WEST)
                : (outwardZ > 0.0D ? Direction.SOUTH : Direction.NORTH);
        final int standY = roadY + 1;
        // The marker needs a solid block at road level in the probe column and air directly above
        // it.
        if (!level.m_8055_(cursor.m_122178_(ownedX, roadY, ownedZ)).m_280296_()
                || !level.m_8055_(cursor.m_122178_(ownedX, standY, ownedZ)).m_60795_()) {
            return false;
        }
        final BlockState state;
        // Within 1.5 of the piece a warning sign stands, between 2.5 and the half width cement
        // bags; columns from 1.5 to 2.5 and beyond the half width stay empty.
        if (column.distance <= 1.5D) {
            state = ConstructionEndBlocks.WARNING_SIGN.get().m_49966_()
                    .m_61124_(HorizontalDirectionalBlock.f_54117_, facing);
        } else if (column.distance > 2.5D && column.distance <= column.piece().piece().halfWidthBlocks()) {
            state = ConstructionEndBlocks.CEMENT_BAGS.get().m_49966_()
                    .m_61124_(HorizontalDirectionalBlock.f_54117_, facing);
        } else {
            return false;
        }
        setState(level, cursor, ownedX, standY, ownedZ, state);
        return true;
    }

    /**
     * Clears the space above a road column owned by a neighbouring chunk, so the clearance is
     * continuous across the chunk border. Tunnels are left alone.
     */
    private static void clearNeighbourColumn(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final Column column,
            final int minY,
            final int maxY
    ) {
        if (column.piece().piece().kind() == RoadCorridorContracts.PieceKind.TUNNEL) {
            return;
        }
        final boolean bridge = column.piece().piece().kind() == RoadCorridorContracts.PieceKind.BRIDGE;
        if (inBand(column)) {
            final int roadY = (int) Math.floor(column.roadLevel);
            // A fraction of 0.5 or more means the road carries a slab, which raises the start of
            // the cleared space by one.
            final int halfStep = column.roadLevel - roadY >= 0.5D ? 1 : 0;
            // Same vertical limits as writeColumn, so both sides of the chunk border clear the
            // same heights.
            if (roadY < minY + 2 || roadY > maxY - CLEAR_HEIGHT - 1) {
                return;
            }
            final int surfaceTop = roadY + (halfStep != 0 ? 2 : 1);
            // Above a railing, clearing starts over its top course.
            final RailingSpec rail = !bridge && !abutment(column) ? null : railingSpec(level, x, z, minY, maxY);
            clearAbove(level, cursor, x, z, rail != null ? rail.top() + 1 : surfaceTop, roadY + CLEAR_HEIGHT, maxY);
        }
    }

    private static void clearTrees(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final Column column,
            final int minY,
            final int maxY
    ) {
        if (column.piece().piece().kind() == RoadCorridorContracts.PieceKind.TUNNEL) {
            return;
        }
        final int roadY = (int) Math.floor(column.roadLevel);
        // Example: road level 70 clears from 64 to 94, both clipped to the write limits.
        final int bottom = Math.max(minY, roadY - TUNNEL_HEIGHT);
        final int top = Math.min(maxY, roadY + TREE_CLEAR_HEIGHT);
        for (int y = bottom; y <= top; y += 1) {
            final BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
            if (state.m_60795_()) {
                continue;
            }
            // Blocks with the listed tags and the four listed blocks become air at any height in
            // the range.
            if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)
                    || state.m_204336_(BlockTags.f_13104_) || state.m_60713_(Blocks.f_50191_)
                    || state.m_60713_(Blocks.f_50182_) || state.m_60713_(Blocks.f_50180_)
                    || state.m_60713_(Blocks.f_50181_)) {
                setState(level, cursor, x, y, z, Blocks.f_50016_.m_49966_());
            } else if (vegetationLike(state)) {
                // Mod vegetation at road level on solid ground becomes dirt, elsewhere air.
                final boolean onGround = y <= roadY + 1
                        && level.m_8055_(cursor.m_122178_(x, y - 1, z)).m_280296_()
                        && !vegetationLike(level.m_8055_(cursor.m_122178_(x, y - 1, z)));
                setState(level, cursor, x, y, z, onGround
                        ? Blocks.f_50493_.m_49966_()
                        : Blocks.f_50016_.m_49966_());
            }
        }
        // Snow layers left without support by the clearing go too.
        dropUnsupportedSnow(level, cursor, x, z, bottom + 1, Math.min(maxY, top + 1));
    }

    /** Removes snow layers that can no longer survive, in a column range. */
    static void dropUnsupportedSnow(final WorldGenLevel level,
                                    final BlockPos.MutableBlockPos cursor,
                                    final int x, final int z, final int fromY, final int toY) {
        // Each snow layer in the inclusive range that fails the state's survival check at the
        // cursor becomes air.
        for (int y = fromY; y <= toY; y += 1) {
            final BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
            if (state.m_60713_(Blocks.f_50125_) && !state.m_60710_(level, cursor)) {
                setState(level, cursor, x, y, z, Blocks.f_50016_.m_49966_());
            }
        }
    }

    /** Removes mod vegetation, logs, leaves and plants in a column range. */
    private static void clearVegetation(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final int fromY,
            final int toY,
            final int maxY
    ) {
        // The range is inclusive and capped at maxY; only non-air blocks matching the tests are
        // written.
        final int top = Math.min(toY, maxY);
        for (int y = fromY; y <= top; y += 1) {
            final BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
            if (state.m_60795_()) {
                continue;
            }
            if (vegetationLike(state) || state.m_204336_(BlockTags.f_13106_)
                    || state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13104_)
                    || state.m_204336_(BlockTags.f_13041_) || state.m_204336_(BlockTags.f_144279_)
                    || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_)
                    || state.m_60713_(Blocks.f_50035_) || state.m_60713_(Blocks.f_50360_)
                    || state.m_60713_(Blocks.f_50036_) || state.m_60713_(Blocks.f_50191_)
                    || state.m_60713_(Blocks.f_50182_) || state.m_60713_(Blocks.f_50180_)
                    || state.m_60713_(Blocks.f_50181_) || state.m_60713_(Blocks.f_50128_)
                    || state.m_60713_(Blocks.f_50130_) || state.m_60713_(Blocks.f_50571_)
                    || state.m_60713_(Blocks.f_152543_) || state.m_60713_(Blocks.f_271445_)) {
                setState(level, cursor, x, y, z, Blocks.f_50016_.m_49966_());
            }
        }
    }

    private static boolean inLane(final double lateral, final double halfWidth) {
        // Half-open: with half width 3.5, lateral −3.5 is in the lane and 3.5 is not, so an edge
        // column lands on one side only.
        return lateral >= -halfWidth && lateral < halfWidth;
    }

    /** Whether a column lies on the road band, with a small slack past the piece's ends. */
    static boolean inBand(final double lateral, final double distance, final double halfWidth) {
        // The distance term trims the band past a piece's ends: with half width 5, a column 5.5
        // from the segment still counts, one at 6 does not.
        return inLane(lateral, halfWidth) && distance <= halfWidth + BAND_END_SLACK;
    }

    private static boolean inBand(final Column column) {
        return inBand(
                column.lateral,
                column.distance,
                column.piece().piece().halfWidthBlocks()
        );
    }

    /**
     * The nearest piece to a column, with the distance to it, the signed lateral offset, the
     * segment parameter, the road level and the distance along the corridor.
     */
    private static Column nearest(final List<CorridorPieceIndex.IndexedPiece> pieces, final int x, final int z) {
        final double px = x;
        final double pz = z;
        Column best = null;
        for (final CorridorPieceIndex.IndexedPiece piece : pieces) {
            final RoadCorridorContracts.Piece segment = piece.piece();
            final double dx = segment.x1() - segment.x0();
            final double dz = segment.z1() - segment.z0();
            final double lengthSquared = dx * dx + dz * dz;
            // The projection parameter is clamped to 0..1, so a column past either end measures to
            // the nearest endpoint; a piece with squared length under 1e-9 is treated as a point.
            final double parameter = lengthSquared <= 1.0e-9D
                    ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, ((px - segment.x0()) * dx + (pz - segment.z0()) * dz) / lengthSquared));
            final double closestX = segment.x0() + dx * parameter;
            final double closestZ = segment.z0() + dz * parameter;
            final double distance = Math.hypot(px - closestX, pz - closestZ);
            // A piece must be nearer by more than 1e-9 to replace the current best, so on a tie
            // the earlier piece in the list wins, and level, lateral and along are computed only
            // for improvements.
            if (best != null && distance >= best.distance - 1.0e-9D) {
                continue;
            }
            // The road height at this point of the piece comes from B7RoadFix.level.
            final double roadLevel = B7RoadFix.level(piece, parameter);
            // Four units per piece: ordinal 3 at parameter 0.4 gives 13.6.
            final double linearParameter = (piece.ordinal() + parameter) * 4.0D;
            // The cross product divided by the length gives a signed offset: for a piece from (0,
            // 0) to (10, 0), column (5, 3) gives 3 and column (5, −3) gives −3. A zero-length
            // piece reports the plain, non-negative distance.
            final double lateral = lengthSquared <= 1.0e-9D
                    ? distance
                    : (dx * (pz - segment.z0()) - dz * (px - segment.x0())) / Math.sqrt(lengthSquared);
            best = new Column(piece, distance, lateral, parameter, roadLevel, linearParameter);
        }
        return best;
    }

    private boolean writeColumn(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final Column column,
            final int minY,
            final int maxY
    ) {
        final RoadCorridorContracts.PieceKind kind = column.piece().piece().kind();
        final double distance = column.distance;
        final int roadY = (int) Math.floor(column.roadLevel);
        // Example: road level 64.5 gives road 64 with a slab at 65; 64.4 gives a full block at 64
        // only.
        final boolean halfStep = column.roadLevel - roadY >= 0.5D;
        // Keeps the road at least two above the bottom limit and leaves room for the 16 cleared
        // blocks below maxY.
        if (roadY < minY + 2 || roadY > maxY - CLEAR_HEIGHT - 1) {
            return false;
        }
        final double lateral = column.lateral;
        // Columns outside the ±3.5 driving lanes count as shoulder and get sidewalk blocks.
        final boolean shoulder = !inLane(lateral, LANE_HALF_WIDTH);
        final double halfWidth = column.piece().piece().halfWidthBlocks();
        final boolean inBand = inBand(column);
        // Railings on bridges, tunnels and earthwork next to a bridge.
        final RailingSpec rail = !inBand || (kind != RoadCorridorContracts.PieceKind.BRIDGE
                && kind != RoadCorridorContracts.PieceKind.TUNNEL && !abutment(column))
                ? null
                : railingSpec(level, x, z, minY, maxY);
        final BlockState asphalt;
        final BlockState slab;
        // Out-of-band columns get no surface; only the tunnel branch does anything with them,
        // placing lights.
        if (!inBand) {
            asphalt = null;
            slab = null;
        } else if (shoulder) {
            asphalt = RoadSurfaceBlocks.SIDEWALK.get().m_49966_();
            slab = RoadSurfaceBlocks.SIDEWALK_SLAB.get().m_49966_();
        } else if (inLane(lateral, 0.5D) && dashed(column.along)) {
            asphalt = RoadSurfaceBlocks.ASPHALT_MARKING.get().m_49966_();
            slab = RoadSurfaceBlocks.ASPHALT_MARKING_SLAB.get().m_49966_();
        } else {
            asphalt = RoadSurfaceBlocks.ASPHALT.get().m_49966_();
            slab = RoadSurfaceBlocks.ASPHALT_SLAB.get().m_49966_();
        }
        switch (kind) {
            case EARTHWORK -> {
                if (!inBand) {
                    return false;
                }
                // With a railing the column gets a full block at road level and wall courses
                // instead of a slab, and clearing begins above the top course.
                if (rail != null) {
                    setState(level, cursor, x, roadY, z, asphalt);
                    writeRailing(level, cursor, x, z, rail, minY, maxY);
                } else {
                    setSurface(level, cursor, x, z, roadY, halfStep, asphalt, slab);
                }
                // Fill air below the road, at most eight blocks deep.
                ensureSolid(level, cursor, x, roadY - 1, z, SUPPORT_FILL_DEPTH, minY);
                clearAbove(level, cursor, x, z,
                        rail != null ? rail.top() + 1 : roadY + (halfStep ? 2 : 1), roadY + CLEAR_HEIGHT, maxY);
                return true;
            }
            case BRIDGE -> {
                if (!inBand) {
                    return false;
                }
                final int roofY = roadY + (halfStep ? 2 : 1);
                final int clearFrom;
                if (rail != null) {
                    setState(level, cursor, x, roadY, z, asphalt);
                    writeRailing(level, cursor, x, z, rail, minY, maxY);
                    clearFrom = rail.top() + 1;
                } else {
                    setSurface(level, cursor, x, z, roadY, halfStep, asphalt, slab);
                    clearFrom = roofY;
                }
                // Underside of the deck.
                setState(level, cursor, x, roadY - 1, z, RoadSurfaceBlocks.SIDEWALK.get().m_49966_());
                clearAbove(level, cursor, x, z, clearFrom, roadY + CLEAR_HEIGHT, maxY);
                // Piers stand only within 1.5 of the centre line and on pier stations, starting
                // two below the road, under the deck's underside block.
                if (distance <= 1.5D && pierStation(column.along)) {
                    buildPier(level, cursor, x, z, roadY - 2, minY);
                }
                return true;
            }
            case TUNNEL -> {
                if (!inBand) {
                    // Lights along the tunnel wall.
                    if (distance <= halfWidth + 1.0D && lightStation(column.along)) {
                        setState(level, cursor, x, roadY + TUNNEL_HEIGHT - 3, z, Blocks.f_50386_.m_49966_());
                    }
                    return false;
                }
                // Up to two blocks of stone under tunnel road where the ground is not solid.
                ensureSolid(level, cursor, x, roadY - 1, z, 2, minY);
                final int roofY = roadY + (halfStep ? 2 : 1);
                if (rail != null) {
                    setState(level, cursor, x, roadY, z, asphalt);
                    // Tunnel clearing stops at TUNNEL_HEIGHT rather than the full clear height, so
                    // the rock above stays as a roof.
                    clearAbove(level, cursor, x, z, rail.top() + 1, roadY + TUNNEL_HEIGHT, maxY);
                    writeRailing(level, cursor, x, z, rail, minY, maxY);
                } else {
                    setSurface(level, cursor, x, z, roadY, halfStep, asphalt, slab);
                    clearAbove(level, cursor, x, z, roofY, roadY + TUNNEL_HEIGHT, maxY);
                }
                // Seal the tunnel ceiling with stone where it is not solid.
                final int throatY = roadY + TUNNEL_HEIGHT + 1;
                if (throatY <= maxY) {
                    final BlockState throat = level.m_8055_(cursor.m_122178_(x, throatY, z));
                    if (!throat.m_280296_()) {
                        setState(level, cursor, x, throatY, z, Blocks.f_50069_.m_49966_());
                    }
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Whether an earthwork piece lies within two samples of a bridge sample. */
    static boolean abutment(final Column column) {
        // Earthwork only; the scan covers the piece's own two samples plus two on each side, so
        // for ordinal 5 it checks samples 3 to 8.
        if (column.piece().piece().kind() != RoadCorridorContracts.PieceKind.EARTHWORK) {
            return false;
        }
        final List<CorridorNetwork.Sample> samples = column.piece().corridor().samples();
        final int ordinal = column.piece().ordinal();
        for (int s = ordinal - ABUTMENT_SAMPLES; s <= ordinal + 1 + ABUTMENT_SAMPLES; s += 1) {
            if (s >= 0 && s < samples.size()
                    && samples.get(s).kind() == CorridorNetwork.Kind.BRIDGE) {
                return true;
            }
        }
        return false;
    }

    /** Writes the railing's wall courses above the road level. */
    private static void writeRailing(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final RailingSpec rail,
            final int minY,
            final int maxY
    ) {
        // Courses run from one above the road level to the spec's top, one or two blocks.
        for (int y = rail.base() + 1; y <= rail.top(); y += 1) {
            setState(level, cursor, x, y, z, railingWall(level, x, y, z, rail, minY, maxY));
        }
    }

    private static BlockState railingWall(
            final WorldGenLevel level, final int x, final int y, final int z,
            final RailingSpec rail, final int minY, final int maxY) {
        BlockState state = Blocks.f_50609_.m_49966_();
        // Connections are only resolved while a placement owns the railing scope.
        if (RAILINGS.get() == null) {
            return state;
        }
        // Each side connects low to a neighbour column that has a railing course at this same
        // height.
        final boolean north = wallAt(level, x, z - 1, y, minY, maxY);
        final boolean south = wallAt(level, x, z + 1, y, minY, maxY);
        final boolean west = wallAt(level, x - 1, z, y, minY, maxY);
        final boolean east = wallAt(level, x + 1, z, y, minY, maxY);
        // A course with another course above it is always a post.
        final boolean foundation = rail.wallAt(y + 1);
        return state
                .m_61124_(WallBlock.f_57951_, north ? WallSide.LOW : WallSide.NONE)
                .m_61124_(WallBlock.f_57952_, south ? WallSide.LOW : WallSide.NONE)
                .m_61124_(WallBlock.f_57953_, west ? WallSide.LOW : WallSide.NONE)
                .m_61124_(WallBlock.f_57950_, east ? WallSide.LOW : WallSide.NONE)
                .m_61124_(WallBlock.f_57949_, foundation || railingPost(north, south, west, east));
    }

    /**
     * A post stands where the wall does not run straight through: no connections at all, or
     * opposite sides that differ.
     */
    static boolean railingPost(
            final boolean north, final boolean south, final boolean west, final boolean east) {
        // Examples: north and south only gives no post; north alone gives a post; all four sides
        // give no post; north, south and east give a post.
        return (!north && !south && !west && !east)
                || north != south || west != east;
    }

    private static boolean wallAt(
            final WorldGenLevel level, final int x, final int z,
            final int y, final int minY, final int maxY) {
        // Goes through the cached spec, so checking neighbours also fills the cache for columns
        // across the chunk border.
        final RailingSpec rail = railingSpec(level, x, z, minY, maxY);
        return rail != null && rail.wallAt(y);
    }

    /** The railing of a road column: its road level and whether the road carries a half slab. */
    record RailingSpec(int base, boolean half) {
        boolean wallAt(final int y) {
            // Example: base 64 with a half step has courses at 65 and 66 and top 66; without it a
            // single course at 65.
            return y == base + 1 || (half && y == base + 2);
        }

        int top() {
            return half ? base + 2 : base + 1;
        }
    }

    /** The pieces and foreign boxes railings are judged against, with the answers so far. */
    private record RailingScope(
            List<CorridorPieceIndex.IndexedPiece> pieces,
            List<BoundingBox> foreign,
            Map<Long, RailingSpec> cache
    ) {
        RailingScope(
                final List<CorridorPieceIndex.IndexedPiece> pieces,
                final List<BoundingBox> foreign
        ) {
            // Each new scope starts with an empty cache.
            this(pieces, foreign, new HashMap<>());
        }
    }

    /**
     * The railing of every column in a box, from a fresh scope without foreign boxes and
     * without a level.
     */
    static Map<Long, RailingSpec> railingPlan(
            final List<CorridorPieceIndex.IndexedPiece> pieces,
            final int minX, final int minZ, final int maxX, final int maxZ,
            final int minY, final int maxY) {
        // Passing a null level means tunnel pieces never count as open, so the plan holds railings
        // for bridges and abutments only; keys pack x and z with y 0.
        RAILINGS.set(new RailingScope(pieces, List.of()));
        try {
            final Map<Long, RailingSpec> plan = new HashMap<>();
            for (int x = minX; x <= maxX; x += 1) {
                for (int z = minZ; z <= maxZ; z += 1) {
                    final RailingSpec rail = railingSpec(null, x, z, minY, maxY);
                    if (rail != null) {
                        plan.put(BlockPos.m_121882_(x, 0, z), rail);
                    }
                }
            }
            return plan;
        } finally {
            RAILINGS.remove();
        }
    }

    /** The railing of a column, cached in the current scope; null answers are cached too. */
    private static RailingSpec railingSpec(
            final WorldGenLevel level, final int x, final int z,
            final int minY, final int maxY) {
        final RailingScope scope = RAILINGS.get();
        if (scope == null) {
            return null;
        }
        final long key = BlockPos.m_121882_(x, 0, z);
        final RailingSpec memo = scope.cache().get(key);
        // A cached null is told apart from a missing key by containsKey, so columns without a
        // railing are not recomputed.
        if (memo != null || scope.cache().containsKey(key)) {
            return memo;
        }
        final RailingSpec result = computeRailingSpec(level, scope, x, z, minY, maxY);
        scope.cache().put(key, result);
        return result;
    }

    private static RailingSpec computeRailingSpec(
            final WorldGenLevel level, final RailingScope scope, final int x, final int z,
            final int minY, final int maxY) {
        final Column column = nearest(scope.pieces(), x, z);
        // A railing needs a nearest piece, a column outside the foreign boxes and a place in the
        // band.
        if (column == null || insideForeign(scope.foreign(), x, z) || !inBand(column)) {
            return null;
        }
        final RoadCorridorContracts.Piece piece = column.piece().piece();
        final double half = piece.halfWidthBlocks();
        // Columns well inside the band carry no railing.
        if (Math.abs(column.lateral) < half - 2.0D && column.distance < half - 2.0D) {
            return null;
        }
        // Bridges always qualify, tunnels only with a level and an open side, earthwork only as an
        // abutment.
        final boolean opensItself = switch (piece.kind()) {
            case BRIDGE -> true;
            case TUNNEL -> level != null && tunnelSideOpen(level, new BlockPos.MutableBlockPos(), x, z, column,
                    (int) Math.floor(column.roadLevel));
            default -> abutment(column);
        };
        if (!opensItself) {
            return null;
        }
        // A railing only where some neighbour is not road lane, or lies in a foreign structure.
        boolean open = false;
        // The loops stop at the first open neighbour among the eight around the column.
        for (int dx = -1; dx <= 1 && !open; dx += 1) {
            for (int dz = -1; dz <= 1 && !open; dz += 1) {
                if (dx != 0 || dz != 0) {
                    final Column neighbour = nearest(scope.pieces(), x + dx, z + dz);
                    open = neighbour == null
                            || !inLane(neighbour.lateral, neighbour.piece().piece().halfWidthBlocks())
                            || insideForeign(scope.foreign(), x + dx, z + dz);
                }
            }
        }
        if (!open) {
            return null;
        }
        final int roadY = (int) Math.floor(column.roadLevel);
        final boolean halfStep = column.roadLevel - roadY >= 0.5D;
        // Same vertical limits as writeColumn, so a spec never points at a road level that is not
        // written.
        if (roadY < minY + 2 || roadY > maxY - CLEAR_HEIGHT - 1) {
            return null;
        }
        return new RailingSpec(roadY, halfStep);
    }

    /** The unit normal pointing out of the road on the lateral side, for a piece along (dx, dz).
     * Zero for a zero-length piece. */
    static double[] outwardNormal(final double dx, final double dz, final double lateral) {
        final double length = Math.hypot(dx, dz);
        if (length <= 1.0e-9D) {
            return new double[]{0.0D, 0.0D};
        }
        // Example: a piece along (10, 0) with lateral 3 gives (0, 1), with lateral −3 gives (0,
        // −1); zero lateral counts as the positive side.
        final double side = lateral < 0.0D ? -1.0D : 1.0D;
        return new double[]{-dz / length * side, dx / length * side};
    }

    /** Whether the side of a tunnel is open: a probe one or two columns past the band's edge
     * finds a non-solid or vegetation block at road level or one below. */
    private static boolean tunnelSideOpen(
            final WorldGenLevel level, final BlockPos.MutableBlockPos cursor,
            final int x, final int z, final Column column, final int roadY) {
        final RoadCorridorContracts.Piece piece = column.piece().piece();
        final double[] normal = outwardNormal(piece.x1() - piece.x0(), piece.z1() - piece.z0(),
                column.lateral);
        if (normal[0] == 0.0D && normal[1] == 0.0D) {
            return false;
        }
        // Example: half width 5 and lateral −4 give edge 1, so the probes reach 2 and 3 blocks out
        // along the normal, rounded to whole columns.
        final double edge = piece.halfWidthBlocks() - Math.abs(column.lateral);
        for (int side = 1; side <= TUNNEL_SIDE_PROBE_COLUMNS; side += 1) {
            final double reach = edge + side;
            final int sx = (int) Math.round(x + normal[0] * reach);
            final int sz = (int) Math.round(z + normal[1] * reach);
            // Only road level and the block below it are checked at each probe.
            for (int y = roadY - 1; y <= roadY; y += 1) {
                final BlockState state = level.m_8055_(cursor.m_122178_(sx, y, sz));
                if (!state.m_280296_() || vegetationLike(state)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Since along is four times ordinal plus parameter, dividing by four gives back ordinal plus
     * parameter, and the parity of its floor decides: ordinal 3 at parameter 0.4 gives 13.6, floor
     * 3, odd, so no marking; ordinal 4 is marked.
     */
    private static boolean dashed(final double linearParameterBlocks) {
        final long metre = (long) Math.floor(linearParameterBlocks / 4.0D);
        return Math.floorMod(metre, 2L) == 0L;
    }

    private static boolean pierStation(final double along) {
        // The first two blocks of every twelve.
        final double offset = along - Math.floor(along / PIER_SPACING) * PIER_SPACING;
        return offset < 2.0D;
    }

    private static boolean lightStation(final double along) {
        // Offset below one in every eight: along 16.5 gets a light, 17 does not.
        final double offset = along - Math.floor(along / LIGHT_SPACING) * LIGHT_SPACING;
        return offset < 1.0D;
    }

    private static void setSurface(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final int y,
            final boolean halfStep,
            final BlockState whole,
            final BlockState slab
    ) {
        // The whole block always goes at road level; a bottom slab above it only on a half step.
        setState(level, cursor, x, y, z, whole);
        if (halfStep) {
            setState(level, cursor, x, y + 1, z, slab.m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        }
    }

    private static void ensureSolid(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int topY,
            final int z,
            final int depth,
            final int minY
    ) {
        // Going down, anything non-solid or mod vegetation becomes stone, until the first solid
        // non-vegetation block, the depth or minY is reached.
        for (int y = topY; y > topY - depth && y >= minY; y -= 1) {
            final BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
            if (state.m_280296_() && !vegetationLike(state)) {
                return;
            }
            setState(level, cursor, x, y, z, Blocks.f_50069_.m_49966_());
        }
    }

    /** Mod vegetation is recognised by its registry namespace. */
    static boolean vegetationLike(final BlockState state) {
        // Example: a block registered in the "dynamictrees" namespace counts; a block in any other
        // namespace does not.
        final ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return id != null && VEGETATION_NAMESPACES.contains(id.m_135827_());
    }

    private static void clearAbove(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final int fromY,
            final int toY,
            final int maxY
    ) {
        // Only non-air blocks are written, so clearing open sky costs no writes or refusals.
        for (int y = fromY; y <= Math.min(toY, maxY); y += 1) {
            if (!level.m_8055_(cursor.m_122178_(x, y, z)).m_60795_()) {
                setState(level, cursor, x, y, z, Blocks.f_50016_.m_49966_());
            }
        }
    }

    private static void buildPier(
            final WorldGenLevel level,
            final BlockPos.MutableBlockPos cursor,
            final int x,
            final int z,
            final int topY,
            final int minY
    ) {
        final BlockState pierBlock = Blocks.f_50222_.m_49966_();
        // Example: top 62 descends at most to −34 or minY, whichever is higher, stopping at the
        // first solid block that is not the pier block itself, so an existing pier below is passed
        // through.
        for (int y = topY; y >= Math.max(minY, topY - MAX_PIER_DEPTH); y -= 1) {
            final BlockState existing = level.m_8055_(cursor.m_122178_(x, y, z));
            if (existing.m_280296_() && !existing.m_60713_(Blocks.f_50222_)) {
                return;
            }
            setState(level, cursor, x, y, z, pierBlock);
        }
    }

    /** The chunk's structure starts and the first six foreign boxes, for the refusal log. */
    private static String describe(
            final WorldGenRegion region,
            final ChunkPos chunk,
            final List<BoundingBox> boxes
    ) {
        final StringBuilder description = new StringBuilder();
        try {
            // Each start of the chunk is listed as its structure type and position; the lookup is
            // wrapped because it can throw.
            for (final StructureStart start : region.m_6018_().m_215010_().m_220468_(region)
                    .m_220477_(chunk, s -> true)) {
                description.append(start.m_226861_().m_213658_()).append('@')
                        .append(start.m_163625_()).append(' ');
            }
        } catch (RuntimeException queryFailure) {
            description.append("(starts unavailable) ");
        }
        int shown = 0;
        for (final BoundingBox box : boxes) {
            // At most six boxes are listed, each as its x and z bounds.
            if (shown++ >= 6) {
                break;
            }
            description.append('[').append(box.m_162395_()).append(',').append(box.m_162398_())
                    .append("..").append(box.m_162399_()).append(',').append(box.m_162401_()).append("] ");
        }
        return description.toString();
    }

    /** Writes a block, counting the write and its refusal, and recording removed tree parts. */
    private static void setState(final WorldGenLevel level, final BlockPos.MutableBlockPos cursor,
                                 final int x, final int y, final int z, final BlockState state) {
        final int[] stats = WRITE_STATS.get();
        stats[0] = stats[0] + 1;
        // The old state is read before the write, so the flag tells whether a tree part is being
        // replaced by air.
        final boolean cut = state.m_60795_()
                && treePart(level.m_8055_(cursor.m_122178_(x, y, z)));
        // A refused write counts only as a refusal; a cut is recorded only when the write went
        // through, so the sweep never starts where a tree block still stands.
        if (!level.m_7731_(cursor.m_122178_(x, y, z), state, 18)) {
            stats[1] = stats[1] + 1; // refused by the region
        } else if (cut) {
            CUT.get().add(BlockPos.m_121882_(x, y, z));
        }
    }

    /** A write through {@link #setState} (counted the same); returns whether the region accepted it. */
    static boolean writeAccepted(final WorldGenLevel level, final BlockPos.MutableBlockPos cursor,
                                 final int x, final int y, final int z, final BlockState state) {
        // Works by comparing the refusal counter before and after the write.
        final int refused = WRITE_STATS.get()[1];
        setState(level, cursor, x, y, z, state);
        return WRITE_STATS.get()[1] == refused;
    }

    private static boolean treePart(final BlockState state) {
        final OrphanCanopySweep.Kind kind = sweepKind(state);
        // Only logs and leaves, fixed or not, are recorded as cuts; snow, ground and soft blocks
        // never seed the sweep.
        return kind == OrphanCanopySweep.Kind.LOG || kind == OrphanCanopySweep.Kind.LEAF
                || kind == OrphanCanopySweep.Kind.FIXED_LEAF;
    }

    /** How the orphan sweep sees a block; mod vegetation counts as log, or as leaf if it is a
     * leaves block. */
    static OrphanCanopySweep.Kind sweepKind(final BlockState state) {
        // Air is checked first, so empty positions never reach the registry lookup in
        // vegetationLike.
        if (state.m_60795_()) {
            return OrphanCanopySweep.Kind.AIR;
        }
        final boolean moddedTree = vegetationLike(state);
        // Leaves by class or tag; non-mod leaves whose LeavesBlock.f_54419_ flag is set count as
        // fixed, all other leaves as plain leaf.
        if (state.m_60734_() instanceof LeavesBlock
                || state.m_204336_(BlockTags.f_13035_)) {
            return !moddedTree && state.m_61138_(LeavesBlock.f_54419_)
                    && state.m_61143_(LeavesBlock.f_54419_)
                    ? OrphanCanopySweep.Kind.FIXED_LEAF
                    : OrphanCanopySweep.Kind.LEAF;
        }
        // Remaining mod vegetation and blocks with the f_13106_ tag count as log.
        if (moddedTree || state.m_204336_(BlockTags.f_13106_)) {
            return OrphanCanopySweep.Kind.LOG;
        }
        if (state.m_60713_(Blocks.f_50125_)) {
            return OrphanCanopySweep.Kind.SNOW;
        }
        // Everything else is ground or soft by the state's own check.
        return state.m_280555_() ? OrphanCanopySweep.Kind.GROUND : OrphanCanopySweep.Kind.SOFT;
    }

    /** Removes tree blocks left floating by this placement's cuts; columns inside foreign
     * structures count as ground. */
    private static void sweepOrphans(final WorldGenLevel level, final BlockPos.MutableBlockPos cursor,
                                     final List<BoundingBox> foreign, final int minX, final int minZ,
                                     final int maxX, final int maxZ, final int minY, final int maxY) {
        final LongArrayList cut = CUT.get();
        if (cut.isEmpty()) {
            return;
        }
        // The sweep clears through setState, which appends to the same CUT list, so it is seeded
        // from a copy.
        final LongArrayList seeds = new LongArrayList(cut);
        final int removed = new OrphanCanopySweep(new OrphanCanopySweep.Access() {
            @Override
            public OrphanCanopySweep.Kind kind(final int x, final int y, final int z) {
                // Kinds are read from the level at each call, so blocks the sweep has already
                // cleared answer as air.
                return insideForeign(foreign, x, z)
                        ? OrphanCanopySweep.Kind.GROUND
                        : sweepKind(level.m_8055_(cursor.m_122178_(x, y, z)));
            }

            @Override
            public void clear(final int x, final int y, final int z) {
                setState(level, cursor, x, y, z, Blocks.f_50016_.m_49966_());
            }
        }, minX, minZ, maxX, maxZ, minY, maxY).sweep(seeds);
        if (removed > 0) {
            final int shown = SWEEPS_LOGGED.incrementAndGet();
            // The log line gives the window's centre column as the place of the removal.
            if (shown <= 20) {
                LOGGER.info(
                        "DTC Road removed {} floating tree blocks beside the road around {},{}",
                        removed,
                        (minX + maxX) / 2,
                        (minZ + maxZ) / 2
                );
            }
        }
    }

    /**
     * Bounding boxes of the structure pieces of the starts referencing this chunk and of the
     * starts held by the 3x3 chunks around it.
     */
    private static List<BoundingBox> foreignPieceBoxes(final WorldGenRegion region, final ChunkPos chunk) {
        final List<BoundingBox> boxes = new ArrayList<>();
        try {
            // Starts referencing this chunk come from the structure manager; starts that fail
            // their own check contribute no boxes.
            for (final StructureStart start : region.m_6018_().m_215010_().m_220468_(region)
                    .m_220477_(chunk, s -> true)) {
                if (!start.m_73603_()) {
                    continue;
                }
                for (final StructurePiece piece : start.m_73602_()) {
                    boxes.add(piece.m_73547_());
                }
            }
        } catch (RuntimeException ignored) {
            // a failed lookup leaves only the neighbour chunks' starts
        }
        // The nine chunks from −1 to +1 on each axis are read directly; a chunk the region cannot
        // provide throws and is skipped. A box may appear from both sources, which only costs an
        // extra check in insideForeign.
        for (int dx = -1; dx <= 1; dx += 1) {
            for (int dz = -1; dz <= 1; dz += 1) {
                final ChunkAccess access;
                try {
                    access = region.m_6325_(chunk.f_45578_ + dx, chunk.f_45579_ + dz);
                } catch (RuntimeException outsideWindow) {
                    continue; // not available in this region
                }
                for (final StructureStart start : access.m_6633_().values()) {
                    if (!start.m_73603_()) {
                        continue;
                    }
                    for (final StructurePiece piece : start.m_73602_()) {
                        boxes.add(piece.m_73547_());
                    }
                }
            }
        }
        return boxes;
    }

    private static boolean insideForeign(final List<BoundingBox> boxes, final int x, final int z) {
        for (final BoundingBox box : boxes) {
            // Boxes grow by one column on each side and ignore height: a box spanning x 10 to 20
            // blocks x 9 to 21 at any y.
            if (x >= box.m_162395_() - 1 && x <= box.m_162399_() + 1
                    && z >= box.m_162398_() - 1 && z <= box.m_162401_() + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * One column's match to its nearest piece: distance to the segment, signed lateral offset,
     * clamped segment parameter, road level there and the along value, which grows by four per
     * piece.
     */
    private record Column(
            CorridorPieceIndex.IndexedPiece piece,
            double distance,
            double lateral,
            double parameter,
            double roadLevel,
            double along
    ) {
    }
}
