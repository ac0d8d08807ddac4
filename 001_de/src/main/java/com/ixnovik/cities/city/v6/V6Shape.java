/*
 * Makes the ground plan of a town from its seed. of picks one of four forms, lays out round tiles
 * and marks the zentrum tile as main. It traces the outline by casting 128 rays from the main
 * centre to the farthest tile edge with a noise wobble, and then spreads gates along that outline.
 * ground rasterises the outline into a cell mask with a 2-block border removed, using the scanline
 * fill in polygon. Shape holds immutable copies of its lists, so a shape never changes after it is
 * built.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Geometry.P;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The ground plan of a V6 town: a form made of round tiles (the old town and its quarters), the
 * outline around them and the gates where the country roads come in.
 */
public final class V6Shape {
    private V6Shape() {
    }

    /** A gate: where a road enters the outline, and the unit direction into the town. */
    public record Gate(P point, P inward) {
    }

    /** A round tile of the form: centre, radius and its role (zentrum, wohnen, villen, gewerbe, land). */
    public record Tile(P centre, double radius, String role) {
    }

    /** A town form. */
    public static final class Shape {
        private final String form;
        private final List<P> outline;
        private final List<Tile> tiles;
        private final List<Gate> entrances;
        private final int main;

        Shape(String form, List<P> outline, List<Tile> tiles, List<Gate> entrances, int main) {
            // List.copyOf detaches the shape from the caller's lists and throws on null elements.
            this.form = Objects.requireNonNull(form, "form");
            this.outline = List.copyOf(outline);
            this.tiles = List.copyOf(tiles);
            this.entrances = List.copyOf(entrances);
            this.main = main;
        }

        /** Name of the form (RUND, DOPPEL, REIHE, KLEE). */
        public String form() {
            return form;
        }

        /** The closed outline (first point not repeated). */
        public List<P> outline() {
            return outline;
        }

        public List<Tile> tiles() {
            return tiles;
        }

        public List<Gate> entrances() {
            return entrances;
        }

        /** Index of the main tile (the old town). */
        public int main() {
            return main;
        }

        /**
         * The tile (x, z) belongs to: the one whose edge is nearest relative to its radius; -1 when
         * the point lies further than 1.4 radii from every tile.
         */
        public int tileAt(double x, double z) {
            int best = -1;
            // Starting at 1.4 makes that value the cutoff. The winner has the smallest distance to
            // its centre divided by its radius: with radius 50, a point 60 away gives 1.2.
            double bestRel = 1.4;
            for (int i = 0; i < tiles.size(); i++) {
                Tile t = tiles.get(i);
                double rel = Math.hypot(x - t.centre().x(), z - t.centre().z()) / t.radius();
                if (rel < bestRel) {
                    bestRel = rel;
                    best = i;
                }
            }
            return best;
        }
    }

