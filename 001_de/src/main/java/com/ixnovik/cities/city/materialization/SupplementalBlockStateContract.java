/*
 * Resolves serialized block states against the active registry for a placement role, and verifies
 * placed cells, footprints and neighbour-derived shapes against a fixed cuboid of explicit states.
 * resolve parses and canonicalises a string, applies role-specific shape and support checks, and
 * records collision height and transform sensitivity in a ResolvedState. BoundedNoLoadSlice holds
 * every cell of the cuboid and exposes it through a proxy LevelAccessor; Minecraft rule queries
 * made through that proxy throw when they read outside the cuboid or call anything unsupported.
 * verifyPlaced, verifyFootprint and the neighbour-shape methods all read through a slice, and they
 * check the six-neighbour halo before asking Minecraft to recompute a shape.
 * resolveNeighbourShapes iterates to a fixpoint, rebuilding the slice after each pass and sharing
 * one memo of resolved states across passes.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.compat.DecorStandIns;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Registry-bound block-state, support and placement checks for supplemental engineering.
 *
 * <p>Every check runs against a bounded no-load slice of explicit block states. Nothing here writes
 * to a live world.</p>
 */
public final class SupplementalBlockStateContract {
    /**
     * Roles select checks in two places: resolve applies shape rules per role, and verifyPlaced
     * adds support checks for FOUNDATION, ROAD_SURFACE, WALK_SURFACE and LOWER_SLAB_SURFACE.
     * BOTTOM_STAIR and GUARD are checked only in resolve; DECORATION gets only the passive
     * dry-state checks.
     */
    public enum Role { AIR_CLEARANCE, FOUNDATION, ROAD_SURFACE, LOWER_SLAB_SURFACE, WALK_SURFACE, BOTTOM_STAIR, GUARD, DECORATION }

    /** A block state resolved against the registry and checked for its placement role. */
    public record ResolvedState(String serializedState, ResourceLocation blockId, Role role, BlockState state,
                                double collisionHeight, boolean transformSensitive, boolean neighbourShapeDerived) {
        /**
         * Null components are rejected here, so every ResolvedState carries a serialized string,
         * id, role and state.
         */
        public ResolvedState {
            Objects.requireNonNull(serializedState, "serialized state");
            Objects.requireNonNull(blockId, "block id");
            Objects.requireNonNull(role, "role");
            Objects.requireNonNull(state, "block state");
            // Collision height must lie in [0, 2]; NaN and infinities fail the finite test. A full
            // block gives 1.0 and a bottom slab 0.5, and both pass.
            if (!Double.isFinite(collisionHeight) || collisionHeight < 0.0D || collisionHeight > 2.0D) {
                throw new IllegalArgumentException("Invalid Minecraft collision height");
            }
        }

        /** True when some mirror or rotation changes this state. */
        public boolean requiresBoundTransform() {
            // The flag is computed once in createResolvedState over every mirror and rotation
            // pair.
            return transformSensitive;
        }
    }

    /** A fixed cuboid of explicit block states; reads outside it fail. */
    public static final class BoundedNoLoadSlice {
        /**
         * Inclusive lower corner, copied on entry so a mutable position passed in cannot shift the
         * bounds later.
         */
        private final BlockPos minimum;
        private final BlockPos maximum;
        /**
         * Unmodifiable map holding exactly one state for every position in the cuboid.
         */
        private final Map<BlockPos, BlockState> cells;
        /**
         * Proxy built once per slice; rule queries receive it in place of a live world.
         */
        private final LevelAccessor minecraftView;

        public BoundedNoLoadSlice(BlockPos minimum, BlockPos maximum, Map<BlockPos, BlockState> cells) {
            this.minimum = immutable(Objects.requireNonNull(minimum, "slice minimum"));
            this.maximum = immutable(Objects.requireNonNull(maximum, "slice maximum"));
            Objects.requireNonNull(cells, "slice cells");
            // Spans use long arithmetic so that max - min + 1 cannot overflow int. For min x = 0
            // and max x = 15, spanX is 16; a maximum below the minimum gives a span under 1 and is
            // rejected below.
            long spanX = (long) this.maximum.m_123341_() - this.minimum.m_123341_() + 1L;
            long spanY = (long) this.maximum.m_123342_() - this.minimum.m_123342_() + 1L;
            long spanZ = (long) this.maximum.m_123343_() - this.minimum.m_123343_() + 1L;
            long volume;
            try {
                // The nested multiplyExact calls turn an overflowing product into
                // IllegalArgumentException instead of a wrapped value.
                volume = Math.multiplyExact(Math.multiplyExact(spanX, spanY), spanZ);
            } catch (ArithmeticException overflow) {
                throw new IllegalArgumentException("Bounded slice volume overflow", overflow);
            }
            // The cap is MAX_BOUNDED_SLICE_CELLS; a 64 x 64 x 64 cuboid is 262,144 cells and sits
            // exactly at the limit.
            if (spanX < 1L || spanY < 1L || spanZ < 1L || volume < 1L
                    || volume > SupplementalBlockStateContract.MAX_BOUNDED_SLICE_CELLS) {
                throw new IllegalArgumentException("Invalid or oversized bounded slice");
            }
            // Requiring the map size to equal the volume, and then finding every cuboid position
            // in it below, also rules out keys outside the cuboid: any stray key would leave a
            // cuboid position missing and fail the requireNonNull.
            if (cells.size() != volume) {
                throw new IllegalArgumentException("Bounded no-load slice must explicitly contain every cuboid cell");
            }
            LinkedHashMap<BlockPos, BlockState> normalised = new LinkedHashMap<>();
            // Loop counters are long so that a maximum coordinate of Integer.MAX_VALUE still ends
            // the loop instead of wrapping around.
            for (long x = this.minimum.m_123341_(); x <= this.maximum.m_123341_(); x++) {
                for (long y = this.minimum.m_123342_(); y <= this.maximum.m_123342_(); y++) {
                    for (long z = this.minimum.m_123343_(); z <= this.maximum.m_123343_(); z++) {
                        BlockPos position = new BlockPos((int) x, (int) y, (int) z);
                        // Each lookup uses a freshly built position, so matching relies on
                        // BlockPos equality by coordinates, not on the caller's key instances.
                        BlockState state = Objects.requireNonNull(cells.get(position),
                                "explicit bounded-slice block state");
                        // The id and the block looked up from it must round-trip to the same block
                        // object, otherwise the block is treated as unregistered.
                        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
                        if (id == null || BuiltInRegistries.f_256975_.m_7745_(id) != state.m_60734_()) {
                            throw new IllegalArgumentException("Bounded slice contains an unregistered Minecraft block");
                        }
                        normalised.put(position, state);
                    }
                }
            }
            // Map.copyOf gives no iteration order, which is why sortedCells sorts explicitly.
            this.cells = Map.copyOf(normalised);
            // The view is created last because its handler reads through getBlockState, which
            // depends on the bounds and cells set above.
            this.minecraftView = createMinecraftView();
        }

