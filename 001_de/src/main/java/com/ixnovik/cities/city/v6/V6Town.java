/*
 * Plans one town from its seed, character and size, holding all intermediate maps as public fields
 * in town-local cells. plan() runs the steps in a fixed order: shape and ground, tile roles and
 * hubs, clearance, primary streets, streamlines, network finish, road raster, taken mask,
 * districts, sites, lots, fillers, scenes and sewer. Each step reads fields that earlier steps
 * wrote, so the order cannot change: taken needs the raster, and the raster needs the finished
 * streets. ringR, paint, onGround and the two deflect overloads are helpers the steps call.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Grid;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SewerWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.BiPredicate;

/**
 * One V6 town being planned: its form, ground, street net, districts, lots and fillers in
 * town-local block coordinates (cells x + z * W). The planning steps read and write these fields
 * in turn; {@link #plan()} runs them all and returns the finished town plan.
 */
// Not final: mixins add interfaces to the town.
public class V6Town {
    public final String cityId;
    public final long seed;
    public final V6Character character;
    public final int W;
    public final int H;
    /**
     * Public and seeded from the town seed; a step that draws from it shifts the draws of every
     * later step.
     */
    public final Random rng;
    public final V6Noise noise;
    /** Catalog buildings the lots may use. */
    public final List<V5TownPlan.Footprint> catalog;

    public V6Shape.Shape shape;
    /** Buildable ground inside the outline. */
    public boolean[] ground;
    /** Distance of every cell to the nearest cell off the ground. */
    public double[] clearance;
    /** Geodesic distance over the ground from the town node. */
    public double[] gd;
    /** Cells already used by streets, lots and fillers. */
    public boolean[] taken;
    /** District of every cell (0 none, 1 old town ... 8 quarter). */
    public byte[] district;
    /** Index into streets of the street owning each cell, -1 for none. */
    public int[] roadOwner;
    /**
     * Grown by the planning steps; the index of a street in this list is what roadOwner stores.
     */
    public List<V5Street> streets = new ArrayList<>();
    public final List<V5TownPlan.Roundabout> roundabouts = new ArrayList<>();
    public V5Raster raster;
    /** The ring road around the old town, closed, first point not repeated. */
    public List<P> ring;
    /** The town node: centre of the old town. */
    public P node;
    public double ringRadius;
    /** Harmonic amplitudes of the ring's wobble, relative to its radius. */
    public double[] ringAmp;
    public double[] ringPhase;
    /** Role and hub of each tile of the shape, one entry per tile. */
    public String[] tileRole;
    /**
     * Parallel to tileRole: hub[i] is the centre of tile i.
     */
    public P[] hub;

    private V5TownPlan result;

    public V6Town(String cityId, long seed, V6Character character, int W, int H, List<V5TownPlan.Footprint> catalog) {
        this.cityId = Objects.requireNonNull(cityId, "cityId");
        // Both sides must be at least 64 blocks; one short side is enough to fail.
        if (W < 64 || H < 64) {
            throw new IllegalArgumentException("V6 town needs at least 64x64 blocks: " + W + "x" + H);
        }
        this.seed = seed;
        // A null character falls back to PINE.
        this.character = character == null ? V6Character.PINE : character;
        this.W = W;
        this.H = H;
        this.rng = new Random(seed);
        this.noise = new V6Noise(seed);
        // List.copyOf rejects a null catalog or null entries, and later changes to the caller's
        // list do not reach the town.
        this.catalog = List.copyOf(catalog);
    }

    /** Plans a town and returns its plan. */
    public static V5TownPlan plan(String cityId, long seed, V6Character character, int W, int H,
                                  List<V5TownPlan.Footprint> catalog) {
        // Builds a fresh town on every call, so no plan is shared between calls.
        return new V6Town(cityId, seed, character, W, H, catalog).plan();
    }

