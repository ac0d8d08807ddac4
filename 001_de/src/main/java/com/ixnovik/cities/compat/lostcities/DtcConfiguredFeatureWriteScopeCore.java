/*
 * Keeps, per thread, a stack of open configured-feature frames and decides from the innermost one
 * whether a write into a given chunk is allowed. Callers open a frame with one of the enter
 * methods and must close the returned Scope on the same thread, in reverse order of opening. A
 * nested frame must stay on its outer frame's WorldGenRegion. While frames are open,
 * allowsSetBlock and allowsEnsureCanWrite gate chunk writes, and nativePartsAllowed and
 * preservesCanonicalNativeBoundaryState steer the exact native feature. The halo queries look
 * through the whole stack. With no frame open, every write is allowed.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;

/**
 * The per-thread state behind {@link DtcConfiguredFeatureWriteScope}: a stack of open
 * configured-feature frames (features may place nested features), each bound to one
 * WorldGenRegion, one policy identity (the object whose authority it carries, compared by
 * reference) and one way to decide which chunks it may write.
 *
 * <ul>
 *   <li>native frames follow the natural-city decisions: the exact Lost Cities feature writes only
 *       its own center chunk and only where that chunk is materialized; any other feature may only
 *       write chunks outside every city;</li>
 *   <li>terraced frames do the same with the terraced dispositions;</li>
 *   <li>terrain-transition frames let the exact feature write its center chunk only;</li>
 *   <li>exterior-halo frames may write only the chunks their halo owns.</li>
 * </ul>
 */
final class DtcConfiguredFeatureWriteScopeCore {
    /** How a terraced target treats one chunk. */
    enum TerracedDisposition {
        /** No terraced city here. */
        OUTSIDE,
        /** A native Lost Cities tile of a terraced city. */
        NATIVE_TILE,
        /** Terraced city ground written only by the supplemental executor. */
        SUPPLEMENTAL_ONLY
    }

    /** Natural-city action per chunk. */
    @FunctionalInterface
    interface ActionSource {
        NaturalCityChunkDecision.Action actionFor(int chunkX, int chunkZ);
    }

    /** Terraced disposition per chunk. */
    @FunctionalInterface
    interface DispositionSource {
        TerracedDisposition dispositionFor(int chunkX, int chunkZ);
    }

    /** Chunk membership test. */
    @FunctionalInterface
    interface ChunkPredicate {
        boolean test(int chunkX, int chunkZ);
    }

    /**
     * Chooses which rule allowsSetBlock applies.
     */
    private enum Mode { NATIVE, TERRACED, TERRAIN_TRANSITION, EXTERIOR_HALO }

    /**
     * actions is set only for NATIVE and TERRAIN_TRANSITION frames, dispositions only for TERRACED
     * frames and haloChunks only for EXTERIOR_HALO frames. Each mode's checks therefore
     * dereference only their own source.
     */
    private record Frame(Mode mode, WorldGenRegion world, Object policyIdentity, BlockPos origin,
            int centerChunkX, int centerChunkZ, boolean exactNativeFeature, ActionSource actions,
            DispositionSource dispositions, ChunkPredicate haloChunks) {
        boolean isCenter(int chunkX, int chunkZ) {
            return chunkX == centerChunkX && chunkZ == centerChunkZ;
        }
    }

    /**
     * One stack per thread. push and peek use the head, so the head is the innermost open frame
     * and iteration runs from innermost to outermost.
     */
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private DtcConfiguredFeatureWriteScopeCore() {
    }

    static Scope enter(WorldGenRegion region, Object policyIdentity, BlockPos origin, int chunkX, int chunkZ,
            boolean exactNativeFeature, ActionSource actions) {
        return push(new Frame(Mode.NATIVE, region, policyIdentity, origin, chunkX, chunkZ, exactNativeFeature,
                Objects.requireNonNull(actions, "native actions"), null, null));
    }

    static Scope enterTerraced(WorldGenRegion region, Object policyIdentity, BlockPos origin, int chunkX,
            int chunkZ, boolean exactNativeFeature, DispositionSource dispositions) {
        return push(new Frame(Mode.TERRACED, region, policyIdentity, origin, chunkX, chunkZ, exactNativeFeature,
                null, Objects.requireNonNull(dispositions, "terraced dispositions"), null));
    }

    /** Only the exact native feature reaches a terrain transition. */
    static Scope enterTerrainTransition(WorldGenRegion region, Object policyIdentity, BlockPos origin,
            int chunkX, int chunkZ, ActionSource actions) {
        // The frame is marked exact, but its mode is neither NATIVE nor TERRACED, so
        // nativeMaterializationActive stays false and only the center chunk may be written.
        return push(new Frame(Mode.TERRAIN_TRANSITION, region, policyIdentity, origin, chunkX, chunkZ, true,
                Objects.requireNonNull(actions, "native actions"), null, null));
    }

