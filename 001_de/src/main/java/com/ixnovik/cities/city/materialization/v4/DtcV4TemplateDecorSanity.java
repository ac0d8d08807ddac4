/*
 * Checks decor blocks in a building's structure templates against the other blocks those templates
 * place, and returns per-part replacement states for decor that would float or lean on nothing.
 * Every resolve call lands on the raw overload, which runs resolveOriginal and hands its fixes,
 * with the inputs, to B7MoebelOrdnung.anwenden. resolveOriginal merges all parts' placed blocks
 * into one map in shared coordinates, so neighbours from adjacent parts count as support. fix then
 * picks, per kind from the classifier, between keeping a block (null), re-facing it, swapping it
 * for a floor decal or lying body, or air, using the grounded, roofed, wall, open and fullHeight
 * tests.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.compat.DecorStandIns;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps template decor from floating: decals, remains, debris and sandbags are
 * checked against the blocks placed by their templates and are re-oriented,
 * swapped or turned into air where they have no support.
 */
final class DtcV4TemplateDecorSanity {
    /**
     * Categories that decide which repair rule fix applies; NONE marks blocks the pass ignores,
     * and TRADER_BUSH comes only from classifyTraderCompound, never from classify.
     */
    enum Kind { NONE, WALL_DECAL, SEATED, GROUND_DEBRIS, TRADER_BUSH, FLOOR_DECAL, SANDBAG }

    /**
     * Leaves are classified as trader bushes, which are always cleared; every
     * other id is classified as usual.
     */
    static Kind classifyTraderCompound(String id) {
        return id.endsWith("_leaves") ? Kind.TRADER_BUSH : classify(id);
    }
    static Kind classify(String id) {
        // Tests the sets in a fixed order and returns the first match, so an id listed in two sets
        // would take the earlier kind; the shown sets share no ids.
        return WALL_DECALS.contains(id) ? Kind.WALL_DECAL
            : SEATED.contains(id) ? Kind.SEATED
            : GROUND_DEBRIS.contains(id) ? Kind.GROUND_DEBRIS
            : FLOOR_DECALS.contains(id) ? Kind.FLOOR_DECAL
            : SANDBAGS.contains(id) ? Kind.SANDBAG
            : Kind.NONE;
    }

    /**
     * Wall decals keep their place only against a wall; failing that they are re-faced, turned
     * into a floor decal when grounded, or cleared.
     */
    static final Set<String> WALL_DECALS = Set.of(
        "doomsday_decoration:" + "blood_2", "doomsday_decoration:" + "blood_3");
    /**
     * A list rather than a set because fix picks an entry by index from a position seed: the index
     * is floorMod(seed >>> 20, 4), always 0 to 3.
     */
    static final List<String> FLOOR_DECALS = List.of("doomsday_decoration:blood",
        "doomsday_decoration:" + "blood_4", "doomsday_decoration:" + "blood_5",
        "doomsday_decoration:" + "blood_6");
    /** Remains that sit with their back against a wall. */
    static final Set<String> SEATED = Set.of("doomsday_decoration:" + "remains_1",
        "doomsday_decoration:" + "remains_11", "doomsday_decoration:" + "remains_111",
        "doomsday_decoration:" + "remains_4", "doomsday_decoration:" + "remains_44",
        "doomsday_decoration:" + "remains_444", "doomsday_decoration:" + "remains_6",
        "doomsday_decoration:" + "remains_66", "doomsday_decoration:" + "remains_666",
        "doomsday_decoration:" + "remains_8", "doomsday_decoration:" + "remains_88",
        "doomsday_decoration:" + "remains_888", "doomsday_decoration:" + "remains_1" + "01010",
        "horror_element_mod:" + "hazzmat_body", "horror_element_mod:" + "scientist_body",
        "horror_element_mod:" + "marine_body", "horror_element_mod:" + "colonial_marine_body",
        "horror_element_mod:" + "self_terminated_body");
    /** Lying replacements for seated remains that have no wall to lean on. */
    static final List<String> LYING = List.of("doomsday_decoration:" + "body" + "bag");
    /** Scatter that must rest on a floor; otherwise it becomes air. */
    static final Set<String> GROUND_DEBRIS = Set.of("doomsday_decoration:" + "redbrick",
        "doomsday_decoration:" + "hollowbrick", "doomsday_decoration:" + "glassshards",
        "doomsday_decoration:" + "glassshards_2", "doomsday_decoration:" + "glassshards_3");
    /** Sandbags need a roof above and a grounded pile of full-height bags below. */
    static final Set<String> SANDBAGS = Set.of("doomsday_decoration:" + "sandbag",
        "doomsday_decoration:" + "sandbag_2", "doomsday_decoration:" + "sandbag_3",
        "doomsday_decoration:" + "sandbag_4", "doomsday_decoration:" + "sandbag_5");