        public BlockPos minimum() { return minimum; }
        public BlockPos maximum() { return maximum; }

        public int cellCount() {
            return cells.size();
        }

        public boolean contains(BlockPos position) {
            // Bounds are inclusive on all three axes.
            return position.m_123341_() >= minimum.m_123341_() && position.m_123341_() <= maximum.m_123341_()
                    && position.m_123342_() >= minimum.m_123342_() && position.m_123342_() <= maximum.m_123342_()
                    && position.m_123343_() >= minimum.m_123343_() && position.m_123343_() <= maximum.m_123343_();
        }

        public BlockState getBlockState(BlockPos position) {
            // Positions are copied before lookup so that a mutable position held by the caller
            // cannot change between the bounds test and the map read.
            BlockPos normalised = immutable(Objects.requireNonNull(position, "bounded read position"));
            if (!contains(normalised)) {
                // IllegalStateException is raised here, so any Minecraft rule that reads past the
                // cuboid through the proxy view aborts the check that made it.
                throw new IllegalStateException("Minecraft neighbour/support query escaped the bounded no-load slice at " + normalised);
            }
            BlockState state = cells.get(normalised);
            if (state == null) {
                throw new IllegalStateException("Bounded no-load slice omitted an explicit state at " + normalised);
            }
            return state;
        }

        /**
         * Returns cells sorted by x, then y, then z, each with its state serialized through
         * BlockStateParser, as an unmodifiable list.
         */
        List<Cell> sortedCells() {
            ArrayList<Cell> result = new ArrayList<>(cells.size());
            cells.entrySet().stream().sorted(Map.Entry.comparingByKey(BLOCK_POSITION_ORDER))
                    .forEach(entry -> result.add(new Cell(entry.getKey(),
                            BlockStateParser.m_116769_(entry.getValue()))));
            return List.copyOf(result);
        }

        /**
         * Reads the centre and its six face neighbours; any of them outside the cuboid throws. In
         * a slice spanning 0..2 on every axis, only (1,1,1) passes, so each checked cell needs a
         * one-block margin inside the slice.
         */
        private void requireNeighbourHalo(BlockPos position) {
            getBlockState(position);
            for (Direction direction : Direction.values()) getBlockState(position.m_121945_(direction));
        }

        private LevelAccessor minecraftView() {
            return minecraftView;
        }