    /** Runs every planning step once; later calls return the same plan. */
    public synchronized V5TownPlan plan() {
        // Together with synchronized, the cached result makes repeated or concurrent calls get one
        // plan from a single run.
        if (result != null) return result;
        shape = V6Shape.of(seed, character, W, H);
        ground = V6Shape.ground(shape, W, H);
        int tiles = shape.tiles().size();
        tileRole = new String[tiles];
        hub = new P[tiles];
        for (int i = 0; i < tiles; i++) {
            tileRole[i] = shape.tiles().get(i).role();
            hub[i] = shape.tiles().get(i).centre();
        }
        // The town node is the hub of the shape's main tile.
        node = hub[shape.main()];
        taken = new boolean[W * H];
        boolean[] off = new boolean[W * H];
        // Clearance is measured to off-ground cells, so ground cells at the outline get the
        // smallest values.
        for (int i = 0; i < off.length; i++) off[i] = !ground[i];
        clearance = V5Grid.distanceTo(off, W, H);

        V6Primary.build(this);
        new V6Streamlines(this).run();
        V6Network.finish(this);
        // The raster reflects the streets as they are now; it is built only after streamlines and
        // the network finish have added theirs.
        raster = V5Raster.build(streets, roundabouts, W, H);
        // A copy, so later steps can change roadOwner without touching raster.owner.
        roadOwner = raster.owner.clone();
        // Cells start as taken when they are off the ground or carry a road.
        for (int i = 0; i < taken.length; i++) taken[i] = !ground[i] || raster.used(i);
        // Roundabout disks are taken one block beyond their radius.
        for (V5TownPlan.Roundabout r : roundabouts) paint(new P(r.x(), r.z()), r.radius() + 1, taken);

        V6Districts.assign(this);
        // Sites and lots write into this shared list, which fillers, scenes and the sewer then
        // read.
        List<V5TownPlan.Lot> lots = new ArrayList<>();
        new V6Sites(this, lots).place();
        new V6Lots(this, lots).run();
        List<V5TownPlan.Filler> fillers = new ArrayList<>();
        V6Fill.fill(this, raster, lots, fillers);
        List<V5TownPlan.Scene> scenes = V6Story.place(this, lots, fillers);
        V5Sewer.Network sewer = V5Sewer.plan(streets, raster, roundabouts, lots, V5SewerWriter.water(lots), seed);
        result = new V5TownPlan(cityId, W, H, lots, fillers, scenes, roundabouts, streets, sewer, shape.outline());
        return result;
    }

    /** Radius of the ring road at the given angle: base radius with its harmonic wobble. */
    double ringR(double angle) {
        // r = 1 + Σ amp[k] · cos((k + 2) · angle + phase[k]), starting at the second harmonic: amp
        // {0.1} with phase 0 gives 1.1 · ringRadius at angle 0 and 0.9 at π/2.
        double r = 1.0;
        if (ringAmp != null) {
            for (int k = 0; k < ringAmp.length; k++) {
                // Missing phases count as 0; without amplitudes the ring is a plain circle.
                double phase = ringPhase != null && k < ringPhase.length ? ringPhase[k] : 0;
                r += ringAmp[k] * Math.cos((k + 2) * angle + phase);
            }
        }
        return ringRadius * r;
    }

