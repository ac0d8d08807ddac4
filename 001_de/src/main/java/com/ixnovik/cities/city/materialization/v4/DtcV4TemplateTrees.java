package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import de.calsator.world.port211.Port211;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pure data step that finds natural trees in the copied structure templates
 * and produces per-part block overrides that clear every cell of those trees
 * to air, together with the soil position and DynamicTrees species of each
 * tree found.
 *
 * <p>The templates are laid out in one structure-global occupancy so a tree
 * spanning several parts is still seen as one connected tree.
 */
final class DtcV4TemplateTrees {
    /** Wood-type variant -> DynamicTrees species id. */
    static final Map<String, String> SPECIES = Map.of(
            "oak", "dynamictrees:oak",
            "birch", "dynamictrees:birch",
            "spruce", "dynamictrees:spruce",
            "jungle", "dynamictrees:jungle",
            "acacia", "dynamictrees:acacia",
            "dark_oak", "dynamictrees:dark_oak",
            "cherry", "dynamictrees:cherry",
            "pale_oak", "dynamictrees:pale_oak",
            "mangrove", "dynamictrees:mangrove");
    /** Soil the trunk of a proper rooted tree sits on. */
    static final Set<String> SOIL = Set.of(
            "minecraft:grass_block",
            "minecraft:dirt",
            "minecraft:coarse_dirt",
            "minecraft:podzol",
            "minecraft:rooted_dirt",
            "minecraft:moss_block",
            "minecraft:mud",
            "minecraft:mycelium",
            "minecraft:dirt_path",
            "minecraft:farmland");
    /** Largest cluster that is still treated as a tree. */
    static final int MAX_TREE_CELLS = 600;
    /** A real canopy cluster, not a stray bush or a surface patch. */
    static final int MIN_LEAVES = 3;
    /**
     * The faces are cached because Direction.values() allocates a new array on each call.
     */
    private static final Direction[] FACES = Direction.values();

    private DtcV4TemplateTrees() {
    }

    /**
     * One tree the pass replaced: the soil position below its root, the
     * DynamicTrees species id, a canopy {@code radius} clamped to 2..5 and the
     * structure cells it covered.
     */
    record Tree(BlockPos soil, String species, int radius, Set<Long> cells) {
        Tree {
            Objects.requireNonNull(soil, "tree soil");
            Objects.requireNonNull(species, "tree species");
            // Set.copyOf rejects a null set or null cells and makes the stored set immutable.
            cells = Set.copyOf(cells);
        }
    }

    /**
     * The tree edit laid out per part: block overrides (index-aligned with the
     * parts—a part with no trees maps to an empty map) and the trees that were
     * swapped.
     */
    record Result(List<Map<Long, BlockState>> drops, List<Tree> trees) {
        static final Result NONE = new Result(List.of(), List.of());
    }

    /**
     * Finds the template trees and returns block overrides turning every
     * cell that belongs to them, logs and leaves alike, into
     * {@code minecraft:air}.
     *
     * <p>{@code datas} are the data-fixed templates, one per part;
     * {@code blockHolders} resolves their palettes.
     */
    static Result find(List<DtcV4CatalogTemplatePlan.PartSlice> parts,
                       List<CompoundTag> datas,
                       HolderGetter<Block> blockHolders) {
        return find(parts, datas, blockHolders, tree -> tree);
    }

