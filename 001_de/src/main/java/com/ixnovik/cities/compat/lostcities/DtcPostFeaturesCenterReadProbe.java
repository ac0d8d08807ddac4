/*
 * Captures a one-time inspection of a generated center chunk once its generation future completes,
 * without blocking. When the future completes, the code first checks that the finished chunk is
 * the exact object that was submitted, that the halo index (planner revision 14 or later) claims
 * the expected chunk as exterior halo, and that the reader reports matching coordinates and
 * finished generation. It then reads two surfaces and a downward fluid run for each of the 256
 * columns and passes them to FlatCapitalPerimeterReadProbe.inspect. The generic CenterReader keeps
 * the capture logic independent of the chunk type, and MINECRAFT_CENTER_READER binds it to
 * ChunkAccess. Any failed check yields an empty Optional rather than an exception.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.city.surface.FlatCapitalPerimeterReadProbe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Reads heightmaps, fluids and structure references of a center chunk once its FEATURES
 * generation future completes.
 */
public final class DtcPostFeaturesCenterReadProbe {
    /**
     * Caps top minus bottom for each column, so the downward fluid scan reads at most 512 cells
     * per column; a taller span empties the whole capture.
     */
    private static final int MAX_VERTICAL_FLUID_READS = 512;

    /**
     * Selects which surface firstFreeY reads; the ChunkAccess reader maps these to the
     * OCEAN_FLOOR_WG and WORLD_SURFACE_WG heightmaps.
     */
    enum Surface { OCEAN_FLOOR, WORLD_SURFACE }

    private DtcPostFeaturesCenterReadProbe() {
    }

    /**
     * Non-blocking completion hook. A capture is produced only when the expected center chunk is
     * claimed as exterior halo.
     */
    public static CompletableFuture<Optional<Capture>> observeGenerationFeaturesFuture(
            CompletableFuture<ChunkAccess> ownerCompletion,
            ChunkAccess submittedCenter,
            ChunkPos expectedCenter,
            FlatCapitalHaloOwnership.Index ownership) {
        // This is checked here because its fields are read before observeFuture runs its own null
        // checks.
        Objects.requireNonNull(expectedCenter, "expected center position");
        return observeFuture(ownerCompletion, submittedCenter, expectedCenter.f_45578_, expectedCenter.f_45579_, ownership,
                MINECRAFT_CENTER_READER);
    }

    /** Adapter with center-only chunk reads. */
    interface CenterReader<C> {
        int chunkX(C chunk);
        int chunkZ(C chunk);
        boolean generationFeaturesComplete(C chunk);
        int minimumY(C chunk);
        int maximumYExclusive(C chunk);
        boolean hasAnyStructureReferences(C chunk);
        /**
         * Column coordinates are local, 0 to 15. An empty result makes captureCompletion discard
         * the whole chunk.
         */
        OptionalInt firstFreeY(C chunk, Surface surface, int columnX, int columnZ);
        /**
         * captureCompletion only passes y values in [bottom, top), which lie inside [minimumY,
         * maximumYExclusive).
         */
        FlatCapitalPerimeterReadProbe.Fluid fluidAt(C chunk, int columnX, int y, int columnZ);
    }

    /**
     * elapsedNanos covers only the reads and the inspection, not the wait for the future; the
     * thread fields record the thread that ran the thenApply stage.
     */
    public record Capture(
            FlatCapitalPerimeterReadProbe.Inspection inspection,
            long elapsedNanos,
            long completionThreadId,
            String completionThreadName) {
        public Capture {
            Objects.requireNonNull(inspection, "center-chunk inspection");
            Objects.requireNonNull(completionThreadName, "completion thread name");
            // captureCompletion clamps its duration with Math.max, so that path never trips this
            // check.
            if (elapsedNanos < 0L) {
                throw new IllegalArgumentException("Negative capture duration");
            }
            if (completionThreadId <= 0L) {
                throw new IllegalArgumentException("Invalid thread ID");
            }
        }
    }

