/*
 * Binds a write port to one supplied chunk and to the thread that built it. Every read, write and
 * protection query is checked against that chunk's coordinates and vertical range. Writes that
 * would involve a block entity are refused, with one exception: positions in the rooty footpath
 * set. For those, protectedCell captures a block-entity snapshot during the SURFACE phase, and
 * later read and write calls check that snapshot or use it to replace or restore the cell.
 * ChunkView keeps the checks apart from the game chunk; NativeChunk adapts a ChunkAccess, and only
 * a LevelChunk supports snapshots.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.WritePhase;

import de.calsator.world.port211.Port211;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

final class NativeCurrentChunkWritePort
        implements CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> {

    /**
     * The view the port reads and writes through. The four rooty defaults report no capture and no
     * match, and they throw on replace or restore, so a view without snapshot support makes
     * protectedCell treat footpath cells as protected.
     */
    interface ChunkView {

        /**
         * Compared by reference in requireBound on every call, so handing back a different object
         * after binding fails the port.
         */
        Object identity();
        int chunkX();
        int chunkZ();
        int minimumY();
        int maximumYExclusive();
        boolean blockEntityAt(int x, int y, int z);
        BlockState read(int x, int y, int z);
        void write(int x, int y, int z, BlockState replacement);

        default NativeRootyGravelBlockEntityLease.Snapshot captureRooty(
                BlockPos position, BlockState expected
        ) {
            // A null result makes protectedCell report the footpath cell as protected.
            return null;
        }

        default boolean matchesRooty(
                BlockPos position, NativeRootyGravelBlockEntityLease.Snapshot snapshot
        ) {
            // Returning false makes read throw for a snapshotted cell that still holds its
            // captured state.
            return false;
        }

        default void replaceRooty(
                BlockPos position,
                NativeRootyGravelBlockEntityLease.Snapshot snapshot,
                BlockState replacement
        ) {
            throw new IllegalStateException("ROOTY_BE_UNSUPPORTED_CHUNK");
        }

        default void restoreRooty(
                BlockPos position,
                NativeRootyGravelBlockEntityLease.Snapshot snapshot,
                BlockState expected
        ) {
            throw new IllegalStateException("ROOTY_BE_UNSUPPORTED_CHUNK");
        }
    }

    private final ChunkView chunk;
    /**
     * Identity captured at construction; requireBound compares it with ==, not equals.
     */
    private final Object nativeIdentity;
    /**
     * The constructing thread; any checked call from another thread throws.
     */
    private final Thread owner;
    private final String dimension;
    private final int chunkX;
    private final int chunkZ;
    private final int minimumY;
    private final int maximumYExclusive;
    private final Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells;
    /**
     * Immutable copy of the positions where the snapshot path may be taken; an empty set disables
     * that path.
     */
    private final Set<BlockPos> rootyFootpathWrites;
    /**
     * Filled only by protectedCell, after requireAddress has passed, and then consulted by read
     * and write. A second capture at the same position replaces the first.
     */
    private final Map<BlockPos, NativeRootyGravelBlockEntityLease.Snapshot> rootySnapshots =
            new HashMap<>();

    static NativeCurrentChunkWritePort bindSuppliedCurrentChunk(
            ChunkAccess suppliedChunk,
            String declaredDimension,
            int chunkX,
            int chunkZ,
            int minimumY,
            int maximumYExclusive,
            Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells
    ) {
        // Delegates with an empty footpath set, so ports bound this way never take the rooty
        // snapshot path.
        return bindSuppliedCurrentChunkWithRootyFootpath(
                suppliedChunk, declaredDimension, chunkX, chunkZ, minimumY,
                maximumYExclusive, protectedCells, Set.of()
        );
    }

    static NativeCurrentChunkWritePort bindSuppliedCurrentChunkWithRootyFootpath(
            ChunkAccess suppliedChunk,
            String declaredDimension,
            int chunkX,
            int chunkZ,
            int minimumY,
            int maximumYExclusive,
            Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells,
            Set<BlockPos> rootyFootpathWrites
    ) {
        // Wraps the ChunkAccess in NativeChunk. A null chunk fails here with the "suppliedChunk"
        // message before the constructor runs.
        return new NativeCurrentChunkWritePort(
                new NativeChunk(Objects.requireNonNull(suppliedChunk, "suppliedChunk")),
                declaredDimension, chunkX, chunkZ, minimumY, maximumYExclusive,
                protectedCells, rootyFootpathWrites
        );
    }

    NativeCurrentChunkWritePort(
            ChunkView chunk,
            String dimension,
            int chunkX,
            int chunkZ,
            int minimumY,
            int maximumYExclusive,
            Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells
    ) {
        this(chunk, dimension, chunkX, chunkZ, minimumY, maximumYExclusive,
                protectedCells, Set.of());
    }

    NativeCurrentChunkWritePort(
            ChunkView chunk,
            String dimension,
            int chunkX,
            int chunkZ,
            int minimumY,
            int maximumYExclusive,
            Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells,
            Set<BlockPos> rootyFootpathWrites
    ) {
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        // A view whose identity is null is rejected at binding time, since requireBound relies on
        // comparing this reference.
        this.nativeIdentity = Objects.requireNonNull(chunk.identity(), "chunk.identity");
        this.owner = Thread.currentThread();
        this.dimension = Objects.requireNonNull(dimension, "declaredDimension");
        this.protectedCells = Objects.requireNonNull(protectedCells, "protectedCells");
        // Set.copyOf detaches the port from later changes to the caller's set and throws on null
        // elements.
        this.rootyFootpathWrites = Set.copyOf(Objects.requireNonNull(
                rootyFootpathWrites, "rootyFootpathWrites"
        ));
        // Rejects a dimension that is blank, carries surrounding whitespace or has no ':', an
        // empty or inverted Y range, a span over 4096, and any mismatch with the view's own
        // coordinates. The long cast keeps the subtraction from overflowing: 320 minus -64 gives
        // 384 and passes, but Integer.MAX_VALUE minus -1 would wrap as an int.
        if (this.dimension.isBlank() || !this.dimension.equals(this.dimension.trim())
                || !this.dimension.contains(":") || minimumY >= maximumYExclusive
                || (long) maximumYExclusive - minimumY > 4096L
                || chunk.chunkX() != chunkX || chunk.chunkZ() != chunkZ
                || chunk.minimumY() != minimumY
                || chunk.maximumYExclusive() != maximumYExclusive) {
            throw new IllegalArgumentException(
                    "INVALID_SUPPLIED_CURRENT_CHUNK_BINDING"
            );
        }
        // The coordinate fields are assigned only after validation, so a rejected binding never
        // yields a port.
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minimumY = minimumY;
        this.maximumYExclusive = maximumYExclusive;
    }

    @Override
    public String dimension() {
        // Even plain getters re-check the binding, so they fail once the view changes or when
        // called from another thread.
        requireBound();
        return dimension;
    }

    @Override
    public int chunkX() {
        requireBound();
        return chunkX;
    }

    @Override
    public int chunkZ() {
        requireBound();
        return chunkZ;
    }

    @Override
    public int minimumY() {
        requireBound();
        return minimumY;
    }

    @Override
    public int maximumYExclusive() {
        requireBound();
        return maximumYExclusive;
    }

    /**
     * Returns true when the patch must not be written and false when it may go ahead. An
     * out-of-chunk address throws instead of returning true.
     */
    @Override
    public boolean protectedCell(
            CurrentChunkWriteTransaction.Patch<BlockState> patch
    ) {
        Objects.requireNonNull(patch, "patch");
        requireAddress(patch.x(), patch.y(), patch.z());
        BlockPos position = new BlockPos(
                patch.x(), patch.y(), patch.z()
        );
        // Snapshot path. Every condition must hold: same dimension, position in the footpath set,
        // SURFACE phase, an expected state accepted by exactNativeRootState, and a replacement
        // that is f_50470_ by m_60713_ and not m_155947_. The caller's predicate must also leave
        // the cell unprotected.
        if (dimension.equals(patch.dimension())
                && rootyFootpathWrites.contains(position)
                && patch.phase() == WritePhase.SURFACE
                && NativeRootyGravelFootpathWrite.exactNativeRootState(
                        patch.expected()
                )
                && !patch.replacement().m_155947_()
                && patch.replacement().m_60713_(Blocks.f_50470_)
                && !protectedCells.test(patch)) {
            // For NativeChunk, this capture returns null unless the chunk is a LevelChunk.
            NativeRootyGravelBlockEntityLease.Snapshot snapshot =
                    chunk.captureRooty(position, patch.expected());
            if (snapshot == null) {
                return true;
            }
            // The stored snapshot is what lets the later write to this position bypass the
            // block-entity rejection.
            rootySnapshots.put(position, snapshot);
            return false;
        }
        // General path. The cell is writable only when the dimension matches, none of the
        // expected, replacement or live states is m_155947_, no block entity is present, and the
        // caller's predicate also allows it.
        if (dimension.equals(patch.dimension())
                && !patch.expected().m_155947_()
                && !patch.replacement().m_155947_()
                && !chunk.blockEntityAt(
                        patch.x(), patch.y(), patch.z()
                )
                && !chunk.read(
                        patch.x(), patch.y(), patch.z()
                ).m_155947_()) {
            return protectedCells.test(patch);
        }
        // Any other case, including a dimension mismatch or a failed snapshot condition that also
        // fails the general path, counts as protected.
        return true;
    }

    @Override
    public BlockState read(int x, int y, int z) {
        requireAddress(x, y, z);
        BlockState state = Objects.requireNonNull(
                chunk.read(x, y, z), "native block state"
        );
        BlockPos position = new BlockPos(x, y, z);
        NativeRootyGravelBlockEntityLease.Snapshot snapshot =
                rootySnapshots.get(position);
        // Cells without a snapshot are returned without any extra check.
        if (snapshot != null) {
            // The cell still holds the captured state, so its block entity must still match the
            // snapshot; otherwise it was changed outside this port.
            if (state.equals(snapshot.state())) {
                if (!chunk.matchesRooty(position, snapshot)) {
                    throw new IllegalStateException(
                            "ROOTY_BE_CHANGED_DURING_TRANSACTION"
                    );
                }
            } else if (state.m_60713_(Blocks.f_50470_)
                    && chunk.blockEntityAt(x, y, z)) {
                throw new IllegalStateException(
                        "ROOTY_BE_RETAINED_AFTER_REPLACEMENT"
                );
            }
        }
        return state;
    }

    @Override
    public void write(int x, int y, int z, BlockState replacement) {
        requireAddress(x, y, z);
        Objects.requireNonNull(replacement, "replacement");
        BlockPos position = new BlockPos(x, y, z);
        NativeRootyGravelBlockEntityLease.Snapshot snapshot =
                rootySnapshots.get(position);
        // The branch order decides the outcome. A forward write of f_50470_ over the captured
        // state goes through replaceRooty. A write of the captured state back over f_50470_ goes
        // through restoreRooty. A repeat of the current state is a no-op if its block-entity
        // condition holds. Anything else throws. Example: writing f_50470_ a second time finds it
        // is current and differs from the captured state, so it passes only if no block entity
        // remains.
        if (snapshot != null) {
            BlockState current = chunk.read(x, y, z);
            if (replacement.m_60713_(Blocks.f_50470_)
                    && current.equals(snapshot.state())) {
                chunk.replaceRooty(position, snapshot, replacement);
                return;
            }
            if (replacement.equals(snapshot.state())
                    && current.m_60713_(Blocks.f_50470_)) {
                // The live state, not the replacement, is passed as the state restoreRooty expects
                // to find.
                chunk.restoreRooty(position, snapshot, current);
                return;
            }
            if (replacement.equals(current) && (replacement.equals(snapshot.state())
                    ? chunk.matchesRooty(position, snapshot)
                    : !chunk.blockEntityAt(x, y, z))) {
                return;
            }
            throw new IllegalStateException(
                    "ROOTY_BE_TRANSACTION_STATE_CHANGED"
            );
        }
        // Outside the snapshot path, any sign of a block entity before or after the write refuses
        // it.
        if (replacement.m_155947_() || chunk.blockEntityAt(x, y, z)
                || chunk.read(x, y, z).m_155947_()) {
            throw new IllegalStateException(
                    "NATIVE_BLOCK_ENTITY_WRITE_REJECTED"
            );
        }
        // For NativeChunk this goes through Port211.setBlockState with flags 0.
        chunk.write(x, y, z, replacement);
    }

    private void requireAddress(int x, int y, int z) {
        requireBound();
        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where -1
        // / 16 would give 0. Y is checked against the half-open range.
        if (Math.floorDiv(x, 16) != chunkX
                || Math.floorDiv(z, 16) != chunkZ
                || y < minimumY || y >= maximumYExclusive) {
            throw new IllegalArgumentException(
                    "WRITE_ESCAPED_SUPPLIED_CURRENT_CHUNK"
            );
        }
    }

    private void requireBound() {
        // Re-reads the view's identity and coordinates on every call, so a view that changes after
        // binding is detected before any access.
        if (Thread.currentThread() != owner
                || chunk.identity() != nativeIdentity
                || chunk.chunkX() != chunkX || chunk.chunkZ() != chunkZ
                || chunk.minimumY() != minimumY
                || chunk.maximumYExclusive() != maximumYExclusive) {
            throw new IllegalStateException(
                    "SUPPLIED_CURRENT_CHUNK_BINDING_CHANGED"
            );
        }
    }

    /**
     * Adapter over a ChunkAccess whose identity is the wrapped chunk object itself.
     */
    private record NativeChunk(ChunkAccess chunk) implements ChunkView {

        @Override
        public Object identity() {
            return chunk;
        }

        @Override
        public int chunkX() {
            return chunk.m_7697_().f_45578_;
        }

        @Override
        public int chunkZ() {
            return chunk.m_7697_().f_45579_;
        }

        @Override
        public int minimumY() {
            return chunk.m_141937_();
        }

        @Override
        public int maximumYExclusive() {
            // Reports m_151558_() minus one; the constructor requires the caller's
            // maximumYExclusive to equal exactly this value.
            return chunk.m_151558_() - 1;
        }

        @Override
        public boolean blockEntityAt(int x, int y, int z) {
            BlockPos position = new BlockPos(x, y, z);
            // A position counts as having a block entity if it is listed in m_5928_() or if
            // m_8049_ returns non-null there.
            return chunk.m_5928_().contains(position)
                    || chunk.m_8049_(position) != null;
        }

        @Override
        public BlockState read(int x, int y, int z) {
            return chunk.m_8055_(new BlockPos(x, y, z));
        }

        @Override
        public void write(int x, int y, int z, BlockState replacement) {
            setNativeState(new BlockPos(x, y, z), replacement, 0);
        }

        private void setNativeState(BlockPos position, BlockState state, int flags) {
            Port211.setBlockState(chunk, position, state, flags);
        }

        @Override
        public NativeRootyGravelBlockEntityLease.Snapshot captureRooty(
                BlockPos position, BlockState expected
        ) {
            // Chunks that are not a LevelChunk get null, which protectedCell turns into a
            // protected cell.
            return chunk instanceof LevelChunk levelChunk
                    ? NativeRootyGravelBlockEntityLease.capture(
                            levelChunk, position, expected
                    )
                    : null;
        }

        @Override
        public boolean matchesRooty(
                BlockPos position,
                NativeRootyGravelBlockEntityLease.Snapshot snapshot
        ) {
            return chunk instanceof LevelChunk levelChunk
                    && NativeRootyGravelBlockEntityLease.matches(
                            levelChunk, position, snapshot
                    );
        }

        @Override
        public void replaceRooty(
                BlockPos position,
                NativeRootyGravelBlockEntityLease.Snapshot snapshot,
                BlockState replacement
        ) {
            if (chunk instanceof LevelChunk levelChunk) {
                // Passes setNativeState as the write callback, so writes made by the lease also go
                // through Port211 with the flags the lease supplies.
                NativeRootyGravelBlockEntityLease.replace(
                        levelChunk, position, snapshot, replacement,
                        this::setNativeState
                );
            } else {
                throw new IllegalStateException(
                        "ROOTY_BE_UNSUPPORTED_CHUNK"
                );
            }
        }

        @Override
        public void restoreRooty(
                BlockPos position,
                NativeRootyGravelBlockEntityLease.Snapshot snapshot,
                BlockState expected
        ) {
            if (chunk instanceof LevelChunk levelChunk) {
                NativeRootyGravelBlockEntityLease.restore(
                        levelChunk, position, snapshot, expected,
                        this::setNativeState
                );
            } else {
                throw new IllegalStateException(
                        "ROOTY_BE_UNSUPPORTED_CHUNK"
                );
            }
        }
    }
}
