/*
 * Predicts, cell by cell, what one Lost Cities generatePart call writes from a resolved palette
 * floor, then checks the driver against that prediction twice. prepare first confirms that the
 * descriptor, the environment's part and palette, and the resolved floor all describe the same
 * call. PreparedExpectation then fills flat arrays indexed by cell and hashes them. observeStaged
 * compares the driver's staged blocks with the prediction and returns a Receipt of counts.
 * withTerminalSurfaceOverlay builds a PreparedFlushExpectation that checks the flushed chunk,
 * letting supplemental writes replace plain cells, and PreparedPostTodoCell lists cells whose
 * helper runs after the flush.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Predicts, cell by cell, what one native {@code generatePart} call writes into its chunk and
 * verifies the driver's staged writes and the flushed chunk against that prediction.
 *
 * <p>A floor covers at most six levels of one chunk. Its cells are numbered
 * {@code (level << 8) | (z << 4) | x} with chunk-local x and z, so levels 0 to 5 give cells 0 to
 * 1535. A world cell takes the source character its inverse rotation points at; a blank is hard
 * air (nothing in VOID mode, nothing at or below the profile's ground level in WATERLEVEL mode,
 * air otherwise) and any other character its resolved palette entry.
 */
public final class DtcNativePartWriteVerifier {
    public static final String SCHEMA = "dtc-cities:native-part-write-expectation:v1";
    /**
     * CELLS gives every level of a floor 256 cells, so the arrays below accept any cell number a
     * floor produces.
     */
    static final int LEVELS = TerracedNativePayloadPlan.FLOOR_HEIGHT;
    static final int CELLS = LEVELS * 256;
    /** Flags of the POI restoring post-todo write. */
    static final int POI_FLAGS = 260;
    /** Flags of both light re-placing post-todo writes. */
    static final int LIGHT_FLAGS = 2;

    private DtcNativePartWriteVerifier() {
    }

