/*
 * Decides whether one exterior-halo chunk may be reshaped toward the persisted height atlas, then
 * writes the block changes into that chunk only. writeVerified checks that the region, seed,
 * center chunk and claim fit before it calls writeOwned. writeOwned runs prepare, which reads
 * every column and builds a list of Patch records without writing anything, then checks the
 * patches again before applying them. Any rejected check returns a Failure with zero counts, and
 * the chunk is left untouched. ChunkView separates the checks from Minecraft storage: NativeChunk
 * backs it at runtime, and BorderWitness supplies already-observed natural heights for columns in
 * neighbouring chunks.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.city.surface.FlatCapitalHeightAtlas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Current-chunk exterior halo writer.
 * It rechecks exact ownership, exact center city, persisted Overworld border witnesses, and natural
 * native column state before mutating only the currently generating chunk.
 */
final class DtcFlatCapitalHaloChunkWriter {

    static final int SIDE = 16;
    /**
     * Used by callers that do not choose a budget. The budget must lie between 0 and 33280, and
     * both entry points throw outside that range.
     */
    static final int DEFAULT_MAX_WRITES = 16384;

    private DtcFlatCapitalHaloChunkWriter() {
    }

    /**
     * NONE is the only value returned after writing. Every other value comes with zero columns and
     * zero writes.
     */
    enum Failure {
        NONE,
        NOT_OWNED,
        ATLAS_MISMATCH,
        PROTECTED_CHUNK,
        UNSAFE_SURFACE,
        UNSAFE_RELIEF,
        SEAM_UNPROVEN,
        UNSAFE_BLOCK,
        WORK_BUDGET,
        SOURCE_CHANGED
    }

    /**
     * changedColumns counts columns whose target differed from their natural first free Y.
     * blockWrites counts individual set calls, which can be more than one per column.
     */
    record Outcome(Failure failure, int changedColumns, int blockWrites) {
    }