    /**
     * Shared bound for the upward roof scan in roofed and the downward walk through a sandbag pile
     * in fix, 48 blocks each way.
     */
    static final int ROOF_SEARCH = 48;

    /**
     * Order matters: fix tries north, east, south, west and takes the first direction that
     * qualifies, so decor with walls on two sides ends up facing the earlier one.
     */
    private static final Direction[] HORIZONTAL =
        {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private DtcV4TemplateDecorSanity() {
    }

    /**
     * Default state of the registered block with the given id, or null when the
     * id is invalid, unknown or resolves to air.
     */
    static BlockState registryState(String id) {
        // Callers treat a null result differently: a missing floor decal keeps the wall decal,
        // while a missing lying id ends in air.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) {
            return null;
        }
        return BuiltInRegistries.f_256975_.m_6612_(key)
            .map(Block::m_49966_)
            .filter(state -> !state.m_60795_())
            .orElse(null);
    }

    /**
     * Per part, local template position -> replacement state for every decor
     * placement that needs repair.
     */
    static List<Map<Long, BlockState>> resolve(List<DtcV4CatalogTemplatePlan.PartSlice> parts,
                                               List<CompoundTag> filledTemplates,
                                               HolderGetter<Block> blocks,
                                               Function<String, BlockState> registryState) {
        // The cast selects classify as the kind function; the call resolves to the raw
        // five-argument resolve below, not to resolveOriginal directly.
        return resolve(parts, filledTemplates, blocks, registryState,
            (Function<String, Kind>) DtcV4TemplateDecorSanity::classify);
    }

    /**
     * Collects all placed blocks of every part in shared coordinates, then runs
     * {@link #fix} for each placement whose palette state has a decor kind.
     */
    private static List<Map<Long, BlockState>> resolveOriginal(List<DtcV4CatalogTemplatePlan.PartSlice> parts,
                                                       List<CompoundTag> filledTemplates,
                                                       HolderGetter<Block> blocks,
                                                       Function<String, BlockState> registryState,
                                                       Function<String, Kind> kind) {
        Objects.requireNonNull(parts, "structure parts");
        Objects.requireNonNull(filledTemplates, "data-fixed templates");
        // Parts and templates are paired by index, so a length mismatch would shift every later
        // pairing; it is rejected before any work.
        if (parts.size() != filledTemplates.size()) {
            throw new IllegalArgumentException("Decor pass needs one template per part");
        }
        // Holds every non-air block of all parts in shared coordinates; where two parts place at
        // the same spot, the later part's state wins because it is put last.
        Map<Long, BlockState> placed = new HashMap<>();
        // Per part, each decor entry is {local x, y, z, shared x, y, z, palette index}, so fixes
        // can be keyed locally while support is checked in shared space.
        List<List<long[]>> bound = new ArrayList<>(parts.size());
        for (int index = 0; index < parts.size(); index++) {
            List<long[]> decor = new ArrayList<>();
            bound.add(decor);
            CompoundTag template = filledTemplates.get(index);
            CityBuildingMetadataAdapter.LocalPosition origin = parts.get(index).localBounds().minimum();
            ListTag palette = Port211.getListOrEmpty(template, "palette");
            BlockState[] states = new BlockState[palette.size()];
            // Classifies each palette entry once instead of once per block that uses it.
            boolean[] bindsThis = new boolean[palette.size()];
            for (int paletteIndex = 0; paletteIndex < palette.size(); paletteIndex++) {
                // A palette entry that yields no compound makes orElseThrow throw, failing the
                // whole pass.
                states[paletteIndex] = NbtUtils.m_247651_(blocks,
                    Port211.getCompound(palette, paletteIndex).orElseThrow());
                bindsThis[paletteIndex] =
                    kind.apply(DecorStandIns.tableId(states[paletteIndex])) != Kind.NONE;
            }
            for (Tag entry : Port211.getListOrEmpty(template, "blocks")) {
                CompoundTag block = (CompoundTag) entry;
                ListTag position = Port211.getListOrEmpty(block, "pos");
                // Missing coordinates default to 0 and a missing state to -1, which the range
                // check below skips.
                int x = Port211.getInt(position, 0).orElse(0);
                int y = Port211.getInt(position, 1).orElse(0);
                int z = Port211.getInt(position, 2).orElse(0);
                int state = Port211.getInt(block, "state").orElse(-1);
                // Skips out-of-range palette indices and air, so air never counts as support and
                // is never repaired.
                if (state < 0 || state >= states.length || states[state].m_60795_()) {
                    continue;
                }
                placed.put(BlockPos.m_121882_(origin.x() + x, origin.y() + y,
                    origin.z() + z), states[state]);
                if (bindsThis[state]) {
                    decor.add(new long[] {x, y, z, origin.x() + x, origin.y() + y,
                        origin.z() + z, state});
                }
            }
        }
        List<Map<Long, BlockState>> result = new ArrayList<>(parts.size());
        // Runs only after every part is merged, so decor in the first part already sees walls and
        // floors placed by later parts.
        for (int index = 0; index < parts.size(); index++) {
            Map<Long, BlockState> fixes = new HashMap<>();
            for (long[] entry : bound.get(index)) {
                BlockPos at = new BlockPos((int) entry[3], (int) entry[4],
                    (int) entry[5]);
                // Reads the merged state rather than the palette entry: if a later part overwrote
                // this position, that part's state is what gets checked.
                BlockState source = placed.get(at.m_121878_());
                if (source == null) {
                    continue;
                }
                BlockState repaired = fix(source, at, placed, registryState, kind);
                // Null from fix means keep the block, so only real changes enter the map.
                if (repaired != null) {
                    fixes.put(BlockPos.m_121882_((int) entry[0], (int) entry[1],
                        (int) entry[2]), repaired);
                }
            }
            // Immutable copies, so callers cannot modify the returned maps or list.
            result.add(Map.copyOf(fixes));
        }
        return List.copyOf(result);
    }

