/*
 * Compiles a terraced city's functional geometry into block actions grouped by chunk column and
 * roots the result in one SHA-256. prepareSelection first resolves road materials against a
 * freshly captured block registry and wraps them as PreparedMaterials. Callers build PLACE actions
 * with BlockAction.place from those materials. compile matches those actions one to one with the
 * geometry's PLACE cells, turns CLEAR cells into air actions and RETAIN cells into verification
 * cells, and pairs natural retaining cross bases with their spans. The finished plan is read by
 * chunk, by protected volume and by span.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftMirror;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftRotation;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedLocalRoadNetworkSolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.SupportType;

/**
 * The compiled block actions of one terraced city's functional geometry: per chunk column the
 * cells to clear and the cells to place with the prepared road materials, the cells only verified
 * against the natural terrain, and the natural retaining spans some bases stand on. The plan is
 * material for verification and never authorizes a write by itself.
 */
public final class TerracedFunctionalBlockPlan {
    public static final String SCHEMA = "dtc-cities:terraced-functional-block-plan:v1";
    public static final String MATERIALS_SCHEMA = "dtc-cities:terraced-prepared-materials:v1";
    /**
     * The budget bounds the number of geometry cells, RETAIN cells included, not only the compiled
     * writes.
     */
    public static final int MAX_ACTIONS = 4_000_000;

    /**
     * Positions are ordered by x, then y, then z; compile sorts each chunk's writes and
     * verification cells with it, and the root hashes them in that order.
     */
    private static final Comparator<ExactTerracedFunctionalGeometryClosure.CellPosition> CELL_ORDER =
            Comparator.<ExactTerracedFunctionalGeometryClosure.CellPosition>comparingInt(cell -> cell.x())
                    .thenComparingInt(cell -> cell.y())
                    .thenComparingInt(cell -> cell.z());

    private final ExactTerracedFunctionalGeometryClosure.Receipt geometry;
    private final PreparedMaterials materials;
    private final NavigableMap<ChunkKey, CompiledChunk> chunks;
    /**
     * Keyed by the cross-base cell each span stands on; compile makes this key set equal to the
     * cells of the NATURAL_RETAINING_CROSS_BASE placements.
     */
    private final Map<BlockPos, ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> spansByBase;
    private final String root;