    /**
     * As {@link #find(List, List, HolderGetter)}, but each detected tree is
     * passed through {@code edit} before it is swapped. A tree the operator
     * returns {@code null} for stays untouched.
     */
    static Result find(List<DtcV4CatalogTemplatePlan.PartSlice> parts,
                       List<CompoundTag> datas,
                       HolderGetter<Block> blockHolders,
                       UnaryOperator<Tree> edit) {
        Objects.requireNonNull(parts, "structure parts");
        Objects.requireNonNull(datas, "data-fixed templates");
        // Parts and templates are matched by index.
        if (parts.size() != datas.size()) {
            throw new IllegalArgumentException("Tree pass needs one template per part");
        }
        /* Structure-global occupancy across all parts. */
        Map<Long, BlockState> worldStates = new HashMap<>();
        Map<Long, List<long[]>> cellParts = new HashMap<>();
        for (int i = 0; i < parts.size(); i++) {
            CompoundTag template = datas.get(i);
            CityBuildingMetadataAdapter.LocalPosition minimum = parts.get(i).localBounds().minimum();
            ListTag palette = Port211.getListOrEmpty(template, "palette");
            BlockState[] states = new BlockState[palette.size()];
            for (int p = 0; p < palette.size(); p++) {
                // A palette entry that is not a compound throws here.
                states[p] = NbtUtils.m_247651_(blockHolders,
                        Port211.getCompound(palette, p).orElseThrow());
            }
            for (Tag rawBlock : Port211.getListOrEmpty(template, "blocks")) {
                // A block entry that is not a compound throws ClassCastException.
                CompoundTag block = (CompoundTag) rawBlock;
                ListTag pos = Port211.getListOrEmpty(block, "pos");
                // A missing coordinate reads as 0.
                int x = Port211.getInt(pos, 0).orElse(0);
                int y = Port211.getInt(pos, 1).orElse(0);
                int z = Port211.getInt(pos, 2).orElse(0);
                int stateIndex = Port211.getInt(block, "state").orElse(-1);
                // Entries with a missing or out-of-range palette index, or an empty state, are
                // left out of the occupancy.
                if (stateIndex < 0 || stateIndex >= states.length || states[stateIndex].m_60795_()) {
                    continue;
                }
                long key = BlockPos.m_121882_(
                        minimum.x() + x,
                        minimum.y() + y,
                        minimum.z() + z);
                // Where parts overlap, the later part's state wins in the occupancy. cellParts
                // still records every part that placed a block at that cell, so each of them gets
                // cleared.
                worldStates.put(key, states[stateIndex]);
                cellParts.computeIfAbsent(key, ignored -> new ArrayList<>())
                        .add(new long[]{i, x, y, z});
            }
        }
        // This stays Integer.MAX_VALUE when no blocks were placed; no logs exist then, so no
        // floor-rooted run can match it.
        int worldMinimumY = Integer.MAX_VALUE;
        for (long key : worldStates.keySet()) {
            worldMinimumY = Math.min(worldMinimumY, BlockPos.m_122008_(key));
        }
        List<Tree> trees = new ArrayList<>();
        // The operator may replace a tree. The cells of the returned tree, not the detected one,
        // decide what is cleared.
        for (Tree detected : trees(worldStates, worldMinimumY)) {
            Tree tree = edit.apply(detected);
            if (tree != null) {
                trees.add(tree);
            }
        }
        // NONE carries an empty drops list rather than one empty map per part.
        if (trees.isEmpty()) {
            return Result.NONE;
        }
        List<Map<Long, BlockState>> mutable = new ArrayList<>(parts.size());
        for (int i = 0; i < parts.size(); i++) {
            mutable.add(new HashMap<>());
        }
        /* Every tree cell is cleared to air in each part that holds it. */
        BlockState carrier = Blocks.f_50016_.m_49966_();
        for (Tree tree : trees) {
            for (long cell : tree.cells()) {
                // Cells of an edited tree that no template placed produce no override.
                for (long[] placement : cellParts.getOrDefault(cell, List.of())) {
                    mutable.get((int) placement[0]).put(
                            BlockPos.m_121882_((int) placement[1], (int) placement[2], (int) placement[3]),
                            carrier);
                }
            }
        }
        List<Map<Long, BlockState>> drops = new ArrayList<>(mutable.size());
        for (Map<Long, BlockState> part : mutable) {
            drops.add(Map.copyOf(part));
        }
        return new Result(List.copyOf(drops), List.copyOf(trees));
    }