    /**
     * Returns the replacement for one decor state at shared position at, or null to keep it; every
     * support test reads only placed, so blocks outside the templates are never seen.
     */
    static BlockState fix(BlockState state, BlockPos at, Map<Long, BlockState> placed,
                          Function<String, BlockState> registryState,
                          Function<String, Kind> kind) {
        Kind owner = kind.apply(DecorStandIns.tableId(state));
        if (owner == Kind.TRADER_BUSH) {
            return Blocks.f_50016_.m_49966_();
        }
        // Debris and floor decals need only a floor: kept when grounded, otherwise air.
        if (owner == Kind.GROUND_DEBRIS || owner == Kind.FLOOR_DECAL) {
            return grounded(placed, at) ? null : Blocks.f_50016_.m_49966_();
        }
        if (owner == Kind.SANDBAG) {
            // A sandbag with nothing wall-like within 48 blocks above is cleared before its pile
            // is checked.
            if (!roofed(placed, at, kind)) {
                return Blocks.f_50016_.m_49966_();
            }
            // Walk down the pile of sandbags: every bag below must be full
            // height, and the bottom of the pile must be grounded.
            BlockPos support = at;
            for (int below = 0; below < ROOF_SEARCH; below++) {
                BlockState under = placed.get(support.m_7495_().m_121878_());
                if (under == null || kind.apply(DecorStandIns.tableId(under))
                    != Kind.SANDBAG) {
                    break;
                }
                if (!fullHeight(under)) {
                    return Blocks.f_50016_.m_49966_();
                }
                support = support.m_7495_();
            }
            // Example: a bag at y 5 on full-height bags at y 4 and 3, with stone at y 2, walks
            // support down to y 3 and is kept when the stone's top is sturdy. A half-height bag at
            // y 4 would clear it.
            return grounded(placed, support) ? null : Blocks.f_50016_.m_49966_();
        }
        // Seated remains and wall decals without a horizontal facing are left unchanged.
        Direction wallSide = facing(state);
        if (wallSide == null) {
            return null;
        }
        // Depends only on the position, so the same template spot always picks the same
        // replacement; the multiplication wraps in long arithmetic and only its high bits are
        // used, via >>> 20 and >>> 24.
        long seed = at.m_121878_() * -7046029254386353131L;
        if (owner == Kind.WALL_DECAL) {
            // Kept when the neighbour checked for its current facing is a wall; otherwise re-faced
            // toward the first horizontal direction whose matching neighbour is a wall.
            if (wall(placed, at.m_121945_(wallSide.m_122424_()))) {
                return null;
            }
            for (Direction side : HORIZONTAL) {
                if (wall(placed, at.m_121945_(side.m_122424_()))) {
                    return withFacing(state, side);
                }
            }
            // No wall anywhere: a grounded decal becomes a seed-chosen floor decal turned to the
            // old facing, and an ungrounded one is cleared.
            if (!grounded(placed, at)) {
                return Blocks.f_50016_.m_49966_();
            }
            BlockState spot = registryState.apply(
                FLOOR_DECALS.get(Math.floorMod(seed >>> 20, FLOOR_DECALS.size())));
            // An unregistered floor decal id leaves the wall decal unchanged rather than clearing
            // it.
            return spot == null ? null : withFacing(spot, wallSide);
        }
        // Every other kind has already returned above, so only NONE reaches here, and it is kept.
        if (owner != Kind.SEATED) {
            return null;
        }
        if (wall(placed, at.m_121945_(wallSide.m_122424_()))) {
            return null;
        }
        // Unlike wall decals, seated remains also need the neighbour on the other side open, so
        // they are never turned to face into a block.
        for (Direction side : HORIZONTAL) {
            if (wall(placed, at.m_121945_(side.m_122424_()))
                && open(placed, at.m_121945_(side))) {
                return withFacing(state, side);
            }
        }
        // With one LYING entry, floorMod(anything, 1) is 0, so this loop runs once and always
        // tries the body bag.
        for (int attempt = 0; attempt < LYING.size(); attempt++) {
            BlockState length = registryState.apply(LYING.get(Math.floorMod(
                (seed >>> 24) + attempt, LYING.size())));
            if (length == null) {
                continue;
            }
            // The lying body is placed only along a line where both neighbours are open, trying
            // wallSide first and then wallSide.m_122427_().
            for (Direction side : new Direction[] {wallSide, wallSide.m_122427_()}) {
                if (open(placed, at.m_121945_(side))
                    && open(placed, at.m_121945_(side.m_122424_()))) {
                    return withFacing(length, side);
                }
            }
        }
        // Remains with no wall and no room to lie are cleared, as is any case where no lying id is
        // registered.
        return Blocks.f_50016_.m_49966_();
    }

