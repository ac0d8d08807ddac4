/*
 * Chooses one capital anchor position for every role in DtcBiomeRole.ordered(), in that order, so
 * each accepted anchor constrains the spacing of later roles through isFarEnough. Candidate
 * centres come from a seeded permutation of a square grid plus phase-shifted copies. The policy
 * revision selects the search: V8 footprint regions, V7 centre surveys, V6 hint-bucketed
 * shortlists, or the legacy scan, which each of the others falls back to when it returns null. The
 * shortlist searches narrow candidates through cheap centre and coarse risk scores before paying
 * for assessSurface and the 33-point denseAnchorScore. All terrain reads go through one
 * SamplingSession per run, which caches samples, wraps the delegate's prechecks and biome hints,
 * and keeps the counters returned in PlanningRun.
 */
package com.ixnovik.cities.capital.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates one reproducible capital anchor for every ordered DTC biome role.
 */
public final class CapitalPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitalPlanner.class);
    /**
     * Upper bound on cached terrain samples per planning run; SamplingSession evicts the least
     * recently used entry as soon as the map holds one more than this.
     */
    private static final int SAMPLE_CACHE_CAPACITY = 65_536;
    /**
     * Salts xored into the seed before mix64 so that the role, the permutation step and the two
     * phase axes draw from separate streams; changing any of them reorders or moves candidates and
     * so changes every planned layout.
     */
    private static final long ROLE_SALT = 0x9e3779b97f4a7c15L;
    private static final long PERMUTATION_SALT = 0xd1b54a32d192ed03L;
    private static final long GRID_X_PHASE_SALT = 0xa24baed4963ee407L;
    private static final long GRID_Z_PHASE_SALT = 0x9fb21c651e98df25L;
    private static final long PHASE_PERMUTATION_SALT = 0xc13fa9a902a6328fL;
    /**
     * Once the legacy scan accepts its first site, it visits exactly this many further candidates,
     * counting too-close and deferred ones, before it stops looking for a lower clearing score.
     */
    private static final int CLEARING_LOOKAHEAD_CANDIDATES = 32;
    /**
     * bestDenseAnchor keeps at most three accepted sites, each at least 512 blocks from the
     * others, and spends a dense score only on those.
     */
    private static final int MAX_ANCHOR_PORTFOLIO = 3;
    private static final int ANCHOR_PORTFOLIO_MIN_SEPARATION_BLOCKS = 512;
    /**
     * Witness count for denseAnchorScore: a 5 by 5 grid of 25 points plus 8 perimeter points. It
     * sizes the height array whose sorted indexes 3, 16 and 29 become p10, median and p90, so it
     * must stay equal to the total those two loops add.
     */
    static final int ANCHOR_PORTFOLIO_WITNESSES = 33;
    /**
     * With offsets -2 to 2, the city grid reaches 192 blocks either side of the centre, the same
     * reach as V8_LOCAL_STEP and the diagonal points in v6CoarseRisk.
     */
    private static final int CITY_WITNESS_STEP_BLOCKS = 96;
    private static final int PERIMETER_WITNESS_RADIUS_BLOCKS = 224;
    /**
     * Every risk and clearing score charges the absolute distance of a sample's surfaceY from this
     * height, so a sample at 80 costs 8 and one at 60 costs 12.
     */
    private static final int PREFERRED_FIRST_FREE_Y = 72;

    /**
     * V6 reads hints for only the first 256 candidate centres and keeps at most three centres per
     * radial band in each of its two lists.
     */
    private static final int V6_CLIMATE_CANDIDATES = 256;
    private static final int V6_RADIAL_BUCKETS = 4;
    private static final int V6_COARSE_PER_BUCKET = 3;
    private static final int V6_MAX_EXACT_SITES = 6;
    private static final int V6_MAX_DENSE_FINALISTS = 3;
    /**
     * V7 buckets only centres from the first 256 of candidateCenters, spreads up to 16 picks per
     * radial band, then coarse-scores the three lowest-risk centres of each band.
     */
    private static final int V7_CENTER_PREFIX = 256;
    private static final int V7_CENTERS_PER_BUCKET = 16;
    private static final int V7_COARSE_PER_BUCKET = 3;
    private static final int V7_MAX_EXACT_SITES = 6;
    private static final int V7_MAX_DENSE_FINALISTS = 3;
    /**
     * V8 surveys phases 0 to 3 only, with at most four evenly spread centres per phase and radial
     * band, so at most 64 survey sites.
     */
    private static final int V8_SURVEY_PHASES = 4;
    private static final int V8_CENTERS_PER_PHASE_BAND = 4;
    /**
     * At most four region seeds, each at least 512 blocks from the others; each seed is expanded
     * into a 3 by 3 local grid with a 192 block step.
     */
    private static final int V8_MAX_REGION_SEEDS = 4;
    private static final int V8_MIN_REGION_SEPARATION = 512;
    private static final int V8_LOCAL_STEP = 192;
    private static final int V8_COARSE_PER_REGION = 2;
    private static final int V8_MAX_EXACT_SITES = 6;
    private static final int V8_MAX_DENSE_FINALISTS = 3;
    /**
     * When V8 reaches only its best-effort fallback, a winner whose worst witness delta exceeds
     * this is dropped and the legacy scan runs instead.
     */
    private static final int V8_MAX_SOFT_DELTA = 64;
    /**
     * Survey radius is held squared so the check needs no square root: 16,384 squared is
     * 268,435,456.
     */
    private static final long V8_MAX_SURVEY_RADIUS_SQUARED = 16_384L * 16_384L;

    /**
     * Supplies the revision that selects the search and every scoring branch, plus the grid
     * radius, spacing, phase count, stencil radii and distance limits.
     */
    private final CapitalPlanningPolicy policy;

    public CapitalPlanner() {
        this(CapitalPlanningPolicy.current());
    }

    public CapitalPlanner(CapitalPlanningPolicy policy) {
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    public CapitalPlanningPolicy policy() {
        return policy;
    }

    /**
     * Runs the same search as planMeasured and discards the sampling metrics.
     */
    public CapitalLayout plan(long seed, String catalogRootSha256, CapitalTerrainSampler sampler) {
        return planMeasured(seed, catalogRootSha256, sampler).layout();
    }

    /**
     * Passes the catalogue digest through CapitalLayout.requireCatalogRootSha256 before any
     * sampling, then places roles in order. Each role's anchor is appended before the next role
     * runs, so later roles are kept policy.minimumCapitalDistance() away from all earlier ones.
     * Throws CapitalPlanningException when a role has no site or a terrain read fails.
     */
    public PlanningRun planMeasured(long seed, String catalogRootSha256, CapitalTerrainSampler sampler) {
        String rootSha256 = CapitalLayout.requireCatalogRootSha256(catalogRootSha256);
        // One session, and so one sample cache and one set of counters, is shared by all roles;
        // the returned metrics cover the whole run.
        SamplingSession session = new SamplingSession(Objects.requireNonNull(sampler, "sampler"), SAMPLE_CACHE_CAPACITY);
        List<CapitalAnchor> anchors = new ArrayList<>(DtcBiomeRole.ordered().size());

        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            // Revisions 8 and up try the footprint search first, revision 7 the surface survey; a
            // null result logs a warning and drops through to the legacy scan below, never to an
            // older shortlist.
            if (policy.revision() >= 8) {
                CapitalAnchor v8 = footprintSearchV8(seed, role, anchors, session);
                if (v8 != null) {
                    anchors.add(v8);
                    continue;
                }
                LOGGER.warn("DTC V8 footprint shortlist found no exact role site for {}; using finite legacy rescue", role);
            } else if (policy.revision() == 7) {
                CapitalAnchor v7 = surfaceAwareV7(seed, role, anchors, session);
                if (v7 != null) {
                    anchors.add(v7);
                    continue;
                }
                LOGGER.warn("DTC V7 surface shortlist found no exact role site for {}; using finite legacy rescue", role);
            }
            // Only revision 6 uses the quality shortlist; revisions below 6 go straight to the
            // legacy scan.
            if (policy.revision() == 6) {
                CapitalAnchor v6 = qualityFirstV6(seed, role, anchors, session);
                if (v6 != null) {
                    anchors.add(v6);
                    continue;
                }
                LOGGER.warn(
                        "DTC V6 capital quality shortlist found no exact role site for {}; using finite legacy rescue",
                        role);
            }
            // Legacy scan state: selected holds the current best anchor, clearingCandidates
            // collects every accepted site for bestDenseAnchor, and clearingLookahead stays -1
            // until the first acceptance.
            CapitalAnchor selected = null;
            List<AnchorCandidate> clearingCandidates = new ArrayList<>();
            CandidateDiagnostics diagnostics = new CandidateDiagnostics();
            CandidateAssessment selectedAssessment = null;
            int clearingLookahead = -1;
            // From revision 3, candidates whose biome hints do not favour the role are set aside
            // here and assessed only if the main pass accepts nothing.
            List<BlockPos> deferredCandidates = policy.revision() >= 3 ? new ArrayList<>() : List.of();
            for (BlockPos candidate : candidateCenters(seed, role)) {
                // Lookahead trace: the first acceptance sets the counter to 32, each later
                // iteration decrements it first, and the loop breaks at the top once it reads 0,
                // so exactly 32 further candidates are visited.
                if (clearingLookahead == 0) {
                    break;
                }
                if (clearingLookahead > 0) {
                    clearingLookahead--;
                }
                // Too-close candidates still use up lookahead, because the decrement above runs
                // before this check.
                if (!isFarEnough(candidate, anchors)) {
                    diagnostics.tooClose++;
                    continue;
                }
                // hintsPrefer is given the same stencil and outer-ring radii as assessV2Surface
                // and, from revision 4, tolerates the same two hydrology exceptions.
                if (policy.revision() >= 3
                        && !session.hintsPrefer(role, candidate.m_123341_(), candidate.m_123343_(),
                                policy.cityStencilRadius(), policy.outerCoreRingRadius(), policy.revision() >= 4)) {
                    deferredCandidates.add(candidate);
                    continue;
                }
                // Passing true lets assessSurface use the delegate's precheck and, for revisions 3
                // and 4, the early terrain cut-off.
                CandidateAssessment assessment =
                        assessSurface(role, candidate.m_123341_(), candidate.m_123343_(), session, true);
                diagnostics.observe(assessment);
                // Every assessment is recorded in diagnostics before this check, so a failure
                // message can summarise why sites were rejected.
                if (!assessment.accepted()) {
                    continue;
                }
                // Before revision 4 the first accepted site wins outright and no lookahead runs.
                if (policy.revision() < 4) {
                    selected = new CapitalAnchor(
                            role, new BlockPos(candidate.m_123341_(), assessment.surfaceY(), candidate.m_123343_()));
                    break;
                }
                // Strict less-than keeps the earlier candidate on equal clearing scores. From
                // revision 4 this choice only serves as a non-null flag, because bestDenseAnchor
                // makes the final choice.
                if (selectedAssessment == null || assessment.clearingScore() < selectedAssessment.clearingScore()) {
                    selected = new CapitalAnchor(
                            role, new BlockPos(candidate.m_123341_(), assessment.surfaceY(), candidate.m_123343_()));
                    selectedAssessment = assessment;
                }
                clearingCandidates.add(new AnchorCandidate(candidate, assessment));
                if (clearingLookahead < 0) {
                    clearingLookahead = CLEARING_LOOKAHEAD_CANDIDATES;
                }
            }

            // Deferred candidates get the same assessment and lookahead rules; they are reached
            // only when the main pass found nothing, so an acceptable hint-favoured site is never
            // passed over for a deferred one.
            if (selected == null && policy.revision() >= 3) {
                int hydrologyLookahead = -1;
                for (BlockPos candidate : deferredCandidates) {
                    if (hydrologyLookahead == 0) {
                        break;
                    }
                    if (hydrologyLookahead > 0) {
                        hydrologyLookahead--;
                    }
                    CandidateAssessment assessment =
                            assessSurface(role, candidate.m_123341_(), candidate.m_123343_(), session, true);
                    diagnostics.observe(assessment);
                    if (assessment.accepted()) {
                        if (policy.revision() < 4) {
                            selected = new CapitalAnchor(
                                    role,
                                    new BlockPos(
                                            candidate.m_123341_(), assessment.surfaceY(), candidate.m_123343_()));
                            break;
                        }
                        if (selectedAssessment == null
                                || assessment.clearingScore() < selectedAssessment.clearingScore()) {
                            selected = new CapitalAnchor(
                                    role,
                                    new BlockPos(
                                            candidate.m_123341_(), assessment.surfaceY(), candidate.m_123343_()));
                            selectedAssessment = assessment;
                        }
                        clearingCandidates.add(new AnchorCandidate(candidate, assessment));
                        if (hydrologyLookahead < 0) {
                            hydrologyLookahead = CLEARING_LOOKAHEAD_CANDIDATES;
                        }
                    }
                }
            }
            // Prechecks and the early cut-off skip counting relief and slope, so when either
            // fired, the role is replayed without them to give the exception exact counts.
            if (selected == null) {
                if (diagnostics.precheckedRejected > 0
                        || diagnostics.acceleratedTerrainRejected > 0) {
                    diagnostics = replayFailedRoleExactly(seed, role, anchors, session);
                }
                // The message carries the replayed diagnostics when a replay ran, otherwise the
                // counts gathered by the scan itself.
                throw new CapitalPlanningException("No acceptable capital site for biome role " + role
                        + " within " + policy.candidateCountPerRole()
                        + " deterministic candidates; " + diagnostics.summary());
            }
            // From revision 4 the anchor is re-chosen among all accepted sites by dense score;
            // clearingCandidates is non-empty here because every assignment to selected on this
            // path also appended to it.
            if (policy.revision() >= 4) {
                selected = bestDenseAnchor(role, clearingCandidates, session);
            }
            anchors.add(selected);
        }
        // The layout records the revision, seed and digest, with anchors in role order.
        return new PlanningRun(new CapitalLayout(policy.revision(), seed, rootSha256, anchors), session.metrics());
    }

    /**
     * Sorts accepted sites by clearing score, greedily keeps up to three that are each at least
     * 512 blocks from every site kept so far, and returns the one with the lowest DenseScore.
     * Example: with clearing scores 10, 20 and 30, where the 20 site lies 300 blocks from the 10
     * site and the 30 site lies far from it, the portfolio is the 10 and 30 sites. Ties in
     * DenseScore keep the earlier, lower-clearing site.
     */
    private CapitalAnchor bestDenseAnchor(
            DtcBiomeRole role, List<AnchorCandidate> clearingCandidates, SamplingSession session) {
        List<AnchorCandidate> ordered = new ArrayList<>(clearingCandidates);
        // List.sort is stable, so equal clearing scores keep the discovery order of the scan.
        ordered.sort(Comparator.comparingLong(candidate -> candidate.assessment().clearingScore()));
        List<AnchorCandidate> portfolio = new ArrayList<>(MAX_ANCHOR_PORTFOLIO);
        long minimumSeparationBlocks = ANCHOR_PORTFOLIO_MIN_SEPARATION_BLOCKS;
        // 512 squared is 262,144; comparing squared distances avoids square roots.
        long minimumSeparationSquared = Math.multiplyExact(minimumSeparationBlocks, minimumSeparationBlocks);
        for (AnchorCandidate candidate : ordered) {
            if (portfolio.stream().allMatch(selected -> {
                long dx = (long) candidate.position().m_123341_() - selected.position().m_123341_();
                long dz = (long) candidate.position().m_123343_() - selected.position().m_123343_();
                return dx * dx + dz * dz >= minimumSeparationSquared;
            })) {
                portfolio.add(candidate);
                if (portfolio.size() == MAX_ANCHOR_PORTFOLIO) {
                    break;
                }
            }
        }

        AnchorCandidate selected = null;
        DenseScore selectedDenseScore = null;
        for (AnchorCandidate candidate : portfolio) {
            DenseScore score = denseAnchorScore(role, candidate.position(), session);
            if (selectedDenseScore == null || score.compareTo(selectedDenseScore) < 0) {
                selected = candidate;
                selectedDenseScore = score;
            }
        }
        // Cannot be null here: the first sorted site always joins the empty portfolio, and the
        // caller arrives only with at least one accepted site.
        selected = Objects.requireNonNull(selected, "V4 accepted anchor portfolio");
        // The anchor height is the surfaceY from that site's exact assessment, not a dense witness
        // height.
        return new CapitalAnchor(
                role,
                new BlockPos(
                        selected.position().m_123341_(), selected.assessment().surfaceY(),
                        selected.position().m_123343_()));
    }

    /**
     * Revision 6 shortlist: buckets the first 256 centres by distance band, using biome hints to
     * drop known mismatches. It coarse-scores at most twelve centres, assesses at most six exactly
     * and stops at three accepted finalists, then picks the lowest DenseScore, with distance to
     * origin as tie-break. Returns null when no finalist is accepted.
     */
    private CapitalAnchor qualityFirstV6(
            long seed, DtcBiomeRole role, List<CapitalAnchor> anchors, SamplingSession session) {
        // Counter snapshots, so the log reports only this role's hint queries and terrain reads.
        long startingTerrainSamples = session.metrics().terrainSamples();
        long startingBiomeQueries = session.metrics().biomeHintQueries();
        List<List<BlockPos>> nearBuckets = new ArrayList<>(V6_RADIAL_BUCKETS);
        List<List<BlockPos>> farBuckets = new ArrayList<>(V6_RADIAL_BUCKETS);
        for (int bucket = 0; bucket < V6_RADIAL_BUCKETS; bucket++) {
            nearBuckets.add(new ArrayList<>(V6_COARSE_PER_BUCKET));
            farBuckets.add(new ArrayList<>(V6_COARSE_PER_BUCKET));
        }
        int examined = 0;
        for (BlockPos candidate : candidateCenters(seed, role)) {
            // The post-increment counts every centre, too-close and skipped ones included, so
            // exactly the first 256 entries of candidateCenters are looked at.
            if (examined++ == V6_CLIMATE_CANDIDATES) {
                break;
            }
            if (!isFarEnough(candidate, anchors)) {
                continue;
            }
            CapitalTerrainSampler.BiomeHint hint = session.observeBiomeHint(
                    role, candidate.m_123341_(), candidate.m_123343_(), CapitalTerrainSampler.SampleDomain.CITY_STENCIL);
            // A hint that is known and rejects the role drops the centre; a centre with an unknown
            // hint is kept in the second list as a fallback.
            if (hint.known() && !hint.targetRole()) {
                continue;
            }
            int bucket = v6DistanceBucket(candidate);
            // Centres whose hint names the role go to the first list and unknown-hint centres to
            // the second; each list keeps the earliest three per band in candidate order.
            List<BlockPos> target = hint.targetRole() ? nearBuckets.get(bucket) : farBuckets.get(bucket);
            if (target.size() < V6_COARSE_PER_BUCKET) {
                target.add(candidate);
            }
        }
        List<V6CoarseCandidate> coarse = new ArrayList<>(V6_RADIAL_BUCKETS * V6_COARSE_PER_BUCKET);
        for (int bucket = 0; bucket < V6_RADIAL_BUCKETS; bucket++) {
            // Each band takes its hinted centres first and tops up to three from the unknown-hint
            // list, so a band yields at most three coarse candidates and the whole list at most
            // twelve.
            List<BlockPos> selected = new ArrayList<>(nearBuckets.get(bucket));
            for (BlockPos candidate : farBuckets.get(bucket)) {
                if (selected.size() == V6_COARSE_PER_BUCKET) {
                    break;
                }
                selected.add(candidate);
            }
            for (BlockPos candidate : selected) {
                coarse.add(new V6CoarseCandidate(candidate, v6CoarseRisk(role, candidate, session)));
            }
        }
        // Ties on risk fall to distance from origin and then to the coordinates, so the order is
        // total and planning stays reproducible.
        coarse.sort(Comparator.comparingLong(V6CoarseCandidate::risk)
                .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position()))
                .thenComparingInt(candidate -> candidate.position().m_123341_())
                .thenComparingInt(candidate -> candidate.position().m_123343_()));

        List<AnchorCandidate> finalists = new ArrayList<>(V6_MAX_DENSE_FINALISTS);
        int exactChecks = 0;
        for (V6CoarseCandidate candidate : coarse) {
            // Stops after six exact assessments or three accepted finalists, whichever comes
            // first.
            if (exactChecks == V6_MAX_EXACT_SITES || finalists.size() == V6_MAX_DENSE_FINALISTS) {
                break;
            }
            exactChecks++;
            CandidateAssessment assessment = assessSurface(
                    role, candidate.position().m_123341_(), candidate.position().m_123343_(), session, true);
            if (assessment.accepted()) {
                finalists.add(new AnchorCandidate(candidate.position(), assessment));
            }
        }

        AnchorCandidate selected = null;
        DenseScore selectedScore = null;
        for (AnchorCandidate candidate : finalists) {
            DenseScore score = denseAnchorScore(role, candidate.position(), session);
            // Equal DenseScores go to the site nearer the origin; selected is non-null on that
            // branch because selectedScore is only ever set together with it.
            if (selectedScore == null
                    || score.compareTo(selectedScore) < 0
                    || score.compareTo(selectedScore) == 0
                            && horizontalDistanceSquared(candidate.position())
                                    < horizontalDistanceSquared(selected.position())) {
                selected = candidate;
                selectedScore = score;
            }
        }
        // Null hands the role to the legacy scan.
        if (selected == null) {
            return null;
        }
        BlockPos anchor = selected.position();
        // Diagnostic log only; origin_distance is the rounded Euclidean distance, so an anchor at
        // 3,4 logs 5.
        LOGGER.info(
                "DTC V6 quality capital {} anchor={},{} origin_distance={} median_first_free_y={} p10={} p90={} worst_delta={} wet={} ocean={} perimeter_wet={} perimeter_ocean={} climate_hints={} terrain_samples={} coarse_sites={} exact_sites={} dense_finalists={}",
                role,
                anchor.m_123341_(),
                anchor.m_123343_(),
                Math.round(Math.sqrt((double) horizontalDistanceSquared(anchor))),
                selectedScore.medianY(),
                selectedScore.p10Y(),
                selectedScore.p90Y(),
                selectedScore.maximumDelta(),
                selectedScore.wet(),
                selectedScore.majorWater(),
                selectedScore.perimeterWet(),
                selectedScore.perimeterOcean(),
                session.metrics().biomeHintQueries() - startingBiomeQueries,
                session.metrics().terrainSamples() - startingTerrainSamples,
                coarse.size(),
                exactChecks,
                finalists.size());
        return new CapitalAnchor(
                role, new BlockPos(anchor.m_123341_(), selected.assessment().surfaceY(), anchor.m_123343_()));
    }

    /**
     * Radial band by horizontal distance from the origin: under 4,096, under 8,192, under 12,288,
     * or beyond. Example: a centre at 5,000 and 0 has squared distance 25,000,000, which is past
     * 16,777,216 but under 67,108,864, so band 1.
     */
    private static int v6DistanceBucket(BlockPos candidate) {
        long distanceSquared = horizontalDistanceSquared(candidate);
        if (distanceSquared < 4_096L * 4_096L) {
            return 0;
        }
        if (distanceSquared < 8_192L * 8_192L) {
            return 1;
        }
        if (distanceSquared < 12_288L * 12_288L) {
            return 2;
        }
        return 3;
    }

    /**
     * Squared distance from the origin, ignoring height; widening to long before multiplying keeps
     * each product out of int overflow.
     */
    private static long horizontalDistanceSquared(BlockPos pos) {
        long x = pos.m_123341_();
        long z = pos.m_123343_();
        return x * x + z * z;
    }

    /**
     * Nine-point coarse risk over the centre, four diagonal points 192 blocks out on each axis,
     * and four axis points 224 out at indexes 5 to 8. Wrong role (lakes excused), ocean, wet axis
     * points, any wet point and height deltas from 72 are summed, with heavier weights from
     * revision 8. Example at revision 6: one wet, wrong-role, non-ocean axis point, with eight
     * deltas of 4 and one of 10, gives 1,000 + 300 + 120 + 3 x 42 + 10 = 1,556.
     */
    private long v6CoarseRisk(DtcBiomeRole role, BlockPos center, SamplingSession session) {
        int[][] offsets = {{0, 0}, {-192, -192}, {192, -192}, {-192, 192}, {192, 192},
                {-224, 0}, {224, 0}, {0, -224}, {0, 224}};
        long wrongBiome = 0;
        long major = 0;
        long outerNonDry = 0;
        long wet = 0;
        long delta = 0;
        long maximumDelta = 0;
        for (int index = 0; index < offsets.length; index++) {
            CapitalTerrainSample sample = sample(session, center.m_123341_() + offsets[index][0],
                    center.m_123343_() + offsets[index][1]);
            if (!sample.matches(role)
                    && sample.hydrology() != CapitalHydrology.LAKE) {
                wrongBiome++;
            }
            if (!sample.isDryLand()) {
                wet++;
                // Indexes 5 to 8 are the four axis points 224 blocks out; only their wetness adds
                // the outerNonDry charge.
                if (index >= 5) {
                    outerNonDry++;
                }
            }
            if (sample.hydrology() == CapitalHydrology.OCEAN) {
                major++;
            }
            long sampleDelta = Math.abs(sample.surfaceY() - (long) PREFERRED_FIRST_FREE_Y);
            delta += sampleDelta;
            maximumDelta = Math.max(maximumDelta, sampleDelta);
        }
        // Only ocean counts as major water here, unlike the dense and five-point scores, which
        // also count rivers.
        return (policy.revision() >= 8 ? 2_000L : 1_000L) * wrongBiome
                + (policy.revision() >= 8 ? 5_000L : 500L) * major
                + (policy.revision() >= 8 ? 1_000L : 300L) * outerNonDry
                + (policy.revision() >= 8 ? 400L : 120L) * wet
                + 3L * delta
                + maximumDelta;
    }

    /**
     * A centre paired with its coarse or five-point risk; V8 reuses it for both.
     */
    private record V6CoarseCandidate(BlockPos position, long risk) {}

    /**
     * Revision 8 footprint search: surveys up to 64 phase- and band-spread centres and keeps those
     * whose centre sample has the role, away from ocean and river. It picks up to four separated
     * region seeds, scans a 3 by 3 local grid around each, and assesses the best and runner-up
     * local sites exactly. Up to six exact checks feed at most three dense scores. With no
     * accepted site it falls back to the best dense score among unassessed local sites, subject to
     * the grade limit, and returns null if that fails too.
     */
    private CapitalAnchor footprintSearchV8(
            long seed, DtcBiomeRole role, List<CapitalAnchor> anchors, SamplingSession session) {
        long startingSamples = session.metrics().terrainSamples();
        List<BlockPos> regionSurvey = v8RegionSurveyCandidates(seed, role, anchors);
        List<List<V7CenterCandidate>> rawBuckets = new ArrayList<>(V6_RADIAL_BUCKETS);
        for (int bucket = 0; bucket < V6_RADIAL_BUCKETS; bucket++) {
            rawBuckets.add(new ArrayList<>());
        }
        // Survey sites too close to earlier anchors, or whose centre has the wrong role or is
        // ocean or river, are dropped before any scoring.
        for (BlockPos candidate : regionSurvey) {
            if (!isFarEnough(candidate, anchors)) {
                continue;
            }
            CapitalTerrainSample center =
                    sample(session, candidate.m_123341_(), candidate.m_123343_());
            if (!center.matches(role)
                    || center.hydrology() == CapitalHydrology.OCEAN
                    || center.hydrology() == CapitalHydrology.RIVER) {
                continue;
            }
            // Centre risk is the height delta plus 200 for a wet centre that passed the filter
            // above. Example: a dry centre at 68 scores 4, a wet one at 72 scores 200.
            long risk = Math.abs(center.surfaceY() - (long) PREFERRED_FIRST_FREE_Y)
                    + (center.isDryLand() ? 0L : 200L);
            rawBuckets.get(v6DistanceBucket(candidate)).add(new V7CenterCandidate(candidate, risk));
        }

        List<V7CenterCandidate> regionalSeeds = new ArrayList<>(V8_MAX_REGION_SEEDS);
        List<V7CenterCandidate> matchingCenters = new ArrayList<>();
        int matchingTotal = 0;
        // Walking bands from nearest to farthest, each band contributes at most one seed: its
        // lowest-risk centre that is at least 512 blocks from seeds already taken.
        for (List<V7CenterCandidate> bucket : rawBuckets) {
            matchingTotal += bucket.size();
            bucket.sort(Comparator.comparingLong(V7CenterCandidate::risk)
                    .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position())));
            matchingCenters.addAll(bucket);
            for (V7CenterCandidate candidate : bucket) {
                if (v8SeparateRegion(candidate.position(), regionalSeeds)) {
                    regionalSeeds.add(candidate);
                    break;
                }
            }
        }
        // Remaining seed slots are filled from all matching centres in global risk order, which
        // matters only when some band was empty or had no separated centre.
        matchingCenters.sort(Comparator.comparingLong(V7CenterCandidate::risk)
                .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position())));
        for (V7CenterCandidate candidate : matchingCenters) {
            if (regionalSeeds.size() == V8_MAX_REGION_SEEDS) {
                break;
            }
            if (v8SeparateRegion(candidate.position(), regionalSeeds)) {
                regionalSeeds.add(candidate);
            }
        }

        List<V6CoarseCandidate> bestLocal = new ArrayList<>();
        List<V6CoarseCandidate> alternateLocal = new ArrayList<>();
        int matchingLocalSites = 0;
        // Each seed is the middle of a 3 by 3 grid 192 blocks apart, so the seed itself is
        // rescored alongside its eight neighbours; addExact throws instead of wrapping near the
        // coordinate limit.
        for (V7CenterCandidate region : regionalSeeds) {
            List<V6CoarseCandidate> regional = new ArrayList<>(9);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    BlockPos candidate = new BlockPos(
                            Math.addExact(region.position().m_123341_(), dx * V8_LOCAL_STEP),
                            0,
                            Math.addExact(region.position().m_123343_(), dz * V8_LOCAL_STEP));
                    // Local sites are checked for spacing again because the 192 block offsets can
                    // move a neighbour inside the minimum capital distance.
                    if (!isFarEnough(candidate, anchors)) {
                        continue;
                    }
                    CapitalTerrainSample center =
                            sample(session, candidate.m_123341_(), candidate.m_123343_());
                    if (center.matches(role)
                            && center.hydrology() != CapitalHydrology.OCEAN
                            && center.hydrology() != CapitalHydrology.RIVER) {
                        matchingLocalSites++;
                        regional.add(new V6CoarseCandidate(
                                candidate, v8FivePointRisk(role, candidate, session)));
                    }
                }
            }
            regional.sort(Comparator.comparingLong(V6CoarseCandidate::risk)
                    .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position())));
            // The lowest five-point site of each region is rescored with the nine-point coarse
            // risk for the global ordering; the second-lowest, when there is one, becomes an
            // alternate.
            if (!regional.isEmpty()) {
                BlockPos best = regional.get(0).position();
                bestLocal.add(new V6CoarseCandidate(best, v6CoarseRisk(role, best, session)));
            }
            if (regional.size() >= V8_COARSE_PER_REGION) {
                BlockPos alternate = regional.get(1).position();
                alternateLocal.add(
                        new V6CoarseCandidate(alternate, v6CoarseRisk(role, alternate, session)));
            }
        }
        Comparator<V6CoarseCandidate> exactOrder = Comparator.comparingLong(V6CoarseCandidate::risk)
                .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position()))
                .thenComparingInt(candidate -> candidate.position().m_123341_())
                .thenComparingInt(candidate -> candidate.position().m_123343_());
        // Every region's best site is ordered ahead of every alternate; with at most four bests,
        // at least two of the six exact checks are left for alternates when any exist.
        bestLocal.sort(exactOrder);
        alternateLocal.sort(exactOrder);
        List<V6CoarseCandidate> coarse = new ArrayList<>(bestLocal.size() + alternateLocal.size());
        coarse.addAll(bestLocal);
        coarse.addAll(alternateLocal);

        List<AnchorCandidate> finalists = new ArrayList<>(V8_MAX_EXACT_SITES);
        int exactChecks = 0;
        for (V6CoarseCandidate candidate : coarse) {
            // Unlike V6 and V7, this loop does not stop at three finalists: all six checks may
            // run, and only the first three accepted sites get dense scores below.
            if (exactChecks == V8_MAX_EXACT_SITES) {
                break;
            }
            exactChecks++;
            CandidateAssessment assessment = assessSurface(
                    role, candidate.position().m_123341_(), candidate.position().m_123343_(), session, true);
            if (assessment.accepted()) {
                finalists.add(new AnchorCandidate(candidate.position(), assessment));
            }
        }

        AnchorCandidate selected = null;
        DenseScore selectedScore = null;
        int denseChecks = 0;
        for (AnchorCandidate candidate : finalists) {
            // Dense scoring is capped at three finalists in coarse order, so a fourth accepted
            // site is never scored.
            if (denseChecks == V8_MAX_DENSE_FINALISTS) {
                break;
            }
            denseChecks++;
            DenseScore score = denseAnchorScore(role, candidate.position(), session);
            if (selectedScore == null
                    || score.compareTo(selectedScore) < 0
                    || score.compareTo(selectedScore) == 0
                            && horizontalDistanceSquared(candidate.position())
                                    < horizontalDistanceSquared(selected.position())) {
                selected = candidate;
                selectedScore = score;
            }
        }
        if (selected == null) {
            // Best-effort path: among the first six coarse sites, those whose centre sample has
            // the role and is neither ocean nor river are re-ranked, and the top three are
            // dense-scored without assessSurface.
            List<V6CoarseCandidate> fallback = coarse.stream()
                    .limit(V8_MAX_EXACT_SITES)
                    .filter(candidate -> {
                        CapitalTerrainSample center = sample(session,
                                candidate.position().m_123341_(), candidate.position().m_123343_());
                        return center.matches(role)
                                && center.hydrology() != CapitalHydrology.OCEAN
                                && center.hydrology() != CapitalHydrology.RIVER;
                    })
                    .sorted(exactOrder)
                    .limit(V8_MAX_DENSE_FINALISTS)
                    .toList();
            for (V6CoarseCandidate candidate : fallback) {
                BlockPos center = candidate.position();
                DenseScore denseScore = denseAnchorScore(role, center, session);
                if (selectedScore == null
                        || denseScore.compareTo(selectedScore) < 0
                        || denseScore.compareTo(selectedScore) == 0
                                && horizontalDistanceSquared(center)
                                        < horizontalDistanceSquared(selected.position())) {
                    CapitalTerrainSample section =
                            sample(session, center.m_123341_(), center.m_123343_());
                    // The synthetic assessment is marked accepted and takes the centre sample's
                    // surfaceY as the anchor height; relief and slope stay -1 because no stencil
                    // was assessed.
                    selected = new AnchorCandidate(center, new CandidateAssessment(
                            true, section.surfaceY(), -1, -1, false, false,
                            null, false, false, 0L));
                    selectedScore = denseScore;
                }
            }
            if (selected == null) {
                return null;
            }
            // A worst witness delta above 64 from height 72, such as a witness at 140, gives up on
            // V8 so that the legacy scan runs instead.
            if (selectedScore.maximumDelta() > V8_MAX_SOFT_DELTA) {
                LOGGER.warn(
                        "DTC V8 best-effort footprint for {} exceeds max grade delta {} > {}; using finite legacy rescue",
                        role,
                        selectedScore.maximumDelta(),
                        V8_MAX_SOFT_DELTA);
                return null;
            }
            BlockPos anchor = selected.position();
            LOGGER.warn(
                    "DTC V8 best-effort footprint capital {} anchor={},{} surveyed_sites={} ranked_sites={} wet={} ocean={} worst_delta={} terrain_samples={}; exact dry-role site unavailable",
                    role, anchor.m_123341_(), anchor.m_123343_(), exactChecks, fallback.size(),
                    selectedScore.wet(), selectedScore.majorWater(), selectedScore.maximumDelta(),
                    session.metrics().terrainSamples() - startingSamples);
            return new CapitalAnchor(
                    role, new BlockPos(anchor.m_123341_(), selected.assessment().surfaceY(), anchor.m_123343_()));
        }
        BlockPos anchor = selected.position();
        LOGGER.info(
                "DTC V8 footprint capital {} anchor={},{} origin_distance={} median_first_free_y={} p10={} p90={} worst_delta={} wet={} ocean={} perimeter_wet={} perimeter_ocean={} terrain_samples={} survey_sites={} matching_centers={} regions={} local_sites={} coarse_sites={} exact_sites={} dense_finalists={}",
                role,
                anchor.m_123341_(),
                anchor.m_123343_(),
                Math.round(Math.sqrt((double) horizontalDistanceSquared(anchor))),
                selectedScore.medianY(),
                selectedScore.p10Y(),
                selectedScore.p90Y(),
                selectedScore.maximumDelta(),
                selectedScore.wet(),
                selectedScore.majorWater(),
                selectedScore.perimeterWet(),
                selectedScore.perimeterOcean(),
                session.metrics().terrainSamples() - startingSamples,
                regionSurvey.size(),
                matchingTotal,
                regionalSeeds.size(),
                matchingLocalSites,
                coarse.size(),
                exactChecks,
                denseChecks);
        return new CapitalAnchor(
                role, new BlockPos(anchor.m_123341_(), selected.assessment().surfaceY(), anchor.m_123343_()));
    }

    /**
     * Builds the V8 survey from candidateCenters: indexes below the grid cell count are phase 0,
     * and later indexes cycle through phases 1 onward because candidateCenters interleaves them
     * per cell. Only phases 0 to 3 within 16,384 blocks of the origin are kept, bucketed by phase
     * and distance band, and each bucket contributes up to four evenly spaced entries in list
     * order.
     */
    List<BlockPos> v8RegionSurveyCandidates(
            long seed, DtcBiomeRole role, List<CapitalAnchor> anchors) {
        // anchors is only null-checked here; spacing against accepted anchors is applied by the
        // caller.
        Objects.requireNonNull(anchors, "alreadyAccepted");
        int atlasCandidateCount =
                Math.multiplyExact(2 * policy.candidateGridRadius() + 1, 2 * policy.candidateGridRadius() + 1);
        List<List<BlockPos>> buckets = new ArrayList<>(V8_SURVEY_PHASES * V6_RADIAL_BUCKETS);
        for (int index = 0; index < V8_SURVEY_PHASES * V6_RADIAL_BUCKETS; index++) {
            buckets.add(new ArrayList<>());
        }
        List<BlockPos> teleported = candidateCenters(seed, role);
        for (int index = 0; index < teleported.size(); index++) {
            // Example with 4 phases and 9 cells: index 9 is cell 0 at phase 1, index 10 phase 2,
            // index 11 phase 3, and index 12 cell 1 at phase 1. With one phase the list holds only
            // the phase-0 cells, so the modulo by zero is never reached.
            int phaseIndex = index < atlasCandidateCount
                    ? 0
                    : 1 + (index - atlasCandidateCount)
                            % (policy.candidatePhaseCount() - 1);
            if (phaseIndex >= V8_SURVEY_PHASES) {
                continue;
            }
            BlockPos candidate = teleported.get(index);
            if (horizontalDistanceSquared(candidate) <= V8_MAX_SURVEY_RADIUS_SQUARED) {
                buckets.get(phaseIndex * V6_RADIAL_BUCKETS + v6DistanceBucket(candidate)).add(candidate);
            }
        }
        List<BlockPos> selected = new ArrayList<>(V8_SURVEY_PHASES
                * V6_RADIAL_BUCKETS * V8_CENTERS_PER_PHASE_BAND);
        for (List<BlockPos> bucket : buckets) {
            int count = Math.min(V8_CENTERS_PER_PHASE_BAND, bucket.size());
            for (int index = 0; index < count; index++) {
                // Evenly spread picks that include both ends: a bucket of 10 with a count of 4
                // gives indexes 0, 3, 6 and 9; a single pick takes index 0, so the divisor is
                // never zero.
                selected.add(bucket.get(count == 1
                        ? 0
                        : (int) ((long) index * (bucket.size() - 1) / (count - 1))));
            }
        }
        return List.copyOf(selected);
    }

    /**
     * True when the candidate is at least 512 blocks from every existing seed; an empty list
     * always passes.
     */
    private static boolean v8SeparateRegion(BlockPos candidate, List<V7CenterCandidate> existing) {
        for (V7CenterCandidate seed : existing) {
            long dx = (long) candidate.m_123341_() - seed.position().m_123341_();
            long dz = (long) candidate.m_123343_() - seed.position().m_123343_();
            if (dx * dx + dz * dz < V8_MIN_REGION_SEPARATION * (long) V8_MIN_REGION_SEPARATION) {
                return false;
            }
        }
        return true;
    }

    /**
     * Five-point risk over the centre and four axis points 192 blocks out, with revision 8 weights
     * and rivers counted as major water. Example: one wet, role-matching river point at height 70
     * and four dry matching points at 72 gives 5,000 + 400 + 3 x 2 + 2 = 5,408.
     */
    private long v8FivePointRisk(
            DtcBiomeRole role, BlockPos center, SamplingSession session) {
        long wrongBiome = 0;
        long major = 0;
        long wet = 0;
        long delta = 0;
        long maximumDelta = 0;
        for (int[] offset : new int[][]{{0, 0}, {-V8_LOCAL_STEP, 0}, {V8_LOCAL_STEP, 0},
                {0, -V8_LOCAL_STEP}, {0, V8_LOCAL_STEP}}) {
            CapitalTerrainSample sample = sample(session,
                    Math.addExact(center.m_123341_(), offset[0]), Math.addExact(center.m_123343_(), offset[1]));
            if (!sample.matches(role) && sample.hydrology() != CapitalHydrology.LAKE) {
                wrongBiome++;
            }
            if (!sample.isDryLand()) {
                wet++;
            }
            if (sample.hydrology() == CapitalHydrology.OCEAN
                    || sample.hydrology() == CapitalHydrology.RIVER) {
                major++;
            }
            long sampleDelta = Math.abs(sample.surfaceY() - (long) PREFERRED_FIRST_FREE_Y);
            delta += sampleDelta;
            maximumDelta = Math.max(maximumDelta, sampleDelta);
        }
        return 2_000L * wrongBiome + 5_000L * major + 400L * wet + 3L * delta + maximumDelta;
    }

    /**
     * Revision 7 survey: samples only the centre of up to 64 spread centres, discards wrong-role,
     * ocean and river centres, and coarse-scores the three lowest-risk centres of each distance
     * band. It then follows V6's exact-check and dense-score steps, and returns null when no exact
     * check accepts.
     */
    private CapitalAnchor surfaceAwareV7(
            long seed, DtcBiomeRole role, List<CapitalAnchor> anchors, SamplingSession session) {
        long startingSamples = session.metrics().terrainSamples();
        List<BlockPos> survey = v7CenterSurveyCandidates(seed, role, anchors);
        List<List<V7CenterCandidate>> buckets = new ArrayList<>(V6_RADIAL_BUCKETS);
        for (int bucket = 0; bucket < V6_RADIAL_BUCKETS; bucket++) {
            buckets.add(new ArrayList<>());
        }
        // No isFarEnough check is needed here, because v7CenterSurveyCandidates already applied
        // it.
        for (BlockPos candidate : survey) {
            CapitalTerrainSample center = sample(session, candidate.m_123341_(), candidate.m_123343_());
            if (!center.matches(role)
                    || center.hydrology() == CapitalHydrology.OCEAN
                    || center.hydrology() == CapitalHydrology.RIVER) {
                continue;
            }
            long risk = Math.abs(center.surfaceY() - (long) PREFERRED_FIRST_FREE_Y)
                    + (center.isDryLand() ? 0L : 200L);
            buckets.get(v6DistanceBucket(candidate)).add(new V7CenterCandidate(candidate, risk));
        }
        List<V6CoarseCandidate> coarse = new ArrayList<>(V6_RADIAL_BUCKETS * V7_COARSE_PER_BUCKET);
        int matchingCenters = 0;
        for (List<V7CenterCandidate> bucket : buckets) {
            matchingCenters += bucket.size();
            bucket.sort(Comparator.comparingLong(V7CenterCandidate::risk)
                    .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position())));
            // Only the three lowest-risk centres per band pay for a nine-point coarse score, at
            // most twelve in all.
            for (int index = 0; index < Math.min(V7_COARSE_PER_BUCKET, bucket.size()); index++) {
                BlockPos center = bucket.get(index).position();
                coarse.add(new V6CoarseCandidate(center, v6CoarseRisk(role, center, session)));
            }
        }
        coarse.sort(Comparator.comparingLong(V6CoarseCandidate::risk)
                .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position()))
                .thenComparingInt(candidate -> candidate.position().m_123341_())
                .thenComparingInt(candidate -> candidate.position().m_123343_()));
        List<AnchorCandidate> finalists = new ArrayList<>(V7_MAX_DENSE_FINALISTS);
        int exactChecks = 0;
        for (V6CoarseCandidate candidate : coarse) {
            // Same stop rule as V6: six exact checks or three finalists.
            if (exactChecks == V7_MAX_EXACT_SITES
                    || finalists.size() == V7_MAX_DENSE_FINALISTS) {
                break;
            }
            exactChecks++;
            CandidateAssessment assessment = assessSurface(
                    role, candidate.position().m_123341_(), candidate.position().m_123343_(), session, true);
            if (assessment.accepted()) {
                finalists.add(new AnchorCandidate(candidate.position(), assessment));
            }
        }
        AnchorCandidate selected = null;
        DenseScore selectedScore = null;
        for (AnchorCandidate candidate : finalists) {
            DenseScore score = denseAnchorScore(role, candidate.position(), session);
            if (selectedScore == null
                    || score.compareTo(selectedScore) < 0
                    || score.compareTo(selectedScore) == 0
                            && horizontalDistanceSquared(candidate.position())
                                    < horizontalDistanceSquared(selected.position())) {
                selected = candidate;
                selectedScore = score;
            }
        }
        if (selected == null) {
            return null;
        }
        BlockPos anchor = selected.position();
        LOGGER.info(
                "DTC V7 surface capital {} anchor={},{} origin_distance={} median_first_free_y={} p10={} p90={} worst_delta={} wet={} ocean={} perimeter_wet={} perimeter_ocean={} terrain_samples={} center_sites={} matching_centers={} coarse_sites={} exact_sites={} dense_finalists={}",
                role,
                anchor.m_123341_(),
                anchor.m_123343_(),
                Math.round(Math.sqrt((double) horizontalDistanceSquared(anchor))),
                selectedScore.medianY(),
                selectedScore.p10Y(),
                selectedScore.p90Y(),
                selectedScore.maximumDelta(),
                selectedScore.wet(),
                selectedScore.majorWater(),
                selectedScore.perimeterWet(),
                selectedScore.perimeterOcean(),
                session.metrics().terrainSamples() - startingSamples,
                survey.size(),
                matchingCenters,
                coarse.size(),
                exactChecks,
                finalists.size());
        return new CapitalAnchor(
                role, new BlockPos(anchor.m_123341_(), selected.assessment().surfaceY(), anchor.m_123343_()));
    }

    /**
     * Takes the first 256 candidate centres, drops those too close to accepted anchors, buckets
     * the rest by distance band, and spreads up to 16 picks across each bucket in list order.
     */
    List<BlockPos> v7CenterSurveyCandidates(
            long seed, DtcBiomeRole role, List<CapitalAnchor> anchors) {
        List<List<BlockPos>> buckets = new ArrayList<>(V6_RADIAL_BUCKETS);
        for (int bucket = 0; bucket < V6_RADIAL_BUCKETS; bucket++) {
            buckets.add(new ArrayList<>());
        }
        int examined = 0;
        for (BlockPos candidate : candidateCenters(seed, role)) {
            if (examined++ == V7_CENTER_PREFIX) {
                break;
            }
            if (isFarEnough(candidate, anchors)) {
                buckets.get(v6DistanceBucket(candidate)).add(candidate);
            }
        }
        List<BlockPos> selected = new ArrayList<>(V6_RADIAL_BUCKETS * V7_CENTERS_PER_BUCKET);
        for (List<BlockPos> bucket : buckets) {
            int count = Math.min(V7_CENTERS_PER_BUCKET, bucket.size());
            for (int index = 0; index < count; index++) {
                selected.add(bucket.get(count == 1
                        ? 0
                        : (int) ((long) index * (bucket.size() - 1) / (count - 1))));
            }
        }
        return List.copyOf(selected);
    }

    private record V7CenterCandidate(BlockPos position, long risk) {}

    /**
     * Dense 33-point witness score: a 5 by 5 grid 96 blocks apart spanning 192 each way, then
     * eight perimeter points 224 out on the axes and diagonals. Wrong role (lakes excused), ocean
     * or river, wet points, and deltas from 72 feed a weighted risk, with extra weight on
     * perimeter wetness and ocean. Sorted heights at indexes 3, 16 and 29 are reported as p10,
     * median and p90.
     */
    private DenseScore denseAnchorScore(DtcBiomeRole role, BlockPos center, SamplingSession session) {
        long wrongBiome = 0;
        long major = 0;
        long wet = 0;
        long maximumDelta = 0;
        long totalDelta = 0;
        long perimeterWet = 0;
        long perimeterOcean = 0;
        int[] inputYs = new int[ANCHOR_PORTFOLIO_WITNESSES];
        int witnessCount = 0;
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                CapitalTerrainSample sample = sample(
                        session,
                        Math.addExact(center.m_123341_(), dx * CITY_WITNESS_STEP_BLOCKS),
                        Math.addExact(center.m_123343_(), dz * CITY_WITNESS_STEP_BLOCKS));
                inputYs[witnessCount++] = sample.surfaceY();
                if (!sample.matches(role)
                        && sample.hydrology() != CapitalHydrology.LAKE) {
                    wrongBiome++;
                }
                if (!sample.isDryLand()) {
                    wet++;
                }
                if (sample.hydrology() == CapitalHydrology.OCEAN
                        || sample.hydrology() == CapitalHydrology.RIVER) {
                    major++;
                }
                long delta = Math.abs(sample.surfaceY() - (long) PREFERRED_FIRST_FREE_Y);
                maximumDelta = Math.max(maximumDelta, delta);
                totalDelta += delta;
            }
        }
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                CapitalTerrainSample sample = sample(
                        session,
                        Math.addExact(center.m_123341_(), dx * PERIMETER_WITNESS_RADIUS_BLOCKS),
                        Math.addExact(center.m_123343_(), dz * PERIMETER_WITNESS_RADIUS_BLOCKS));
                inputYs[witnessCount++] = sample.surfaceY();
                if (!sample.matches(role)
                        && sample.hydrology() != CapitalHydrology.LAKE) {
                    wrongBiome++;
                }
                if (!sample.isDryLand()) {
                    wet++;
                    perimeterWet++;
                }
                if (sample.hydrology() == CapitalHydrology.OCEAN) {
                    perimeterOcean++;
                }
                if (sample.hydrology() == CapitalHydrology.OCEAN
                        || sample.hydrology() == CapitalHydrology.RIVER) {
                    major++;
                }
                long delta = Math.abs(sample.surfaceY() - (long) PREFERRED_FIRST_FREE_Y);
                maximumDelta = Math.max(maximumDelta, delta);
                totalDelta += delta;
            }
        }
        // Example at revision 6, with all witnesses dry and matching, a worst delta of 20 and a
        // total delta of 200: 20 + 2 x 8 + 200 / 8 = 61. Four or more wet perimeter points add a
        // flat 1,000.
        long risk = 1_000L * wrongBiome + (policy.revision() >= 6 ? 1_000L : 25L) * major
                + maximumDelta
                + 2L * Math.max(0L, maximumDelta - 12L)
                        + (policy.revision() >= 6 ? 200L : 2L) * wet + totalDelta / 8L
                        + (policy.revision() >= 6 ? 400L : 100L) * perimeterWet
                        + (policy.revision() >= 6 ? 3_000L : 1_000L)
                        * perimeterOcean
                        + (perimeterWet >= 4 ? 1_000L : 0L);
        // Sorting happens only after every witness is recorded; all 33 slots are filled, because
        // the loops add exactly 25 and 8.
        Arrays.sort(inputYs);
        return new DenseScore(
                risk,
                wrongBiome,
                major,
                maximumDelta,
                wet,
                totalDelta,
                perimeterWet,
                perimeterOcean,
                inputYs[3],
                inputYs[16],
                inputYs[29]);
    }

    /**
     * An exactly assessed site; its position has height 0, and the assessment holds the anchor
     * height.
     */
    private record AnchorCandidate(BlockPos position, CandidateAssessment assessment) {}

    /**
     * Dense-score result. compareTo ranks by risk, then wrongRole, majorWater, maximumDelta, wet
     * and sumDelta, lower first. The perimeter counts and height percentiles are carried for
     * logging and take no part in the order, so two scores can compare equal while differing
     * there.
     */
    private record DenseScore(
            long risk,
            long wrongRole,
            long majorWater,
            long maximumDelta,
            long wet,
            long sumDelta,
            long perimeterWet,
            long perimeterOcean,
            int p10Y,
            int medianY,
            int p90Y)
            implements Comparable<DenseScore> {
        @Override
        public int compareTo(DenseScore other) {
            int comparison = Long.compare(risk, other.risk);
            if (comparison == 0) {
                comparison = Long.compare(wrongRole, other.wrongRole);
            }
            if (comparison == 0) {
                comparison = Long.compare(majorWater, other.majorWater);
            }
            if (comparison == 0) {
                comparison = Long.compare(maximumDelta, other.maximumDelta);
            }
            if (comparison == 0) {
                comparison = Long.compare(wet, other.wet);
            }
            if (comparison == 0) {
                comparison = Long.compare(sumDelta, other.sumDelta);
            }
            return comparison;
        }
    }

    /**
     * Rescans every candidate centre of the role, without hints, lookahead or prechecks, only to
     * count rejections exactly. An acceptance here means a precheck or early cut-off rejected a
     * site that the exact check passes, and it is reported as a contradiction instead of a plain
     * failure.
     */
    private CandidateDiagnostics replayFailedRoleExactly(
            long seed,
            DtcBiomeRole role,
            List<CapitalAnchor> anchors,
            SamplingSession session) {
        CandidateDiagnostics diagnostics = new CandidateDiagnostics();
        for (BlockPos candidate : candidateCenters(seed, role)) {
            if (!isFarEnough(candidate, anchors)) {
                diagnostics.tooClose++;
                continue;
            }
            CandidateAssessment assessment =
                    assessSurface(role, candidate.m_123341_(), candidate.m_123343_(), session, false);
            if (assessment.accepted()) {
                throw new CapitalPlanningException("Terrain precheck contradicted exact sampling for biome role "
                        + role + " at " + candidate.m_123341_() + "," + candidate.m_123343_());
            }
            diagnostics.observe(assessment);
        }
        return diagnostics;
    }

    /**
     * Lists every grid cell once per phase: all cells at phase 0 first, then, for each cell in
     * order, its phases 1 onward. The cell order is a seeded full-cycle walk and, from revision 5,
     * is re-sorted by the phase-0 distance from the origin.
     */
    List<BlockPos> candidateCenters(long seed, DtcBiomeRole role) {
        Objects.requireNonNull(role, "role");
        int radius = policy.candidateGridRadius();
        int diameter = Math.addExact(Math.multiplyExact(2, radius), 1);
        int count = Math.multiplyExact(diameter, diameter);
        int permutationRevision = candidateGeometryRevision();
        long roleMix = seed ^ (role.ordinal() + 1L) * ROLE_SALT ^ permutationRevision;
        long mixed = mix64(roleMix);
        int start = Math.floorMod(mixed, count);
        // start + i x step modulo count visits each cell exactly once when step and count share no
        // factor. Example with 9 cells, start 2 and a drawn step of 3: the loop below bumps the
        // step to 4, giving the order 2, 6, 1, 5, 0, 4, 8, 3, 7.
        int step = Math.floorMod(mix64(mixed ^ PERMUTATION_SALT), count - 1) + 1;
        // The step starts between 1 and count minus 1 and is bumped until it is coprime with
        // count; wrapping to 1 guarantees the loop ends, since 1 is coprime with any count.
        while (greatestCommonDivisor(step, count) != 1) {
            step++;
            if (step == count) {
                step = 1;
            }
        }
        // Capacity hint only; the list ends up with count times candidatePhaseCount entries.
        ArrayList<BlockPos> centers = new ArrayList<>(policy.candidateCountPerRole());
        int[] order = new int[count];
        for (int index = 0; index < count; index++) {
            // The long product keeps index x step from overflowing int before the modulo.
            order[index] = Math.floorMod(start + (long) index * step, count);
        }
        // From revision 5 the permuted order is stably re-sorted by the squared distance of each
        // cell's phase-0 position from the origin, so nearer cells come first and equal distances
        // keep the permuted order.
        if (policy.revision() >= 5) {
            GridPhase phase = gridPhase(seed, role, 0);
            List<Integer> byDistance = new ArrayList<>(count);
            for (int index : order) {
                byDistance.add(index);
            }
            byDistance.sort(Comparator.comparingLong(index -> {
                long x = (long) (index % diameter - radius) * policy.candidateSpacing()
                        + phase.x();
                long z = (long) (index / diameter - radius) * policy.candidateSpacing()
                        + phase.z();
                return x * x + z * z;
            }));
            for (int index = 0; index < count; index++) {
                order[index] = byDistance.get(index);
            }
        }
        // Phase 0 for all cells goes first, which v8RegionSurveyCandidates relies on to recover
        // each index's phase.
        appendPhaseCandidates(centers, order, diameter, radius, seed, role, 0);
        for (int candidate = 0; candidate < count; candidate++) {
            for (int phaseIndex = 1; phaseIndex < policy.candidatePhaseCount(); phaseIndex++) {
                appendCandidate(centers, order[candidate], diameter, radius, seed, role, phaseIndex);
            }
        }
        return List.copyOf(centers);
    }

    private void appendPhaseCandidates(
            List<BlockPos> centers, int[] order, int diameter, int radius, long seed, DtcBiomeRole role, int phaseIndex) {
        for (int index : order) {
            appendCandidate(centers, index, diameter, radius, seed, role, phaseIndex);
        }
    }

    /**
     * Maps a cell index to grid coordinates: with diameter 3 and radius 1, index 5 becomes 1, 0.
     * The position is the cell times the spacing plus the phase offset, at height 0; exact
     * arithmetic throws instead of wrapping.
     */
    private void appendCandidate(
            List<BlockPos> centers, int index, int diameter, int radius, long seed, DtcBiomeRole role,
            int phaseIndex) {
        int gridX = index % diameter - radius;
        int gridZ = index / diameter - radius;
        GridPhase phase = gridPhase(seed, role, phaseIndex);
        centers.add(new BlockPos(
                Math.addExact(Math.multiplyExact(gridX, policy.candidateSpacing()), phase.x()),
                0,
                Math.addExact(Math.multiplyExact(gridZ, policy.candidateSpacing()), phase.z())));
    }

    /**
     * Revision 1 uses the full-grid check; every later revision uses the stencil and ring check.
     */
    private CandidateAssessment assessSurface(
            DtcBiomeRole role, int centerX, int centerZ, SamplingSession session, boolean allowPrecheck) {
        return policy.revision() == 1
                ? assessV1Surface(role, centerX, centerZ, session)
                : assessV2Surface(role, centerX, centerZ, session, allowPrecheck);
    }

    /**
     * Revision 1 check: samples a square grid from -radius to +radius around the centre at the
     * policy step and rejects on the first sample that is not dry or not of the role. Example:
     * radius 256 and step 64 give 9 samples per axis, 81 in all, with the centre at index 4. Slope
     * is the largest height step between neighbouring grid samples; relief is max minus min.
     */
    private CandidateAssessment assessV1Surface(DtcBiomeRole role, int centerX, int centerZ, SamplingSession session) {
        int radius = policy.outerCoreRingRadius();
        int stride = policy.terrainSampleStep();
        int samplesPerAxis = Math.addExact(Math.multiplyExact(2, radius / stride), 1);
        int[][] y = new int[samplesPerAxis][samplesPerAxis];
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        long maximumLocalSlope = 0;
        for (int zIndex = 0; zIndex < samplesPerAxis; zIndex++) {
            int z = centerZ + (-radius + zIndex * stride);
            for (int xIndex = 0; xIndex < samplesPerAxis; xIndex++) {
                int x = centerX + (-radius + xIndex * stride);
                CapitalTerrainSample sample = sample(session, x, z);
                // Any single wet or wrong-role sample rejects at once, so a failing site may cost
                // only one read.
                CandidateAssessment rejection = rejectSample(sample.isDryLand(), sample.matches(role));
                if (rejection != null) {
                    return rejection;
                }
                int surfaceY = sample.surfaceY();
                y[zIndex][xIndex] = surfaceY;
                minimum = Math.min(minimum, surfaceY);
                maximum = Math.max(maximum, surfaceY);
                if (xIndex > 0) {
                    maximumLocalSlope = Math.max(maximumLocalSlope, absoluteDifference(surfaceY, y[zIndex][xIndex - 1]));
                }
                if (zIndex > 0) {
                    maximumLocalSlope = Math.max(maximumLocalSlope, absoluteDifference(surfaceY, y[zIndex - 1][xIndex]));
                }
            }
        }
        // radius / stride is the centre index, so the reported surfaceY is the centre sample's
        // height.
        return terrainAssessment(y[radius / stride][radius / stride], minimum, maximum, maximumLocalSlope);
    }

    /**
     * Stencil and ring check: a 3 by 3 city stencil at cityStencilRadius must be dry and of the
     * role. Then at least four of the eight outer-ring points at outerCoreRingRadius must be dry
     * role land, with native rivers and, from revision 4, up to two other non-ocean wet points
     * tolerated. When allowPrecheck is true, the delegate's precheck may reject any point before
     * it is sampled.
     */
    private CandidateAssessment assessV2Surface(
            DtcBiomeRole role, int centerX, int centerZ, SamplingSession session, boolean allowPrecheck) {
        int cityStencilRadius = policy.cityStencilRadius();
        int[][] centralY = new int[3][3];
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        long maximumLocalSlope = 0;
        long cityRoleDelta = 0;
        long outerDelta = 0;
        long cityRoleMaximumDelta = 0;
        long outerMaximumDelta = 0;
        for (int zIndex = 0; zIndex < 3; zIndex++) {
            // Stencil offsets are -1, 0 and 1 times cityStencilRadius on each axis; index 1,1 is
            // the centre, whose height becomes surfaceY.
            int z = centerZ + (zIndex - 1) * cityStencilRadius;
            for (int xIndex = 0; xIndex < 3; xIndex++) {
                int x = centerX + (xIndex - 1) * cityStencilRadius;
                // The precheck runs before each sample, so a definite rejection skips that read
                // and every later one.
                if (allowPrecheck
                        && session.definitelyRejects(
                                role, x, z, CapitalTerrainSampler.SampleDomain.CITY_STENCIL)) {
                    return CandidateAssessment.prechecked();
                }
                CapitalTerrainSample sample = sample(session, x, z);
                // From revision 5 a role-matching lake inside the city stencil counts as dry, so
                // such lakes no longer reject the core.
                boolean dry = sample.isDryLand()
                        || policy.revision() >= 5
                        && sample.matches(role)
                        && sample.hydrology() == CapitalHydrology.LAKE;
                CandidateAssessment rejection = rejectSample(dry, sample.matches(role));
                if (rejection != null) {
                    return rejection;
                }
                int surfaceY = sample.surfaceY();
                long delta = absoluteDifference(surfaceY, PREFERRED_FIRST_FREE_Y);
                cityRoleDelta += delta;
                cityRoleMaximumDelta = Math.max(cityRoleMaximumDelta, delta);
                centralY[zIndex][xIndex] = surfaceY;
                minimum = Math.min(minimum, surfaceY);
                maximum = Math.max(maximum, surfaceY);
                // Slope compares each point with the previous point in its row and the same point
                // in the previous row, points cityStencilRadius apart.
                if (xIndex > 0) {
                    maximumLocalSlope = Math.max(
                            maximumLocalSlope, absoluteDifference(surfaceY, centralY[zIndex][xIndex - 1]));
                }
                if (zIndex > 0) {
                    maximumLocalSlope = Math.max(
                            maximumLocalSlope, absoluteDifference(surfaceY, centralY[zIndex - 1][xIndex]));
                }
                // Revisions 3 and 4 may stop the stencil early once the running relief or slope
                // already breaks the limits; from revision 5 terrain never rejects, so the cut-off
                // is skipped there.
                if (allowPrecheck
                        && policy.revision() >= 3
                        && policy.revision() < 5
                        && terrainLimitsExceeded(minimum, maximum, maximumLocalSlope)) {
                    return acceleratedTerrainRejection(minimum, maximum, maximumLocalSlope);
                }
            }
        }

        int outerRingRadius = policy.outerCoreRingRadius();
        int compatibleSamples = 0;
        int nativeRiverSamples = 0;
        int hydrologyExceptions = 0;
        for (int zIndex = 0; zIndex < 3; zIndex++) {
            int z = centerZ + (zIndex - 1) * outerRingRadius;
            for (int xIndex = 0; xIndex < 3; xIndex++) {
                int x = centerX + (xIndex - 1) * outerRingRadius;
                // The ring skips its middle, which is the stencil centre already sampled.
                if (xIndex == 1 && zIndex == 1) {
                    continue;
                }
                if (allowPrecheck
                        && session.definitelyRejects(
                                role, x, z, CapitalTerrainSampler.SampleDomain.OUTER_RING)) {
                    return CandidateAssessment.prechecked();
                }
                CapitalTerrainSample sample = sample(session, x, z);
                long delta = absoluteDifference(sample.surfaceY(), PREFERRED_FIRST_FREE_Y);
                outerDelta += delta;
                outerMaximumDelta = Math.max(outerMaximumDelta, delta);
                // Ring classes, in order: dry role point; biome-less river; from revision 4, a wet
                // non-ocean point while the exception count stays at two or below; anything else
                // rejects the site. The pre-increment runs only when the earlier conditions hold,
                // so a third such point rejects.
                if (sample.matches(role) && sample.isDryLand()) {
                    compatibleSamples++;
                } else if (sample.biomeRole().isEmpty()
                        && sample.hydrology() == CapitalHydrology.RIVER) {
                    nativeRiverSamples++;
                } else if (policy.revision() >= 4
                        && sample.hydrology() != CapitalHydrology.OCEAN
                        && !sample.isDryLand()
                        && ++hydrologyExceptions <= 2) {
                    nativeRiverSamples++;
                } else {
                    CandidateAssessment rejection = rejectSample(sample.isDryLand(), sample.matches(role));
                    return rejection != null
                            ? rejection
                            : CandidateAssessment.rejected(Rejection.HYDROLOGY);
                }
            }
        }
        // At least four of the eight ring points must be dry role land; for example five
        // compatible points, two rivers and one exception pass.
        if (compatibleSamples < 4) {
            return CandidateAssessment.rejected(Rejection.BIOME);
        }
        // From revision 4 the clearing score weights the worst deltas by a million, so they
        // dominate the sums. Example: city worst 3, outer worst 5, city sum 12, outer sum 20 and
        // one river point give 1,000,000 x 17 + 48 + 20 + 64 = 17,000,132.
        long clearingScore = policy.revision() >= 4
                ? 1_000_000L
                        * (4L * cityRoleMaximumDelta + outerMaximumDelta)
                        + 4L * cityRoleDelta
                        + outerDelta
                        + 64L * nativeRiverSamples
                : 0L;
        // Terrain limits use only the stencil heights; the ring samples affect the clearing score
        // and hydrology, not relief or slope.
        CandidateAssessment terrain = terrainAssessment(
                centralY[1][1], minimum, maximum, maximumLocalSlope);
        return new CandidateAssessment(
                terrain.accepted(),
                terrain.surfaceY(),
                terrain.totalRelief(),
                terrain.maximumLocalSlope(),
                terrain.reliefRejected(),
                terrain.slopeRejected(),
                terrain.immediateRejection(),
                terrain.precheckedRejected(),
                terrain.acceleratedTerrainRejection(),
                clearingScore);
    }

    /**
     * Relief is max minus min in long, so extreme ints cannot overflow; from revision 5 both
     * limits are recorded but never reject.
     */
    private CandidateAssessment terrainAssessment(int centralY, int minimum, int maximum, long maximumLocalSlope) {
        long totalRelief = (long) maximum - minimum;
        boolean reliefRejected = policy.revision() < 5
                && totalRelief > policy.maxTotalRelief();
        boolean slopeRejected = policy.revision() < 5
                && maximumLocalSlope > policy.maxLocalSlope();
        boolean accepted = !reliefRejected && !slopeRejected;
        return new CandidateAssessment(
                accepted, centralY, totalRelief, maximumLocalSlope, reliefRejected, slopeRejected, null, false,
                false, 0L);
    }

    /**
     * Same limits as terrainAssessment, checked on running values for the early cut-off.
     */
    private boolean terrainLimitsExceeded(int minimum, int maximum, long maximumLocalSlope) {
        return (long) maximum - minimum > (long) policy.maxTotalRelief()
                || maximumLocalSlope > (long) policy.maxLocalSlope();
    }

    /**
     * Result of the early cut-off: not accepted, surfaceY 0, with whichever limit flags fired;
     * diagnostics counts it only as accelerated.
     */
    private CandidateAssessment acceleratedTerrainRejection(
            int minimum, int maximum, long maximumLocalSlope) {
        long totalRelief = (long) maximum - minimum;
        return new CandidateAssessment(
                false, 0, totalRelief, maximumLocalSlope,
                totalRelief > (long) policy.maxTotalRelief(),
                maximumLocalSlope > (long) policy.maxLocalSlope(),
                null, false, true, 0L);
    }

    /**
     * Null means the sample passes; otherwise a wet wrong-role sample is BIOME_AND_HYDROLOGY, a
     * wet role sample HYDROLOGY, and a dry wrong-role sample BIOME.
     */
    private static CandidateAssessment rejectSample(boolean dry, boolean matchingBiome) {
        if (dry && matchingBiome) {
            return null;
        }
        Rejection rejection = !dry && !matchingBiome
                ? Rejection.BIOME_AND_HYDROLOGY
                : !dry ? Rejection.HYDROLOGY : Rejection.BIOME;
        return CandidateAssessment.rejected(rejection);
    }

    /**
     * Every planner read goes through here. A null sample raises NullPointerException from
     * Objects.requireNonNull, which the second catch wraps into a CapitalPlanningException with
     * the coordinates, like any other runtime failure; planning exceptions pass through unchanged.
     */
    private CapitalTerrainSample sample(CapitalTerrainSampler sampler, int x, int z) {
        try {
            return Objects.requireNonNull(sampler.sample(x, z), "Terrain sampler returned null at " + x + "," + z);
        } catch (CapitalPlanningException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new CapitalPlanningException("Terrain sampling failed at " + x + "," + z, exception);
        }
    }

    /**
     * True when the candidate is at least minimumCapitalDistance from every accepted anchor,
     * ignoring height; an empty anchor list, as for the first role, always passes. Exact
     * arithmetic throws on overflow instead of wrapping.
     */
    private boolean isFarEnough(BlockPos candidate, List<CapitalAnchor> anchors) {
        long minimumDistance = policy.minimumCapitalDistance();
        long minimumDistanceSquared = Math.multiplyExact(minimumDistance, minimumDistance);
        for (CapitalAnchor anchor : anchors) {
            long dx = (long) candidate.m_123341_() - anchor.position().m_123341_();
            long dz = (long) candidate.m_123343_() - anchor.position().m_123343_();
            if (Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz)) < minimumDistanceSquared) {
                return false;
            }
        }
        return true;
    }

    /**
     * Widening before subtracting keeps, for instance, Integer.MAX_VALUE minus Integer.MIN_VALUE
     * from wrapping.
     */
    private static long absoluteDifference(int left, int right) {
        return Math.abs((long) left - right);
    }

    /**
     * Euclid's algorithm; gcd(4, 9) is 1, so 4 is accepted as a step over 9 cells.
     */
    private static int greatestCommonDivisor(int left, int right) {
        int a = left;
        int b = right;
        while (b != 0) {
            int remainder = a % b;
            a = b;
            b = remainder;
        }
        return a;
    }

    /**
     * Phase offset for one role and phase: a seeded start slot on a cells-by-cells lattice of
     * terrainSampleStep offsets, advanced phaseIndex times by a stride coprime with the slot
     * count, so phases below the slot count land on distinct slots. Example: spacing 512 and step
     * 64 give 8 cells and 64 slots; walk index 19 maps to -1, -2, an offset of -64, -128. Revision
     * 1 always uses no offset.
     */
    private GridPhase gridPhase(long seed, DtcBiomeRole role, int phaseIndex) {
        if (policy.revision() == 1) {
            return new GridPhase(0, 0);
        }
        if (phaseIndex < 0 || phaseIndex >= policy.candidatePhaseCount()) {
            throw new IllegalArgumentException("Candidate phase is outside the policy bound: " + phaseIndex);
        }
        // Offsets are centred on the cell, running from -cells/2 to cells - 1 - cells/2 steps,
        // e.g. -4 to 3 for 8 cells.
        int cells = policy.candidateSpacing() / policy.terrainSampleStep();
        int slotX = phaseSlot(seed, role, GRID_X_PHASE_SALT, cells);
        int slotZ = phaseSlot(seed, role, GRID_Z_PHASE_SALT, cells);
        long totalSlots = Math.multiplyExact((long) cells, cells);
        long slot = Math.addExact(Math.multiplyExact((long) slotZ, cells), slotX);
        long roleMix = seed ^ (role.ordinal() + 1L) * ROLE_SALT ^ PHASE_PERMUTATION_SALT
                ^ candidateGeometryRevision();
        long stride = Math.floorMod(mix64(roleMix), totalSlots - 1) + 1;
        // Long overload of greatestCommonDivisor; the coprime bump works as in candidateCenters,
        // so walking the phases visits distinct slots.
        while (greatestCommonDivisor(stride, totalSlots) != 1) {
            stride++;
            if (stride == totalSlots) {
                stride = 1;
            }
        }
        long walkIndex = Math.floorMod(Math.addExact(slot, Math.multiplyExact((long) phaseIndex, stride)), totalSlots);
        int walkX = (int) (walkIndex % cells) - cells / 2;
        int walkZ = (int) (walkIndex / cells) - cells / 2;
        return new GridPhase(
                Math.multiplyExact(walkX, policy.terrainSampleStep()),
                Math.multiplyExact(walkZ, policy.terrainSampleStep()));
    }

    /**
     * Seeded slot from 0 to cells minus 1 for one axis; the axis salt keeps the x and z slots
     * independent.
     */
    private int phaseSlot(long seed, DtcBiomeRole role, long salt, int cells) {
        long mixed = mix64(seed ^ (role.ordinal() + 1L) * ROLE_SALT ^ salt ^ candidateGeometryRevision());
        return Math.floorMod(mixed, cells);
    }

    /**
     * Revisions from 2 mix seeds identically, so with equal policy values they start from the same
     * permutation and phases.
     */
    private int candidateGeometryRevision() {
        return policy.revision() == 1 ? 1 : 2;
    }

    private static long greatestCommonDivisor(long left, long right) {
        long a = left;
        long b = right;
        while (b != 0L) {
            long remainder = a % b;
            a = b;
            b = remainder;
        }
        return a;
    }

    /**
     * Bit mixer of xor-shifts and multiplications that spreads every input bit over the output;
     * the planner uses its result as a seeded random long.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * Immediate-rejection causes; diagnostics reports each under its own count.
     */
    private enum Rejection {
        BIOME,
        HYDROLOGY,
        BIOME_AND_HYDROLOGY
    }

    /**
     * Outcome of one exact or prechecked assessment. At most one of immediateRejection,
     * precheckedRejected and acceleratedTerrainRejection is set, and -1 relief or slope marks a
     * site rejected before terrain was measured.
     */
    private record CandidateAssessment(
            boolean accepted,
            int surfaceY,
            long totalRelief,
            long maximumLocalSlope,
            boolean reliefRejected,
            boolean slopeRejected,
            Rejection immediateRejection,
            boolean precheckedRejected,
            boolean acceleratedTerrainRejection,
            long clearingScore) {
        private static CandidateAssessment rejected(Rejection rejection) {
            return new CandidateAssessment(
                    false, 0, -1, -1, false, false, rejection, false, false, 0L);
        }

        private static CandidateAssessment prechecked() {
            return new CandidateAssessment(
                    false, 0, -1, -1, false, false, null, true, false, 0L);
        }
    }

    private record GridPhase(int x, int z) {}

    /**
     * Per-role failure tally: observe files each assessment under exactly one of prechecked,
     * accelerated, immediate or complete core, and only complete cores update the relief and slope
     * figures.
     */
    private static final class CandidateDiagnostics {
        private final EnumMap<Rejection, Integer> immediate = new EnumMap<>(Rejection.class);
        private int tooClose;
        private int completeDryRoleCores;
        private int reliefRejected;
        private int slopeRejected;
        /**
         * Long.MAX_VALUE means no complete core was seen; printable shows it as none.
         */
        private long bestTotalRelief = Long.MAX_VALUE;
        private long bestMaximumLocalSlope = Long.MAX_VALUE;
        private int precheckedRejected;
        private int acceleratedTerrainRejected;

        private void observe(CandidateAssessment assessment) {
            if (assessment.precheckedRejected()) {
                precheckedRejected++;
                return;
            }
            if (assessment.acceleratedTerrainRejection()) {
                acceleratedTerrainRejected++;
                return;
            }
            if (assessment.immediateRejection() != null) {
                immediate.merge(assessment.immediateRejection(), 1, Integer::sum);
                return;
            }
            completeDryRoleCores++;
            bestTotalRelief = Math.min(bestTotalRelief, assessment.totalRelief());
            bestMaximumLocalSlope = Math.min(bestMaximumLocalSlope, assessment.maximumLocalSlope());
            if (assessment.reliefRejected()) {
                reliefRejected++;
            }
            if (assessment.slopeRejected()) {
                slopeRejected++;
            }
        }

        /**
         * The prechecked and accelerated counts are not printed; after replayFailedRoleExactly,
         * which runs without prechecks, both are zero.
         */
        private String summary() {
            return "too_close=" + tooClose
                    + ", wrong_biome=" + immediate.getOrDefault(Rejection.BIOME, 0)
                    + ", forbidden_hydrology=" + immediate.getOrDefault(Rejection.HYDROLOGY, 0)
                    + ", wrong_biome_and_hydrology=" + immediate.getOrDefault(Rejection.BIOME_AND_HYDROLOGY, 0)
                    + ", complete_dry_role_cores=" + completeDryRoleCores
                    + ", relief_rejected=" + reliefRejected
                    + ", slope_rejected=" + slopeRejected
                    + ", best_total_relief=" + printable(bestTotalRelief)
                    + ", best_maximum_local_slope=" + printable(bestMaximumLocalSlope);
        }

        private static String printable(long value) {
            return value == Long.MAX_VALUE ? "none" : Long.toString(value);
        }
    }

    /**
     * Layout plus sampling counters; the compact constructor rejects null parts.
     */
    public record PlanningRun(CapitalLayout layout, SamplingMetrics sampling) {
        public PlanningRun {
            Objects.requireNonNull(layout, "capital layout");
            Objects.requireNonNull(sampling, "sampling metrics");
        }
    }

    /**
     * Counter snapshot from SamplingSession: sampleRequests counts every read and terrainSamples
     * only the reads sent to the delegate, so sampleRequests minus sampleCacheHits equals
     * terrainSamples.
     */
    public record SamplingMetrics(
            long sampleRequests,
            long terrainSamples,
            long sampleCacheHits,
            long precheckRequests,
            long precheckRejections,
            long precheckBiomeQueries,
            long biomeHintQueries,
            long hintMatches,
            long hintDeferred) {}

    /**
     * Caching wrapper around the caller's sampler for one planning run; it also routes prechecks
     * and biome hints and keeps the counters, all as plain mutable fields.
     */
    static final class SamplingSession implements CapitalTerrainSampler {
        private final CapitalTerrainSampler delegate;
        private final int capacity;
        /**
         * Access-order map: every get moves the entry to the end, so the first entry is the least
         * recently used.
         */
        private final LinkedHashMap<Long, CapitalTerrainSample> samples = new LinkedHashMap<>(256, 0.75f, true);
        private long sampleRequests;
        private long terrainSamples;
        private long sampleCacheHits;
        private long precheckRequests;
        private long precheckRejections;
        private long precheckBiomeQueries;
        private long biomeHintQueries;
        private long hintMatches;
        private long hintDeferred;

        SamplingSession(CapitalTerrainSampler delegate, int capacity) {
            this.delegate = Objects.requireNonNull(delegate, "terrain sampler");
            if (capacity <= 0) {
                throw new IllegalArgumentException("sample cache capacity must be positive");
            }
            this.capacity = capacity;
        }

        @Override
        public CapitalTerrainSample sample(int x, int z) {
            sampleRequests++;
            long key = coordinateKey(x, z);
            CapitalTerrainSample cached = samples.get(key);
            if (cached != null) {
                sampleCacheHits++;
                return cached;
            }
            CapitalTerrainSample sample = delegate.sample(x, z);
            terrainSamples++;
            // Null samples are returned but never cached, so the same coordinates reach the
            // delegate again; the planner's own sample method then raises the error.
            if (sample != null) {
                samples.put(key, sample);
                // The size can exceed capacity by at most one, so one eviction per insert keeps
                // the map bounded.
                if (samples.size() > capacity) {
                    // Evict the least recently used entry.
                    Iterator<?> iterator = samples.entrySet().iterator();
                    iterator.next();
                    iterator.remove();
                }
            }
            return sample;
        }

        /**
         * Asks the delegate whether a stencil or ring point can be rejected without sampling.
         * Failures and null results become CapitalPlanningException, and the reported biome query
         * count is added with overflow checking.
         */
        private boolean definitelyRejects(
                DtcBiomeRole role, int x, int z, CapitalTerrainSampler.SampleDomain domain) {
            precheckRequests++;
            CapitalTerrainSampler.PrecheckResult result;
            try {
                result = Objects.requireNonNull(
                        delegate.precheck(role, x, z, domain),
                        "Terrain sampler returned a null precheck result at " + x + "," + z);
            } catch (CapitalPlanningException exception) {
                throw exception;
            } catch (RuntimeException exception) {
                throw new CapitalPlanningException("Terrain precheck failed at " + x + "," + z, exception);
            }
            precheckBiomeQueries = Math.addExact(precheckBiomeQueries, result.biomeQueries());
            if (result.definitelyRejected()) {
                precheckRejections++;
                return true;
            }
            return false;
        }

        /**
         * Hint-only version of assessV2Surface's shape rules: the centre and all eight stencil
         * points must hint the role, and at least four of the eight ring points must too, with
         * native rivers and, when allowed, two other points tolerated. Every false result adds one
         * to hintDeferred and every true one to hintMatches.
         */
        private boolean hintsPrefer(
                DtcBiomeRole role,
                int centerX,
                int centerZ,
                int cityStencilRadius,
                int outerRingRadius,
                boolean allowHydrologyExceptions) {
            if (!observeBiomeHint(
                            role, centerX, centerZ, CapitalTerrainSampler.SampleDomain.CITY_STENCIL)
                    .targetRole()) {
                hintDeferred++;
                return false;
            }
            for (int zIndex = 0; zIndex < 3; zIndex++) {
                int z = centerZ + (zIndex - 1) * cityStencilRadius;
                for (int xIndex = 0; xIndex < 3; xIndex++) {
                    if (xIndex == 1 && zIndex == 1) {
                        continue;
                    }
                    int x = centerX + (xIndex - 1) * cityStencilRadius;
                    if (!observeBiomeHint(
                                    role,
                                    x,
                                    z,
                                    CapitalTerrainSampler.SampleDomain.CITY_STENCIL)
                            .targetRole()) {
                        hintDeferred++;
                        return false;
                    }
                }
            }
            int compatibleSamples = 0;
            int hydrologyExceptions = 0;
            for (int zIndex = 0; zIndex < 3; zIndex++) {
                int z = centerZ + (zIndex - 1) * outerRingRadius;
                for (int xIndex = 0; xIndex < 3; xIndex++) {
                    if (xIndex == 1 && zIndex == 1) {
                        continue;
                    }
                    int x = centerX + (xIndex - 1) * outerRingRadius;
                    CapitalTerrainSampler.BiomeHint hint = observeBiomeHint(
                            role, x, z, CapitalTerrainSampler.SampleDomain.OUTER_RING);
                    if (hint.targetRole()) {
                        compatibleSamples++;
                    } else if (!hint.nativeRiver()
                            && (!allowHydrologyExceptions || ++hydrologyExceptions > 2)) {
                        hintDeferred++;
                        return false;
                    }
                }
            }
            if (compatibleSamples < 4) {
                hintDeferred++;
                return false;
            }
            hintMatches++;
            return true;
        }

        /**
         * Hint failures never stop planning: a runtime or linkage error, or a null hint, becomes
         * BiomeHint.unavailable(), and only its biome query count is added.
         */
        private CapitalTerrainSampler.BiomeHint observeBiomeHint(
                DtcBiomeRole role, int x, int z, CapitalTerrainSampler.SampleDomain domain) {
            CapitalTerrainSampler.BiomeHint hint;
            try {
                hint = delegate.biomeHint(role, x, z, domain);
            } catch (RuntimeException | LinkageError exception) {
                hint = CapitalTerrainSampler.BiomeHint.unavailable();
            }
            if (hint == null) {
                hint = CapitalTerrainSampler.BiomeHint.unavailable();
            }
            biomeHintQueries = Math.addExact(biomeHintQueries, hint.biomeQueries());
            return hint;
        }

        SamplingMetrics metrics() {
            // A fresh snapshot of primitive counters; later sampling does not change a result
            // already returned.
            return new SamplingMetrics(
                    sampleRequests,
                    terrainSamples,
                    sampleCacheHits,
                    precheckRequests,
                    precheckRejections,
                    precheckBiomeQueries,
                    biomeHintQueries,
                    hintMatches,
                    hintDeferred);
        }

        /**
         * Packs x into the high 32 bits and z as an unsigned low word, so each pair maps to a
         * distinct key. Example: x 1 and z -1 give 0x00000001FFFFFFFF.
         */
        private static long coordinateKey(int x, int z) {
            return ((long) x << 32) ^ (z & 0xffff_ffffL);
        }
    }
}