    /** Builds the form of a town of W by H blocks for the seed and character. */
    public static Shape of(long seed, V6Character character, int W, int H) {
        Random rng = new Random(seed ^ 0x5AAB3L);
        String[] forms = {"RUND", "DOPPEL", "REIHE", "KLEE"};
        String form = forms[rng.nextInt(forms.length)];
        double cx = W / 2.0;
        double cz = H / 2.0;
        // Half the shorter side, less a 24-block margin: a 200 by 160 plan gives a span of 56.
        double span = Math.min(W, H) / 2.0 - 24;
        List<Tile> tiles = new ArrayList<>();
        switch (form) {
            case "DOPPEL" -> {
                double a = rng.nextDouble() * Math.PI;
                // The two tiles sit opposite each other, 0.42 span from the middle. An angle in
                // 0..π covers every orientation.
                double off = span * 0.42;
                tiles.add(new Tile(new P(cx + Math.cos(a) * off, cz + Math.sin(a) * off), span * 0.56, "zentrum"));
                tiles.add(new Tile(new P(cx - Math.cos(a) * off, cz - Math.sin(a) * off), span * 0.5, "wohnen"));
            }
            case "REIHE" -> {
                boolean alongX = W >= H;
                int n = 3;
                for (int i = 0; i < n; i++) {
                    // Offsets of -0.62, 0 and +0.62 span along the longer axis. The middle tile is
                    // zentrum, with wohnen before it and gewerbe after it.
                    double t = (i - (n - 1) / 2.0) * span * 0.62;
                    P c = alongX ? new P(cx + t, cz) : new P(cx, cz + t);
                    tiles.add(new Tile(c, span * 0.46, i == 1 ? "zentrum" : i == 0 ? "wohnen" : "gewerbe"));
                }
            }
            case "KLEE" -> {
                tiles.add(new Tile(new P(cx, cz), span * 0.48, "zentrum"));
                double a0 = rng.nextDouble() * Math.PI * 2;
                String[] roles = {"wohnen", "villen", "gewerbe", "land"};
                for (int i = 0; i < 4; i++) {
                    double a = a0 + i * Math.PI / 2;
                    tiles.add(new Tile(new P(cx + Math.cos(a) * span * 0.6, cz + Math.sin(a) * span * 0.6),
                            span * 0.4, roles[i]));
                }
            }
            default -> {
                tiles.add(new Tile(new P(cx, cz), span * 0.6, "zentrum"));
                double a0 = rng.nextDouble() * Math.PI * 2;
                String[] roles = {"wohnen", "gewerbe", "villen"};
                for (int i = 0; i < 3; i++) {
                    double a = a0 + i * Math.PI * 2 / 3;
                    tiles.add(new Tile(new P(cx + Math.cos(a) * span * 0.55, cz + Math.sin(a) * span * 0.55),
                            span * 0.42, roles[i]));
                }
            }
        }
        // The last tile's role becomes land. In KLEE the last tile is already land, so nothing
        // changes there.
        if (character == V6Character.DESERT || character == V6Character.WASTE) {
            // Harsh land keeps a field tile less and a land tile more at the fringe.
            Tile last = tiles.remove(tiles.size() - 1);
            tiles.add(new Tile(last.centre(), last.radius(), "land"));
        }
        int main = 0;
        // Every form has exactly one zentrum tile, so main ends up as its index.
        for (int i = 0; i < tiles.size(); i++) if (tiles.get(i).role().equals("zentrum")) main = i;
        V6Noise noise = new V6Noise(seed).fork(77);
        P centre = tiles.get(main).centre();
        List<P> outline = new ArrayList<>();
        int samples = 128;
        for (int k = 0; k < samples; k++) {
            double a = k * Math.PI * 2 / samples;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            double reach = 0;
            // The ray starts at the main centre, which lies inside the main tile, so reach is
            // always at least that tile's far edge. Tiles the ray misses add 0.
            for (Tile t : tiles) reach = Math.max(reach, rayCircle(centre, dx, dz, t));
            // The noise is sampled on a circle of radius 100, so the wobble joins up at a full
            // turn. It scales the reach by at most 8 percent either way.
            reach *= 1.0 + 0.08 * noise.fbm(Math.cos(a) * 100, Math.sin(a) * 100, 60, 3);
            double x = Math.max(2, Math.min(W - 3, centre.x() + dx * reach));
            double z = Math.max(2, Math.min(H - 3, centre.z() + dz * reach));
            outline.add(new P(x, z));
        }
        // exits reads the outline and main tile from a Shape, so a gate-less provisional shape
        // comes first. The final shape gets 3 or 4 gates.
        Shape provisional = new Shape(form, outline, tiles, List.of(), main);
        return new Shape(form, outline, tiles, exits(provisional, 3 + rng.nextInt(2), seed), main);
    }

    /** Distance from o along (dx, dz) to the far edge of the tile; 0 when the ray misses it. */
    private static double rayCircle(P o, double dx, double dz, Tile t) {
        double fx = o.x() - t.centre().x();
        double fz = o.z() - t.centre().z();
        // Solves |f + s·d|² = r² for a unit direction d, giving s = -b ± √(b² - c). The larger
        // root is the far edge, and it is clamped to 0 when the whole circle lies behind the
        // origin.
        double b = fx * dx + fz * dz;
        double c = fx * fx + fz * fz - t.radius() * t.radius();
        double disc = b * b - c;
        if (disc < 0) return 0;
        return Math.max(0, -b + Math.sqrt(disc));
    }