    /** Only the exact native feature reaches an exterior halo. */
    static Scope enterExteriorHalo(WorldGenRegion region, Object policyIdentity, BlockPos origin, int chunkX,
            int chunkZ, ChunkPredicate haloChunks) {
        return push(new Frame(Mode.EXTERIOR_HALO, region, policyIdentity, origin, chunkX, chunkZ, true,
                null, null, Objects.requireNonNull(haloChunks, "halo chunks")));
    }

    /**
     * The three fields every mode shares are checked here. The frame is pushed only after the
     * region check, so a rejected nesting leaves the stack unchanged.
     */
    private static Scope push(Frame frame) {
        Objects.requireNonNull(frame.world(), "WorldGenRegion");
        Objects.requireNonNull(frame.policyIdentity(), "policy identity");
        Objects.requireNonNull(frame.origin(), "feature origin");
        Deque<Frame> frames = FRAMES.get();
        Frame outer = frames.peek();
        // Regions are compared by reference. A nested frame may change its mode or policy identity
        // but not its region; for example, a terraced frame may open inside a native frame on the
        // same region.
        if (outer != null && outer.world() != frame.world()) {
            throw new IllegalStateException("Nested configured-feature scope changed its WorldGenRegion");
        }
        frames.push(frame);
        // The Scope remembers its frame and thread so that close can verify ownership and order.
        return new Scope(frame, Thread.currentThread());
    }

    static boolean active() {
        return !FRAMES.get().isEmpty();
    }

    /** The region of the innermost open frame, or null. */
    static Object activeWorld() {
        Frame top = FRAMES.get().peek();
        return top == null ? null : top.world();
    }

    /** The policy identity of the innermost open frame, or null. */
    static Object activePolicyIdentity() {
        Frame top = FRAMES.get().peek();
        return top == null ? null : top.policyIdentity();
    }

    /** The exact Lost Cities feature runs under native or terraced city authority. */
    static boolean nativeMaterializationActive() {
        Frame top = FRAMES.get().peek();
        return top != null && top.exactNativeFeature()
                && (top.mode() == Mode.NATIVE || top.mode() == Mode.TERRACED);
    }

    /** Native city parts may be generated: the center chunk is a materialized or native tile. */
    static boolean nativePartsAllowed() {
        if (!nativeMaterializationActive()) {
            return false;
        }
        Frame top = FRAMES.get().peek();
        // Terraced frames need a NATIVE_TILE center here. This is stricter than allowsSetBlock,
        // which also lets the exact feature write a SUPPLEMENTAL_ONLY center. Native frames need
        // MATERIALIZE.
        return top.mode() == Mode.TERRACED
                ? top.dispositions().dispositionFor(top.centerChunkX(), top.centerChunkZ())
                        == TerracedDisposition.NATIVE_TILE
                : top.actions().actionFor(top.centerChunkX(), top.centerChunkZ())
                        == NaturalCityChunkDecision.Action.MATERIALIZE;
    }

    /** Some open frame of this thread is an exterior halo. */
    static boolean exteriorHaloFrameActive() {
        // Scans the whole stack, so a halo frame stays visible under any inner frame.
        for (Frame frame : FRAMES.get()) {
            if (frame.mode() == Mode.EXTERIOR_HALO) {
                return true;
            }
        }
        return false;
    }

    /** The innermost exterior-halo frame belongs to this region and owns the chunk. */
    static boolean exteriorHaloActive(WorldGenRegion region, int chunkX, int chunkZ) {
        for (Frame frame : FRAMES.get()) {
            if (frame.mode() == Mode.EXTERIOR_HALO) {
                // Returns at the first halo frame found, which is the innermost one; an outer halo
                // frame is never consulted. A foreign region gives false rather than throwing.
                return frame.world() == region && frame.haloChunks().test(chunkX, chunkZ);
            }
        }
        return false;
    }