    /** True when the block below has a sturdy top face, or at or below y 0 when nothing is placed there. */
    static boolean grounded(Map<Long, BlockState> placed, BlockPos at) {
        // Example: at y 0 with nothing placed below, the block counts as grounded; at y 5 with
        // nothing below it does not, because only the templates' own blocks are known here.
        BlockState below = placed.get(at.m_7495_().m_121878_());
        return below == null || below.m_60795_()
            ? at.m_123342_() <= 0
            : below.m_60783_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_, Direction.UP);
    }

    static boolean fullHeight(BlockState state) {
        VoxelShape shape = state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        // The top must reach about one full block; the small tolerance absorbs floating-point
        // error in the shape's maximum, and an empty shape never qualifies.
        return !shape.m_83281_() && shape.m_83297_(Direction.Axis.Y) >= 0.999999;
    }

    static boolean roofed(Map<Long, BlockState> placed, BlockPos at,
                          Function<String, Kind> kind) {
        // Sandbags in the column are skipped, so a stack of bags cannot roof itself; any other
        // wall-like block within 48 above is enough.
        for (int up = 1; up <= ROOF_SEARCH; up++) {
            BlockState state = placed.get(at.m_6630_(up).m_121878_());
            if (state != null && kind.apply(DecorStandIns.tableId(state)) != Kind.SANDBAG
                && wall(placed, at.m_6630_(up))) {
                return true;
            }
        }
        return false;
    }

    static boolean wall(Map<Long, BlockState> placed, BlockPos at) {
        BlockState state = placed.get(at.m_121878_());
        if (state == null || state.m_60795_()) {
            return false;
        }
        // Doors and leaves never count as walls.
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        // Matching by substring also excludes any id path that merely contains these words, such
        // as trapdoors or other leaves variants.
        return !path.contains("leaves") && !path.contains("door")
            && state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    static boolean open(Map<Long, BlockState> placed, BlockPos at) {
        BlockState state = placed.get(at.m_121878_());
        // Positions with nothing placed count as open, as do air and blocks with an empty shape.
        return state == null || state.m_60795_()
            || state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_();
    }

    /** The block's own horizontal {@code facing}, null when it has none. */
    private static Direction facing(BlockState state) {
        var facing = state.m_60734_().m_49965_().m_61081_("facing");
        if (facing == null) {
            return null;
        }
        // Vertical values yield null, so fix leaves such blocks untouched.
        return state.m_61143_(facing) instanceof Direction direction
            && direction.m_122434_().m_122479_() ? direction : null;
    }

    private static BlockState withFacing(BlockState state, Direction horizontal) {
        var facing = state.m_60734_().m_49965_().m_61081_("facing");
        // A state with no facing property comes back unchanged, so a lying replacement without one
        // is placed as registered.
        return facing == null ? state
            : with(state, facing, horizontal.m_7912_());
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state,
                                                             Property<T> property,
                                                             String name) {
        // The direction is passed by name and parsed into the property's own value type; a name
        // the property does not accept leaves the state unchanged.
        return property.m_6215_(name).map(value -> state.m_61124_(property, value)).orElse(state);
    }

    /**
     * Every resolve call ends here: the decor fixes from resolveOriginal are handed, with the
     * original inputs, to B7MoebelOrdnung.anwenden, whose result is returned.
     */
    static List resolve(List parts, List filledTemplates, HolderGetter blocks,
                        Function registryState, Function kind) {
        return B7MoebelOrdnung.anwenden(parts, filledTemplates, blocks,
            resolveOriginal(parts, filledTemplates, blocks, registryState, kind));
    }
}