    /**
     * Floods the connected log and leaf cells from each log and keeps the
     * clusters that touch no building blocks and stay within
     * {@link #MAX_TREE_CELLS}; each kept cluster is split into trees.
     */
    static List<Tree> trees(Map<Long, BlockState> worldStates, int worldMinimumY) {
        List<Tree> trees = new ArrayList<>();
        Set<Long> spentLogs = new HashSet<>();
        List<Long> worldKeys = new ArrayList<>(worldStates.keySet());
        // The map's keys are sorted so flood order, and with it the order of the resulting trees,
        // does not depend on hash iteration.
        worldKeys.sort(Long::compare);
        for (long start : worldKeys) {
            if (spentLogs.contains(start) || !log(worldStates.get(start))) {
                continue;
            }
            Set<Long> logs = new HashSet<>();
            ArrayDeque<Long> queue = new ArrayDeque<>();
            logs.add(start);
            queue.add(start);
            boolean exposed = false;
            // Flooding stops once the set passes MAX_TREE_CELLS, so an oversized cluster is only
            // partly explored. Despite its name, the set holds leaves as well as logs.
            while (!queue.isEmpty() && logs.size() <= MAX_TREE_CELLS) {
                long current = queue.poll();
                BlockPos blockPos = BlockPos.m_122022_(current);
                boolean currentLog = log(worldStates.get(current));
                for (Direction face : FACES) {
                    long neighbor = blockPos.m_121945_(face).m_121878_();
                    BlockState state = worldStates.get(neighbor);
                    if (state == null || state.m_60795_()) {
                        continue;
                    }
                    if (log(state) || leaves(state)) {
                        if (logs.add(neighbor)) {
                            queue.add(neighbor);
                        }
                    } else if (currentLog && (face != Direction.DOWN || !soil(state)) && !soft(state)) {
                        /* Bark touching floor, stone, or walls means this is
                         * building timber, not a free-standing natural tree. */
                        exposed = true;
                    }
                }
            }
            spentLogs.addAll(logs);
            // Cells of a rejected cluster stay in spentLogs, so none of its reached logs starts a
            // new flood. Only clusters that were never exposed and stayed within the size bound
            // are split into trees.
            if (!exposed && logs.size() <= MAX_TREE_CELLS) {
                /* A merged neighbour cluster may hold more than one trunk;
                 * each run of logs with its own foot gets its own tree,
                 * every other cell joins the nearest trunk. */
                trees.addAll(split(worldStates, logs, worldMinimumY));
            }
        }
        return trees;
    }