    /**
     * Prepares the expectation of one floor. The descriptor must be the floor's own call, the
     * environment must hold the call's part with exactly the source floor's characters and the
     * call's palette, and the resolved floor must be the resolution of that very palette.
     */
    public static PreparedExpectation prepare(DtcNativePaletteResolver.ResolvedFloor floor,
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor, DtcPreparedNativeEnvironment environment) {
        Objects.requireNonNull(floor, "resolved native floor");
        Objects.requireNonNull(descriptor, "native part call descriptor");
        Objects.requireNonNull(environment, "prepared native environment");
        TerracedNativePayloadPlan.PartCall call = floor.call();
        // The descriptor is rebuilt from the floor's own call and must equal the given one, so a
        // descriptor of another floor cannot be paired with this resolution.
        require(descriptor.equals(TerracedNativePartCallPlanV2.PartCallDescriptor.of(call)),
                "Native descriptor differs from its resolved floor's call");
        TerracedNativePayloadPlan.SourceFloor source = call.sourceFloor();
        int height = source.height();
        require(height >= 1 && height <= LEVELS, "Native floor is outside one six-level floor");
        BuildingPart part = environment.part(call.partId());
        // The part is compared in source coordinates, before any rotation. It must be one 16 by 16
        // chunk with as many slices as the floor has levels, and every character must match, so
        // the driver reads the same grid the resolver resolved.
        require(part.getXSize() == 16 && part.getZSize() == 16 && part.getSliceCount() == height,
                "Lost Cities part " + call.partId() + " differs in size from its source floor");
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    require(part.getC(x, y, z) == source.characterAt(x, y, z),
                            "Lost Cities part " + call.partId() + " differs from its source floor");
                }
            }
        }
        // Both palette names pass through DataTools.fromName before comparison, so two spellings
        // it maps to equal values are accepted.
        require(Objects.equals(DataTools.fromName(part.getRefPaletteName()), DataTools.fromName(call.paletteId())),
                "Lost Cities part " + call.partId() + " uses another palette than its call");
        // The environment's palette is resolved again, and its root must equal the given floor's
        // root. Since that root covers every entry, any difference in blocks, info or ids fails
        // here.
        require(DtcNativePaletteResolver.resolve(call, environment.paletteOf(call.partId())).rootSha256()
                        .equals(floor.rootSha256()),
                "Resolved native floor differs from the prepared environment's palette");
        return new PreparedExpectation(floor, descriptor, environment);
    }

    /** The predicted writes of one floor. */
    public static final class PreparedExpectation {
        private final DtcNativePaletteResolver.ResolvedFloor floor;
        private final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor;
        private final DtcPreparedNativeEnvironment environment;
        private final int chunkX;
        private final int chunkZ;
        private final BlockState[] flushed = new BlockState[CELLS];
        private final DtcNativePaletteResolver.Helper[] helpers = new DtcNativePaletteResolver.Helper[CELLS];
        private final boolean[] blockEntities = new boolean[CELLS];
        /**
         * Written cells are in ascending cell order, because the loops run level, then z, then x.
         */
        private final int[] writtenCells;
        private final long blockWrites;
        private final long blockEntityWrites;
        private final List<PreparedPostTodoCell> postTodoCells;
        private final String rootSha256;

        private PreparedExpectation(DtcNativePaletteResolver.ResolvedFloor floor,
                TerracedNativePartCallPlanV2.PartCallDescriptor descriptor, DtcPreparedNativeEnvironment environment) {
            this.floor = floor;
            this.descriptor = descriptor;
            this.environment = environment;
            TerracedNativePayloadPlan.PartCall call = floor.call();
            this.chunkX = call.chunk().x();
            this.chunkZ = call.chunk().z();
            // Overflow of the chunk's last block coordinate fails here, not later.
            Math.addExact(Math.multiplyExact(chunkX, 16), 15);
            // Example: a chunk coordinate of 134217728 times 16 overflows int, so multiplyExact
            // throws ArithmeticException. The sums are discarded because position() later computes
            // the same values with plain arithmetic.
            Math.addExact(Math.multiplyExact(chunkZ, 16), 15);
            // World cells are walked in chunk order, and the inverse rotation maps each one back
            // to the source cell whose character it receives.
            TerracedNativeTilePlan.Rotation inverse = call.rotation().inverse();
            int height = call.sourceFloor().height();
            List<Integer> written = new ArrayList<>();
            List<PreparedPostTodoCell> todos = new ArrayList<>();
            long writes = 0L;
            long entities = 0L;
            for (int level = 0; level < height; level++) {
                // addExact makes a world Y beyond the int range throw instead of wrapping.
                int worldY = Math.addExact(descriptor.worldOffsetY(), level);
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int cell = (level << 8) | (z << 4) | x;
                        // Every cell of a used level starts as NONE, so its helper is set even
                        // when the cell is skipped below.
                        helpers[cell] = DtcNativePaletteResolver.Helper.NONE;
                        TerracedNativeTilePlan.Point source = inverse.project(x, z, 16, 16);
                        DtcNativePaletteResolver.ResolvedEntry entry =
                                floor.entry(call.sourceFloor().characterAt(source.x(), level, source.z()));
                        // In WATERLEVEL mode a blank at or below the environment's ground level is
                        // skipped. Example: with ground level 62 and offset 60, blanks on levels 0
                        // to 2 (Y 60 to 62) are skipped, and those on levels 3 to 5 write air.
                        if (entry.hardAir() && call.hardAirMode() == TerracedNativePayloadPlan.HardAirMode.WATERLEVEL
                                && worldY <= environment.groundLevel()) {
                            continue;
                        }
                        // An empty flushed state means either a VOID blank or a character without
                        // a palette block. Both leave the cell untouched and uncounted.
                        BlockState state = entry.flushedState().orElse(null);
                        if (state == null) {
                            continue;
                        }
                        flushed[cell] = state;
                        written.add(cell);
                        writes++;
                        if (entry.writesBlockEntity()) {
                            blockEntities[cell] = true;
                            entities++;
                        }
                        if (entry.helper() != DtcNativePaletteResolver.Helper.NONE) {
                            helpers[cell] = entry.helper();
                            BlockState terminal = entry.finalState().orElseThrow();
                            todos.add(new PreparedPostTodoCell(position(cell), entry.helper(), state, terminal,
                                    entry.helper() == DtcNativePaletteResolver.Helper.POI_RESTORE
                                            ? POI_FLAGS : LIGHT_FLAGS));
                        }
                    }
                }
            }
            this.writtenCells = written.stream().mapToInt(Integer::intValue).toArray();
            this.blockWrites = writes;
            this.blockEntityWrites = entities;
            this.postTodoCells = List.copyOf(todos);
            // The root binds the floor and environment roots, the chunk, the descriptor's range,
            // rotation and mode, the ground level, and every written cell with its state, helper
            // and block-entity mark, in ascending cell order.
            TerraceRoots root = TerraceRoots.of(SCHEMA);
            root.text(floor.rootSha256());
            root.text(environment.rootSha256());
            root.number(chunkX);
            root.number(chunkZ);
            root.number(descriptor.floor());
            root.number(descriptor.worldOffsetY());
            root.number(descriptor.worldMaximumY());
            root.text(descriptor.rotation().name());
            root.text(descriptor.hardAirMode().name());
            root.number(environment.groundLevel());
            root.number(writtenCells.length);
            for (int cell : writtenCells) {
                root.number(cell);
                root.text(flushed[cell].toString());
                root.text(helpers[cell].name());
                root.number(blockEntities[cell] ? 1 : 0);
            }
            this.rootSha256 = root.finish();
        }

        public TerracedNativePartCallPlanV2.PartCallDescriptor descriptor() { return descriptor; }
        public DtcNativePaletteResolver.ResolvedFloor resolvedFloor() { return floor; }
        DtcPreparedNativeEnvironment environment() { return environment; }
        public int chunkX() { return chunkX; }
        public int chunkZ() { return chunkZ; }
        public int worldOffsetY() { return descriptor.worldOffsetY(); }
        public int worldMaximumY() { return descriptor.worldMaximumY(); }
        /** Cells the driver writes, including the cells of helpers. */
        public long blockWriteCount() { return blockWrites; }
        public long blockEntityWriteCount() { return blockEntityWrites; }
        public int helperRegistrationCount() { return postTodoCells.size(); }
        public List<PreparedPostTodoCell> postTodoCells() { return postTodoCells; }
        public String rootSha256() { return rootSha256; }

        /** Marks the columns ({@code x + 16 * z}) this floor writes. */
        void includeWrittenColumns(boolean[] columns) {
            // Only a cell's low eight bits, (z << 4) | x, select the column. Example: cell 565
            // (level 2, z 3, x 5) marks column 53 = 5 + 16 * 3. Several levels of one column mark
            // it once.
            require(columns != null && columns.length == 256, "Native column mask differs");
            for (int cell : writtenCells) {
                columns[cell & 255] = true;
            }
        }

        /** The floor leaves the cell untouched. */
        boolean isOrdinarySkip(int cell) {
            // A cell number outside the arrays is not a skip; it returns false instead of failing.
            return cell >= 0 && cell < CELLS && flushed[cell] == null;
        }

        /** The floor writes exactly this state into the cell, with no block entity and no helper. */
        boolean matchesPlainInitialState(int cell, BlockState state) {
            // States are compared by reference. A block-entity or helper cell never counts as
            // plain, even when it holds the same state.
            return cell >= 0 && cell < CELLS && state != null && flushed[cell] == state
                    && !blockEntities[cell] && helpers[cell] == DtcNativePaletteResolver.Helper.NONE;
        }

        void requireLiveEnvironment(LostCityTerrainFeature feature, BuildingInfo info) {
            environment.requireLive(feature, info);
        }

        /**
         * The flush expectation of this floor when supplemental cells are later written over some
         * of its plain cells: each overlaid position must be one of this floor's plain cells
         * holding the given initial state, and its final state is the supplemental target.
         */
        PreparedFlushExpectation withTerminalSurfaceOverlay(Map<BlockPos, BlockState> initial,
                Map<BlockPos, BlockState> expected) {
            Objects.requireNonNull(initial, "native approach initial states");
            Objects.requireNonNull(expected, "supplemental final states");
            // Equal key sets mean every overlaid position has a target, and no target lacks its
            // initial state.
            require(initial.keySet().equals(expected.keySet()), "Native approach overlay keys differ");
            Map<BlockPos, BlockState> overlay = new LinkedHashMap<>();
            for (Map.Entry<BlockPos, BlockState> entry : initial.entrySet()) {
                // The overlay is keyed by the position m_7949_ returns, while the target is
                // fetched with the caller's key. LinkedHashMap keeps the initial map's order.
                BlockPos position = entry.getKey().m_7949_();
                int cell = cell(position);
                require(cell >= 0 && matchesPlainInitialState(cell, entry.getValue()),
                        "Native approach overlay is not a plain cell of its floor at " + position);
                overlay.put(position, Objects.requireNonNull(expected.get(entry.getKey()), "supplemental final state"));
            }
            return new PreparedFlushExpectation(this, overlay);
        }

        /** The world position of a cell. */
        BlockPos position(int cell) {
            // This reverses the numbering: x comes from the low four bits, z from the next four,
            // and the level from bit 8 up. Example: cell 565 in chunk (2, -1) with offset 60 is
            // (37, 62, -13).
            return new BlockPos(chunkX * 16 + (cell & 15), descriptor.worldOffsetY() + (cell >> 8),
                    chunkZ * 16 + ((cell >> 4) & 15));
        }

        /** The cell of a world position inside this floor, or -1. */
        int cell(BlockPos position) {
            // floorDiv and floorMod keep negative coordinates in their own chunk: x = -1 lies in
            // chunk -1 at local x 15, where / and % would give chunk 0 and -1. A Y above
            // worldMaximumY, or at least LEVELS above the offset, returns -1.
            int level = position.m_123342_() - descriptor.worldOffsetY();
            if (Math.floorDiv(position.m_123341_(), 16) != chunkX || Math.floorDiv(position.m_123343_(), 16) != chunkZ
                    || level < 0 || position.m_123342_() > descriptor.worldMaximumY() || level >= LEVELS) {
                return -1;
            }
            return (level << 8) | (Math.floorMod(position.m_123343_(), 16) << 4) | Math.floorMod(position.m_123341_(), 16);
        }

        /**
         * Reads the driver's staged view of this floor: every written cell must hold its predicted
         * state and every other cell of the floor the chunk's own state. The cursor is restored.
         */
        Receipt observeStaged(ChunkDriver driver, ChunkAccess chunk, int index) {
            Objects.requireNonNull(driver, "native chunk driver");
            Objects.requireNonNull(chunk, "native chunk");
            require(chunk.m_7697_().f_45578_ == chunkX && chunk.m_7697_().f_45579_ == chunkZ,
                    "Native floor observation reached another chunk");
            // The driver's cursor is saved here and restored in the finally block, so the
            // observation leaves the driver where it was even when a check throws.
            int x = driver.getX();
            int y = driver.getY();
            int z = driver.getZ();
            long writes = 0L;
            long entities = 0L;
            int helperCells = 0;
            try {
                // The scan covers the descriptor's whole range, not just the written cells, so a
                // staged write into a skipped cell is caught too.
                int height = descriptor.worldMaximumY() - descriptor.worldOffsetY() + 1;
                for (int cell = 0; cell < height * 256; cell++) {
                    BlockPos position = position(cell);
                    driver.currentAbsolute(position);
                    BlockState staged = driver.getBlock();
                    if (flushed[cell] == null) {
                        // A skipped cell must stage exactly the chunk's current state, compared by
                        // reference.
                        require(staged == chunk.m_8055_(position),
                                "Native driver staged a write into a skipped cell at " + position);
                        continue;
                    }
                    require(staged == flushed[cell], "Native driver staged " + staged + " instead of "
                            + flushed[cell] + " at " + position);
                    writes++;
                    if (blockEntities[cell]) entities++;
                    if (helpers[cell] != DtcNativePaletteResolver.Helper.NONE) helperCells++;
                }
            } finally {
                driver.current(x, y, z);
            }
            // The receipt carries this expectation's root, which ties its counts to this exact
            // prediction.
            return new Receipt(index, rootSha256, writes, entities, helperCells);
        }
    }

    /** One floor's expectation of the flushed chunk, with the supplemental cells written over it. */
    public static final class PreparedFlushExpectation {
        private final PreparedExpectation initial;
        private final Map<BlockPos, BlockState> overlay;

        private PreparedFlushExpectation(PreparedExpectation initial, Map<BlockPos, BlockState> overlay) {
            this.initial = initial;
            this.overlay = Collections.unmodifiableMap(overlay);
        }

        public PreparedExpectation initialExpectation() { return initial; }

        public Map<BlockPos, BlockState> terminalOverlay() { return overlay; }

        /**
         * Every written cell of the floor must hold its predicted state (or its supplemental
         * target) by reference. Returns the number of verified cells.
         */
        public long verifyFlushedStates(ChunkAccess chunk) {
            Objects.requireNonNull(chunk, "flushed native chunk");
            require(chunk.m_7697_().f_45578_ == initial.chunkX && chunk.m_7697_().f_45579_ == initial.chunkZ,
                    "Native flush verification reached another chunk");
            long verified = 0L;
            // Only written cells are checked, and an overlay entry for a position replaces its
            // predicted state.
            for (int cell : initial.writtenCells) {
                BlockPos position = initial.position(cell);
                BlockState expected = overlay.getOrDefault(position, initial.flushed[cell]);
                BlockState actual = chunk.m_8055_(position);
                // The first mismatch throws IllegalStateException, so a returned count always
                // equals the number of written cells.
                if (actual != expected) {
                    throw new IllegalStateException("Native flush holds " + actual + " instead of " + expected
                            + " at " + position);
                }
                verified++;
            }
            return verified;
        }
    }

    /** One post-todo cell: its position, helper, flushed and final state and write flags. */
    public record PreparedPostTodoCell(BlockPos position, DtcNativePaletteResolver.Helper helper,
            BlockState initialState, BlockState terminalState, int flags) {
        public PreparedPostTodoCell {
            // The position passes through m_7949_ before it is stored, as overlay keys do.
            position = Objects.requireNonNull(position, "post-todo position").m_7949_();
            Objects.requireNonNull(helper, "post-todo helper");
            Objects.requireNonNull(initialState, "post-todo initial state");
            Objects.requireNonNull(terminalState, "post-todo terminal state");
            require(helper != DtcNativePaletteResolver.Helper.NONE, "A post-todo cell needs a helper");
            // && binds tighter than ||. A POI cell must start as the placeholder block with flags
            // 260, and a light cell must keep one state throughout with flags 2; NONE is refused
            // outright.
            require(helper != DtcNativePaletteResolver.Helper.POI_RESTORE
                            || initialState == Blocks.f_50493_.m_49966_() && flags == POI_FLAGS,
                    "POI post-todo cell differs from its placeholder contract");
            require(helper != DtcNativePaletteResolver.Helper.LIGHT_UPDATE
                            || initialState == terminalState && flags == LIGHT_FLAGS,
                    "LIGHT post-todo cell differs from its re-placement contract");
        }
    }

    /** What the driver was observed to stage for one floor. */
    public static final class Receipt {
        private final int floorIndex;
        private final String preparedExpectationRootSha256;
        private final long blockWrites;
        private final long blockEntityWrites;
        private final int helperRegistrations;
        private final String rootSha256;

        private Receipt(int floorIndex, String preparedExpectationRootSha256, long blockWrites,
                long blockEntityWrites, int helperRegistrations) {
            this.floorIndex = floorIndex;
            this.preparedExpectationRootSha256 = preparedExpectationRootSha256;
            this.blockWrites = blockWrites;
            this.blockEntityWrites = blockEntityWrites;
            this.helperRegistrations = helperRegistrations;
            // The receipt root uses the schema with a :receipt suffix and covers the floor index,
            // the expectation root and the three counts.
            TerraceRoots root = TerraceRoots.of(SCHEMA + ":receipt");
            root.number(floorIndex);
            root.text(preparedExpectationRootSha256);
            root.text(Long.toString(blockWrites));
            root.text(Long.toString(blockEntityWrites));
            root.number(helperRegistrations);
            this.rootSha256 = root.finish();
        }

        public int floorIndex() { return floorIndex; }
        public String preparedExpectationRootSha256() { return preparedExpectationRootSha256; }
        public long blockWrites() { return blockWrites; }
        public long blockEntityWrites() { return blockEntityWrites; }
        public int helperRegistrations() { return helperRegistrations; }
        public String rootSha256() { return rootSha256; }
    }

    /**
     * Every check here fails with IllegalStateException, the same type verifyFlushedStates throws
     * directly.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
