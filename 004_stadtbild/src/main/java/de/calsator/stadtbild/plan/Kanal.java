package de.calsator.stadtbild.plan;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5TownPlan;

import de.calsator.stadtbild.Welt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Kanal — Untergrund und Baumaske.
 *
 * <ul>
 *   <li>{@link #maske Baumaske}: alles innerhalb des Umrisses, das mindestens {@value #RAND}
 *       vom Rand entfernt liegt.</li>
 *   <li>{@link #anschliessen}: hängt abgetrennte Netz-Inseln an das Hauptnetz.</li>
 *   <li>{@link #knoten}: führt Stränge bis zu den Kreisel-Knoten.</li>
 * </ul>
 */
public final class Kanal {

    /**
     * Schalter ({@code -Db7.stadtbild.kanal=false}) — zusätzlich hinter
     * {@link de.calsator.stadtbild.Welt#AN Welt.AN}.
     */
    private static final boolean SCHALTER = !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.kanal"));

    public static boolean an() {
        return SCHALTER && Welt.AN;
    }

    /** Der Plan des Segments, das gerade bearbeitet wird — je Thread. */
    public static final ThreadLocal<V5TownPlan> PLAN = new ThreadLocal<>();

    private Kanal() {}

    /** Zahl der gebauten Masken. */
    public static final LongAdder MASKEN = new LongAdder();

    /** Mindestabstand einer Bauzelle zum Rand des Umrisses. */
    static final double RAND = 8.0;

    public static final LongAdder KNOTEN = new LongAdder();

    /**
     * Hooking strands to roundabout nodes is active only from world revision 2 on.
     */
    public static boolean knotenAn() { return an() && Welt.WELT_REVISION >= 2; }

    public static final LongAdder ANSCHLUESSE = new LongAdder();

    /** Größter Abstand, über den eine Insel an das Hauptnetz angeschlossen wird. */
    static final double ANSCHLUSS_MAX = 110.0;

    /**
     * Bindet die Netz-Inseln an das Hauptnetz (die Komponente der Wurzel) an. Je Insel wird das
     * nächstliegende Punktpaar zwischen Insel und Hauptnetz gesucht (jeder zweite Wegpunkt); liegt es
     * näher als {@link #ANSCHLUSS_MAX}, kommt eine gerade {@code BRANCH}-Kante zwischen den
     * nächstgelegenen Knoten dazu. Bestehende Knoten und Kanten bleiben unverändert.
     */
    public static V5Sewer.Network anschliessen(V5Sewer.Network net) {
        // With fewer than two edges there is nothing to join, and without a root there is no main
        // network.
        if (net == null || net.edges().size() < 2 || net.root() < 0) return net;

        int anzahl = net.nodes().size();
        // Union-find over node indices; vereinige skips endpoints outside the node list.
        int[] parent = new int[anzahl];
        for (int i = 0; i < anzahl; i++) parent[i] = i;
        for (V5Sewer.Edge e : net.edges()) vereinige(parent, e.from(), e.to());

        int haupt = finde(parent, net.root());
        List<V5Sewer.Edge> flussnetz = new ArrayList<>();
        List<V5Sewer.Edge> inseln = new ArrayList<>();
        for (V5Sewer.Edge e : net.edges())
            (finde(parent, e.from()) == haupt ? flussnetz : inseln).add(e);
        // Also returns unchanged when the root touches no edge.
        if (inseln.isEmpty() || flussnetz.isEmpty()) return net;

        // Kanten der Inseln nach ihrer Wurzel gruppieren.
        Map<Integer, List<V5Sewer.Edge>> je_insel = new TreeMap<>();
        for (V5Sewer.Edge e : inseln) je_insel.computeIfAbsent(finde(parent, e.from()), k -> new ArrayList<>()).add(e);

        List<V5Sewer.Edge> edges = new ArrayList<>(net.edges());
        int angehaengt = 0;
        for (List<V5Sewer.Edge> insel : je_insel.values()) {
            // Starting at ANSCHLUSS_MAX lets only strictly closer pairs count; otherwise von stays
            // null.
            double beste = ANSCHLUSS_MAX;
            V5Geometry.P von = null, bis = null;
            for (V5Sewer.Edge e : insel) {
                List<V5Geometry.P> p = e.path();
                // Every second path point: for a path of 4 points, indices 0 and 2 are checked and
                // the last point is not.
                for (int i = 0; i < p.size(); i += 2) {
                    V5Geometry.P punkt = p.get(i);
                    for (V5Sewer.Edge f : flussnetz) {
                        List<V5Geometry.P> q = f.path();
                        for (int j = 0; j < q.size(); j += 2) {
                            double d = punkt.dist(q.get(j));
                            if (d < beste) { beste = d; von = punkt; bis = q.get(j); }
                        }
                    }
                }
            }
            if (von == null) continue; // zu weit ab — die Insel bleibt, was sie war
            // The new edge's ends are the closest island node and the closest main-network node.
            int a = naechster(net.nodes(), von, parent, finde(parent, insel.get(0).from()));
            int b = naechster(net.nodes(), bis, parent, haupt);
            edges.add(new V5Sewer.Edge(a, b, V5Sewer.Size.BRANCH, List.of(von, bis)));
            angehaengt++;
        }
        // When no island was attached, the same object comes back.
        if (angehaengt == 0) return net;
        ANSCHLUESSE.add(angehaengt);

        // All other parts of the network are passed through; only the edge list is replaced.
        return new V5Sewer.Network(net.nodes(), List.copyOf(edges), net.root(), net.flowTo(),
                net.manholes(), net.rooms(), net.secrets(), net.collapses(), net.corridors(),
                net.houseLinks(), net.plantInlet());
    }

    private static int finde(int[] parent, int x) {
        // Path halving: each step points x at its grandparent, keeping later lookups short.
        while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x]; }
        return x;
    }

    private static void vereinige(int[] parent, int a, int b) {
        if (a < 0 || b < 0 || a >= parent.length || b >= parent.length) return;
        int ra = finde(parent, a), rb = finde(parent, b);
        // The smaller index always becomes the root, so a component's root is its smallest node
        // index.
        if (ra != rb) parent[Math.max(ra, rb)] = Math.min(ra, rb);
    }

    private static int naechster(List<V5Geometry.P> punkte, V5Geometry.P p, int[] parent, int wurzel) {
        // An empty list gives index 0.
        int beste = 0; double bd = Double.MAX_VALUE;
        for (int i = 0; i < punkte.size(); i++) {
            if (finde(parent, i) != wurzel) continue;
            double d = punkte.get(i).dist(p);
            if (d < bd) { bd = d; beste = i; }
        }
        return beste;
    }

    /**
     * Führt Stränge bis an die Kreisel-Knoten heran. Liegt ein Knoten genau auf einem Kreisel und
     * endet der Wegverlauf einer anliegenden Kante weiter als zwei Blöcke von ihm entfernt, wird der
     * Knoten vorne bzw. hinten an den Weg angehängt.
     */
    public static V5Sewer.Network knoten(V5Sewer.Network net, List<V5TownPlan.Roundabout> kreisel) {
        if (net == null || net.edges().isEmpty() || kreisel == null || kreisel.isEmpty()) return net;

        List<V5Geometry.P> knoten = net.nodes();
        // Knoten, die auf einem Kreisel liegen.
        Set<Integer> rund = new HashSet<>();
        for (int i = 0; i < knoten.size(); i++) {
            V5Geometry.P p = knoten.get(i);
            for (V5TownPlan.Roundabout k : kreisel)
                if (Math.abs(k.x() - p.x()) < 1e-6 && Math.abs(k.z() - p.z()) < 1e-6) { rund.add(i); break; }
        }
        if (rund.isEmpty()) return net;

        List<V5Sewer.Edge> edges = new ArrayList<>(net.edges().size());
        int geaendert = 0;
        for (V5Sewer.Edge e : net.edges()) {
            List<V5Geometry.P> path = e.path();
            if (path == null || path.isEmpty()) { edges.add(e); continue; }
            List<V5Geometry.P> neu = null;
            if (rund.contains(e.from())) {
                V5Geometry.P k = knoten.get(e.from());
                // Within 2.0 the path already reaches the node and stays as it is.
                if (path.get(0).dist(k) > 2.0) { neu = new ArrayList<>(path.size() + 2); neu.add(k); neu.addAll(path); }
            }
            if (rund.contains(e.to())) {
                V5Geometry.P k = knoten.get(e.to());
                // If the node was prepended above, the end is checked on that new list so both
                // changes are kept.
                List<V5Geometry.P> basis = neu != null ? neu : path;
                if (basis.get(basis.size() - 1).dist(k) > 2.0) { if (neu == null) neu = new ArrayList<>(path); neu.add(k); }
            }
            if (neu == null) { edges.add(e); continue; }
            geaendert++;
            // Endpoints and size stay; only the path grows.
            edges.add(new V5Sewer.Edge(e.from(), e.to(), e.size(), List.copyOf(neu)));
        }
        if (geaendert == 0) return net;
        KNOTEN.add(geaendert);
        return new V5Sewer.Network(net.nodes(), List.copyOf(edges), net.root(), net.flowTo(),
                net.manholes(), net.rooms(), net.secrets(), net.collapses(), net.corridors(),
                net.houseLinks(), net.plantInlet());
    }

    /**
     * Liefert die <em>Baumaske</em> (innerhalb des Umrisses und mindestens {@value #RAND} von
     * allem außerhalb entfernt) oder {@code null}, wenn der Umriss fehlt oder weniger als ein
     * Zehntel der Fläche einschließt.
     */
    public static boolean[] maske(V5TownPlan plan) {
        int w = plan.width(), h = plan.height();
        List<V5Geometry.P> outline = plan.outline();
        // An outline needs at least three points to enclose an area.
        if (w <= 0 || h <= 0 || outline == null || outline.size() < 3) return null;

        boolean[] inner = new boolean[w * h];
        int n = outline.size();
        double[] kreuz = new double[n];
        for (int z = 0; z < h; z++) {
            double mz = z + 0.5;
            int anzahl = 0;
            // Schnittpunkte der Zeilenmitte mit den Kanten des Umrisses.
            for (int i = 0; i < n; i++) {
                V5Geometry.P a = outline.get(i), b = outline.get((i + 1) % n);
                // The half-open test counts a vertex lying on the row once and skips horizontal
                // edges, so the division never hits zero.
                if ((a.z() <= mz) != (b.z() <= mz))
                    kreuz[anzahl++] = a.x() + (mz - a.z()) / (b.z() - a.z()) * (b.x() - a.x());
            }
            Arrays.sort(kreuz, 0, anzahl);
            // Crossings are paired in even-odd order; an odd last crossing is ignored.
            for (int i = 0; i + 1 < anzahl; i += 2) {
                // A cell counts when its centre x + 0.5 lies between two crossings: 2.3 and 7.6
                // fill cells 2 to 7.
                int von = Math.max(0, (int) Math.ceil(kreuz[i] - 0.5));
                int bis = Math.min(w - 1, (int) Math.floor(kreuz[i + 1] - 0.5));
                for (int x = von; x <= bis; x++) inner[x + z * w] = true;
            }
        }

        // Gesperrt ist alles außerhalb des Umrisses.
        boolean[] gesperrt = new boolean[w * h];
        int land = 0;
        for (int i = 0; i < inner.length; i++) {
            gesperrt[i] = !inner[i];
            if (inner[i]) land++;
        }
        // Integer division: a 100×100 plan needs at least 1000 cells inside the outline.
        if (land < w * h / 10) return null;

        double[] zByK = Abstand.feld(gesperrt, w, h);

        boolean[] masse = new boolean[w * h];
        for (int i = 0; i < masse.length; i++)
            masse[i] = inner[i] && zByK[i] >= RAND;
        MASKEN.increment();
        return masse;
    }
}