    private TerracedFunctionalBlockPlan(ExactTerracedFunctionalGeometryClosure.Receipt geometry, PreparedMaterials materials,
                                        NavigableMap<ChunkKey, CompiledChunk> chunks,
                                        Map<BlockPos, ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> spans) {
        this.geometry = geometry;
        this.materials = materials;
        this.chunks = Collections.unmodifiableNavigableMap(chunks);
        this.spansByBase = Map.copyOf(spans);
        // The root covers the geometry and materials roots, then each chunk in ChunkKey order. For
        // a chunk it hashes its coordinates, then every write's position, disposition, role,
        // serialized state, variant id, rotation and exception, then every verification cell's
        // position. Absent roles and variants hash as the empty string.
        TerraceRoots roots = TerraceRoots.of(SCHEMA).text(geometry.rootSha256()).text(materials.rootSha256())
                .number(chunks.size());
        for (CompiledChunk chunk : chunks.values()) {
            roots.number(chunk.x()).number(chunk.z()).number(chunk.writes().size());
            for (BlockAction action : chunk.writes()) {
                ExactTerracedFunctionalGeometryClosure.CellPosition cell = action.source().position();
                roots.number(cell.x()).number(cell.y()).number(cell.z())
                        .text(action.source().disposition().name())
                        .text(action.role().map(Enum::name).orElse(""))
                        .text(action.state().serializedState())
                        .text(action.variant().map(TerraceMaterialPalette.Variant::id).orElse(""))
                        .text(action.rotation().name())
                        .text(action.exception().name());
            }
            roots.number(chunk.verifyCells().size());
            for (ExactTerracedFunctionalGeometryClosure.FunctionalCell cell : chunk.verifyCells()) {
                roots.number(cell.position().x()).number(cell.position().y()).number(cell.position().z());
            }
        }
        // Span roots are appended in the x, y, z order of their base cells, since the map's own
        // iteration order is not fixed.
        List<BlockPos> bases = new ArrayList<>(spansByBase.keySet());
        bases.sort(Comparator.comparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123342_)
                .thenComparingInt(BlockPos::m_123343_));
        roots.number(bases.size());
        for (BlockPos base : bases) {
            roots.text(spansByBase.get(base).rootSha256());
        }
        this.root = roots.finish();
    }

    // ------------------------------------------------------------------ materials

    /** Picks the road materials for the palette against the registry as it is active now. */
    public static PreparedSelection prepareSelection(TerraceMaterialPalette palette, TerracedRoadMaterials roads) {
        Objects.requireNonNull(palette, "material palette");
        Objects.requireNonNull(roads, "road materials");
        // The same snapshot feeds the resolution and the final comparison. A second capture
        // afterwards detects any change to the sorted id list in between, and the preparation then
        // fails with IllegalStateException.
        ActiveBlockRegistrySnapshot registry = ActiveBlockRegistrySnapshot.capture();
        TerracedRoadMaterials.Resolved resolved = roads.resolve(palette, registry);
        PreparedMaterials materials = new PreparedMaterials(palette.rootSha256(), resolved);
        // The registry must not change between the capture and the resolution.
        if (!registry.rootSha256().equals(ActiveBlockRegistrySnapshot.capture().rootSha256())) {
            throw new IllegalStateException("Active block registry changed while terraced materials were prepared");
        }
        return new PreparedSelection(registry, resolved, materials);
    }

    /** The registry snapshot, the resolved road materials and the materials prepared from them. */
    public record PreparedSelection(ActiveBlockRegistrySnapshot registry, TerracedRoadMaterials.Resolved roads,
                                    PreparedMaterials materials) {
        public PreparedSelection {
            Objects.requireNonNull(registry, "active block registry");
            Objects.requireNonNull(roads, "resolved road materials");
            Objects.requireNonNull(materials, "prepared materials");
        }
    }

    /** Per functional role the selected palette variant and its anchor state, under one registry. */
    public static final class PreparedMaterials {
        private final String paletteRoot;
        private final String registryRoot;
        private final Map<TerracedRoadMaterials.Functional, TerracedRoadMaterials.Selected> selected;
        private final String root;

        private PreparedMaterials(String paletteRoot, TerracedRoadMaterials.Resolved roads) {
            // The resolved materials must carry the palette root the selection was made for; the
            // registry root is then taken from them, not captured again.
            require(paletteRoot.equals(roads.paletteRootSha256()), "Road materials were resolved against another palette");
            this.paletteRoot = paletteRoot;
            this.registryRoot = roads.activeRegistryRootSha256();
            Map<TerracedRoadMaterials.Functional, TerracedRoadMaterials.Selected> map =
                    new EnumMap<>(TerracedRoadMaterials.Functional.class);
            TerraceRoots roots = TerraceRoots.of(MATERIALS_SCHEMA).text(paletteRoot).text(registryRoot)
                    .text(roads.rootSha256());
            // Every functional role is asked for its selection, in enum declaration order. The
            // root records role name, variant id and anchor state for each, so adding a role
            // changes the root.
            for (TerracedRoadMaterials.Functional role : TerracedRoadMaterials.Functional.values()) {
                TerracedRoadMaterials.Selected choice = roads.selected(role);
                map.put(role, choice);
                roots.text(role.serializedName()).text(choice.variant().id())
                        .text(choice.anchorState().serializedState());
            }
            this.selected = Collections.unmodifiableMap(map);
            this.root = roots.finish();
        }

        public TerraceMaterialPalette.Variant selectedVariant(TerracedRoadMaterials.Functional role) {
            return selection(role).variant();
        }

        /** The anchor state of the role's variant, resolved for the role's placement rules. */
        public SupplementalBlockStateContract.ResolvedState anchorState(TerracedRoadMaterials.Functional role) {
            return selection(role).anchorState();
        }

        /**
         * A null role or a missing selection surfaces as NullPointerException with the given
         * message.
         */
        private TerracedRoadMaterials.Selected selection(TerracedRoadMaterials.Functional role) {
            return Objects.requireNonNull(selected.get(Objects.requireNonNull(role, "functional role")),
                    "prepared functional role");
        }

        public String rootSha256() {
            return root;
        }

        public String activeRegistryRootSha256() {
            return registryRoot;
        }

        public String paletteRootSha256() {
            return paletteRoot;
        }
    }

    // ------------------------------------------------------------------ actions

    /**
     * Placements whose footprint is not the variant's own but exactly the anchor on a FULL support
     * directly below it; each names why the plain footprint does not apply.
     */
    public enum SupportException {
        NONE,
        SURFACE_WATER_CAP,
        PAD_SUPPORT_ROOF,
        FOOTPRINT_WATER_ROOF_BASE,
        NATURAL_RETAINING_CROSS_BASE,
        FINITE_LAYER_BASE
    }

    /** One compiled cell: clear it to dry air, or place the role's material there. */
    public record BlockAction(
            ExactTerracedFunctionalGeometryClosure.FunctionalCell source,
            Optional<TerracedRoadMaterials.Functional> role,
            SupplementalBlockStateContract.ResolvedState state,
            Optional<TerraceMaterialPalette.Variant> variant,
            MinecraftRotation rotation,
            Optional<SupplementalBlockStateContract.PlacementFootprint> footprint,
            SupportException exception) {
        public BlockAction {
            Objects.requireNonNull(source, "functional source cell");
            Objects.requireNonNull(role, "functional role");
            Objects.requireNonNull(state, "resolved state");
            Objects.requireNonNull(variant, "material variant");
            Objects.requireNonNull(rotation, "rotation");
            Objects.requireNonNull(footprint, "footprint");
            Objects.requireNonNull(exception, "support exception");
            BlockPos position = position(source);
            // A CLEAR action carries no role, variant, footprint, rotation or exception, and its
            // state must have the AIR_CLEARANCE role, which is exactly what clear builds.
            if (source.disposition() == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                require(role.isEmpty() && variant.isEmpty() && footprint.isEmpty()
                                && rotation == MinecraftRotation.NONE && exception == SupportException.NONE
                                && state.role() == SupplementalBlockStateContract.Role.AIR_CLEARANCE,
                        "A CLEAR action is exactly dry air");
            } else {
                // Any disposition other than CLEAR or PLACE, RETAIN among them, is refused here,
                // so a verification cell can never become an action.
                require(source.disposition() == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE,
                        "A compiled action either clears or places");
                // A PLACE action's footprint must be anchored at its own cell, and its state's
                // role must match the functional role's. The variant is not checked here; compile
                // checks it against the prepared selection.
                require(role.isPresent() && footprint.isPresent()
                                && footprint.get().anchor().equals(position)
                                && state.role() == role.get().role(),
                        "A PLACE action needs its role, its state and a footprint at its own cell");
            }
        }

        /** Clears the cell to dry air. */
        public static BlockAction clear(ExactTerracedFunctionalGeometryClosure.FunctionalCell source) {
            return new BlockAction(source, Optional.empty(),
                    SupplementalBlockStateContract.resolve("minecraft:air",
                            SupplementalBlockStateContract.Role.AIR_CLEARANCE),
                    Optional.empty(), MinecraftRotation.NONE, Optional.empty(), SupportException.NONE);
        }

        /**
         * Places the role's prepared variant at the cell, turned by the rotation. Without an
         * exception the footprint is the variant's own; with one it is the anchor on a FULL support
         * directly below.
         */
        public static BlockAction place(ExactTerracedFunctionalGeometryClosure.FunctionalCell source,
                                        TerracedRoadMaterials.Functional role, PreparedMaterials materials,
                                        MinecraftRotation rotation, SupportException exception) {
            Objects.requireNonNull(materials, "prepared materials");
            BlockPos position = position(source);
            TerraceMaterialPalette.Variant variant = materials.selectedVariant(role);
            // The anchor state turns with the same rotation as the footprint, always without a
            // mirror; with rotation NONE the prepared state is used unchanged.
            SupplementalBlockStateContract.ResolvedState state = rotation == MinecraftRotation.NONE
                    ? materials.anchorState(role)
                    : SupplementalBlockStateContract.applyStructureTransform(materials.anchorState(role),
                            MinecraftMirror.NONE, rotation);
            // With no exception, the footprint comes from deriveFootprint, which throws for
            // variants that may not turn when the rotation is not NONE. With an exception, the
            // footprint is one cell: it writes and reserves only the anchor, clears nothing and
            // needs FULL support at the cell given by m_7495_.
            SupplementalBlockStateContract.PlacementFootprint footprint = exception == SupportException.NONE
                    ? RegistryResolvedSupplementalClosure.deriveFootprint(position, variant, MinecraftMirror.NONE,
                            rotation)
                    : new SupplementalBlockStateContract.PlacementFootprint(position, Set.of(position),
                            Set.of(position), Set.of(), Set.of(new SupplementalBlockStateContract.SupportRequirement(
                                    position.m_7495_(), SupportType.FULL)));
            return new BlockAction(source, Optional.of(role), state, Optional.of(variant), rotation,
                    Optional.of(footprint), exception);
        }

        public boolean surfaceWaterCap() {
            return exception == SupportException.SURFACE_WATER_CAP;
        }

        public boolean padSupportRoof() {
            return exception == SupportException.PAD_SUPPORT_ROOF;
        }

        public boolean footprintWaterRoofBase() {
            return exception == SupportException.FOOTPRINT_WATER_ROOF_BASE;
        }

        public boolean naturalRetainingCrossBase() {
            return exception == SupportException.NATURAL_RETAINING_CROSS_BASE;
        }

        public boolean finiteLayerBase() {
            return exception == SupportException.FINITE_LAYER_BASE;
        }
    }

    /** The actions and verification cells of one chunk column, in x, y, z order. */
    public record CompiledChunk(int x, int z, List<BlockAction> writes,
                                List<ExactTerracedFunctionalGeometryClosure.FunctionalCell> verifyCells) {
        /**
         * The copies keep the lists fixed and reject null entries; the x, y, z order comes from
         * compile, not from this constructor.
         */
        public CompiledChunk {
            writes = List.copyOf(writes);
            verifyCells = List.copyOf(verifyCells);
        }
    }

    private record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
        @Override
        public int compareTo(ChunkKey other) {
            // Orders chunk keys by x, then z, which sets the iteration order of the compiled
            // chunks and therefore the root.
            int value = Integer.compare(x, other.x);
            return value == 0 ? Integer.compare(z, other.z) : value;
        }
    }

    // ------------------------------------------------------------------ compile

    /**
     * Compiles a geometry receipt: every CLEAR cell becomes a clear action, every RETAIN cell a
     * verification cell, and every PLACE cell takes the one given placement whose source is exactly
     * that cell. Placements must use the prepared materials; each natural retaining cross base must
     * have its span, and each span its cross base.
     */
    public static TerracedFunctionalBlockPlan compile(
            ExactTerracedFunctionalGeometryClosure.Receipt geometry,
            PreparedMaterials materials,
            List<BlockAction> placements,
            List<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalRetainingSpans) {
        Objects.requireNonNull(geometry, "functional geometry");
        Objects.requireNonNull(materials, "prepared materials");
        Objects.requireNonNull(placements, "placement actions");
        Objects.requireNonNull(naturalRetainingSpans, "natural retaining spans");
        List<ExactTerracedFunctionalGeometryClosure.FunctionalCell> cells = geometry.cells();
        // Checked before any placement is examined, so an oversized geometry fails before its
        // cells are walked.
        require(cells.size() <= MAX_ACTIONS, "Functional block plan action budget");
        Map<BlockPos, BlockAction> placed = new HashMap<>();
        Set<BlockPos> crossBases = new HashSet<>();
        // The first pass validates and indexes each placement: it must be a PLACE cell equal to
        // the geometry's cell at that position, use the prepared variant for its role, and be the
        // only placement there.
        for (BlockAction action : placements) {
            BlockPos position = position(action.source());
            require(action.source().disposition() == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE,
                    "Only PLACE cells take a placement at " + position);
            require(geometry.cellAt(action.source().position()).filter(action.source()::equals).isPresent(),
                    "Placement source differs from the geometry cell at " + position);
            // The BlockAction constructor already guarantees a role on PLACE actions; a PLACE
            // action without a variant fails on the next line with NoSuchElementException.
            TerracedRoadMaterials.Functional role = action.role().orElseThrow();
            require(action.variant().orElseThrow().id().equals(materials.selectedVariant(role).id()),
                    "Placement material differs from the prepared selection at " + position);
            require(placed.putIfAbsent(position, action) == null, "Functional cell placed twice at " + position);
            if (action.naturalRetainingCrossBase()) {
                crossBases.add(position);
            }
        }
        Map<ChunkKey, List<BlockAction>> writes = new TreeMap<>();
        Map<ChunkKey, List<ExactTerracedFunctionalGeometryClosure.FunctionalCell>> verifies = new TreeMap<>();
        // The second pass walks the geometry cells. Each PLACE cell removes its placement from the
        // index, and a missing placement raises NullPointerException naming the cell. Anything
        // left in the index afterwards was placed outside the PLACE cells.
        for (ExactTerracedFunctionalGeometryClosure.FunctionalCell cell : cells) {
            BlockPos position = position(cell);
            switch (cell.disposition()) {
                case CLEAR -> writes.computeIfAbsent(key(position), key -> new ArrayList<>())
                        .add(BlockAction.clear(cell));
                case PLACE -> writes.computeIfAbsent(key(position), key -> new ArrayList<>())
                        .add(Objects.requireNonNull(placed.remove(position), "placement of PLACE cell " + position));
                case RETAIN -> verifies.computeIfAbsent(key(position), key -> new ArrayList<>()).add(cell);
            }
        }
        require(placed.isEmpty(), "Placements outside the geometry's PLACE cells");
        Map<BlockPos, ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> spans = new HashMap<>();
        // Spans and cross bases must match one to one: each span base must be a cross-base
        // placement and must be unique, and the set equality then catches cross bases without a
        // span. Example: cross bases at A and B with one span at A pass the loop but fail the
        // equality.
        for (ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span : naturalRetainingSpans) {
            BlockPos base = new BlockPos(span.base().x(), span.base().y(), span.base().z());
            require(crossBases.contains(base), "Natural retaining span has no cross-base placement at " + base);
            require(spans.putIfAbsent(base, span) == null, "Two natural retaining spans share a base at " + base);
        }
        require(spans.keySet().equals(crossBases), "Natural retaining cross base without its span");
        NavigableMap<ChunkKey, CompiledChunk> chunks = new TreeMap<>();
        // A chunk holding only writes or only verification cells still gets a CompiledChunk, with
        // the other list empty. Example: a cell at x = -1, z = 17 falls in chunk (-1, 1).
        Set<ChunkKey> keys = new HashSet<>(writes.keySet());
        keys.addAll(verifies.keySet());
        for (ChunkKey key : keys) {
            List<BlockAction> chunkWrites = new ArrayList<>(writes.getOrDefault(key, List.of()));
            chunkWrites.sort(Comparator.comparing(action -> action.source().position(), CELL_ORDER));
            List<ExactTerracedFunctionalGeometryClosure.FunctionalCell> chunkVerifies =
                    new ArrayList<>(verifies.getOrDefault(key, List.of()));
            chunkVerifies.sort(Comparator.comparing(cell -> cell.position(), CELL_ORDER));
            chunks.put(key, new CompiledChunk(key.x(), key.z(), chunkWrites, chunkVerifies));
        }
        return new TerracedFunctionalBlockPlan(geometry, materials, chunks, spans);
    }

    // ------------------------------------------------------------------ reads

    public Optional<CompiledChunk> chunkAt(int chunkX, int chunkZ) {
        return Optional.ofNullable(chunks.get(new ChunkKey(chunkX, chunkZ)));
    }

    /** Every compiled chunk in x, then z order. */
    public List<CompiledChunk> chunks() {
        return List.copyOf(chunks.values());
    }

    /** The geometry's protected volumes that reach into the chunk column; their cells stay natural. */
    public List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume> retainedVolumesAt(int chunkX, int chunkZ) {
        // The chunk covers x from minX to minX + 15, and z likewise. A volume is kept when its
        // inclusive box overlaps both ranges; height is not tested, and long arithmetic keeps
        // chunkX * 16 from overflowing int. Example: chunk x 2 covers 32 to 47, so a volume from x
        // 40 to 60 is kept and one from 48 to 60 is not.
        long minX = (long) chunkX * 16L;
        long minZ = (long) chunkZ * 16L;
        List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume> result = new ArrayList<>();
        for (ExactTerracedFunctionalGeometryClosure.ProtectedVolume volume : geometry.protectedVolumes()) {
            if (volume.maximum().x() >= minX && volume.minimum().x() <= minX + 15
                    && volume.maximum().z() >= minZ && volume.minimum().z() <= minZ + 15) {
                result.add(volume);
            }
        }
        return List.copyOf(result);
    }

    /** The span a natural retaining cross base stands on; empty for any other action. */
    public Optional<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalRetainingSpanFor(
            BlockAction action) {
        Objects.requireNonNull(action, "block action");
        // Only NATURAL_RETAINING_CROSS_BASE actions are looked up, by position. compile guarantees
        // a span for every cross-base placement it accepted, so a lookup comes back empty only for
        // cells outside them.
        if (!action.naturalRetainingCrossBase()) {
            return Optional.empty();
        }
        return Optional.ofNullable(spansByBase.get(position(action.source())));
    }

    public ExactTerracedFunctionalGeometryClosure.Receipt geometry() {
        return geometry;
    }

    public PreparedMaterials materials() {
        return materials;
    }

    public String rootSha256() {
        return root;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Converts a geometry position to a BlockPos; a null cell fails with NullPointerException
     * naming the functional cell.
     */
    private static BlockPos position(ExactTerracedFunctionalGeometryClosure.FunctionalCell cell) {
        ExactTerracedFunctionalGeometryClosure.CellPosition position =
                Objects.requireNonNull(cell, "functional cell").position();
        return new BlockPos(position.x(), position.y(), position.z());
    }

    /**
     * floorDiv keeps negative coordinates in the right chunk: -1 and -16 map to chunk -1, and -17
     * maps to chunk -2.
     */
    private static ChunkKey key(BlockPos position) {
        return new ChunkKey(Math.floorDiv(position.m_123341_(), 16), Math.floorDiv(position.m_123343_(), 16));
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
