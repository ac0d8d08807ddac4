/*
 * Builds and applies a fallback that replaces recognised template trees near chunk borders with a
 * single sapling. `plan` takes tree groups found by `DtcV4TemplateTrees` in a building slice's
 * part NBT. It keeps those that need the fallback and fit one affected chunk, resolves their
 * rotated palette states, and buckets them as `Site`s by chunk. `convert` then runs once per site
 * inside its write chunk. It checks the live world against the recorded group, writes the
 * resolver's sapling at the trunk, and clears every other group cell to air. It reports the
 * outcome as a `Result`, without retrying or restoring anything.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

final class DtcV4TemplateSaplingFallback {
    /**
     * The order here fixes the order of the neighbour states handed to `Resolver`: north, south,
     * west, east.
     */
    private static final List<Direction> HORIZONTAL = List.of(
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST);

    private DtcV4TemplateSaplingFallback() {
    }

    /**
     * One planned replacement: the soil position, the species, the expected world state of every
     * group cell, and the soil state from the template palette if one was recorded.
     */
    record Site(
            BlockPos soil,
            String species,
            Map<BlockPos, BlockState> original,
            Optional<BlockState> sourceSoil) {
        /**
         * Positions are passed through `m_7949_` before storage. Construction throws if any cell
         * is air, if the group is empty or larger than 600 cells, or if the trunk cell is not part
         * of the group.
         */
        Site {
            soil = Objects.requireNonNull(soil, "sapling soil").m_7949_();
            species = Objects.requireNonNull(species, "sapling species");
            sourceSoil = Objects.requireNonNull(sourceSoil, "source soil option");
            // The insertion order of the caller's map is kept, so `plan`'s sorted order survives
            // into `convert`'s checks.
            LinkedHashMap<BlockPos, BlockState> copy = new LinkedHashMap<>();
            Objects.requireNonNull(original, "original garden cells").forEach(
                    (position, state) -> {
                        Objects.requireNonNull(state, "original garden state");
                        if (state.m_60795_()) {
                            throw new IllegalArgumentException("Garden group contains air");
                        }
                        copy.put(Objects.requireNonNull(position, "garden position")
                                .m_7949_(), state);
                    });
            original = Collections.unmodifiableMap(copy);
            if (original.isEmpty() || original.size() > 600
                    || !original.containsKey(soil.m_7494_())) {
                throw new IllegalArgumentException("Incomplete recognized garden group");
            }
        }

        /**
         * The trunk is the cell `m_7494_` of the soil, and it is where `convert` places the
         * sapling.
         */
        BlockPos trunk() {
            return soil.m_7494_();
        }
    }

    /**
     * Only the last value means every write and readback succeeded. The first means nothing was
     * written, and the middle two mean at least one write was attempted.
     */
    enum Status {
        NOT_ADMITTED_NO_FALLBACK_WRITES,
        SET_REFUSED_OR_FAILED_NO_GROUP_CLEAR,
        PARTIAL_WRITE_FAILURE_NO_RETRY_OR_RESTORE,
        SAPLING_AND_CLEARED_GROUP_OBSERVED_NOT_GROWN
    }

    /**
     * `writesAttempted` counts set calls, including one that threw. `otherCellsObservedAir` counts
     * non-trunk cells read back as air.
     */
    record Result(
            BlockPos trunk,
            String species,
            Status status,
            int writesAttempted,
            int otherCellsObservedAir,
            boolean saplingObserved,
            String reason) {
        Result {
            trunk = trunk.m_7949_();
            Objects.requireNonNull(species);
            Objects.requireNonNull(status);
            Objects.requireNonNull(reason);
        }

        /**
         * True only when a write was attempted and did not fully succeed. A plain rejection before
         * writing does not count.
         */
        boolean unexpectedWriteFailure() {
            return status == Status.SET_REFUSED_OR_FAILED_NO_GROUP_CLEAR
                    || status == Status.PARTIAL_WRITE_FAILURE_NO_RETRY_OR_RESTORE;
        }
    }

    /**
     * Given the species, the live soil state and the four neighbour states in `HORIZONTAL` order,
     * returns the sapling to place or empty to refuse.
     */
    @FunctionalInterface
    interface Resolver {
        Optional<BlockState> resolve(
                String species,
                BlockState soil,
                List<BlockState> cardinalNeighbours);
    }

    // Distance to the nearest chunk border, capped by the given width.
    static boolean needsFallback(BlockPos first, int width) {
        // The `-1` applies only to the border distance, not to the width. For x=14, z=8:
        // min(1,7)-1=0, so the check is true. For x=z=8 with width 3: min(3,6)=3, so it is false.
        // Any width of 1 or less is always true.
        int x = Math.floorMod(first.m_123341_(), 16);
        int z = Math.floorMod(first.m_123343_(), 16);
        int tolerance = Math.min(width, Math.min(
                Math.min(x, 15 - x),
                Math.min(z, 15 - z)) - 1);
        return tolerance < 2;
    }

    /**
     * `floorDiv` keeps negative coordinates in the right chunk: x=-1 maps to chunk -1, not 0.
     */
    static DtcV4CatalogTemplatePlan.ChunkKey chunk(BlockPos position) {
        return new DtcV4CatalogTemplatePlan.ChunkKey(
                Math.floorDiv(position.m_123341_(), 16),
                Math.floorDiv(position.m_123343_(), 16));
    }

    /**
     * Every bound is inclusive on all three axes.
     */
    static boolean inside(DtcV4CatalogTemplatePlan.WorldBox box, BlockPos position) {
        return box.minX() <= position.m_123341_() && position.m_123341_() <= box.maxX()
                && box.minY() <= position.m_123342_() && position.m_123342_() <= box.maxY()
                && box.minZ() <= position.m_123343_() && position.m_123343_() <= box.maxZ();
    }

    /**
     * Returns true for an empty iterable, since only cells in a different chunk fail.
     */
    static boolean oneChunkGroup(BlockPos soil, Iterable<BlockPos> cells) {
        DtcV4CatalogTemplatePlan.ChunkKey key = chunk(soil);
        for (BlockPos position : cells) {
            if (!key.equals(chunk(position))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs in two passes. The first filters trees on geometry alone. The second reads only the
     * wanted cells from part NBT and drops trees whose blocks are missing, carry NBT, or resolve
     * to air. `partTags` must be index-aligned with `slice.parts()`.
     */
    static Map<DtcV4CatalogTemplatePlan.ChunkKey, List<Site>> plan(
            DtcV4CatalogTemplatePlan.BuildingSlice slice,
            List<CompoundTag> partTags,
            HolderGetter<Block> lookup,
            Rotation rotation) {
        // Tree cells are packed longs in the building's local space, while tree soil is a local
        // `BlockPos`; both are converted to world space through the slice frame.
        DtcV4TemplateTrees.Result trees = DtcV4TemplateTrees.find(
                slice.parts(),
                partTags,
                lookup);
        List<DtcV4TemplateTrees.Tree> selected = new ArrayList<>();
        Set<Long> wantedCells = new HashSet<>();
        for (DtcV4TemplateTrees.Tree source : trees.trees()) {
            BlockPos world = world(slice, source.soil());
            // Skips trees away from chunk borders and trees whose soil chunk is not one this slice
            // writes.
            if (!needsFallback(world, source.radius())
                    || !slice.affectedChunks().contains(chunk(world))) {
                continue;
            }
            List<BlockPos> worldCells = source.cells().stream().map(BlockPos::m_122022_)
                    .map(position -> world(slice, position)).toList();
            if (!oneChunkGroup(world, worldCells)) {
                continue;
            }
            if (worldCells.stream().anyMatch(position -> slice
                    .protectedTemplateGroundCells().contains(
                            new DtcV4CatalogTemplatePlan.WorldPoint(
                                    position.m_123341_(),
                                    position.m_123342_(),
                                    position.m_123343_())))) {
                continue;
            }
            // Every cell must lie inside at least one part's world box; a cell outside all parts
            // is rejected.
            if (worldCells.stream().anyMatch(position -> slice.parts().stream()
                    .noneMatch(part -> inside(part.worldBounds(), position)))) {
                continue;
            }
            selected.add(source);
            // The soil is wanted too, so its palette state can become the site's `sourceSoil`.
            wantedCells.addAll(source.cells());
            wantedCells.add(source.soil().m_121878_());
        }
        if (selected.isEmpty()) {
            return Map.of();
        }

        // Both maps are keyed by local packed positions, the same form as `wantedCells` and tree
        // cells.
        Map<Long, BlockState> palette = new HashMap<>();
        Set<Long> nbtCells = new HashSet<>();
        for (int index = 0; index < slice.parts().size(); index++) {
            CityBuildingMetadataAdapter.LocalPosition origin = slice.parts().get(index)
                    .localBounds().minimum();
            ListTag paletteTags = Port211.getListOrEmpty(partTags.get(index), "palette");
            for (Tag value : Port211.getListOrEmpty(partTags.get(index), "blocks")) {
                CompoundTag entry = (CompoundTag) value;
                ListTag localTag = Port211.getListOrEmpty(entry, "pos");
                // NBT positions are relative to each part, so the part's local minimum is added to
                // get a building-local key. A missing coordinate throws.
                long key = BlockPos.m_121882_(
                        origin.x() + Port211.getInt(localTag, 0).orElseThrow(),
                        origin.y() + Port211.getInt(localTag, 1).orElseThrow(),
                        origin.z() + Port211.getInt(localTag, 2).orElseThrow());
                if (!wantedCells.contains(key)) {
                    continue;
                }
                int state = Port211.getInt(entry, "state").orElseThrow();
                // The state index selects a palette compound, which is decoded through the lookup
                // and rotated. A later part writing the same key overwrites an earlier one.
                palette.put(key, NbtUtils.m_247651_(lookup, Port211.getCompound(paletteTags, state).orElseThrow())
                        .m_60717_(rotation));
                // Any NBT payload on a group cell later disqualifies the whole tree, since only
                // plain states can be matched and cleared.
                if (entry.m_128441_("nbt")) {
                    nbtCells.add(key);
                }
            }
        }

        TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, List<Site>> result = new TreeMap<>();
        for (DtcV4TemplateTrees.Tree source : selected) {
            // Only tree cells are checked here. A soil without a palette entry still passes and
            // yields an empty `sourceSoil`.
            if (source.cells().stream().anyMatch(nbtCells::contains)
                    || source.cells().stream().anyMatch(position -> !palette.containsKey(position))) {
                continue;
            }
            LinkedHashMap<BlockPos, BlockState> original = new LinkedHashMap<>();
            // Local keys are sorted before conversion, giving a stable order for the site's cell
            // map.
            source.cells().stream().sorted().forEach(position -> original.put(
                    world(slice, BlockPos.m_122022_(position)),
                    palette.get(position)));
            if (original.values().stream().anyMatch(BlockState::m_60795_)) {
                continue;
            }
            // The constructor may throw if the trunk is not among the cells, and that exception
            // leaves `plan`.
            Site site = new Site(
                    world(slice, source.soil()),
                    source.species(),
                    original,
                    Optional.ofNullable(palette.get(source.soil().m_121878_())));
            // The `TreeMap` orders chunks by key, so callers iterate chunks in a fixed order.
            result.computeIfAbsent(chunk(site.soil()), ignored -> new ArrayList<>()).add(site);
        }
        // Each bucket and the outer map become unmodifiable before return.
        result.replaceAll((ignored, sites) -> List.copyOf(sites));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Maps a building-local position to world coordinates through the slice frame, which applies
     * any offset and rotation it holds.
     */
    private static BlockPos world(
            DtcV4CatalogTemplatePlan.BuildingSlice slice,
            BlockPos local) {
        DtcV4CatalogTemplatePlan.WorldPoint point = slice.frame().transformWorldPoint(
                new CityBuildingMetadataAdapter.LocalPosition(
                        local.m_123341_(),
                        local.m_123342_(),
                        local.m_123343_()));
        return new BlockPos(point.x(), point.y(), point.z());
    }

    /**
     * Stages run in order: admission, halo preflight, group match, soil, headroom, resolver, trunk
     * recheck, sapling write, top-down clears, and final readback. Any failure before the first
     * write returns `NOT_ADMITTED` with zero writes. After that, nothing already written is
     * undone.
     */
    static Result convert(
            WorldGenLevel level,
            Site site,
            DtcV4CatalogTemplatePlan.ChunkKey writeChunk,
            DtcV4CatalogTemplatePlan.WorldBox writeBoundary,
            Set<DtcV4CatalogTemplatePlan.ChunkKey> nativeStemChunks,
            Predicate<BlockPos> roadOccupied,
            Resolver resolver,
            int updateMode) {
        int writes = 0;
        int airObserved = 0;
        boolean sapling = false;
        try {
            // The site is admitted only when the write chunk holds native stems, contains the
            // soil, and contains every group cell.
            if (level == null || !nativeStemChunks.contains(writeChunk)
                    || !chunk(site.soil()).equals(writeChunk)
                    || !oneChunkGroup(site.soil(), site.original().keySet())) {
                return rejected(site, "not the admitted WorldGen stem chunk");
            }
            // The halo also covers the soil, the cell over the trunk and the four trunk
            // neighbours, because these are read later. All must lie in the chunk and boundary,
            // and must not fail `m_151570_`.
            List<BlockPos> preflight = new ArrayList<>(site.original().keySet());
            preflight.add(site.soil());
            preflight.add(site.trunk().m_7494_());
            for (Direction direction : HORIZONTAL) {
                preflight.add(site.trunk().m_121945_(direction));
            }
            for (BlockPos position : preflight) {
                if (!chunk(position).equals(writeChunk) || !inside(writeBoundary, position)
                        || level.m_151570_(position)) {
                    return rejected(site, "group/read halo outside current height or write bounds");
                }
            }
            // Each cell must be free of road, pass `m_180807_`, match its recorded state exactly,
            // and have no block entity.
            for (Map.Entry<BlockPos, BlockState> cell : site.original().entrySet()) {
                if (roadOccupied.test(cell.getKey())
                        || !level.m_180807_(cell.getKey())
                        || !level.m_8055_(cell.getKey()).equals(cell.getValue())
                        || level.m_7702_(cell.getKey()) != null) {
                    return rejected(site, "write refused, road, BE, or original group differs");
                }
            }

            // The soil block's registry id must be in `DtcV4TemplateTrees.SOIL`. When the template
            // recorded a soil state, the live state must also equal it.
            BlockState soil = level.m_8055_(site.soil());
            ResourceLocation soilId = BuiltInRegistries.f_256975_.m_7981_(
                    soil.m_60734_());
            if (!DtcV4TemplateTrees.SOIL.contains(soilId.toString())
                    || (site.sourceSoil().isPresent()
                    && !site.sourceSoil().orElseThrow().equals(soil))) {
                return rejected(site, "actual/source soil is not the admitted authored soil");
            }
            BlockPos above = site.trunk().m_7494_();
            // The cell over the trunk may be occupied only if it belongs to the group, because
            // then it will be cleared.
            if (!site.original().containsKey(above)
                    && !level.m_8055_(above).m_60795_()) {
                return rejected(site, "projected sapling headroom is not empty");
            }
            List<BlockState> neighbours = HORIZONTAL.stream()
                    .map(direction -> level.m_8055_(site.trunk().m_121945_(direction)))
                    .toList();
            // A resolver answer is refused if it is air or if `m_155947_` is true for it.
            Optional<BlockState> admitted = resolver.resolve(site.species(), soil, neighbours);
            if (admitted.isEmpty() || admitted.orElseThrow().m_60795_()
                    || admitted.orElseThrow().m_155947_()) {
                return rejected(site, "no admissible typed native sapling for actual soil/neighbours");
            }
            BlockState saplingState = admitted.orElseThrow();

            // The trunk is re-read right before writing, because resolver work came between the
            // group check and this point.
            if (!level.m_180807_(site.trunk())
                    || !level.m_8055_(site.trunk()).equals(site.original().get(site.trunk()))) {
                return rejected(site, "stem changed after preflight");
            }
            // The counter rises before the call, so an exception thrown by the set still counts as
            // an attempted write.
            writes++;
            boolean accepted = level.m_7731_(site.trunk(), saplingState, updateMode);
            BlockState stemAfter = level.m_8055_(site.trunk());
            sapling = stemAfter.equals(saplingState);
            if (!accepted || !sapling) {
                // If the trunk still holds its recorded state, the world is unchanged. Any other
                // readback means something was written.
                return new Result(site.trunk(), site.species(),
                        stemAfter.equals(site.original().get(site.trunk()))
                                ? Status.SET_REFUSED_OR_FAILED_NO_GROUP_CLEAR
                                : Status.PARTIAL_WRITE_FAILURE_NO_RETRY_OR_RESTORE,
                        writes,
                        0,
                        sapling,
                        "sapling set boolean/readback not both successful; no other group cell cleared");
            }
            // Cells are cleared from highest Y down, then by ascending x and z. For example, y=70
            // goes before y=69, and within a layer (3,z) goes before (4,z).
            List<BlockPos> clears = site.original().keySet().stream()
                    .filter(position -> !position.equals(site.trunk()))
                    .sorted(Comparator.<BlockPos>comparingInt(Vec3i::m_123342_)
                            .reversed()
                            .thenComparingInt(Vec3i::m_123341_)
                            .thenComparingInt(Vec3i::m_123343_))
                    .toList();
            for (BlockPos position : clears) {
                if (!level.m_180807_(position)
                        || !level.m_8055_(position).equals(site.original().get(position))
                        || level.m_7702_(position) != null) {
                    return partial(site, writes, airObserved, sapling,
                            "group changed or write refused during commit");
                }
                writes++;
                boolean cleared = level.m_7731_(
                        position,
                        Blocks.f_50016_.m_49966_(),
                        updateMode);
                BlockState afterClear = level.m_8055_(position);
                // Air is counted before the success test, so a readback of air with a false return
                // still counts.
                if (afterClear.m_60795_()) {
                    airObserved++;
                }
                if (!cleared || !afterClear.m_60795_()) {
                    return partial(site, writes, airObserved, sapling,
                            "clear boolean/readback not both successful");
                }
            }
            // The final read confirms the sapling survived the clears, the soil was unchanged, and
            // the head cell is air, including a head that was itself a cleared group cell.
            sapling = level.m_8055_(site.trunk()).equals(stemAfter);
            if (!sapling || !level.m_8055_(site.soil()).equals(soil)
                    || !level.m_8055_(above).m_60795_()) {
                return partial(site, writes, airObserved, sapling,
                        "final stem/soil/head observation differs");
            }
            return new Result(
                    site.trunk(),
                    site.species(),
                    Status.SAPLING_AND_CLEARED_GROUP_OBSERVED_NOT_GROWN,
                    writes,
                    airObserved,
                    true,
                    "bounded sapling and group air observed; not a growth/native guarantee");
        } catch (RuntimeException exception) {
            // With no attempted write the world is untouched, so an exception is reported as a
            // plain rejection.
            if (writes == 0) {
                return rejected(site, "preflight exception: " + exception.getClass().getName());
            }
            return partial(site, writes, airObserved, sapling,
                    "unexpected optional write/read exception: " + exception.getClass().getName());
        }
    }

    /**
     * Always zero writes, zero air and no sapling, with only the reason varying.
     */
    private static Result rejected(Site site, String reason) {
        return new Result(site.trunk(), site.species(),
                Status.NOT_ADMITTED_NO_FALLBACK_WRITES, 0, 0, false, reason);
    }

    /**
     * Used for any failure after the sapling write, carrying the counters reached so far.
     */
    private static Result partial(
            Site site,
            int writes,
            int air,
            boolean sapling,
            String reason) {
        return new Result(site.trunk(), site.species(),
                Status.PARTIAL_WRITE_FAILURE_NO_RETRY_OR_RESTORE,
                writes, air, sapling, reason);
    }
}