    /** Marks the cells within r of c in the mask (clipped to the plan); returns how many were new. */
    int paint(P c, double r, boolean[] mask) {
        int painted = 0;
        // Bounding box of the disk, clipped to the plan.
        int x0 = Math.max(0, (int) Math.floor(c.x() - r));
        int x1 = Math.min(W - 1, (int) Math.ceil(c.x() + r));
        int z0 = Math.max(0, (int) Math.floor(c.z() - r));
        int z1 = Math.min(H - 1, (int) Math.ceil(c.z() + r));
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                // A cell is inside when its centre lies within r: centre (10.5, 10.5) with r = 1
                // marks that cell and its four edge neighbours at distance 1, but not the
                // diagonals at about 1.41.
                if (Math.hypot(x + 0.5 - c.x(), z + 0.5 - c.z()) > r) continue;
                int i = x + z * W;
                // Only cells not yet marked are counted.
                if (!mask[i]) painted++;
                mask[i] = true;
            }
        }
        return painted;
    }

    /** True for cells inside the plan that are ground. */
    boolean onGround(double x, double z) {
        // floor rather than a cast, so -0.5 maps to -1 and counts as off the plan.
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        return ix >= 0 && iz >= 0 && ix < W && iz < H && ground[ix + iz * W];
    }

    /**
     * Lets a polyline meander: the line is resampled every step blocks and each inner point is
     * pushed sideways by a smooth random offset of at most reach. A point whose new place the lock
     * refuses keeps its old place. The ends stay put.
     */
    static List<P> deflect(List<P> pts, double step, Random rng, double maxTurn, double reach,
                           BiPredicate<Double, Double> lock) {
        // Fewer than two points are returned as the same list, unchanged.
        if (pts.size() < 2) return pts;
        List<P> line = com.ixnovik.cities.city.v5.V5Geometry.resample(pts, step);
        List<P> out = new ArrayList<>(line.size());
        double offset = 0;
        double drift = 0;
        for (int i = 0; i < line.size(); i++) {
            P p = line.get(i);
            if (i == 0 || i == line.size() - 1) {
                out.add(p);
                continue;
            }
            // drift is a random walk kept within ±maxTurn, and offset adds drift · step per point
            // within ±reach; with maxTurn 0.05 and step 4 the offset moves at most 0.2 blocks per
            // point.
            drift += (rng.nextDouble() - 0.5) * 2 * maxTurn;
            drift = Math.max(-maxTurn, Math.min(maxTurn, drift));
            offset = Math.max(-reach, Math.min(reach, offset + drift * step));
            // Offsets fade in and out toward the ends so the line still meets its end points.
            double fade = Math.min(1.0, Math.min(i, line.size() - 1 - i) / 3.0);
            // The sideways direction is perpendicular to the chord between the two neighbours.
            P dir = line.get(i + 1).minus(line.get(i - 1)).unit().perp();
            P moved = p.plus(dir.times(offset * fade));
            // A refused point keeps its old place, but offset and drift carry on to the next
            // point.
            out.add(lock.test(moved.x(), moved.z()) ? moved : p);
        }
        return out;
    }

    /**
     * Walks a curved road over the given straight path: starting at heading a0 it steers toward
     * each next path point, turning at most maxKink per step of stepLen plus a random bend scaled
     * by curve; a step the walk predicate refuses ends the road. At most stepCap steps.
     */
    static List<P> deflect(List<P> path, double curve, Random r, double maxKink, double stepLen,
                           BiPredicate<Double, Double> walk, double a0, int stepCap) {
        if (path.size() < 2) return path;
        List<P> out = new ArrayList<>();
        P at = path.get(0);
        out.add(at);
        double heading = a0;
        int target = 1;
        // Every pass counts as a step, including passes that only move on to the next target.
        for (int step = 0; step < stepCap && target < path.size(); step++) {
            P goal = path.get(target);
            // A path point counts as reached within 1.5 step lengths, so the walk need not hit it
            // exactly.
            if (at.dist(goal) <= stepLen * 1.5) {
                target++;
                continue;
            }
            double want = Math.atan2(goal.z() - at.z(), goal.x() - at.x());
            // The wanted turn is normalised to (-π, π]: heading 170° and want -170° give a turn of
            // 20°, not -340°.
            double turn = Math.atan2(Math.sin(want - heading), Math.cos(want - heading));
            // The random bend lies within ±curve/2 and is added before the clamp, so maxKink
            // limits both together.
            turn += (r.nextDouble() - 0.5) * curve;
            turn = Math.max(-maxKink, Math.min(maxKink, turn));
            heading += turn;
            P next = new P(at.x() + Math.cos(heading) * stepLen, at.z() + Math.sin(heading) * stepLen);
            // A refused step ends the road; the points so far are kept.
            if (!walk.test(next.x(), next.z())) break;
            out.add(next);
            at = next;
        }
        P end = path.get(path.size() - 1);
        // The true end is appended only when the walk ends within 3 step lengths of it, so a road
        // cut short farther away does not jump to its end.
        if (!out.get(out.size() - 1).equals(end) && out.get(out.size() - 1).dist(end) <= stepLen * 3) out.add(end);
        return out;
    }
}
