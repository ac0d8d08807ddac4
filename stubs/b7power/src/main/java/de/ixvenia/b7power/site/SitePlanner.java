// Stand-in for de.ixvenia.b7power.site.SitePlanner, the b7_power mod's site planner (outside code that cannot be had
// here): members and literals as b7_stadtbild's KraftwerkMixin patches them.
package de.ixvenia.b7power.site;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.ixnovik.roadnetwork.corridor.CorridorNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Plans the power plant site of each capital next to its road corridor network: a square pad beside the corridor
 * that leaves one of the capital's exits, 112 to 240 blocks along it, inside the capital's reservation grown by 72
 * blocks, 80 to 250 blocks from the town, 360 from spawn and clear of the other roads.
 */
public final class SitePlanner {
    /** Side of the square pad, in blocks. */
    private static final int PAD = 24;
    /** Spacing of the candidates along a leg and of the ground samples over a pad, in blocks. */
    private static final int RASTER = 4;

    /** A planned site: its footprint (inclusive block bounds), floor height and the exit it hangs off. */
    public record Planned(String cityId, int minX, int minZ, int maxX, int maxZ, int floorY, String exitId) {
    }

    /** The start of the corridor leaving one exit, its samples from the exit on and their length. */
    private record Leg(String corridorId, double halfWidth, List<CorridorNetwork.Sample> samples, double length) {
    }

    /** A candidate pad's place: the corridor it hangs off and its floor height. */
    private record Platz(String corridorId, int floorY) {
    }

    private final CorridorNetwork network;
    private final RoadCorridorContracts.Terrain terrain;

    public SitePlanner(CorridorNetwork network, RoadCorridorContracts.Terrain terrain) {
        this.network = Objects.requireNonNull(network, "network");
        this.terrain = Objects.requireNonNull(terrain, "terrain");
    }

    /** The sites of the capitals that got one, in the capitals' order. */
    public List<Planned> plan(List<RoadCorridorContracts.Capital> capitals) {
        List<Planned> sites = new ArrayList<>();
        for (RoadCorridorContracts.Capital capital : capitals) {
            Planned planned = planCapital(capital);
            if (planned != null) {
                sites.add(planned);
            }
        }
        return sites;
    }

    /** The first site found off the capital's exits, in their order; null when none fits. */
    private Planned planCapital(RoadCorridorContracts.Capital capital) {
        for (RoadCorridorContracts.Exit exit : capital.exits()) {
            Planned planned = planCapital(capital, exit.heading().name());
            if (planned != null) {
                return planned;
            }
        }
        return null;
    }

    /**
     * A site off the exit of the named heading: candidates every 4 blocks from 112 to 240 blocks along the corridor
     * leaving it, on either side of the road; the first that fits. The pad's floor is the ground at its centre; it
     * lies at most 16 above or below the road, the ground over the pad at most 7 above the floor (cut away) and at
     * most 7 below it (made up by the substructure).
     */
    private Planned planCapital(RoadCorridorContracts.Capital capital, String heading) {
        RoadCorridorContracts.Exit exit = null;
        for (RoadCorridorContracts.Exit candidate : capital.exits()) {
            if (candidate.heading().name().equals(heading)) {
                exit = candidate;
            }
        }
        if (exit == null) {
            return null;
        }
        Leg leg = legFor(capital, exit);
        if (leg == null) {
            return null;
        }
        int[] footprint = footprint(capital);
        double bis = Math.min(240.0, leg.length());
        for (double along = 112.0; along <= bis; along += RASTER) {
            for (int seite = -1; seite <= 1; seite += 2) {
                double[] punkt = pointAt(leg.samples(), along, seite * (leg.halfWidth() + PAD / 2.0));
                int minX = (int) Math.floor(punkt[0]) - PAD / 2;
                int minZ = (int) Math.floor(punkt[1]) - PAD / 2;
                int[] lage = {minX, minZ, minX + PAD - 1, minZ + PAD - 1};
                int floorY = terrain.estimatedGroundY(minX + PAD / 2, minZ + PAD / 2);
                if (Math.abs(floorY - (int) Math.round(punkt[2])) > 16) {
                    continue;
                }
                int hoch = Integer.MIN_VALUE;
                int tief = Integer.MAX_VALUE;
                for (int z = lage[1]; z <= lage[3]; z += RASTER) {
                    for (int x = lage[0]; x <= lage[2]; x += RASTER) {
                        int boden = terrain.estimatedGroundY(x, z);
                        hoch = Math.max(hoch, boden);
                        tief = Math.min(tief, boden);
                    }
                }
                if (hoch - floorY > 7) {
                    continue;
                }
                if (floorY - tief > 7) {
                    continue;
                }
                Platz platz = new Platz(leg.corridorId(), floorY);
                if (geometryOk(capital, footprint, lage, platz)) {
                    return new Planned(capital.cityId(), lage[0], lage[1], lage[2], lage[3], platz.floorY(), heading);
                }
            }
        }
        return null;
    }

