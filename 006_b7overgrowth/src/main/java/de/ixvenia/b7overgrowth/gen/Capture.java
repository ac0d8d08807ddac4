package de.ixvenia.b7overgrowth.gen;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Per-chunk world-gen plan capture, held per thread. */
public final class Capture {
    /**
     * One capture per thread. Recording for another chunk replaces it, so parallel generation
     * threads never share one.
     */
    private static final ThreadLocal<Capture> CURRENT = new ThreadLocal<>();

    public DtcBiomeRole role;
    public int chunkX, chunkZ;

    /** Surface writes recorded for this chunk; each recorded list is added only once. */
    public final List<V4PineCitySurfacePlan.SurfaceWrite> surface = new ArrayList<>();
    /** Road corridor pieces recorded for this chunk; each recorded list is added only once. */
    public final List<DtcV4RoadCorridorContract.Piece> corridor = new ArrayList<>();
    /** Buildings as an identity set of loaded templates. */
    public final Map<DtcV4CatalogTemplateWriter.LoadedBuilding, Boolean> buildings = new IdentityHashMap<>();
    public final Set<Long> litterFree = new HashSet<>();
    public boolean infill;

    /** Lists already merged, by identity, so repeated records of the same list are skipped. */
    private final Map<Object, Boolean> seenLists = new IdentityHashMap<>();

    private Capture() {
    }

    static Capture forChunk(int x, int z) {
        Capture c = CURRENT.get();
        // A different chunk discards the old capture even if it was never taken.
        if (c == null || c.chunkX != x || c.chunkZ != z) {
            c = new Capture();
            c.chunkX = x;
            c.chunkZ = z;
            CURRENT.set(c);
        }
        return c;
    }

    public static void record(
            DtcV4CatalogTemplatePlan.ChunkKey chunk,
            DtcBiomeRole role,
            List<V4PineCitySurfacePlan.SurfaceWrite> surface,
            List<DtcV4RoadCorridorContract.Piece> corridor,
            Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
            Set<Long> litterFree,
            boolean infill
    ) {
        // Any failure is swallowed so recording never disturbs generation; fields set before the
        // failure stay.
        try {
            Capture c = forChunk(chunk.x(), chunk.z());
            // A null role keeps the role recorded earlier.
            if (role != null) c.role = role;
            // put returns null only the first time this exact list instance is seen, so an equal
            // but distinct list is merged again.
            if (surface != null && c.seenLists.put(surface, Boolean.TRUE) == null) c.surface.addAll(surface);
            if (corridor != null && c.seenLists.put(corridor, Boolean.TRUE) == null) c.corridor.addAll(corridor);
            if (buildings != null) for(var b : buildings) c.buildings.put(b, Boolean.TRUE);
            if (litterFree != null) c.litterFree.addAll(litterFree);
            // Once any record sets infill, it stays true for this chunk.
            c.infill |= infill;
        } catch (Throwable ignored) {
        }
    }

    /** Takes the capture for a chunk (ThreadLocal cleared); null if none for this chunk. */
    public static Capture take(int x, int z) {
        Capture c = CURRENT.get();
        // Always cleared, even on a chunk mismatch, so a stale capture is never handed out later.
        CURRENT.remove();
        return c != null && c.chunkX == x && c.chunkZ == z ? c : null;
    }

    public static void clear() {
        CURRENT.remove();
    }
}
