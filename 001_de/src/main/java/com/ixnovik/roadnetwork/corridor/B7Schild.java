/*
 * Plans the corridor road signs by running one Rules pass per corridor into a shared
 * RoadSignPlanner.Plan. Rules first measures the running horizontal distance to every sample. It
 * then places the forward signs toward the destination (or the road-works signs), the backward
 * signs toward the start city, the distance tables and the tunnel signs. Every placement goes
 * through place, which searches near the requested sample for a free, buildable spot and keeps
 * signs on each side at least MIN_GAP samples apart. A sign that finds no spot is dropped without
 * notice.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.roadnetwork.roadsign.RoadSignContent;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The sign rules of the corridor network. Per corridor and direction of travel: a direction board
 * after leaving the city, distance tables every {@link #TABLE_SPACING} blocks, a tunnel sign
 * before each tunnel, and a place sign before arriving. Corridors ending at road works get a
 * notice board, a road-works warning and a dead-end sign instead of the arrival signs.
 */
final class B7Schild {
    /** First sign after the start, in samples (about 48 blocks). */
    static final int DEPARTURE_SAMPLE = 12;
    /** Place sign before the end, in samples. */
    static final int ARRIVAL_SAMPLES = 10;
    /**
     * Distance tables go every 2000 blocks along the corridor, with none within half a spacing of
     * the end.
     */
    static final double TABLE_SPACING = 2_000.0;
    /** Tunnel sign this many samples before the portal. */
    static final int TUNNEL_LEAD = 6;
    /** Signs on one side of a corridor keep this many samples apart. */
    static final int MIN_GAP = 4;
    static final String TUNNEL_CLEARANCE = "6 m";

    private B7Schild() {
    }