    static <C> CompletableFuture<Optional<Capture>> observeFuture(
            CompletableFuture<C> ownerCompletion,
            C submittedCenter,
            int expectedCenterX,
            int expectedCenterZ,
            FlatCapitalHaloOwnership.Index ownership,
            CenterReader<C> reader) {
        Objects.requireNonNull(ownerCompletion, "generation FEATURES future");
        Objects.requireNonNull(submittedCenter, "submitted center chunk");
        Objects.requireNonNull(ownership, "future halo index");
        Objects.requireNonNull(reader, "center-only reader");

        // thenApply runs the capture on the completing thread, or on the caller's thread if the
        // future is already done. An exceptionally completed future skips the capture and passes
        // the exception on.
        return ownerCompletion.thenApply(completedCenter -> captureCompletion(
                submittedCenter, completedCenter, expectedCenterX, expectedCenterZ, ownership, reader));
    }

    static <C> Optional<Capture> captureCompletion(
            C submittedCenter,
            C completedCenter,
            int expectedCenterX,
            int expectedCenterZ,
            FlatCapitalHaloOwnership.Index ownership,
            CenterReader<C> reader) {
        Objects.requireNonNull(submittedCenter, "submitted center chunk");
        Objects.requireNonNull(ownership, "future halo index");
        Objects.requireNonNull(reader, "center-only reader");

        // Identity comparison: an equal but different chunk object is rejected, and a null
        // completion gives an empty result instead of failing. The checks short-circuit in order,
        // so ownership lookups and reader calls are skipped once an earlier check fails.
        if (completedCenter != submittedCenter
                || ownership.selection().identity().plannerRevision() < 14
                || ownership.ownerAtChunk(expectedCenterX, expectedCenterZ)
                        .filter(claim -> claim.kind() == FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO)
                        .isEmpty()
                || reader.chunkX(completedCenter) != expectedCenterX
                || reader.chunkZ(completedCenter) != expectedCenterZ
                || !reader.generationFeaturesComplete(completedCenter)) {
            return Optional.empty();
        }

        // Timing starts after the gating checks, so rejected chunks are never measured.
        long startedNanos = System.nanoTime();
        int minimumY = reader.minimumY(completedCenter);
        int maximumYExclusive = reader.maximumYExclusive(completedCenter);
        // An empty or inverted height range cannot hold any columns, so the capture is abandoned.
        if (minimumY >= maximumYExclusive) {
            return Optional.empty();
        }

        boolean hasStructureReferences = reader.hasAnyStructureReferences(completedCenter);
        // Columns are added with X in the outer loop and Z in the inner loop, so column (x, z)
        // sits at index x * 16 + z.
        List<FlatCapitalPerimeterReadProbe.Column> columns = new ArrayList<>(256);
        for (int columnX = 0; columnX < 16; columnX++) {
            for (int columnZ = 0; columnZ < 16; columnZ++) {
                OptionalInt oceanFloor = reader.firstFreeY(completedCenter, Surface.OCEAN_FLOOR, columnX, columnZ);
                if (oceanFloor.isEmpty()) {
                    return Optional.empty();
                }
                OptionalInt worldSurface = reader.firstFreeY(completedCenter, Surface.WORLD_SURFACE, columnX, columnZ);
                if (worldSurface.isEmpty()) {
                    return Optional.empty();
                }

                int bottom = oceanFloor.getAsInt();
                int top = worldSurface.getAsInt();
                // Example: minimumY -64, maximumYExclusive 320, bottom 60, top 64 passes; a top of
                // 400 or a bottom above top rejects the chunk.
                if (bottom < minimumY || top > maximumYExclusive || bottom > top
                        || top - bottom > MAX_VERTICAL_FLUID_READS) {
                    return Optional.empty();
                }

                FlatCapitalPerimeterReadProbe.Fluid missingSurfaceFluid =
                        FlatCapitalPerimeterReadProbe.Fluid.DRY;
                int missingSurfaceDepth = 0;
                // Counts the unbroken run of one fluid that starts at top - 1 and goes down.
                // Example: top 64, bottom 60, water at 63 and 62, dry at 61 gives WATER with depth
                // 2. Water at 63 over lava at 62 gives WATER with depth 1. Dry at 63 gives DRY
                // with depth 0.
                for (int y = top - 1; y >= bottom; y--) {
                    FlatCapitalPerimeterReadProbe.Fluid fluid =
                            reader.fluidAt(completedCenter, columnX, y, columnZ);
                    if (fluid == FlatCapitalPerimeterReadProbe.Fluid.DRY) {
                        break;
                    }
                    // The first cell read sets the fluid the run must match.
                    if (missingSurfaceDepth == 0) {
                        missingSurfaceFluid = fluid;
                    }
                    if (fluid != missingSurfaceFluid) {
                        break;
                    }
                    missingSurfaceDepth++;
                }

                // When top equals bottom the scan never runs, so one cell just below the shared
                // surface is read. The check top > minimumY keeps top - 1 inside the chunk.
                if (top == bottom && top > minimumY) {
                    FlatCapitalPerimeterReadProbe.Fluid surfaceFluid =
                            reader.fluidAt(completedCenter, columnX, top - 1, columnZ);
                    if (surfaceFluid != FlatCapitalPerimeterReadProbe.Fluid.DRY) {
                        missingSurfaceFluid = surfaceFluid;
                        missingSurfaceDepth = 1;
                    }
                }

                // Both clearance values are left UNKNOWN because this probe never reads them.
                columns.add(new FlatCapitalPerimeterReadProbe.Column(
                        bottom, top, missingSurfaceFluid, missingSurfaceDepth,
                        FlatCapitalPerimeterReadProbe.Clearance.UNKNOWN,
                        FlatCapitalPerimeterReadProbe.Clearance.UNKNOWN));
            }
        }

        FlatCapitalPerimeterReadProbe.Inspection inspection =
                FlatCapitalPerimeterReadProbe.inspect(
                        expectedCenterX, expectedCenterZ, hasStructureReferences, columns);
        // Clamping keeps the Capture constructor's non-negative check from failing.
        long elapsed = Math.max(0L, System.nanoTime() - startedNanos);
        return Optional.of(new Capture(inspection, elapsed, Thread.currentThread().getId(),
                Thread.currentThread().getName()));
    }