        /**
         * A proxy view that answers block, fluid, block-entity, random and height queries from the slice;
         * the random source and every other call fail closed.
         */
        private LevelAccessor createMinecraftView() {
            // Any code that asks the view for randomness gets this proxy, and every non-Object
            // call on it throws, so a placement rule that rolls dice fails instead of producing a
            // varying result.
            RandomSource forbiddenRandom = (RandomSource) Proxy.newProxyInstance(
                    RandomSource.class.getClassLoader(), new Class<?>[] { RandomSource.class },
                    (proxy, method, args) -> {
                        // Identity-based hashCode and equals let the proxy be stored in hash
                        // collections; equals is true only for the same proxy reference.
                        if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
                            case "toString" -> "DTC forbidden supplemental random source";
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == args[0];
                            default -> throw new IllegalStateException("Unsupported Object method " + method.getName());
                        };
                        throw new IllegalStateException("Passive supplemental placement attempted random semantics: " + method.toGenericString());
                    });
            // Each supported query is matched by method name, under either of the listed names,
            // together with its argument count and argument type. Anything that does not match
            // falls through to the final throw.
            InvocationHandler handler = (proxy, method, args) -> {
                String name = method.getName();
                // Proxy passes null args for zero-argument methods, so the count is normalised to
                // 0.
                int argumentCount = args == null ? 0 : args.length;
                if (method.getDeclaringClass() == Object.class) return switch (name) {
                    case "toString" -> "DTC bounded no-load supplemental slice";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new IllegalStateException("Unsupported Object method " + name);
                };
                if (("getBlockState".equals(name) || "m_8055_".equals(name))
                        && argumentCount == 1 && args[0] instanceof BlockPos position) {
                    // Block reads go through the slice's bounds-checked getBlockState.
                    return getBlockState(position);
                }
                if (("getFluidState".equals(name) || "m_6425_".equals(name))
                        && argumentCount == 1 && args[0] instanceof BlockPos position) {
                    // Fluid reads are answered from the cell's block state, so they share the same
                    // bounds check.
                    return getBlockState(position).m_60819_();
                }
                if (("getBlockEntity".equals(name) || "m_7702_".equals(name) || "m_141902_".equals(name))
                        && argumentCount >= 1 && args[0] instanceof BlockPos position) {
                    // A cell whose state passes m_155947_ cannot be answered from states alone, so
                    // the read throws. Otherwise the one-argument form returns null and the longer
                    // form an empty Optional.
                    if (getBlockState(position).m_155947_()) {
                        throw new IllegalStateException("Unbound block-entity read in state-only slice at " + position);
                    }
                    return argumentCount == 1 ? null : Optional.empty();
                }
                if (("getRandom".equals(name) || "m_213780_".equals(name)) && argumentCount == 0) return forbiddenRandom;
                if (("getMinY".equals(name) || "getMinBuildHeight".equals(name) || "m_141937_".equals(name))
                        && argumentCount == 0) {
                    // The slice's lowest Y stands in for the world's minimum build height.
                    return minimum.m_123342_();
                }
                if (("getHeight".equals(name) || "m_141928_".equals(name)) && argumentCount == 0) {
                    // Height is maximum Y minus minimum Y plus one, with exact arithmetic; a slice
                    // from Y 60 to Y 70 reports 11.
                    return Math.addExact(Math.subtractExact(maximum.m_123342_(), minimum.m_123342_()), 1);
                }
                // Every other LevelAccessor method throws, so newly used Minecraft queries fail
                // loudly instead of silently reading defaults.
                throw new IllegalStateException("Minecraft placement rule requested unsupported/no-load-unsafe method: " + method.toGenericString());
            };
            return (LevelAccessor) Proxy.newProxyInstance(
                    LevelAccessor.class.getClassLoader(), new Class<?>[] { LevelAccessor.class }, handler);
        }
    }

    /**
     * One sorted entry produced by sortedCells: a position paired with its serialized state
     * string.
     */
    record Cell(BlockPos position, String serializedState) {}

    /** The SET, reservation, AIR and support cells of one supplemental placement. */
    public record PlacementFootprint(
            BlockPos anchor,
            Set<BlockPos> setCells,
            Set<BlockPos> reservationCells,
            Set<BlockPos> airCells,
            Set<SupportRequirement> supportCells) {
        public PlacementFootprint {
            // Every position is copied, and each set is capped at MAX_PLACEMENT_FOOTPRINT_CELLS
            // and rejects null elements.
            anchor = immutable(Objects.requireNonNull(anchor, "placement anchor"));
            setCells = immutablePositions(setCells, "SET cells");
            reservationCells = immutablePositions(reservationCells, "reservation cells");
            airCells = immutablePositions(airCells, "AIR cells");
            Objects.requireNonNull(supportCells, "support cells");
            if (supportCells.size() > MAX_PLACEMENT_FOOTPRINT_CELLS) {
                throw new IllegalArgumentException("Support footprint exceeds its cell budget");
            }
            supportCells = Set.copyOf(supportCells);
            // The anchor must itself be one of the SET cells.
            if (!setCells.contains(anchor)) {
                throw new IllegalArgumentException("Placement anchor must be a SET cell");
            }
            // Reservation is a superset of SET; extra reservation cells must later be found empty
            // by verifyFootprint.
            if (!reservationCells.containsAll(setCells)) {
                throw new IllegalArgumentException("Spatial reservation must contain every actual SET cell");
            }
            // At least one support requirement is mandatory, so no placement can skip its support
            // checks.
            if (supportCells.isEmpty()) {
                throw new IllegalArgumentException("Every supplemental placement requires explicit support cells");
            }
            // Each support position carries exactly one support type.
            Set<BlockPos> supportPositions = new LinkedHashSet<>();
            // Records with the same position but different types are unequal, so a Set can hold
            // both FULL and CENTER at one position; this loop rejects that case because only the
            // position is compared.
            for (SupportRequirement support : supportCells) {
                if (!supportPositions.add(support.position())) {
                    throw new IllegalArgumentException(
                            "Support footprint repeats one position with ambiguous support types");
                }
            }
            // Reservation may overlap support positions, and verifyFootprint skips those, but AIR
            // may overlap neither reservation nor support, and SET may not overlap support.
            if (!Collections.disjoint(reservationCells, airCells)
                    || !Collections.disjoint(setCells, supportPositions)
                    || !Collections.disjoint(airCells, supportPositions)) {
                throw new IllegalArgumentException("SET, AIR and support semantics conflict");
            }
        }
    }

    /** A position that must offer the given Minecraft top-face support. */
    public record SupportRequirement(BlockPos position, SupportType supportType) {
        /**
         * The position is copied, and a null support type is rejected.
         */
        public SupportRequirement {
            position = immutable(Objects.requireNonNull(position, "support position"));
            Objects.requireNonNull(supportType, "Minecraft support type");
        }
    }

    /** Verifies a certified lowest bridge cell and its footprint; the bridge bearing replaces the check below the anchor. */
    public static void verifyTerracedFootprint(
            BoundedNoLoadSlice slice,
            TerracedFunctionalBlockPlan.BlockAction action,
            TerracedBridgeSupport.ExpectedBearing expected) {
        // The bearing is consulted first: only an action it certifies yields a CellSupport, and
        // that support is what lets verifyFootprint skip the cell below the anchor.
        Objects.requireNonNull(expected, "concrete expected bridge bearing");
        Objects.requireNonNull(action, "exact bound bridge action");
        TerracedBridgeSupport.CellSupport support = expected.supportFor(action)
                .orElseThrow(() -> new IllegalArgumentException("Action is not an exact certified lowest bridge cell"));
        PlacementFootprint footprint = action.footprint()
                .orElseThrow(() -> new IllegalArgumentException("Certified bridge cell has no placement footprint"));
        // The footprint must name a FULL requirement directly below the anchor.
        SupportRequirement anchorSupport = new SupportRequirement(
                footprint.anchor().m_7495_(), SupportType.FULL);
        // contains uses record equality, so a CENTER requirement below the anchor does not satisfy
        // this test; it must be FULL.
        if (!footprint.supportCells().contains(anchorSupport)) {
            throw new IllegalArgumentException("Certified bridge footprint lacks its exact direct FULL requirement");
        }
        // The action's own state is verified at the anchor, including halo, shape and role
        // support, before the footprint cells are checked.
        verifyPlaced(slice, footprint.anchor(), action.state());
        verifyFootprint(slice, footprint, support);
    }

    /** Checks the SET, reservation, AIR and support cells of a footprint against the slice. */
    public static void verifyFootprint(BoundedNoLoadSlice slice, PlacementFootprint footprint) {
        // With no bridge support, the cell below the anchor is checked like every other support
        // cell.
        verifyFootprint(slice, footprint, null);
    }

    private static void verifyFootprint(
            BoundedNoLoadSlice slice,
            PlacementFootprint footprint,
            TerracedBridgeSupport.CellSupport primaryBridgeSupport) {
        Objects.requireNonNull(slice, "bounded no-load slice");
        Objects.requireNonNull(footprint, "placement footprint");
        // All support queries below go through the proxy, so neighbour reads stay within the
        // slice.
        LevelAccessor view = slice.minecraftView();
        for (BlockPos position : footprint.setCells()) {
            BlockState state = slice.getBlockState(position);
            // Three state tests reject a SET cell; the message reports the failure as not a dry
            // passive block.
            if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_()) {
                throw new IllegalStateException("SET supplemental cell is not a dry passive block at " + position);
            }
        }
        // Support positions are gathered first so the reservation loop can skip them; their own
        // checks come in the last loop.
        Set<BlockPos> supportPositions = new LinkedHashSet<>();
        for (SupportRequirement support : footprint.supportCells()) supportPositions.add(support.position());
        // Reservation cells outside the SET and support cells must be dry air.
        for (BlockPos position : footprint.reservationCells()) {
            if (footprint.setCells().contains(position) || supportPositions.contains(position)) continue;
            BlockState state = slice.getBlockState(position);
            if (!state.m_60795_() || !state.m_60819_().m_76178_()) {
                throw new IllegalStateException("Supplemental model/collision reservation is blocked or wet at " + position);
            }
        }
        // AIR cells are checked in full even though reservation cells never overlap them.
        for (BlockPos position : footprint.airCells()) {
            BlockState state = slice.getBlockState(position);
            if (!state.m_60795_() || !state.m_60819_().m_76178_()) {
                throw new IllegalStateException("Supplemental AIR cell is blocked or wet at " + position);
            }
        }
        for (SupportRequirement support : footprint.supportCells()) {
            BlockPos position = support.position();
            // Only the exact FULL requirement directly below the anchor is skipped, and only when
            // bridge support is present; any other requirement, including one of another type at
            // that position, is still tested.
            if (primaryBridgeSupport != null && support.supportType() == SupportType.FULL
                    && position.equals(footprint.anchor().m_7495_())) {
                continue; // The bridge support stands in for the cell directly below the anchor.
            }
            BlockState state = slice.getBlockState(position);
            // The top-face test uses the requirement's own support type against the proxy view, so
            // a Minecraft shape that consults neighbours throws if it reads outside the slice.
            if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_()
                    || !state.m_60659_(view, position, Direction.UP, support.supportType())) {
                throw new IllegalStateException(
                        "Supplemental support footprint has no real dry top support at " + position);
            }
        }
    }

    /** Requires a dry, non-falling, full collision block with a FULL top face at the position. */
    static void verifyRetainedFullAnchor(BoundedNoLoadSlice slice, BlockPos position) {
        // No halo is required here, so the full-shape and support queries below throw only if
        // Minecraft actually reads outside the slice.
        BlockState state = slice.getBlockState(position);
        if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_()
                || state.m_60734_() instanceof FallingBlock
                || !state.m_60838_(slice.minecraftView(), position)
                || !state.m_60659_(slice.minecraftView(), position, Direction.UP, SupportType.FULL)) {
            throw new IllegalStateException("Natural retaining span lost its full dry anchor at " + position);
        }
    }

    /** Fails unless the slice holds the expected state at the position and Minecraft's rules accept it there. */
    public static void verifyPlaced(BoundedNoLoadSlice slice, BlockPos position, ResolvedState expected) {
        Objects.requireNonNull(slice, "bounded no-load slice");
        BlockPos normalised = immutable(Objects.requireNonNull(position, "position"));
        Objects.requireNonNull(expected, "expected state");
        // The halo check comes first so that the shape recomputation and survival check below
        // cannot read outside the slice. A position on the slice boundary fails here.
        slice.requireNeighbourHalo(normalised);
        LevelAccessor view = slice.minecraftView();
        BlockState actual = slice.getBlockState(normalised);
        // For fence, bar and wall states the expected state is recomputed from the actual
        // neighbours before comparison, since their connections depend on them. Other states are
        // compared as resolved.
        BlockState authoritative = expected.neighbourShapeDerived()
                ? Block.m_49931_(expected.state(), view, normalised) : expected.state();
        if (!actual.equals(authoritative)) {
            throw new IllegalStateException(
                    "Persisted block state differs from the registry-resolved execution cell at "
                            + normalised + "; expected " + BlockStateParser.m_116769_(authoritative));
        }
        // Minecraft's survival rule for the state is evaluated at its position through the proxy
        // view.
        if (!actual.m_60710_(view, normalised)) {
            throw new IllegalStateException(
                    "Minecraft survival rules reject the execution cell at " + normalised);
        }
        // Recomputing the held state's shape must leave it unchanged; a fence stored with a
        // connection its neighbours do not justify fails here.
        BlockState stableShape = Block.m_49931_(actual, view, normalised);
        if (!stableShape.equals(actual)) {
            throw new IllegalStateException(
                    "Persisted connection/shape properties disagree with Minecraft neighbours at "
                            + normalised + "; expected " + BlockStateParser.m_116769_(stableShape));
        }
        if (expected.role() == Role.FOUNDATION || expected.role() == Role.ROAD_SURFACE
                || expected.role() == Role.WALK_SURFACE) {
            // WALK_SURFACE asks for CENTER support on the top face, while FOUNDATION and
            // ROAD_SURFACE ask for FULL.
            SupportType requiredSupport = expected.role() == Role.WALK_SURFACE
                    ? SupportType.CENTER : SupportType.FULL;
            // Support is checked on the state actually held by the slice.
            if (!actual.m_60659_(view, normalised, Direction.UP, requiredSupport)) {
                throw new IllegalStateException(
                        "Minecraft support rules reject the execution surface at " + normalised);
            }
        }
        if (expected.role() == Role.LOWER_SLAB_SURFACE) {
            try {
                // Both helpers throw IllegalArgumentException; it is rethrown as
                // IllegalStateException with the cause kept, matching this method's other
                // failures.
                requirePassiveDryState(actual, BlockStateParser.m_116769_(actual));
                requireLowerSlabSurface(actual, view, normalised);
            } catch (IllegalArgumentException reject) {
                throw new IllegalStateException(
                        "Minecraft lower-slab geometry rejects the execution surface at " + normalised, reject);
            }
            // The slab needs a dry full bearing face directly below it.
            BlockPos below = normalised.m_7495_();
            // Reading below also relies on the halo already checked, so the bearing cell is always
            // inside the slice.
            BlockState supportState = slice.getBlockState(below);
            if (supportState.m_60795_() || !supportState.m_60819_().m_76178_()
                    || supportState.m_155947_()
                    || !supportState.m_60659_(view, below, Direction.UP, SupportType.FULL)) {
                throw new IllegalStateException(
                        "Lower slab requires a real dry full bearing face directly below at " + below);
            }
        }
    }

    /**
     * Static members only; instances cannot be created.
     */
    private SupplementalBlockStateContract() {}

    /**
     * Parses the string, rejects non-canonical spellings, applies the role's shape and support
     * rules against an empty getter at the origin, and wraps the result with its collision height
     * and transform flags.
     */
    public static ResolvedState resolve(String rawState, Role role) {
        Objects.requireNonNull(rawState, "serialized block state");
        Objects.requireNonNull(role, "placement role");
        // Surrounding whitespace counts as non-canonical: " minecraft:stone" is rejected before
        // parsing.
        if (rawState.isBlank() || !rawState.equals(rawState.trim())) {
            throw new IllegalArgumentException("Block state must be a nonblank canonical string");
        }
        BlockState state;
        try {
            // The string is first passed through Catalog211Remap, and a parse failure is reported
            // as the state being absent from the registry.
            state = BlockStateParser.m_245437_(BuiltInRegistries
                    .f_256975_.m_255303_(), Catalog211Remap.blockStateString(rawState), false).f_234748_();
        } catch (CommandSyntaxException malformed) {
            throw new IllegalArgumentException("Supplemental block state is absent from the active Minecraft registry: " + rawState, malformed);
        }
        String canonical = BlockStateParser.m_116769_(state);
        String transformed = Catalog211Remap.blockStateString(rawState);
        // Three spellings are accepted: the raw string, its remapped form, or the DecorStandIns
        // legacy spelling of the canonical form. A raw string that omits a property the canonical
        // form lists matches none of them unless the remap or legacy spelling supplies it.
        if (!rawState.equals(canonical) && !transformed.equals(canonical)
                && !rawState.equals(DecorStandIns.legacySpelling(canonical))) {
            throw new IllegalArgumentException("Supplemental block state must name every real property canonically: " + canonical);
        }
        // The stored id comes from DecorStandIns.tableKey and must be non-null.
        ResourceLocation blockId = Objects.requireNonNull(DecorStandIns.tableKey(state.m_60734_()), "registered block identifier");
        if (role == Role.AIR_CLEARANCE) {
            if (!state.m_60795_()) throw new IllegalArgumentException("AIR_CLEARANCE must resolve to an air block");
            // Air clearance stores a collision height of 0 and skips the passive-state checks.
            return createResolvedState(rawState, blockId, role, state, 0.0D);
        }
        if (state.m_60795_()) throw new IllegalArgumentException("A solid/decorative role cannot resolve to air");
        // Every role except AIR_CLEARANCE must pass the gravity, block-entity, fluid, light,
        // signal and random-tick rejections.
        requirePassiveDryState(state, rawState);
        // Shape and support are evaluated for the block alone, against an empty getter.
        VoxelShape collisionShape = state.m_60812_(EmptyBlockGetter.INSTANCE, ORIGIN);
        // Collision height is the highest top Y among the collision boxes, or 0 when there are
        // none. A full block gives 1.0 and a bottom slab 0.5.
        double collisionHeight = collisionShape.m_83299_().stream().mapToDouble(box -> box.f_82292_).max().orElse(0.0D);
        switch (role) {
            case WALK_SURFACE -> {
                // An empty collision shape fails even if the support test would pass.
                if (collisionShape.m_83281_()
                        || !state.m_60659_(EmptyBlockGetter.INSTANCE, ORIGIN, Direction.UP, SupportType.CENTER)) {
                    throw new IllegalArgumentException(
                            "WALK_SURFACE requires a real top-supporting collision surface");
                }
            }
            case FOUNDATION, ROAD_SURFACE -> {
                // FOUNDATION and ROAD_SURFACE both need a full collision shape and a FULL top
                // face.
                if (!state.m_60838_(EmptyBlockGetter.INSTANCE, ORIGIN)
                        || !state.m_60659_(EmptyBlockGetter.INSTANCE, ORIGIN, Direction.UP, SupportType.FULL)) {
                    throw new IllegalArgumentException(role + " requires a full, top-supporting Minecraft collision block");
                }
            }
            case LOWER_SLAB_SURFACE -> requireLowerSlabSurface(state, EmptyBlockGetter.INSTANCE, ORIGIN);
            case BOTTOM_STAIR -> {
                // The block must be a StairBlock whose half property is BOTTOM, and the boolean
                // property f_61362_, where present, must be false.
                if (!(state.m_60734_() instanceof StairBlock)
                        || !state.m_61138_(BlockStateProperties.f_61402_)
                        || state.m_61143_(BlockStateProperties.f_61402_) != Half.BOTTOM
                        || (state.m_61138_(BlockStateProperties.f_61362_)
                        && state.m_61143_(BlockStateProperties.f_61362_))) {
                    throw new IllegalArgumentException("BOTTOM_STAIR requires an actual dry bottom-half Minecraft stair");
                }
            }
            case GUARD -> {
                // A bottom slab at 0.5 fails this; the box must reach at least 1.0.
                if (collisionShape.m_83281_() || collisionHeight < 1.0D) {
                    throw new IllegalArgumentException("GUARD requires an actual collision shape at least one block high");
                }
            }
            // Unreachable at runtime because AIR_CLEARANCE returned earlier; the case is listed
            // only to document that.
            case AIR_CLEARANCE -> throw new AssertionError("handled above");
            // DECORATION reaches here with no check beyond the passive dry rules.
            default -> {
            }
        }
        return createResolvedState(rawState, blockId, role, state, collisionHeight);
    }

    /** Re-resolves a state after applying Minecraft's own mirror and rotation to it. */
    public static ResolvedState applyStructureTransform(ResolvedState base,
                                                        TerracedCityExecutionPlan.MinecraftMirror mirror,
                                                        TerracedCityExecutionPlan.MinecraftRotation rotation) {
        Objects.requireNonNull(base, "base resolved state");
        Objects.requireNonNull(mirror, "DTC Minecraft mirror");
        Objects.requireNonNull(rotation, "DTC Minecraft rotation");
        // Mirror is applied before rotation, and the result is serialized and re-resolved with the
        // same role, so the transformed state must pass every role check again.
        return resolve(BlockStateParser.m_116769_(base.state().m_60715_(minecraftMirror(mirror))
                .m_60717_(minecraftRotation(rotation))), base.role());
    }

    /** Transforms a position relative to the origin the way a structure template would. */
    static BlockPos transformRelative(BlockPos position, TerracedCityExecutionPlan.MinecraftMirror mirror,
                                      TerracedCityExecutionPlan.MinecraftRotation rotation) {
        Objects.requireNonNull(position, "relative position");
        Objects.requireNonNull(mirror, "DTC Minecraft mirror");
        Objects.requireNonNull(rotation, "DTC Minecraft rotation");
        // The origin is the pivot, so the result is the offset a template would place under that
        // mirror and rotation.
        return StructureTemplate.m_74593_(position, minecraftMirror(mirror), minecraftRotation(rotation), ORIGIN);
    }

    private static Mirror minecraftMirror(TerracedCityExecutionPlan.MinecraftMirror mirror) {
        // A switch expression must cover every constant, so each plan mirror maps to exactly one
        // Minecraft mirror.
        return switch (mirror) {
            case NONE -> Mirror.NONE;
            case LEFT_RIGHT -> Mirror.LEFT_RIGHT;
            case FRONT_BACK -> Mirror.FRONT_BACK;
        };
    }

    private static Rotation minecraftRotation(TerracedCityExecutionPlan.MinecraftRotation rotation) {
        // Each plan rotation maps to the Minecraft rotation of the same name.
        return switch (rotation) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    private static ResolvedState createResolvedState(String rawState, ResourceLocation blockId,
                                                      Role role, BlockState state, double collisionHeight) {
        // Fences, bars and walls take their shape from their neighbours; a state is transform
        // sensitive when any mirror/rotation combination changes it.
        boolean neighbourShapeDerived = state.m_60734_() instanceof FenceBlock
                || state.m_60734_() instanceof IronBarsBlock
                || state.m_60734_() instanceof WallBlock;
        // Tries all 3 mirrors times 4 rotations and stops at the first pair that changes the
        // state. A plain stone state is unchanged by all twelve and stays false.
        boolean transformSensitive = false;
        for (Mirror mirror : Mirror.values()) {
            for (Rotation rotation : Rotation.values()) {
                if (!state.m_60715_(mirror).m_60717_(rotation).equals(state)) {
                    transformSensitive = true;
                    break;
                }
            }
            if (transformSensitive) break;
        }
        return new ResolvedState(rawState, blockId, role, state, collisionHeight,
                transformSensitive, neighbourShapeDerived);
    }

    /** The converged slice and states of a neighbour-shape resolution. */
    public static final class NeighbourShapeResult {
        /**
         * The slice after the last pass, whose cells hold the converged shapes.
         */
        private final BoundedNoLoadSlice slice;
        /**
         * Converged state per anchor, in an unmodifiable copy.
         */
        private final Map<BlockPos, ResolvedState> states;
        /**
         * Number of passes run, counting the final pass that found no change.
         */
        private final int passes;
        private NeighbourShapeResult(BoundedNoLoadSlice slice, Map<BlockPos, ResolvedState> states, int passes) {
            this.slice = slice;
            this.states = Map.copyOf(states);
            this.passes = passes;
        }
        public BoundedNoLoadSlice slice() { return slice; }
        public Map<BlockPos, ResolvedState> states() { return states; }
        public int passes() { return passes; }
        /** Always false; a geometrical proof is not a live-world execution witness. */
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Cap on slice volume and on neighbour anchors, equal to 64 cubed.
     */
    public static final int MAX_BOUNDED_SLICE_CELLS = 262_144;
    /**
     * Cap on each footprint set, including support requirements.
     */
    public static final int MAX_PLACEMENT_FOOTPRINT_CELLS = 4_096;
    /**
     * resolveNeighbourShapes throws when shapes are still changing after this many passes.
     */
    public static final int MAX_NEIGHBOUR_SHAPE_PASSES = 8;
    private static final BlockPos ORIGIN = BlockPos.f_121853_;
    /**
     * Ascending x, then y, then z; used for sorting and for the TreeMaps so that iteration order
     * is deterministic.
     */
    private static final Comparator<BlockPos> BLOCK_POSITION_ORDER = Comparator
            .comparingInt((BlockPos pos) -> pos.m_123341_())
            .thenComparingInt(pos -> pos.m_123342_())
            .thenComparingInt(pos -> pos.m_123343_());

    /** Resolves the neighbour shape of one cell against the slice. */
    public static ResolvedState resolveNeighbourShape(
            BoundedNoLoadSlice slice, BlockPos position, ResolvedState provisional) {
        // Each public call starts with a fresh memo; only the fixpoint loop shares one across
        // cells and passes.
        return resolveNeighbourShape(slice, position, provisional, new IdentityHashMap<>());
    }

    private static ResolvedState resolveNeighbourShape(
            BoundedNoLoadSlice slice, BlockPos position, ResolvedState provisional,
            Map<BlockState, Map<Role, ResolvedState>> memo) {
        Objects.requireNonNull(slice, "bounded no-load slice");
        BlockPos normalised = immutable(Objects.requireNonNull(position, "position"));
        Objects.requireNonNull(provisional, "provisional state");
        // Every neighbour Minecraft may read must lie inside the slice.
        slice.requireNeighbourHalo(normalised);
        // The provisional state must equal the slice's centre cell exactly, since the shape is
        // computed from that cell's neighbours.
        if (!slice.getBlockState(normalised).equals(provisional.state())) {
            throw new IllegalArgumentException("Neighbor-shape input differs from its exact slice center");
        }
        BlockState shaped = Block.m_49931_(provisional.state(), slice.minecraftView(), normalised);
        // A shape update may change properties only; a different block type is an error.
        if (shaped.m_60734_() != provisional.state().m_60734_()) {
            throw new IllegalStateException("Neighbor resolution replaced the bound block type");
        }
        // The memo is keyed first by state identity, then by role, so each distinct shaped state
        // is resolved and role-checked once per role.
        return memo.computeIfAbsent(shaped, state -> new EnumMap<>(Role.class))
                .computeIfAbsent(provisional.role(),
                        role -> resolve(BlockStateParser.m_116769_(shaped), role));
    }

    /**
     * Deterministically resolves neighbour-derived shapes to a fixpoint.
     *
     * <p>Each pass recomputes every anchor against the previous pass only, so the output does not
     * depend on placement order. Failing to converge within the pass budget fails closed. The final
     * slice and states are returned as plan material only.</p>
     */
    public static NeighbourShapeResult resolveNeighbourShapes(
            BoundedNoLoadSlice provisionalSlice, Map<BlockPos, ResolvedState> provisionalStates) {
        Objects.requireNonNull(provisionalSlice, "provisional bounded slice");
        Objects.requireNonNull(provisionalStates, "supplemental neighbor anchors");
        // Size is checked up front and the entry count again during iteration; both are bounded by
        // MAX_BOUNDED_SLICE_CELLS.
        if (provisionalStates.size() > MAX_BOUNDED_SLICE_CELLS) {
            throw new IllegalArgumentException("Neighbor anchor budget exceeded");
        }
        TreeMap<BlockPos, ResolvedState> anchors = new TreeMap<>(BLOCK_POSITION_ORDER);
        int entries = 0;
        for (Map.Entry<BlockPos, ResolvedState> entry : provisionalStates.entrySet()) {
            if (++entries > MAX_BOUNDED_SLICE_CELLS) {
                throw new IllegalArgumentException("Neighbor anchor traversal budget exceeded");
            }
            BlockPos position = immutable(Objects.requireNonNull(entry.getKey()));
            ResolvedState state = Objects.requireNonNull(entry.getValue());
            // Every anchor needs its full halo inside the slice before any pass runs.
            provisionalSlice.requireNeighbourHalo(position);
            // putIfAbsent catches two keys that become equal after copying; a state that differs
            // from the slice cell is rejected in the same test.
            if (!provisionalSlice.getBlockState(position).equals(state.state())
                    || anchors.putIfAbsent(position, state) != null) {
                throw new IllegalArgumentException("Duplicate or mismatched neighbor anchor");
            }
        }
        BoundedNoLoadSlice current = provisionalSlice;
        // One memo spans all passes, so a shape repeated across anchors or passes is resolved once
        // per role.
        IdentityHashMap<BlockState, Map<Role, ResolvedState>> memo = new IdentityHashMap<>();
        for (int pass = 1; pass <= MAX_NEIGHBOUR_SHAPE_PASSES; ++pass) {
            TreeMap<BlockPos, ResolvedState> next = new TreeMap<>(BLOCK_POSITION_ORDER);
            LinkedHashMap<BlockPos, BlockState> changed = new LinkedHashMap<>();
            for (Map.Entry<BlockPos, ResolvedState> entry : anchors.entrySet()) {
                // Every anchor in a pass reads the same current slice, and changes are applied
                // only after the pass, so the result does not depend on iteration order.
                ResolvedState shaped = resolveNeighbourShape(current, entry.getKey(), entry.getValue(), memo);
                next.put(entry.getKey(), shaped);
                if (!shaped.state().equals(entry.getValue().state())) changed.put(entry.getKey(), shaped.state());
            }
            // Convergence means a pass changed no state. Every anchor is then verified against the
            // final slice; for example, a change in pass 1 and none in pass 2 returns passes = 2.
            if (changed.isEmpty()) {
                for (Map.Entry<BlockPos, ResolvedState> entry : next.entrySet()) {
                    verifyPlaced(current, entry.getKey(), entry.getValue());
                }
                return new NeighbourShapeResult(current, next, pass);
            }
            // Changed states overwrite their cells in a copy, and the new slice re-runs the full
            // constructor validation.
            LinkedHashMap<BlockPos, BlockState> cells = new LinkedHashMap<>(current.cells);
            cells.putAll(changed);
            current = new BoundedNoLoadSlice(current.minimum(), current.maximum(), cells);
            anchors = next;
        }
        // Reached only when all eight passes changed at least one state.
        throw new IllegalStateException("Supplemental neighbor shapes did not converge within their fixed budget");
    }

    /** Requires the slice to hold exactly Minecraft's neighbour shape of the owner state. */
    public static void verifyOwnerShape(
            BoundedNoLoadSlice slice, BlockPos position, ResolvedState owner) {
        // Uses a fresh memo for this one call.
        verifyOwnerShape(slice, position, owner, new IdentityHashMap<>());
    }

    static void verifyOwnerShape(BoundedNoLoadSlice slice, BlockPos position, ResolvedState owner,
                                 Map<BlockState, Map<Role, ResolvedState>> memo) {
        Objects.requireNonNull(slice);
        Objects.requireNonNull(position);
        Objects.requireNonNull(owner);
        // Every neighbour Minecraft may read must lie inside the slice.
        slice.requireNeighbourHalo(position);
        BlockState shaped = Block.m_49931_(owner.state(), slice.minecraftView(), position);
        // The slice cell is compared by reference with the recomputed shape, not with equals.
        if (shaped.m_60734_() != owner.state().m_60734_() || shaped != slice.getBlockState(position)) {
            throw new IllegalStateException(
                    "Owner state disagrees with its bound Minecraft neighbor shape at " + position);
        }
        // When the shape is the owner's own state, the owner is verified as is; otherwise the
        // shaped state is resolved under the owner's role through the memo first.
        verifyPlaced(slice, position, shaped == owner.state()
                ? owner : memo.computeIfAbsent(shaped, state -> new EnumMap<>(Role.class))
                .computeIfAbsent(owner.role(), role -> resolve(BlockStateParser.m_116769_(shaped), role)));
    }

    private static BlockPos immutable(BlockPos pos) {
        // Builds a new BlockPos from the coordinates, so a mutable position passed in is never
        // stored.
        return new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    private static Set<BlockPos> immutablePositions(Set<BlockPos> positions, String label) {
        // Null sets and null elements are rejected, and sets over MAX_PLACEMENT_FOOTPRINT_CELLS
        // fail, before copying into an unmodifiable set.
        Objects.requireNonNull(positions, label);
        if (positions.size() > MAX_PLACEMENT_FOOTPRINT_CELLS) {
            throw new IllegalArgumentException(label + " exceeds its cell budget");
        }
        LinkedHashSet<BlockPos> ordered = new LinkedHashSet<>();
        positions.stream()
                .map(pos -> immutable(Objects.requireNonNull(pos, label)))
                .sorted(BLOCK_POSITION_ORDER)
                .forEach(ordered::add);
        return Set.copyOf(ordered);
    }

    private static void requirePassiveDryState(BlockState state, String rawState) {
        // The rejections run in order: gravity blocks, block-entity states, non-empty fluid, light
        // or signal or comparator output, then random ticking. Each message names the raw string.
        if (state.m_60734_() instanceof FallingBlock) {
            throw new IllegalArgumentException(
                    "Supplemental engineering cannot use gravity-affected blocks: " + rawState);
        }
        if (state.m_155947_()) {
            throw new IllegalArgumentException(
                    "Supplemental engineering cannot synthesize block-entity semantics: " + rawState);
        }
        if (!state.m_60819_().m_76178_()) {
            throw new IllegalArgumentException(
                    "Supplemental engineering block must be dry: " + rawState);
        }
        if (state.m_60791_() != 0 || state.m_60803_() || state.m_60807_()) {
            // Light-emitting, signal-emitting and comparator-readable blocks are rejected.
            throw new IllegalArgumentException(
                    "Postapocalyptic supplemental block must be unpowered and unlit: " + rawState);
        }
        if (state.m_60823_()) {
            throw new IllegalArgumentException(
                    "Supplemental execution cannot invent random-tick state: " + rawState);
        }
    }

    private static void requireLowerSlabSurface(BlockState state, BlockGetter view, BlockPos position) {
        // Requires a SlabBlock whose type is BOTTOM, an empty fluid state, and the boolean
        // property f_61362_ false where present; a top or double slab fails here.
        if (!(state.m_60734_() instanceof SlabBlock)
                || !state.m_61138_(BlockStateProperties.f_61397_)
                || state.m_61143_(BlockStateProperties.f_61397_) != SlabType.BOTTOM
                || !state.m_60819_().m_76178_()
                || (state.m_61138_(BlockStateProperties.f_61362_)
                && state.m_61143_(BlockStateProperties.f_61362_))) {
            throw new IllegalArgumentException("LOWER_SLAB_SURFACE requires an actual dry bottom Minecraft slab");
        }
        // Collision is taken at the given position and view, so the same test runs against the
        // empty getter in resolve and against the slice in verifyPlaced.
        List<AABB> boxes = state.m_60812_(view, position).m_83299_();
        if (boxes.size() != 1) {
            throw new IllegalArgumentException("LOWER_SLAB_SURFACE requires one exact full-width half-height box");
        }
        AABB box = boxes.get(0);
        // The single box must span exactly 0 to 1 in X and Z and 0 to 0.5 in Y, and the downward
        // face must give FULL support.
        if (box.f_82288_ != 0.0D || box.f_82289_ != 0.0D || box.f_82290_ != 0.0D
                || box.f_82291_ != 1.0D || box.f_82292_ != 0.5D || box.f_82293_ != 1.0D
                || !state.m_60659_(view, position, Direction.DOWN, SupportType.FULL)) {
            throw new IllegalArgumentException(
                    "LOWER_SLAB_SURFACE requires exact [0,1] XZ / [0,0.5] Y collision and a full lower bearing face");
        }
    }
}