    static RoadSignPlanner.Plan plan(CorridorNetwork network, RoadSignPlanner.Names names) {
        Objects.requireNonNull(network, "network");
        Objects.requireNonNull(names, "names");
        RoadSignPlanner.Plan plan = new RoadSignPlanner.Plan();
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            new Rules(network, corridor, names, plan).apply();
        }
        return plan;
    }

    /** Distance in km, one decimal below ten (German with a comma). */
    static String distance(double blocks) {
        // Negative input counts as zero. From ten km up the text is a whole number shared by both
        // languages, and below ten it becomes a bilingual pair. 2340 blocks gives 2,3 km and 2.3
        // km, while 40 blocks rounds to 0.0 and is raised to 0.1 km.
        double km = Math.max(0.0, blocks) / 1000.0;
        if (km >= 10.0) {
            return Math.round(km) + " km";
        }
        double rounded = Math.max(0.1, Math.round(km * 10.0) / 10.0);
        return RoadSignContent.pair(String.format(Locale.GERMANY, "%.1f km", rounded),
                String.format(Locale.ROOT, "%.1f km", rounded));
    }

    private static final class Rules {
        private final CorridorNetwork network;
        private final CorridorNetwork.Corridor corridor;
        private final RoadSignPlanner.Names names;
        private final RoadSignPlanner.Plan plan;
        private final List<CorridorNetwork.Sample> samples;
        /** Distance from the start to each sample. */
        private final double[] along;
        /**
         * Holds the sample indices that already carry a sign, one set per travel direction, so
         * forward and backward signs never block each other.
         */
        private final Set<Integer> usedForward = new HashSet<>();
        private final Set<Integer> usedBackward = new HashSet<>();

        Rules(CorridorNetwork network, CorridorNetwork.Corridor corridor, RoadSignPlanner.Names names,
              RoadSignPlanner.Plan plan) {
            this.network = network;
            this.corridor = corridor;
            this.names = names;
            this.plan = plan;
            this.samples = corridor.samples();
            this.along = new double[samples.size()];
            // along[0] stays 0. Each entry adds the straight x/z distance between neighbouring
            // samples, so height changes do not count.
            for (int i = 1; i < samples.size(); i++) {
                along[i] = along[i - 1] + Math.hypot(samples.get(i).x() - samples.get(i - 1).x(),
                        samples.get(i).z() - samples.get(i - 1).z());
            }
        }

        void apply() {
            int last = samples.size() - 1;
            // With two samples or fewer, no index lies strictly inside the corridor, which is
            // where place requires signs to be.
            if (last < 2) {
                return;
            }
            double total = along[last];
            Optional<String> from = names.name(corridor.fromCityId());
            Optional<String> to = destination();
            // Construction corridors get no forward destination board, place sign or tables, even
            // when the far end has a name.
            if (corridor.construction()) {
                // Towards the road works: notice after the start, warning and dead end before the end.
                place(DEPARTURE_SAMPLE, true, RoadSignContent.board(RoadSignContent.Style.NOTICE, List.of(
                        new RoadSignContent.Row(RoadSignContent.pair("Baustelle", "Road works"), "",
                                distance(total), RoadSignContent.Arrow.NONE),
                        new RoadSignContent.Row(RoadSignContent.pair("Keine Durchfahrt", "No through road")))));
                place(last - 2 * ARRIVAL_SAMPLES, true, RoadSignContent.small(RoadSignContent.Style.ROADWORKS,
                        RoadSignContent.pair("Baustelle", "Road works")));
                place(last - ARRIVAL_SAMPLES, true, RoadSignContent.small(RoadSignContent.Style.DEAD_END, ""));
            } else if (to.isPresent()) {
                // The remaining distance is measured from the departure sample, clamped to the
                // last index on short corridors.
                place(DEPARTURE_SAMPLE, true, direction(to.get(), total - along[Math.min(last, DEPARTURE_SAMPLE)]));
                place(last - ARRIVAL_SAMPLES, true, RoadSignContent.place(to.get(),
                        RoadSignContent.pair("Stadtgebiet", "City limits")));
                tables(true, to.get());
            }
            // The backward signs mirror the forward ones for traffic heading back: a direction
            // board DEPARTURE_SAMPLE before the far end and the place sign ARRIVAL_SAMPLES after
            // the start.
            if (from.isPresent()) {
                int start = last - DEPARTURE_SAMPLE;
                // Going backward, the distance left to the start city equals the distance covered
                // up to that sample. Math.max guards against a negative index on short corridors.
                place(start, false, direction(from.get(), along[Math.max(0, start)]));
                place(ARRIVAL_SAMPLES, false, RoadSignContent.place(from.get(),
                        RoadSignContent.pair("Stadtgebiet", "City limits")));
                tables(false, from.get());
            }
            tunnels();
        }

        /** Destination name: a city, or for a feeder the far end of the corridor it joins. */
        private Optional<String> destination() {
            Optional<String> direct = names.name(corridor.toCityId());
            // A named destination, or an id without the junction prefix, is returned as is. Only
            // an unnamed junction id is resolved further.
            if (direct.isPresent() || !corridor.toCityId().startsWith(FeederPlanner.JUNCTION_PREFIX)) {
                return direct;
            }
            String joined = corridor.toCityId().substring(FeederPlanner.JUNCTION_PREFIX.length());
            // The joined corridor's destination name wins, with its start name as a fallback. An
            // unknown corridor id gives empty, so no forward signs are placed.
            return network.corridor(joined).flatMap(c -> names.name(c.toCityId()).or(() -> names.name(c.fromCityId())));
        }

        private RoadSignContent direction(String name, double remaining) {
            return RoadSignContent.board(RoadSignContent.Style.DIRECTION, List.of(
                    new RoadSignContent.Row(name, "", distance(remaining), RoadSignContent.Arrow.STRAIGHT)));
        }

        private void tables(boolean forward, String name) {
            double total = along[along.length - 1];
            // Marks begin at one spacing and stop short of the final half spacing. A 5200-block
            // corridor gets tables at 2000 and 4000, while a 4900-block one gets only 2000,
            // because 4000 is not below 3900.
            for (double mark = TABLE_SPACING; mark < total - TABLE_SPACING / 2.0; mark += TABLE_SPACING) {
                // Backward marks are measured from the far end, so each direction sees a table
                // every spacing from where its trip began.
                int index = indexAt(forward ? mark : total - mark);
                // The remaining distance is recomputed from the sample indexAt chose, the last one
                // not beyond the mark, rather than from the mark itself.
                double remaining = forward ? total - along[index] : along[index];
                place(index, forward, RoadSignContent.board(RoadSignContent.Style.TABLE, List.of(
                        new RoadSignContent.Row(name, "", distance(remaining), RoadSignContent.Arrow.NONE))));
            }
        }

        private void tunnels() {
            for (int i = 1; i < samples.size(); i++) {
                // A portal is the first tunnel sample after a non-tunnel one. Its forward sign is
                // requested TUNNEL_LEAD samples earlier.
                boolean portal = samples.get(i).kind() == CorridorNetwork.Kind.TUNNEL
                        && samples.get(i - 1).kind() != CorridorNetwork.Kind.TUNNEL;
                if (portal) {
                    place(i - TUNNEL_LEAD, true, RoadSignContent.small(RoadSignContent.Style.TUNNEL, TUNNEL_CLEARANCE));
                }
                // The last tunnel sample before open road is the entry for backward traffic, so
                // its sign is requested TUNNEL_LEAD samples further along, facing backward.
                boolean exit = samples.get(i - 1).kind() == CorridorNetwork.Kind.TUNNEL
                        && samples.get(i).kind() != CorridorNetwork.Kind.TUNNEL;
                if (exit) {
                    place(i - 1 + TUNNEL_LEAD, false, RoadSignContent.small(RoadSignContent.Style.TUNNEL, TUNNEL_CLEARANCE));
                }
            }
        }

        private int indexAt(double distance) {
            int index = 0;
            // Scans linearly from the start. A distance before the second sample gives 0, and one
            // past the end gives the last index.
            while (index + 1 < along.length && along[index + 1] <= distance) {
                index++;
            }
            return index;
        }

        /**
         * Puts the sign at the nearest usable earthwork sample within a few samples of
         * {@code index}; no sign when none fits.
         */
        private void place(int index, boolean forward, RoadSignContent content) {
            Set<Integer> used = forward ? usedForward : usedBackward;
            int last = samples.size() - 1;
            // Tries the requested index first, then candidates at growing distance up to MIN_GAP
            // away, the higher one before the lower: index, index+1, index-1, index+2 and so on.
            for (int shift = 0; shift <= MIN_GAP; shift++) {
                for (int candidate : new int[]{index + shift, index - shift}) {
                    // The two end samples are never used. A candidate closer than MIN_GAP to a
                    // sign already on the same side is skipped.
                    if (candidate < 1 || candidate >= last || tooClose(used, candidate)) {
                        continue;
                    }
                    // A null footprint from RoadSignPlanner rules this candidate out, and the
                    // search moves on to the next one.
                    if (RoadSignPlanner.footprint(corridor, candidate, forward, content) == null) {
                        continue;
                    }
                    used.add(candidate);
                    // The first accepted candidate is recorded both in the side's used set and in
                    // the plan, and the search ends.
                    plan.put(corridor.id(), Math.min(candidate, last - 1),
                            new RoadSignPlanner.Sign(candidate, forward, content));
                    return;
                }
            }
        }

        private static boolean tooClose(Set<Integer> used, int candidate) {
            for (int taken : used) {
                // The test is strictly less than MIN_GAP, so signs exactly four samples apart are
                // allowed.
                if (Math.abs(taken - candidate) < MIN_GAP) {
                    return true;
                }
            }
            return false;
        }
    }
}