    /**
     * Implements each reader operation with direct calls on the ChunkAccess passed in; it holds no
     * state, so one shared instance serves every capture.
     */
    private static final CenterReader<ChunkAccess> MINECRAFT_CENTER_READER = new CenterReader<>() {
        @Override public int chunkX(ChunkAccess chunk) { return chunk.m_7697_().f_45578_; }
        @Override public int chunkZ(ChunkAccess chunk) { return chunk.m_7697_().f_45579_; }
        @Override public boolean generationFeaturesComplete(ChunkAccess chunk) {
            return chunk.m_6415_() == ChunkStatus.f_62322_;
        }
        @Override public int minimumY(ChunkAccess chunk) { return chunk.m_141937_(); }
        @Override public int maximumYExclusive(ChunkAccess chunk) {
            // addExact throws ArithmeticException on int overflow instead of wrapping. Inside
            // thenApply, that throw completes the returned future exceptionally.
            return Math.addExact(chunk.m_141937_(), chunk.m_141928_());
        }
        @Override public boolean hasAnyStructureReferences(ChunkAccess chunk) {
            return chunk.m_187678_();
        }
        @Override public OptionalInt firstFreeY(ChunkAccess chunk, Surface surface,
                int columnX, int columnZ) {
            Heightmap.Types type = surface == Surface.OCEAN_FLOOR
                    ? Heightmap.Types.OCEAN_FLOOR_WG
                    : Heightmap.Types.WORLD_SURFACE_WG;
            // Searches the chunk's heightmap entries in order; if no entry matches the requested
            // type, the result is empty.
            for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) {
                if (entry.getKey() == type) {
                    return OptionalInt.of(entry.getValue().m_64242_(columnX, columnZ));
                }
            }
            return OptionalInt.empty();
        }
        @Override public FlatCapitalPerimeterReadProbe.Fluid fluidAt(ChunkAccess chunk,
                int columnX, int y, int columnZ) {
            // Turns the local column into absolute coordinates by adding values taken from the
            // chunk's position before building the BlockPos.
            int worldX = chunk.m_7697_().m_45604_() + columnX;
            int worldZ = chunk.m_7697_().m_45605_() + columnZ;
            FluidState state = chunk.m_6425_(new BlockPos(worldX, y, worldZ));
            // An empty state is treated as DRY first. The two fluid checks then give WATER or
            // LAVA, and any other non-empty fluid gives OTHER.
            if (state.m_76178_()) {
                return FlatCapitalPerimeterReadProbe.Fluid.DRY;
            }
            if (state.m_76152_().m_6212_(Fluids.f_76193_)) {
                return FlatCapitalPerimeterReadProbe.Fluid.WATER;
            }
            if (state.m_76152_().m_6212_(Fluids.f_76195_)) {
                return FlatCapitalPerimeterReadProbe.Fluid.LAVA;
            }
            return FlatCapitalPerimeterReadProbe.Fluid.OTHER;
        }
    };
}