    /**
     * Whether Lost Cities must keep the canonical state of the block at (blockX, blockZ) instead
     * of adapting it to its neighbours: true on an edge of the generated chunk whose neighbour chunk
     * is not a native city tile of the same materialization, where the neighbour cannot be trusted.
     */
    static boolean preservesCanonicalNativeBoundaryState(WorldGenRegion region, int primerChunkX,
            int primerChunkZ, int blockX, int blockZ) {
        Frame top = FRAMES.get().peek();
        // The result is false outside a native or terraced exact-feature frame. Inside one, a
        // foreign region, a primer other than the center chunk or a block outside the primer
        // throws.
        if (top == null || !nativeMaterializationActive()) {
            return false;
        }
        if (top.world() != region) {
            throw new IllegalStateException("Native boundary state reached a foreign WorldGenRegion");
        }
        if (!top.isCenter(primerChunkX, primerChunkZ)) {
            throw new IllegalStateException("Native boundary state left the generation-center chunk");
        }
        // floorDiv and floorMod handle negative coordinates: blockX -1 lies in chunk -1 at local x
        // 15, so its east neighbour, chunk 0, is checked.
        if (Math.floorDiv(blockX, 16) != primerChunkX || Math.floorDiv(blockZ, 16) != primerChunkZ) {
            throw new IllegalStateException("Native boundary position lies outside its primer chunk");
        }
        int localX = Math.floorMod(blockX, 16);
        int localZ = Math.floorMod(blockZ, 16);
        // Only the outer ring of the chunk is tested, and interior columns always return false. A
        // corner such as local (0,0) is preserved if either its west or its north neighbour is not
        // a native tile.
        return localX == 0 && !nativeTile(top, primerChunkX - 1, primerChunkZ)
                || localX == 15 && !nativeTile(top, primerChunkX + 1, primerChunkZ)
                || localZ == 0 && !nativeTile(top, primerChunkX, primerChunkZ - 1)
                || localZ == 15 && !nativeTile(top, primerChunkX, primerChunkZ + 1);
    }

    private static boolean nativeTile(Frame frame, int chunkX, int chunkZ) {
        // Applies the same tile rule as nativePartsAllowed to a neighbour chunk. It is reached
        // only under native or terraced frames, where the matching source is set.
        return frame.mode() == Mode.TERRACED
                ? frame.dispositions().dispositionFor(chunkX, chunkZ) == TerracedDisposition.NATIVE_TILE
                : frame.actions().actionFor(chunkX, chunkZ) == NaturalCityChunkDecision.Action.MATERIALIZE;
    }

    static boolean allowsEnsureCanWrite(WorldGenRegion region, BlockPos pos, int chunkX, int chunkZ) {
        Objects.requireNonNull(pos, "write position");
        // pos only has to be non-null; the decision rests on the chunk alone.
        return allowsSetBlock(region, chunkX, chunkZ);
    }

    /** Whether the innermost frame may write into the chunk. */
    static boolean allowsSetBlock(WorldGenRegion region, int chunkX, int chunkZ) {
        Frame top = FRAMES.get().peek();
        // No open frame means no restriction. With a frame open, a write on another region throws
        // instead of simply being denied.
        if (top == null) {
            return true;
        }
        if (top.world() != region) {
            throw new IllegalStateException("Configured-feature write reached a foreign WorldGenRegion");
        }
        return switch (top.mode()) {
            // The exact native feature may write only its center chunk, and only if that chunk
            // materializes. Any other feature may write only OUTSIDE chunks, so a decorating
            // feature is denied on a MATERIALIZE center.
            case NATIVE -> top.exactNativeFeature()
                    ? top.isCenter(chunkX, chunkZ)
                            && top.actions().actionFor(chunkX, chunkZ) == NaturalCityChunkDecision.Action.MATERIALIZE
                    : top.actions().actionFor(chunkX, chunkZ) == NaturalCityChunkDecision.Action.OUTSIDE;
            // The exact terraced feature may write only its center, whether that is a NATIVE_TILE
            // or SUPPLEMENTAL_ONLY. Any other feature may write only OUTSIDE chunks.
            case TERRACED -> top.exactNativeFeature()
                    ? top.isCenter(chunkX, chunkZ)
                            && top.dispositions().dispositionFor(chunkX, chunkZ) != TerracedDisposition.OUTSIDE
                    : top.dispositions().dispositionFor(chunkX, chunkZ) == TerracedDisposition.OUTSIDE;
            case TERRAIN_TRANSITION -> top.isCenter(chunkX, chunkZ);
            // Halo frames ignore the center chunk and leave the decision entirely to the
            // predicate.
            case EXTERIOR_HALO -> top.haloChunks().test(chunkX, chunkZ);
        };
    }

    /** One open frame; closing pops it and must happen on the opening thread, innermost first. */
    static final class Scope implements AutoCloseable {
        private final Frame frame;
        private final Thread owner;
        private boolean closed;

        private Scope(Frame frame, Thread owner) {
            this.frame = frame;
            this.owner = owner;
        }

        @Override
        public void close() {
            // This is checked before the thread, so a second close from any thread reports the
            // double close.
            if (closed) {
                throw new IllegalStateException("Configured-feature scope already closed");
            }
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Configured-feature scope closed on another thread");
            }
            Deque<Frame> frames = FRAMES.get();
            // Frames are compared by reference, so an equal record from another enter call does
            // not pass for this one.
            if (frames.peek() != frame) {
                throw new IllegalStateException("Configured-feature scopes closed out of order");
            }
            frames.pop();
            closed = true;
            // Removing the emptied deque drops the thread-local entry, and the next FRAMES.get()
            // creates a fresh one.
            if (frames.isEmpty()) {
                FRAMES.remove();
            }
        }
    }
}
