/*
 * Forecasts whether a vanilla mineshaft start near a set of transition chunks will overlap the
 * blocks those chunks modify, and answers DEFINITE_CONFLICT, NO_DEFINITE_CONFLICT or UNKNOWN. The
 * constructor checks once that the world's structure sets hold exactly one mineshaft set of the
 * expected shape, and stores any mismatch as a reason that turns every later check into UNKNOWN.
 * check collects the square of source chunks around each root and gets each source's predicted
 * pieces from predict through a per-instance cache. It then tests those pieces against the root's
 * row masks with intersectsUnconditionalWrite. check and clear are synchronized because both touch
 * the cache and the weak level reference.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.PotentialStructureConflictProbe.Chunk;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe.InterventionChunk;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe.MineInterventionResult;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe.MineInterventionStatus;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;

import org.slf4j.Logger;

final class MineshaftInterventionForecast {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Radius in chunks on each axis, so each root contributes a 17 by 17 square of 289 source
     * chunks.
     */
    private static final int REFERENCE_RADIUS_CHUNKS = 8;
    /**
     * Caps the union of source squares. With disjoint roots, 14 roots give 4,046 sources and pass,
     * and a fifteenth gives 4,335 and makes the check UNKNOWN.
     */
    private static final int MAX_SOURCE_CHUNKS = 4_096;
    /**
     * A start with more pieces than this is treated as unpredictable rather than scanned.
     */
    private static final int MAX_PIECES_PER_START = 4_096;
    private static final String SET_ID = "minecraft:mineshafts";
    /**
     * Exact id set the selected mineshaft set must have; it is compared with a TreeSet of the real
     * ids, so order does not matter.
     */
    private static final Set<String> MEMBER_IDS =
            Set.of("minecraft:mineshaft", "minecraft:mineshaft_mesa");

    /**
     * Held weakly so the forecast does not keep a released level alive; a cleared referent makes
     * check return UNKNOWN.
     */
    private final WeakReference<ServerLevel> level;
    private final ChunkGeneratorStructureState structureState;
    private final StructureSet mineshafts;
    /**
     * Null only when every constructor check passed; otherwise it holds the message of the last
     * failing check, and check returns it every time.
     */
    private final String unsupportedReason;
    /**
     * Predictions keyed by source chunk. NONE results are not stored, so a chunk without a start
     * is predicted again on every call.
     */
    private final Map<Chunk, Prediction> starts = new HashMap<>();

    MineshaftInterventionForecast(ServerLevel level, ChunkGeneratorStructureState structureState) {
        this.level = new WeakReference<>(level);
        this.structureState = structureState;
        StructureSet selected = null;
        String reason = null;
        // Every set is visited so that a duplicate mineshaft set, or another set with a
        // MineshaftStructure member, is also caught. A holder without a key gets the empty id,
        // which never equals SET_ID.
        for (Holder<StructureSet> holder : structureState.m_255252_()) {
            String id = holder.m_203543_()
                    .map(key -> key.m_135782_().toString())
                    .orElse("");
            boolean members = holder.m_203334_().f_210003_().stream()
                    .anyMatch(entry -> entry.f_210026_().m_203334_() instanceof MineshaftStructure);
            if (SET_ID.equals(id)) {
                // A second set with this id, or a placement whose class is not exactly
                // RandomSpreadStructurePlacement, marks the forecast unsupported; a subclass fails
                // too.
                if (selected != null || holder.m_203334_().f_210004_().getClass() != RandomSpreadStructurePlacement.class) {
                    reason = "mineshaft set placement/identity changed";
                }
                selected = holder.m_203334_();
            } else if (members) {
                reason = "a second structure set can generate mineshafts";
            }
        }
        // A missing set overwrites any earlier reason. mineshafts stays null then, but predict is
        // never reached because check returns on the reason first.
        if (selected == null) {
            reason = "vanilla mineshaft set unavailable";
        } else {
            Set<String> ids = new TreeSet<>();
            for (StructureSet.StructureSelectionEntry entry : selected.f_210003_()) {
                ids.add(entry.f_210026_().m_203543_()
                        .map(key -> key.m_135782_().toString())
                        .orElse(""));
                // Each member must be exactly MineshaftStructure with a positive value here,
                // because predict sums these values as draw weights.
                if (entry.f_210026_().m_203334_().getClass() != MineshaftStructure.class
                        || entry.f_210027_() <= 0) {
                    reason = "mineshaft member implementation changed";
                }
            }
            // The size is checked as well as the id set, because two entries with the same id
            // would collapse into one in the TreeSet.
            if (!MEMBER_IDS.equals(ids) || selected.f_210003_().size() != 2) {
                reason = "mineshaft set members changed";
            }
        }
        this.mineshafts = selected;
        this.unsupportedReason = reason;
    }

    /**
     * Returns UNKNOWN with a logged reason for any failed precondition. It returns
     * DEFINITE_CONFLICT naming the first root hit by a predicted piece. It returns
     * NO_DEFINITE_CONFLICT only when no start referenced a root and every source could be
     * predicted.
     */
    synchronized MineInterventionResult check(
            Set<InterventionChunk> transitionChunks,
            int cityGroundY) {
        if (transitionChunks == null || transitionChunks.isEmpty()) {
            return unavailable("no exact selected transition roots");
        }
        if (unsupportedReason != null) {
            return unavailable(unsupportedReason);
        }
        ServerLevel level = this.level.get();
        // The comparison is by identity, so a level whose structure state was replaced after
        // construction counts as changed.
        if (level == null || level.m_7726_().m_255415_() != structureState) {
            return unavailable("generator state changed or world was released");
        }
        ChunkGenerator generator = level.m_7726_().m_8481_();
        if (!(generator instanceof NoiseBasedChunkGenerator)
                || !DtcNativeSurfaceBiomeEligibility
                        .supportedGeneratorClass(generator.getClass())) {
            return unavailable("non-vanilla generator height oracle: "
                    + generator.getClass().getName());
        }
        // The modified vertical span runs from cityGroundY - 6 to m_151558_() - 1. Its lower end
        // must not be below m_141937_(), and the ground must not be above its upper end.
        if (cityGroundY - 6 < level.m_141937_()
                || cityGroundY > level.m_151558_() - 1) {
            return unavailable("city ground lies outside world write interval");
        }
        // The TreeSet gives a sorted root order, and a duplicate root aborts the check instead of
        // being merged.
        TreeSet<InterventionChunk> roots = new TreeSet<>();
        for (InterventionChunk root : transitionChunks) {
            if (root == null) {
                return unavailable("null transition root");
            }
            if (!roots.add(root)) {
                return unavailable("duplicate intervention chunk ownership");
            }
        }
        TreeSet<Chunk> sources = new TreeSet<>();
        for (InterventionChunk root : roots) {
            Chunk center = root.chunk();
            // Coordinates are widened to long so a center near the int limits cannot wrap, and any
            // source outside int range aborts. The outer variable walks center.x() and the inner
            // walks center.z(), and the Chunk is built in that order.
            for (long zValue = (long) center.x() - REFERENCE_RADIUS_CHUNKS;
                    zValue <= (long) center.x() + REFERENCE_RADIUS_CHUNKS;
                    zValue++) {
                for (long xValue = (long) center.z() - REFERENCE_RADIUS_CHUNKS;
                        xValue <= (long) center.z() + REFERENCE_RADIUS_CHUNKS;
                        xValue++) {
                    if (zValue < Integer.MIN_VALUE || zValue > Integer.MAX_VALUE
                            || xValue < Integer.MIN_VALUE || xValue > Integer.MAX_VALUE) {
                        return unavailable("source coordinate overflow");
                    }
                    sources.add(new Chunk((int) zValue, (int) xValue));
                }
            }
            // Checked after each root's square, so the scan stops as soon as the union passes the
            // cap.
            if (sources.size() > MAX_SOURCE_CHUNKS) {
                return unavailable("bounded source scan exceeded");
            }
        }
        long started = System.nanoTime();
        int validStarts = 0;
        int cacheHits = 0;
        boolean unknown = false;
        // Sources are visited in TreeSet order, so the conflict reported for a given root set is
        // always the same one.
        for (Chunk source : sources) {
            Prediction prediction = starts.get(source);
            if (prediction == null) {
                prediction = predict(level, source);
                // This compares identity with the NONE constant. UNKNOWN and real starts are
                // cached, so a failed source stays UNKNOWN until clear.
                if (prediction != Prediction.NONE) {
                    starts.put(source, prediction);
                }
            } else {
                cacheHits++;
            }
            // An unpredictable source makes the answer UNKNOWN, but the scan goes on because a
            // later source may still prove a definite conflict.
            if (prediction.unknown()) {
                unknown = true;
                continue;
            }
            if (prediction.pieces().isEmpty()) {
                continue;
            }
            validStarts++;
            // The source set is shared by all roots, so each root first checks that this source
            // lies inside its own radius.
            for (InterventionChunk root : roots) {
                Chunk center = root.chunk();
                long deltaX = Math.abs((long) center.x() - source.x());
                long deltaZ = Math.abs((long) center.z() - source.z());
                if (deltaX > REFERENCE_RADIUS_CHUNKS || deltaZ > REFERENCE_RADIUS_CHUNKS) {
                    continue;
                }
                long selectedMinX = (long) center.x() * 16L;
                long selectedMinZ = (long) center.z() * 16L;
                // The root chunk's block bounds must fit in int before they are passed to
                // m_71019_. If they do not, the pair is counted as UNKNOWN instead of being
                // tested.
                if (selectedMinX < Integer.MIN_VALUE
                        || selectedMinX + 15L > Integer.MAX_VALUE
                        || selectedMinZ < Integer.MIN_VALUE
                        || selectedMinZ + 15L > Integer.MAX_VALUE) {
                    unknown = true;
                    continue;
                }
                int selectedMinimumX = (int) selectedMinX;
                int selectedMinimumZ = (int) selectedMinZ;
                // A start in the root's own chunk always counts. A start elsewhere counts only
                // when startBox.m_71019_ accepts the root chunk's 16 by 16 block range.
                if (!source.equals(center)
                        && !prediction.startBox().m_71019_(
                                selectedMinimumX,
                                selectedMinimumZ,
                                selectedMinimumX + 15,
                                selectedMinimumZ + 15)) {
                    continue;
                }
                // Any referenced start lowers the final answer to UNKNOWN, even if none of its
                // pieces reach written columns. Only a piece hit below raises it to
                // DEFINITE_CONFLICT.
                unknown = true;
                for (BoundingBox piece : prediction.pieces()) {
                    if (intersectsUnconditionalWrite(piece, root, cityGroundY - 6,
                            level.m_151558_() - 1)) {
                        logScan(roots.size(), sources.size(), validStarts, cacheHits, started,
                                "DEFINITE_CONFLICT");
                        return new MineInterventionResult(
                                MineInterventionStatus.DEFINITE_CONFLICT,
                                Optional.of(center),
                                "generated vanilla mine start " + source.x() + ","
                                        + source.z() + " intersects selected transition root "
                                        + center.x() + "," + center.z());
                    }
                }
            }
        }
        logScan(roots.size(), sources.size(), validStarts, cacheHits, started,
                unknown ? "UNKNOWN" : "NO_DEFINITE_CONFLICT");
        return unknown
                ? unknown("referenced mine needs the runtime full-envelope guard, or an exact mine start could not be predicted")
                : new MineInterventionResult(
                        MineInterventionStatus.NO_DEFINITE_CONFLICT,
                        Optional.empty(),
                        "no definite upper-envelope mine collision; runtime structure guard remains authoritative");
    }

    /**
     * Rectangle form. It is true when the selected columns overlap the piece box padded by 4
     * blocks on each horizontal side, and the modified Y range overlaps the box stretched 21 below
     * its lower Y and 50 above its upper Y. Long arithmetic keeps the padding from overflowing.
     * Example: a box with x from 100 to 110 matches a selectedMaxX of 96 or a selectedMinX of 114.
     */
    static boolean intersectsUnconditionalWrite(
            BoundingBox strongGenerated,
            int selectedMinX,
            int selectedMinZ,
            int selectedMaxX,
            int selectedMaxZ,
            int lowModifiedY,
            int highModifiedY) {
        return selectedMaxX >= strongGenerated.m_162395_() - 4L
                && selectedMinX <= strongGenerated.m_162399_() + 4L
                && selectedMaxZ >= strongGenerated.m_162398_() - 4L
                && selectedMinZ <= strongGenerated.m_162401_() + 4L
                && lowModifiedY <= strongGenerated.m_162400_() + 50L
                && highModifiedY >= strongGenerated.m_162396_() - 21L;
    }

    /**
     * Root form. It makes the same vertical test first, then clips the padded box to the root
     * chunk's local columns 0 to 15. It is true only when a row mask in that z range has a bit set
     * in that x range, so only columns the root writes count.
     */
    static boolean intersectsUnconditionalWrite(
            BoundingBox strongGenerated,
            InterventionChunk root,
            int lowModifiedY,
            int highModifiedY) {
        if (lowModifiedY > strongGenerated.m_162400_() + 50L
                || highModifiedY < strongGenerated.m_162396_() - 21L) {
            return false;
        }
        // Example: a root chunk x of 6 gives rootMinX 96. A box with x from 95 to 98, padded to 91
        // to 102, becomes local -5 to 6 and is clipped to 0 to 6.
        long rootMinX = (long) root.chunk().x() * 16L;
        long rootMinZ = (long) root.chunk().z() * 16L;
        long localMinX = Math.max(
                0L,
                strongGenerated.m_162395_() - 4L - rootMinX);
        long localMaxX = Math.min(
                15L,
                strongGenerated.m_162399_() + 4L - rootMinX);
        long localMinZ = Math.max(
                0L,
                strongGenerated.m_162398_() - 4L - rootMinZ);
        long localMaxZ = Math.min(
                15L,
                strongGenerated.m_162401_() + 4L - rootMinZ);
        // An empty clip means the padded box misses this chunk horizontally.
        if (localMinX > localMaxX || localMinZ > localMaxZ) {
            return false;
        }
        // Bit mask of the local x columns covered by the padded box, tested against each z row.
        int width = Math.toIntExact(localMaxX - localMinX + 1L);
        // For local x from 3 to 6 the width is 4, and the mask is 0xF << 3, which is 0x78,
        // covering bits 3 through 6.
        int mask = width == 16 ? 0xffff : ((1 << width) - 1) << Math.toIntExact(localMinX);
        for (int z = Math.toIntExact(localMinZ); z <= Math.toIntExact(localMaxZ); z++) {
            if ((root.rowMasks().get(z) & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds placement and start generation for one chunk. It returns NONE when the placement
     * rejects the chunk or no member yields a valid start. It returns the start box and piece
     * boxes on success. It returns UNKNOWN for an oversized or malformed start, or for any runtime
     * or linkage failure.
     */
    private Prediction predict(ServerLevel level, Chunk chunk) {
        try {
            if (!mineshafts.f_210004_().m_255071_(
                    structureState,
                    chunk.x(),
                    chunk.z())) {
                return Prediction.NONE;
            }
            ChunkGenerator generator = level.m_7726_().m_8481_();
            ChunkPos pos = new ChunkPos(chunk.x(), chunk.z());
            List<StructureSet.StructureSelectionEntry> available = new ArrayList<>(mineshafts.f_210003_());
            // The random is seeded from the structure state's m_254887_() and the chunk
            // coordinates, so one chunk gives the same draws on every call.
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.m_190068_(
                    structureState.m_254887_(),
                    chunk.x(),
                    chunk.z());
            int totalWeight = 0;
            for (StructureSet.StructureSelectionEntry entry : available) {
                totalWeight = Math.addExact(totalWeight, entry.f_210027_());
            }
            while (!available.isEmpty()) {
                // Weighted draw over the remaining entries. With weights 3 and 1, a draw of 2
                // stops at index 0 because 2 - 3 < 0. A draw of 3 reaches index 1 because 3 - 3 =
                // 0 and then 0 - 1 < 0.
                int draw = random.m_188503_(totalWeight);
                int selectedIndex = 0;
                for (StructureSet.StructureSelectionEntry entry : available) {
                    draw -= entry.f_210027_();
                    if (draw < 0) {
                        break;
                    }
                    selectedIndex++;
                }
                StructureSet.StructureSelectionEntry selected = available.get(selectedIndex);
                Structure structure = selected.f_210026_().m_203334_();
                // Passes the level's generator, the state's objects and seed, and this chunk's
                // position; structure.m_226559_()::m_203333_ is the predicate argument.
                StructureStart start = structure
                        .m_226596_(
                                level.m_9598_(),
                                generator,
                                generator.m_62218_(),
                                structureState.m_255046_(),
                                level.m_215082_(),
                                structureState.m_254887_(),
                                pos,
                                0,
                                level,
                                structure.m_226559_()::m_203333_);
                // Only a start that reports m_73603_() is used. Otherwise the member is removed
                // along with its weight, and the draw repeats among the rest.
                if (start.m_73603_()) {
                    if (start.m_73602_().size() > MAX_PIECES_PER_START) {
                        return Prediction.UNKNOWN;
                    }
                    List<BoundingBox> pieces = new ArrayList<>();
                    for (StructurePiece piece : start.m_73602_()) {
                        BoundingBox bounds = piece.m_73547_();
                        // Null or inverted bounds on any piece make the whole start UNKNOWN,
                        // because a partial piece list would understate its footprint.
                        if (bounds == null
                                || bounds.m_162395_() > bounds.m_162399_()
                                || bounds.m_162396_() > bounds.m_162400_()
                                || bounds.m_162398_() > bounds.m_162401_()) {
                            return Prediction.UNKNOWN;
                        }
                        pieces.add(bounds);
                    }
                    // The pieces go into an unmodifiable list because the Prediction is cached and
                    // read again on later calls.
                    return new Prediction(start.m_73601_(), List.copyOf(pieces), false);
                }
                available.remove(selectedIndex);
                totalWeight -= selected.f_210027_();
            }
            return Prediction.NONE;
        } catch (RuntimeException | LinkageError ignored) {
            return Prediction.UNKNOWN;
        }
    }

    /**
     * Drops the cached predictions and the level reference. After this, check always returns
     * UNKNOWN, so the instance cannot be reused.
     */
    synchronized void clear() {
        starts.clear();
        level.clear();
    }

    private static void logScan(
            int roots,
            int sources,
            int validStarts,
            int cacheHits,
            long started,
            String status) {
        // Elapsed time is in whole milliseconds, truncated by integer division.
        LOGGER.info(
                "DTC_MINE_FORECAST roots={} source_chunks={} valid_starts={} cache_hits={} elapsed_ms={} status={}",
                roots,
                sources,
                validStarts,
                cacheHits,
                (System.nanoTime() - started) / 1_000_000L,
                status);
    }

    private static MineInterventionResult unknown(String reason) {
        return new MineInterventionResult(
                MineInterventionStatus.UNKNOWN,
                Optional.empty(),
                reason);
    }

    /**
     * Logs precondition failures at once, because those early returns skip logScan.
     */
    private static MineInterventionResult unavailable(String reason) {
        LOGGER.info("DTC_MINE_FORECAST status=UNKNOWN reason={}", reason);
        return unknown(reason);
    }

    /**
     * startBox is null for both constants. check reads it only for predictions that have pieces,
     * and those come from a real start.
     */
    private record Prediction(BoundingBox startBox, List<BoundingBox> pieces, boolean unknown) {
        private static final Prediction NONE = new Prediction(null, List.of(), false);
        private static final Prediction UNKNOWN = new Prediction(null, List.of(), true);
    }
}
