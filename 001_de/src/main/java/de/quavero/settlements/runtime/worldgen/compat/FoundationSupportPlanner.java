package de.quavero.settlements.runtime.worldgen.compat;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Pure structural anchor planner used by the foundation processor.
 *
 * <p>The planner has no Minecraft imports and samples only cells in one column. Up to
 * {@code maximumGapBlocks} consecutive gap cells may be filled; a cell that is neither a gap nor
 * a support stops the search and leaves the position untouched.</p>
 */
public final class FoundationSupportPlanner {

    public enum CellKind {
        GAP,
        SUPPORT_DIRT,
        SUPPORT_BASE_STONE,
        SUPPORT_OTHER,
        BLOCKED;

        public boolean isSupport() {
            return this == SUPPORT_DIRT || this == SUPPORT_BASE_STONE || this == SUPPORT_OTHER;
        }
    }

    /** One actual template block, already relocated into world coordinates. */
    public record FoundationBlock(
            int localY,
            int worldX,
            int worldY,
            int worldZ,
            boolean blocksMotion,
            boolean dry) {}

    public record Column(int x, int foundationY, int z) {}

    public record ColumnPlan(Column column, int gapBlocks, CellKind supportKind) {
        public ColumnPlan {
            Objects.requireNonNull(column, "column");
            Objects.requireNonNull(supportKind, "supportKind");
            // A gap of 0 is valid and means the support sits directly under the foundation.
            if (gapBlocks < 0 || !supportKind.isSupport()) {
                throw new IllegalArgumentException("A support plan needs a non-negative gap and solid support");
            }
        }

        /**
         * For example, foundationY 70 with 2 gaps means cells 69 and 68 are gaps, and the support
         * is at 67.
         */
        public int supportY() {
            return column.foundationY() - gapBlocks - 1;
        }
    }

    @FunctionalInterface
    public interface ColumnSampler {
        CellKind sample(int x, int y, int z);
    }

    private FoundationSupportPlanner() {}

    /**
     * Derive the unique first-floor foundation columns from actual placed templates.
     */
    public static List<Column> foundationColumns(List<FoundationBlock> blocks, int localGroundY) {
        Objects.requireNonNull(blocks, "blocks");
        LinkedHashSet<Column> columns = new LinkedHashSet<>();
        for (FoundationBlock block : blocks) {
            // Only dry, motion-blocking blocks on the local ground layer count. Repeated world
            // positions collapse into one column, and first-seen order is kept.
            if (block.localY() == localGroundY && block.blocksMotion() && block.dry()) {
                columns.add(new Column(block.worldX(), block.worldY(), block.worldZ()));
            }
        }
        return List.copyOf(columns);
    }

    /**
     * Probe cells downward from {@code foundationY - 1} until a support is found, returning a plan
     * only if at most {@code maximumGapBlocks} gap cells lie above it.
     */
    public static Optional<ColumnPlan> planColumn(
            Column column, int maximumGapBlocks, ColumnSampler sampler) {
        Objects.requireNonNull(column, "column");
        Objects.requireNonNull(sampler, "sampler");
        // This range matches the processor codec's max_gap_blocks range of [1, 6].
        if (maximumGapBlocks < 1 || maximumGapBlocks > 6) {
            throw new IllegalArgumentException("maximumGapBlocks must be in [1, 6]");
        }

        int gap = 0;
        // The planner probes max + 1 cells: up to max gaps plus the support beneath them. With max
        // 2, it checks foundationY-1, -2 and -3.
        for (int depth = 1; depth <= maximumGapBlocks + 1; depth++) {
            int y = column.foundationY() - depth;
            CellKind kind = Objects.requireNonNull(sampler.sample(column.x(), y, column.z()), "sampled cell");
            if (kind.isSupport()) return Optional.of(new ColumnPlan(column, gap, kind));
            // A blocked cell, or a further gap once max gaps are already counted, yields no plan.
            if (kind != CellKind.GAP || gap == maximumGapBlocks) return Optional.empty();
            gap++;
        }
        return Optional.empty();
    }
}