    /**
     * Entry point that verifies the region, seed, center chunk and persisted claim before writing.
     */
    static Outcome writeVerified(
            FlatCapitalHaloOwnership.VerifiedIndex ownership,
            FlatCapitalHeightAtlas atlas,
            BorderWitness borderWitness,
            WorldGenRegion world,
            ChunkAccess chunk,
            int maxWrites) {
        Objects.requireNonNull(ownership, "verified persisted halo index");
        Objects.requireNonNull(atlas, "persisted height atlas");
        Objects.requireNonNull(borderWitness, "pre-write border witness");
        Objects.requireNonNull(world, "current worldgen region");
        Objects.requireNonNull(chunk, "current native chunk");
        // A budget outside the range is a caller error, so it throws rather than returning a
        // Failure.
        if (maxWrites < 0 || maxWrites > 33280) {
            throw new IllegalArgumentException("Halo chunk write budget exceeds hard bound");
        }
        ChunkPos pos = chunk.m_7697_();
        // The level key must be Level.f_46428_, the region seed must equal the persisted world
        // seed, the region center must be this chunk, and the region must hand back this same
        // chunk object. A mismatch here means wrong wiring, so it throws.
        if (!Level.f_46428_.equals(world.m_6018_().m_46472_())
                || world.m_7328_() != ownership.selection().identity().worldSeed()
                || !world.m_143488_().equals(pos)
                || world.m_6325_(pos.f_45578_, pos.f_45579_) != chunk) {
            throw new IllegalStateException("Halo writer did not receive the exact Overworld center chunk");
        }
        // A missing claim, or a claim of another kind, is a normal outcome: NOT_OWNED with nothing
        // written.
        FlatCapitalHaloOwnership.Claim claim = ownership.ownerAtChunk(pos.f_45578_, pos.f_45579_).orElse(null);
        if (claim == null || claim.kind() != FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO) {
            return new Outcome(Failure.NOT_OWNED, 0, 0);
        }
        // A verified claim whose capital id matches no persisted city means the index is
        // inconsistent, so this throws.
        FlatCapitalHaloOwnership.City city = ownership.selection().cities().stream()
                .filter(candidate -> candidate.id().equals(claim.capitalId()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Verified halo claim has no city"));
        // The persisted city ground Y plus one must equal 72. addExact throws instead of wrapping
        // if the ground Y is Integer.MAX_VALUE.
        if (Math.addExact(ownership.selection().cityGroundY(), 1) != 72) {
            return new Outcome(Failure.ATLAS_MISMATCH, 0, 0);
        }
        return writeOwned(claim, city, atlas, borderWitness, new NativeChunk(chunk), maxWrites);
    }

    static Outcome writeOwned(
            FlatCapitalHaloOwnership.Claim claim,
            FlatCapitalHaloOwnership.City city,
            FlatCapitalHeightAtlas atlas,
            BorderWitness borderWitness,
            ChunkView chunk,
            int maxWrites) {
        // Every check and every block read happens in prepare, before any write.
        Prepared prepared = prepare(claim, city, atlas, borderWitness, chunk, maxWrites);
        if (prepared.failure() != Failure.NONE) {
            return new Outcome(prepared.failure(), 0, 0);
        }
        for (Patch patch : prepared.patches()) {
            // Each planned before-state is compared by reference with what the chunk holds now.
            // Any difference aborts the whole chunk before its first write.
            if (chunk.state(patch.x(), patch.y(), patch.z()) != patch.before()) {
                return new Outcome(Failure.SOURCE_CHANGED, 0, 0);
            }
        }
        // Protected content is checked a second time just before writing, after prepare has
        // already checked it once.
        if (chunk.hasProtectedContent()) {
            return new Outcome(Failure.PROTECTED_CHUNK, 0, 0);
        }
        int writes = 0;
        // Writes are not rolled back. An exception after some writes becomes an
        // IllegalStateException that reports how many writes succeeded.
        try {
            for (Patch patch : prepared.patches()) {
                chunk.set(patch.x(), patch.y(), patch.z(), patch.after());
                writes++;
            }
        } catch (RuntimeException failure) {
            // Do not attempt semantic rollback: a worldgen chunk exception is a requirement
            // failure and terminates generation for this chunk.
            throw new IllegalStateException("Halo current-chunk write failed after " + writes
                    + " writes; worldgen must stop, not continue with a partial apron", failure);
        }
        return new Outcome(Failure.NONE, prepared.changedColumns(), writes);
    }

    static Prepared prepare(
            FlatCapitalHaloOwnership.Claim claim,
            FlatCapitalHaloOwnership.City city,
            FlatCapitalHeightAtlas atlas,
            BorderWitness borderWitness,
            ChunkView chunk,
            int maxWrites) {
        Objects.requireNonNull(claim, "exact exterior claim");
        Objects.requireNonNull(city, "exact persisted city");
        Objects.requireNonNull(atlas, "persisted height atlas");
        Objects.requireNonNull(borderWitness, "pre-write border witness");
        Objects.requireNonNull(chunk, "current chunk view");
        // This re-checks ownership independently, so writeOwned and prepare can be called directly
        // with a claim and city.
        if (claim.kind() != FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO
                || !claim.capitalId().equals(city.id())) {
            return rejected(Failure.NOT_OWNED);
        }
        if (maxWrites < 0 || maxWrites > 33280) {
            throw new IllegalArgumentException("Halo chunk write budget exceeds hard bound");
        }
        // The atlas must describe this city's shape, center chunk and radius. Its first-free Y
        // bounds must be exactly minY + 1 and maxYExclusive - 1 of this chunk view.
        if (!atlas.shape().equals(city.shape())
                || atlas.centerChunkX() != city.centerChunkX()
                || atlas.centerChunkZ() != city.centerChunkZ()
                || atlas.radiusBlocks() != city.radiusBlocks()
                || atlas.budget().minFirstFreeY() != chunk.minY() + 1
                || atlas.budget().maxFirstFreeY() != chunk.maxYExclusive() - 1) {
            return rejected(Failure.ATLAS_MISMATCH);
        }
        if (chunk.hasProtectedContent()) {
            return rejected(Failure.PROTECTED_CHUNK);
        }
        int[] targets = atlas.chunkTargets(chunk.chunkX(), chunk.chunkZ());
        // Integer.MIN_VALUE marks a column with no target. An owned chunk in which no column has a
        // target is treated as an atlas mismatch.
        if (Arrays.stream(targets).allMatch(value -> value == Integer.MIN_VALUE)) {
            return rejected(Failure.ATLAS_MISMATCH);
        }
        List<Patch> patches = new ArrayList<>();
        // target keeps Integer.MIN_VALUE for columns left alone. first records every column's
        // natural first free Y, because seamsProved compares neighbours with and without targets.
        int[][] target = new int[SIDE][SIDE];
        int[][] first = new int[SIDE][SIDE];
        for (int[] row : target) {
            Arrays.fill(row, Integer.MIN_VALUE);
        }
        int changed = 0;
        for (int x = 0; x < SIDE; x++) {
            for (int z = 0; z < SIDE; z++) {
                int surface = chunk.worldSurfaceHeight(x, z);
                // This runs for all 256 columns, not only targeted ones, so one unsafe column
                // anywhere rejects the chunk. If the two heightmaps differ by more than 4, the
                // column is rejected. The height bounds keep the reads at surface - 1 and surface
                // + 1 inside the chunk.
                if (Math.abs((long) surface - chunk.oceanFloorHeight(x, z)) > 4L
                        || surface <= chunk.minY()
                        || surface + 1 >= chunk.maxYExclusive()) {
                    return rejected(Failure.UNSAFE_SURFACE);
                }
                Top top = top(chunk, x, z, surface);
                if (top == null) {
                    return rejected(Failure.UNSAFE_SURFACE);
                }
                first[x][z] = top.firstFreeY();
                // Targets are laid out with z as the row, so for example local (3, 1) is read at
                // index 1 * 16 + 3 = 19.
                int desired = targets[z * SIDE + x];
                if (desired == Integer.MIN_VALUE) {
                    continue;
                }
                // Example: with a maxEditPerColumn of 4, a target of 70 over a natural first free
                // Y of 73 passes (difference 3), while a target of 78 fails (difference 5).
                if (Math.abs((long) desired - top.firstFreeY())
                        > atlas.budget().maxEditPerColumn()) {
                    return rejected(Failure.UNSAFE_RELIEF);
                }
                target[x][z] = desired;
                if (desired == top.firstFreeY()) {
                    continue;
                }
                changed++;
                // The support block is the one just below the target first free Y.
                int support = desired - 1;
                if (support <= chunk.minY() || support >= chunk.maxYExclusive()) {
                    return rejected(Failure.UNSAFE_SURFACE);
                }
                if (desired < top.firstFreeY()) {
                    // A lowered site must not retain a source-height aboveground cantilever.
                    BlockState supportState = chunk.state(x, support, z);
                    if (!safeReplace(supportState)) {
                        return rejected(Failure.UNSAFE_BLOCK);
                    }
                    // Example for lowering from 73 to 70, with the observed top at 72: y = 69
                    // takes the surface state, y = 70 takes the snow layer if one was found or
                    // otherwise the Blocks.f_50016_ default state, and y = 71 and y = 72 take the
                    // f_50016_ default state.
                    add(patches, x, support, z, supportState, top.state());
                    for (int y = desired; y <= top.observedTopY(); y++) {
                        BlockState clearing = chunk.state(x, y, z);
                        if (!safeReplace(clearing)) {
                            return rejected(Failure.UNSAFE_BLOCK);
                        }
                        add(patches, x, y, z, clearing,
                                y == desired && top.snowLayer() != null
                                        ? top.snowLayer()
                                        : Blocks.f_50016_.m_49966_());
                    }
                } else {
                    // When raising, only the block at desired - 1 gets the surface state. The
                    // block below it changes only when supportFor maps the surface.
                    BlockState occupant = chunk.state(x, support, z);
                    if (!occupant.m_60795_() && !softVegetation(occupant)) {
                        return rejected(Failure.UNSAFE_BLOCK);
                    }
                    BlockState floor = supportFor(top.state());
                    // A FallingBlock surface with no mapped support would have nothing placed
                    // under it, so it is rejected.
                    if (floor == null && top.state().m_60734_() instanceof FallingBlock) {
                        return rejected(Failure.UNSAFE_BLOCK);
                    }
                    if (floor != null) {
                        int floorY = support - 1;
                        if (floorY < chunk.minY()) {
                            return rejected(Failure.UNSAFE_SURFACE);
                        }
                        BlockState floorBefore = chunk.state(x, floorY, z);
                        if (!safeReplace(floorBefore)) {
                            return rejected(Failure.UNSAFE_BLOCK);
                        }
                        // The support goes only into m_60795_ or soft-vegetation positions. An
                        // existing full block is left as it is, and anything else rejects the
                        // chunk.
                        if (floorBefore.m_60795_() || softVegetation(floorBefore)) {
                            add(patches, x, floorY, z, floorBefore, floor);
                        } else if (!fullBlock(floorBefore)) {
                            return rejected(Failure.UNSAFE_BLOCK);
                        }
                    }
                    add(patches, x, support, z, occupant, top.state());
                    // The snow layer found under the old top is carried up to sit on the new
                    // surface, and its position must be free.
                    if (top.snowLayer() != null) {
                        if (desired >= chunk.maxYExclusive()) {
                            return rejected(Failure.UNSAFE_SURFACE);
                        }
                        BlockState upper = chunk.state(x, desired, z);
                        if (!upper.m_60795_() && !softVegetation(upper)) {
                            return rejected(Failure.UNSAFE_BLOCK);
                        }
                        add(patches, x, desired, z, upper, top.snowLayer());
                    }
                }
                // The budget is checked after each whole column, so one column can push the patch
                // list past maxWrites before the whole plan is discarded.
                if (patches.size() > maxWrites) {
                    return rejected(Failure.WORK_BUDGET);
                }
            }
        }
        // The seams are proved only after every column has been read, because the checks need both
        // grids complete.
        if (!seamsProved(atlas, borderWitness, chunk, target, first)) {
            return rejected(Failure.SEAM_UNPROVEN);
        }
        return new Prepared(Failure.NONE, List.copyOf(patches), changed);
    }

    /**
     * Requires at most one block of relief between neighbouring columns where either has a target,
     * and proves every chunk border column against the atlas and the border witness.
     */
    private static boolean seamsProved(
            FlatCapitalHeightAtlas atlas,
            BorderWitness borderWitness,
            ChunkView chunk,
            int[][] target,
            int[][] first
    ) {
        // Corner columns reach two border checks, one for x and one for z.
        for (int x = 0; x < SIDE; x++) {
            for (int z = 0; z < SIDE; z++) {
                int resolved = effective(target[x][z], first[x][z]);
                // Example: resolved heights 72 and 74 in adjacent columns fail when either column
                // has a target, even if the other keeps its natural height.
                if (x + 1 < SIDE && (isTarget(target[x][z]) || isTarget(target[x + 1][z]))
                        && Math.abs((long) resolved - effective(target[x + 1][z], first[x + 1][z])) > 1L) {
                    return false;
                }
                if (z + 1 < SIDE && (isTarget(target[x][z]) || isTarget(target[x][z + 1]))
                        && Math.abs((long) resolved - effective(target[x][z + 1], first[x][z + 1])) > 1L) {
                    return false;
                }
                if (x == 0 && !borderProved(atlas, borderWitness, chunk, target[x][z], resolved, -1, z)) return false;
                if (x == SIDE - 1 && !borderProved(atlas, borderWitness, chunk, target[x][z], resolved, SIDE, z)) return false;
                if (z == 0 && !borderProved(atlas, borderWitness, chunk, target[x][z], resolved, x, -1)) return false;
                if (z == SIDE - 1 && !borderProved(atlas, borderWitness, chunk, target[x][z], resolved, x, SIDE)) return false;
            }
        }
        return true;
    }

    private static boolean isTarget(int value) {
        return value != Integer.MIN_VALUE;
    }

    /**
     * A column without a target is resolved at its natural first free Y, which is what a neighbour
     * will actually meet.
     */
    private static int effective(int target, int natural) {
        return target == Integer.MIN_VALUE ? natural : target;
    }

    /** True when the neighbouring absolute column is consistent with this column's resolved height. */
    private static boolean borderProved(
            FlatCapitalHeightAtlas atlas,
            BorderWitness borderWitness,
            ChunkView chunk,
            int target,
            int resolved,
            int localX,
            int localZ
    ) {
        // The neighbour lies just outside the chunk. The arithmetic is done in long so that a
        // chunk at the edge of the int range yields false rather than wrapping.
        long absoluteX = (long) chunk.chunkX() * SIDE + localX;
        long absoluteZ = (long) chunk.chunkZ() * SIDE + localZ;
        if (absoluteX < Integer.MIN_VALUE || absoluteX > Integer.MAX_VALUE
                || absoluteZ < Integer.MIN_VALUE || absoluteZ > Integer.MAX_VALUE) {
            return false;
        }
        int worldX = (int) absoluteX;
        int worldZ = (int) absoluteZ;
        int atlasTarget = atlas.firstFreeYAt(worldX, worldZ).orElse(Integer.MIN_VALUE);
        // When neither side is being edited, the seam is natural and needs no witness.
        if (!isTarget(target) && !isTarget(atlasTarget)) {
            return true;
        }
        Optional<ObservedBorderColumn> observed = borderWitness.naturalColumnAt(worldX, worldZ);
        // An edited seam needs a witness for the neighbour column that reports it as verified
        // unmodified and safe. Without one, the seam is unproven.
        if (observed.isEmpty() || !observed.orElseThrow().verifiedUnmodifiedAndSafe()) {
            return false;
        }
        int naturalFirstFree = observed.orElseThrow().firstFreeY();
        if (naturalFirstFree <= chunk.minY() || naturalFirstFree >= chunk.maxYExclusive()) {
            return false;
        }
        // A neighbour outside the halo keeps its natural height, so this column must land within
        // one block of it.
        if (atlasTarget == Integer.MIN_VALUE) {
            return Math.abs((long) resolved - naturalFirstFree) <= 1L;
        }
        // The neighbour's atlas target must be within the per-column edit bound of its natural
        // height and within one block of this column.
        return Math.abs((long) atlasTarget - naturalFirstFree)
                <= atlas.budget().maxEditPerColumn()
                && Math.abs((long) resolved - atlasTarget) <= 1L;
    }

    record Prepared(Failure failure, List<Patch> patches, int changedColumns) {
        /**
         * The patches are copied into an immutable list. A failed result that carries patches or
         * changed columns, or a negative count, is rejected as contradictory.
         */
        Prepared {
            patches = List.copyOf(patches);
            if (changedColumns < 0
                    || failure != Failure.NONE && (changedColumns != 0 || !patches.isEmpty())) {
                throw new IllegalArgumentException("Contradictory halo preparation");
            }
        }
    }

    /**
     * Returns null whenever the column shape cannot be read with confidence, and callers treat
     * null as UNSAFE_SURFACE.
     */
    private static Top top(ChunkView chunk, int x, int z, int surfaceY) {
        BlockState surface = chunk.state(x, surfaceY, z);
        BlockState below = chunk.state(x, surfaceY - 1, z);
        int observedTopY;
        // The heightmap value may point at the top block or at the position just above it. These
        // two branches accept either form, and any other shape is rejected.
        if (!surface.m_60795_() && chunk.state(x, surfaceY + 1, z).m_60795_()) {
            observedTopY = surfaceY;
        } else if (surface.m_60795_() && !below.m_60795_()) {
            observedTopY = surfaceY - 1;
        } else {
            return null;
        }
        BlockState snow = null;
        // The scan goes down at most five blocks, passing only soft vegetation. Example:
        // vegetation at 72 over a safe surface at 71 gives firstFreeY 72 and observedTopY 72.
        for (int y = observedTopY; y >= Math.max(chunk.minY(), observedTopY - 4); y--) {
            BlockState state = chunk.state(x, y, z);
            if (safeSurface(state, x, y, z)) {
                return new Top(y + 1, state, observedTopY, snow);
            }
            if (!softVegetation(state)) {
                return null;
            }
            // A block matching Blocks.f_50125_ met on the way down is remembered as the column's
            // snow layer.
            if (state.m_60713_(Blocks.f_50125_)) {
                snow = state;
            }
        }
        return null;
    }

    private static boolean softVegetation(BlockState state) {
        // safeReplace comes first, so a block in this list that fails the replace checks is not
        // soft vegetation.
        if (!safeReplace(state)) {
            return false;
        }
        return state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_)
                || state.m_60713_(Blocks.f_50036_)
                || state.m_60713_(Blocks.f_50125_)
                || state.m_60713_(Blocks.f_50072_)
                || state.m_60713_(Blocks.f_50073_)
                || state.m_204336_(BlockTags.f_13041_);
    }

    private static boolean safeSurface(BlockState state, int x, int y, int z) {
        return safeReplace(state)
                && !state.m_60795_()
                && fullBlock(state, x, y, z)
                && (!(state.m_60734_() instanceof FallingBlock)
                || supportFor(state) != null);
    }

    /** Full collision cube only. */
    private static boolean fullBlock(BlockState state) {
        return fullBlock(state, 0, 0, 0);
    }

    private static boolean fullBlock(BlockState state, int x, int y, int z) {
        // The collision shape is taken with an empty getter, so a neighbouring block cannot affect
        // the result.
        return Block.m_49916_(state.m_60812_(
                EmptyBlockGetter.INSTANCE, new BlockPos(x, y, z)));
    }

    private static boolean safeReplace(BlockState state) {
        // The state must have an empty fluid state, fail m_155947_, not be Blocks.f_50752_, and be
        // in neither tag. Every other helper that allows replacing builds on this check.
        return state.m_60819_().m_76178_()
                && !state.m_155947_()
                && !state.m_60713_(Blocks.f_50752_)
                && !state.m_204336_(BlockTags.f_13106_)
                && !state.m_204336_(BlockTags.f_13035_);
    }

    private static BlockState supportFor(BlockState state) {
        // Exactly three surface blocks have a mapped support. Every other block gives null.
        if (state.m_60713_(Blocks.f_49992_)) {
            return Blocks.f_50062_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_49993_)) {
            return Blocks.f_50394_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_49994_)) {
            return Blocks.f_50652_.m_49966_();
        }
        return null;
    }

    private static void add(List<Patch> patches, int x, int y, int z, BlockState before, BlockState after) {
        // Before and after are compared by reference. Positions that already hold the wanted state
        // create no patch and are not counted against the budget.
        if (before != after) {
            patches.add(new Patch(x, y, z, before, after));
        }
    }

    private static Prepared rejected(Failure failure) {
        // Rejections never carry patches, which keeps them valid under the Prepared constructor
        // checks.
        return new Prepared(failure, List.of(), 0);
    }

    /** Immutable proof for one natural border column. */
    record ObservedBorderColumn(int firstFreeY, boolean verifiedUnmodifiedAndSafe) {
    }

    @FunctionalInterface
    interface BorderWitness {
        Optional<ObservedBorderColumn> naturalColumnAt(int worldX, int worldZ);
    }

    interface ChunkView {
        int chunkX();
        int chunkZ();
        int minY();
        int maxYExclusive();
        int worldSurfaceHeight(int x, int z);
        int oceanFloorHeight(int x, int z);
        boolean hasProtectedContent();
        BlockState state(int x, int y, int z);
        void set(int x, int y, int z, BlockState state);
    }

    record Patch(int x, int y, int z, BlockState before, BlockState after) {
    }

    private record Top(int firstFreeY, BlockState state, int observedTopY, BlockState snowLayer) {
    }

    /** Runtime-only adapter touching Minecraft chunk storage after all exact checks succeed. */
    private record NativeChunk(ChunkAccess chunk) implements ChunkView {
        @Override public int chunkX() { return chunk.m_7697_().f_45578_; }
        @Override public int chunkZ() { return chunk.m_7697_().f_45579_; }
        @Override public int minY() { return chunk.m_141937_(); }
        /**
         * The upper bound is one below m_151558_(). at() enforces this bound on every read and
         * write.
         */
        @Override public int maxYExclusive() { return chunk.m_151558_() - 1; }
        @Override public int worldSurfaceHeight(int x, int z) { return chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, x, z); }
        @Override public int oceanFloorHeight(int x, int z) { return chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG, x, z); }
        @Override
        public boolean hasProtectedContent() {
            // A chunk is protected if any of the three collections is non-empty.
            return !chunk.m_6633_().isEmpty()
                    || !chunk.m_62769_().isEmpty()
                    || !chunk.m_5928_().isEmpty();
        }
        @Override public BlockState state(int x, int y, int z) { return chunk.m_8055_(at(x, y, z)); }
        @Override public void set(int x, int y, int z, BlockState state) { chunk.m_6978_(at(x, y, z), state, false); }
        private BlockPos at(int x, int y, int z) {
            // Each read and write is confined to this chunk's 16 by 16 columns and its Y range.
            // The exact arithmetic throws rather than wrapping the absolute coordinates.
            if (x < 0 || x >= SIDE || z < 0 || z >= SIDE || y < minY() || y >= maxYExclusive()) {
                throw new IllegalArgumentException("Halo write escaped current chunk");
            }
            return new BlockPos(
                    Math.addExact(Math.multiplyExact(chunkX(), SIDE), x), y,
                    Math.addExact(Math.multiplyExact(chunkZ(), SIDE), z));
        }
    }
}