    /** Distance from p to the segment a-b. */
    public static double segDist(P p, P a, P b) {
        double vx = b.x() - a.x();
        double vz = b.z() - a.z();
        double len2 = vx * vx + vz * vz;
        // t is the projection onto the segment, clamped to 0..1. A zero-length segment measures to
        // a.
        double t = len2 == 0 ? 0 : ((p.x() - a.x()) * vx + (p.z() - a.z()) * vz) / len2;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p.x() - (a.x() + vx * t), p.z() - (a.z() + vz * t));
    }

    /** count gates spread evenly around the outline, pointing at the main tile. */
    public static List<Gate> exits(Shape shape, int count, long seed) {
        Random rng = new Random(seed ^ 0xE217L);
        List<P> ring = shape.outline();
        P centre = shape.tiles().get(shape.main()).centre();
        List<Gate> gates = new ArrayList<>();
        int offset = rng.nextInt(ring.size());
        for (int g = 0; g < count; g++) {
            // Gates sit every size/count points from a random start, plus jitter of up to a third
            // of that spacing. With 128 points and 3 gates the base indices are 0, 42 and 85, and
            // the jitter runs 0..13.
            int jitter = rng.nextInt(Math.max(1, ring.size() / (count * 3))) ;
            P p = ring.get((offset + g * ring.size() / count + jitter) % ring.size());
            double dx = centre.x() - p.x();
            double dz = centre.z() - p.z();
            double len = Math.hypot(dx, dz);
            // A gate exactly on the main centre has no direction, so it falls back to (1, 0).
            P inward = len == 0 ? new P(1, 0) : new P(dx / len, dz / len);
            gates.add(new Gate(p, inward));
        }
        return gates;
    }

    /** Cells (x + z * W) inside the outline polygon and at least 2 blocks from its edge. */
    public static boolean[] ground(Shape shape, int W, int H) {
        List<P> ring = shape.outline();
        boolean[] inside = polygon(ring, W, H);
        int n = ring.size();
        for (int z = 0; z < H; z++) {
            for (int x = 0; x < W; x++) {
                int i = x + z * W;
                if (!inside[i]) continue;
                P c = new P(x + 0.5, z + 0.5);
                for (int k = 0; k < n; k++) {
                    P a = ring.get(k);
                    // Edges whose start vertex lies more than 12 blocks away are skipped without
                    // the segment test.
                    if (Math.hypot(a.x() - c.x(), a.z() - c.z()) > 12) continue;
                    if (segDist(c, a, ring.get((k + 1) % n)) < 2) {
                        inside[i] = false;
                        break;
                    }
                }
            }
        }
        return inside;
    }

    /** A plain disc of the given radius around the middle of a capital's W by H plan. */
    public static boolean[] capitalGround(int W, int H, double radius) {
        boolean[] out = new boolean[W * H];
        for (int z = 0; z < H; z++)
            for (int x = 0; x < W; x++)
                out[x + z * W] = Math.hypot(x + 0.5 - W / 2.0, z + 0.5 - H / 2.0) <= radius;
        return out;
    }

    /** Even-odd point-in-polygon test of every cell centre. */
    static boolean[] polygon(List<P> ring, int W, int H) {
        boolean[] out = new boolean[W * H];
        int n = ring.size();
        for (int z = 0; z < H; z++) {
            double pz = z + 0.5;
            List<Double> xs = new ArrayList<>();
            for (int k = 0; k < n; k++) {
                P a = ring.get(k);
                P b = ring.get((k + 1) % n);
                // The half-open test counts a vertex shared by two edges only once. It also skips
                // horizontal edges, so the division never meets b.z == a.z.
                if ((a.z() <= pz) != (b.z() <= pz)) xs.add(a.x() + (pz - a.z()) / (b.z() - a.z()) * (b.x() - a.x()));
            }
            xs.sort(null);
            for (int k = 0; k + 1 < xs.size(); k += 2) {
                // After sorting, crossings pair up into inside spans, and each cell whose centre x
                // + 0.5 lies within a span is filled. A span of 3.2..7.9 gives x0 = ceil(2.7) = 3
                // and x1 = floor(7.4) = 7.
                int x0 = Math.max(0, (int) Math.ceil(xs.get(k) - 0.5));
                int x1 = Math.min(W - 1, (int) Math.floor(xs.get(k + 1) - 0.5));
                for (int x = x0; x <= x1; x++) out[x + z * W] = true;
            }
        }
        return out;
    }

    /** The outline resampled every step blocks, closed. */
    static List<P> closed(Shape shape, double step) {
        List<P> ring = new ArrayList<>(shape.outline());
        // Repeating the first point makes resample cover the closing edge as well.
        ring.add(ring.get(0));
        return V5Geometry.resample(ring, step);
    }
}