    /**
     * The corridor leaving the exit (one that starts there from this capital, or ends there toward it), its first
     * 320 blocks from the exit on; null when no corridor leaves it.
     */
    private Leg legFor(RoadCorridorContracts.Capital capital, RoadCorridorContracts.Exit exit) {
        double torX = exit.x() + 0.5;
        double torZ = exit.z() + 0.5;
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            List<CorridorNetwork.Sample> samples = corridor.samples();
            if (corridor.fromCityId().equals(capital.cityId()) && amTor(samples.get(0), torX, torZ)) {
                samples = new ArrayList<>(samples);
            } else if (corridor.toCityId().equals(capital.cityId())
                    && amTor(samples.get(samples.size() - 1), torX, torZ)) {
                samples = new ArrayList<>(samples);
                Collections.reverse(samples);
            } else {
                continue;
            }
            List<CorridorNetwork.Sample> leg = new ArrayList<>();
            leg.add(samples.get(0));
            double length = 0.0;
            for (int i = 1; i < samples.size(); i++) {
                double schritt = Math.hypot(samples.get(i).x() - samples.get(i - 1).x(),
                        samples.get(i).z() - samples.get(i - 1).z());
                if (length + schritt > 320.0) {
                    break;
                }
                length += schritt;
                leg.add(samples.get(i));
            }
            return new Leg(corridor.id(), corridor.halfWidthBlocks(), leg, length);
        }
        return null;
    }

    private static boolean amTor(CorridorNetwork.Sample sample, double torX, double torZ) {
        return Math.hypot(sample.x() - torX, sample.z() - torZ) <= 2 * CorridorNetwork.SAMPLE_SPACING;
    }

    /**
     * The point {x, z, road y} that lies the given distance along the leg, moved off the centreline by side plus
     * 1.5 blocks to the same side (left of the direction of travel for a positive side).
     */
    private static double[] pointAt(List<CorridorNetwork.Sample> leg, double along, double side) {
        double seitlich = side + Math.copySign(1.5, side);
        double rest = along;
        for (int i = 0; i + 1 < leg.size(); i++) {
            CorridorNetwork.Sample a = leg.get(i);
            CorridorNetwork.Sample b = leg.get(i + 1);
            double dx = b.x() - a.x();
            double dz = b.z() - a.z();
            double laenge = Math.hypot(dx, dz);
            if (laenge == 0.0) {
                continue;
            }
            if (rest <= laenge || i + 2 == leg.size()) {
                double t = Math.min(1.0, rest / laenge);
                return new double[] {
                        a.x() + dx * t + dz / laenge * seitlich,
                        a.z() + dz * t - dx / laenge * seitlich,
                        a.y() + (b.y() - a.y()) * t};
            }
            rest -= laenge;
        }
        CorridorNetwork.Sample ende = leg.get(leg.size() - 1);
        return new double[] {ende.x(), ende.z(), ende.y()};
    }

    /**
     * Whether a pad at lage (minX, minZ, maxX, maxZ) fits: inside the capital's reservation grown by 72 blocks, 80
     * to 250 blocks from the town's footprint, 360 from the spawn at the world's origin, off the pavement of the
     * corridor it hangs off and 16 blocks clear of every other road.
     */
    private boolean geometryOk(RoadCorridorContracts.Capital capital, int[] footprint, int[] lage, Platz platz) {
        RoadCorridorContracts.Bounds reservierung = capital.reservation();
        int rand = 72;
        if (lage[0] < reservierung.minX() - rand || lage[2] > reservierung.maxX() + rand
                || lage[1] < reservierung.minZ() - rand || lage[3] > reservierung.maxZ() + rand) {
            return false;
        }
        int lueckeX = Math.max(0, Math.max(footprint[0] - lage[2], lage[0] - footprint[2]));
        int lueckeZ = Math.max(0, Math.max(footprint[1] - lage[3], lage[1] - footprint[3]));
        double stadt = Math.sqrt((double) lueckeX * lueckeX + (double) lueckeZ * lueckeZ);
        if (stadt < 80.0 || stadt > 250.0) {
            return false;
        }
        if (abstand(lage, 0.0, 0.0) < 360.0) {
            return false;
        }
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            double frei = corridor.id().equals(platz.corridorId())
                    ? corridor.halfWidthBlocks() : corridor.halfWidthBlocks() + 16.0;
            for (CorridorNetwork.Sample sample : corridor.samples()) {
                if (abstand(lage, sample.x(), sample.z()) < frei) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Distance from a point to the blocks of a box (minX, minZ, maxX, maxZ), 0 inside it. */
    private static double abstand(int[] box, double x, double z) {
        double dx = Math.max(0.0, Math.max(box[0] - x, x - (box[2] + 1)));
        double dz = Math.max(0.0, Math.max(box[1] - z, z - (box[3] + 1)));
        return Math.hypot(dx, dz);
    }

    /** The town's footprint (minX, minZ, maxX, maxZ): the box over the capital's centre and its exits. */
    private static int[] footprint(RoadCorridorContracts.Capital capital) {
        int[] box = {capital.centerX(), capital.centerZ(), capital.centerX(), capital.centerZ()};
        for (RoadCorridorContracts.Exit exit : capital.exits()) {
            box[0] = Math.min(box[0], exit.x());
            box[1] = Math.min(box[1], exit.z());
            box[2] = Math.max(box[2], exit.x());
            box[3] = Math.max(box[3], exit.z());
        }
        return box;
    }
}