    /**
     * One face-connected log run = one tree: a run counts when soil lies below
     * its lowest log or it stands with nothing beneath it on the structure's
     * floor, and every other cell of the cluster joins the run whose root is
     * nearest in the horizontal plane.
     */
    static List<Tree> split(Map<Long, BlockState> worldStates, Set<Long> cluster, int worldMinimumY) {
        List<Long> logs = new ArrayList<>(cluster);
        logs.sort(Long::compare);
        Set<Long> visited = new HashSet<>();
        List<BlockPos> roots = new ArrayList<>();
        List<Set<Long>> runs = new ArrayList<>();
        List<String> runSpecies = new ArrayList<>();
        Set<Long> claimed = new HashSet<>();
        for (long start : logs) {
            // The cluster also holds leaves; only log cells can start a run.
            if (visited.contains(start) || !log(worldStates.get(start))) {
                continue;
            }
            Set<Long> run = new HashSet<>();
            ArrayDeque<Long> queue = new ArrayDeque<>();
            run.add(start);
            queue.add(start);
            while (!queue.isEmpty()) {
                BlockPos blockPos = BlockPos.m_122022_(queue.poll());
                for (Direction face : FACES) {
                    long neighbor = blockPos.m_121945_(face).m_121878_();
                    if (cluster.contains(neighbor)
                            && log(worldStates.get(neighbor))
                            && run.add(neighbor)) {
                        queue.add(neighbor);
                    }
                }
            }
            visited.addAll(run);
            BlockPos root = null;
            for (long cell : run) {
                BlockPos blockPos = BlockPos.m_122022_(cell);
                // The root is the lowest log of the run, with ties broken by smaller x and then
                // smaller z.
                if (root == null || blockPos.m_123342_() < root.m_123342_()
                        || (blockPos.m_123342_() == root.m_123342_() && (blockPos.m_123341_() < root.m_123341_()
                        || (blockPos.m_123341_() == root.m_123341_() && blockPos.m_123343_() < root.m_123343_())))) {
                    root = blockPos;
                }
            }
            BlockState soilBelow = worldStates.get(root.m_7495_().m_121878_());
            boolean onSoil = soilBelow != null && soil(soilBelow);
            /* Roots on the structure floor with nothing stamped beneath them
             * count as rooted; roots hanging above a gap stay unrooted. */
            boolean fromFloor = (soilBelow == null || soilBelow.m_60795_())
                    && root.m_123342_() == worldMinimumY;
            // The whole run takes its species from the root block.
            String species = woodType(worldStates.get(root.m_121878_()));
            // Runs that are neither rooted nor of a known species are not claimed. Their logs are
            // then handed out as ordinary cells to the nearest rooted run below.
            if ((!onSoil && !fromFloor) || species == null || !SPECIES.containsKey(species)) {
                continue;
            }
            roots.add(root);
            runs.add(run);
            runSpecies.add(species);
            claimed.addAll(run);
        }
        if (roots.isEmpty()) {
            return List.of();
        }
        // This pass also visits unclaimed logs, not just leaves, so branches without a foot of
        // their own join a rooted trunk.
        for (long leaf : logs) {
            if (claimed.contains(leaf)) {
                continue;
            }
            /* Each remaining cell joins the run whose root is nearest in the
             * horizontal plane; the first one wins a tie. */
            BlockPos position = BlockPos.m_122022_(leaf);
            int nearest = 0;
            long nearestDistance = Long.MAX_VALUE;
            for (int i = 0; i < roots.size(); i++) {
                long dx = position.m_123341_() - roots.get(i).m_123341_();
                long dz = position.m_123343_() - roots.get(i).m_123343_();
                // This is the squared horizontal distance, kept in long. With a strict comparison
                // an exact tie keeps the lower run index.
                long distance = dx * dx + dz * dz;
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = i;
                }
            }
            runs.get(nearest).add(leaf);
        }
        List<Tree> trees = new ArrayList<>(roots.size());
        for (int i = 0; i < roots.size(); i++) {
            BlockPos root = roots.get(i);
            int leaves = 0;
            int radius = 0;
            for (long cell : runs.get(i)) {
                if (leaves(worldStates.get(cell))) {
                    leaves++;
                }
                BlockPos blockPos = BlockPos.m_122022_(cell);
                // The radius is the largest horizontal Chebyshev offset from the root. A cell at
                // dx=7, dz=3 gives 7, which clamps to 5; a run reaching only 1 out clamps up to 2.
                radius = Math.max(radius, Math.max(
                        Math.abs(blockPos.m_123341_() - root.m_123341_()),
                        Math.abs(blockPos.m_123343_() - root.m_123343_())));
            }
            // A run left with fewer than MIN_LEAVES leaves yields no tree, and none of its cells
            // are cleared.
            if (leaves >= MIN_LEAVES) {
                // The tree's soil position is the cell directly under the root, even for
                // floor-rooted runs that have nothing there.
                trees.add(new Tree(root.m_7495_(), SPECIES.get(runSpecies.get(i)),
                        Math.max(2, Math.min(5, radius)), runs.get(i)));
            }
        }
        return trees;
    }

    static boolean log(BlockState state) {
        if (state == null) {
            return false;
        }
        // Stripped variants are excluded, and the prefix before _log or _wood must be a SPECIES
        // key. For example, oak_wood passes as oak.
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        return !id.startsWith("stripped_") && (id.endsWith("_log") || id.endsWith("_wood"))
                && SPECIES.containsKey(woodType(state));
    }

    static boolean leaves(BlockState state) {
        if (state == null) {
            return false;
        }
        return BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_().endsWith("_leaves");
    }

    private static boolean soil(BlockState state) {
        // Unlike the log and leaf checks, this compares the full namespaced id against SOIL.
        return SOIL.contains(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
    }

    /** Replaceable ground cover that does not mark a trunk as building timber. */
    private static boolean soft(BlockState state) {
        return state.m_247087_() || state.m_60713_(Blocks.f_50191_) || state.m_60713_(Blocks.f_50125_);
    }

    /**
     * Returns null for any block not ending in _log or _wood.
     */
    private static String woodType(BlockState state) {
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        if (id.endsWith("_log")) {
            return id.substring(0, id.length() - "_log".length());
        }
        if (id.endsWith("_wood")) {
            return id.substring(0, id.length() - "_wood".length());
        }
        return null;
    }
}
