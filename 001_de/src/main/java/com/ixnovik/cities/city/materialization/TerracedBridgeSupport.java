/*
 * Holds bridge spans and certifies them against a compiled functional block plan and the natural
 * states beneath it. Each SpanSupport normalizes and sorts its cells, so its root does not depend
 * on input order. ExpectedBearing.certify runs every span cell through the plan and the natural
 * states, then keeps a map from each cell to its bearing. supportFor later answers, for one plan
 * action, whether that cell is a certified bridge cell. The two kept roots let a caller check
 * which plan and natural basis the bearing was certified against.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bridge bearings of a terraced city: the lowest placed cells of a bridge span stand on the span's
 * bearing, not on the block below them. An expected bearing binds those cells to one block plan and
 * one natural state basis, so a core check may skip the support below exactly these cells.
 */
public final class TerracedBridgeSupport {
    public static final String SPAN_SCHEMA = "dtc-cities:terraced-bridge-span:v1";

    /**
     * Orders cells by their three coordinates in turn; SpanSupport uses it so that the order of
     * the hashed cells is fixed.
     */
    private static final Comparator<BlockPos> ORDER = Comparator
            .<BlockPos>comparingInt(Vec3i::m_123341_)
            .thenComparingInt(Vec3i::m_123342_)
            .thenComparingInt(Vec3i::m_123343_);

    private TerracedBridgeSupport() {
    }

    /** One bridge span: its owner link and the lowest cells it bears. */
    public record SpanSupport(String ownerLinkId, Set<BlockPos> lowestCells) {
        public SpanSupport {
            Objects.requireNonNull(ownerLinkId, "span owner link");
            // Cells pass through m_7949_ before they are stored and the set drops duplicates.
            // Copying the sorted set into a LinkedHashSet keeps the sorted order for iteration.
            TreeSet<BlockPos> sorted = new TreeSet<>(ORDER);
            for (BlockPos cell : Objects.requireNonNull(lowestCells, "lowest span cells")) {
                sorted.add(cell.m_7949_());
            }
            if (sorted.isEmpty()) {
                throw new IllegalArgumentException("A bridge span bears at least one cell");
            }
            lowestCells = java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(sorted));
        }

        public String rootSha256() {
            // The root writes the owner, the cell count and each cell's coordinates in sorted
            // order, so two spans listing the same cells in different orders share a root.
            TerraceRoots roots = TerraceRoots.of(SPAN_SCHEMA).text(ownerLinkId).number(lowestCells.size());
            for (BlockPos cell : lowestCells) {
                roots.number(cell.m_123341_()).number(cell.m_123342_()).number(cell.m_123343_());
            }
            return roots.finish();
        }
    }

    /** The bearing of one certified lowest cell. */
    public record CellSupport(BlockPos position, SpanSupport spanSupport) {
        public CellSupport {
            position = Objects.requireNonNull(position, "supported cell").m_7949_();
            Objects.requireNonNull(spanSupport, "span support");
        }
    }

    /** The bearings expected for one block plan over one natural state basis. */
    public static final class ExpectedBearing {
        private final String blockPlanRoot;
        private final String naturalRoot;
        private final Map<BlockPos, CellSupport> supports;

        private ExpectedBearing(String blockPlanRoot, String naturalRoot, Map<BlockPos, CellSupport> supports) {
            this.blockPlanRoot = blockPlanRoot;
            this.naturalRoot = naturalRoot;
            this.supports = Map.copyOf(supports);
        }

        /**
         * Certifies the spans against the plan and the natural states: each lowest cell is a PLACE
         * action of the plan, the cell below it is no planned write, and naturally that cell is air
         * or fluid, so only the bearing can carry it. A cell belongs to one span.
         */
        public static ExpectedBearing certify(TerracedFunctionalBlockPlan plan, TerracedNaturalBlockStates naturals,
                                              List<SpanSupport> spans) {
            Objects.requireNonNull(plan, "functional block plan");
            Objects.requireNonNull(naturals, "natural block states");
            Objects.requireNonNull(spans, "bridge spans");
            // The natural states must have been read for the same geometry and the same registry
            // as the plan's materials; otherwise the checks below would compare against another
            // basis.
            require(naturals.functionalGeometryRootSha256().equals(plan.geometry().rootSha256())
                            && naturals.activeRegistryRootSha256().equals(plan.materials().activeRegistryRootSha256()),
                    "Bridge bearing natural basis belongs to another geometry or registry");
            Map<BlockPos, CellSupport> supports = new HashMap<>();
            for (SpanSupport span : spans) {
                for (BlockPos cell : span.lowestCells()) {
                    // Each cell runs these checks in order: a planned action exists there, it is a
                    // PLACE, the cell below carries no planned write, and a natural state exists
                    // below that passes the air or fluid test.
                    TerracedFunctionalBlockPlan.BlockAction action = actionAt(plan, cell)
                            .orElseThrow(() -> new IllegalArgumentException("Bridge cell has no placed action at " + cell));
                    require(action.source().disposition()
                                    == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE,
                            "Bridge cell is not placed at " + cell);
                    BlockPos below = cell.m_7495_();
                    // actionAt finds no write in a chunk the plan does not contain, so a cell
                    // below in an uncompiled chunk passes this check.
                    require(actionAt(plan, below).isEmpty(), "Bridge cell stands on a planned write at " + cell);
                    BlockState natural = naturals.stateAt(below.m_123341_(), below.m_123342_(), below.m_123343_())
                            .orElseThrow(() -> new IllegalArgumentException("Bridge cell has no natural state below at " + cell));
                    require(natural.m_60795_() || !natural.m_60819_().m_76178_(),
                            "Bridge cell stands on natural ground at " + cell);
                    // SpanSupport has already merged duplicate cells inside one span, so this
                    // fires only when two spans list the same cell; the first span listed keeps it
                    // and certify throws.
                    require(supports.putIfAbsent(cell, new CellSupport(cell, span)) == null,
                            "Bridge cell belongs to two spans at " + cell);
                }
            }
            return new ExpectedBearing(plan.rootSha256(), naturals.rootSha256(), supports);
        }

        /** The bearing of an action, when it is a certified lowest bridge cell. */
        public Optional<CellSupport> supportFor(TerracedFunctionalBlockPlan.BlockAction action) {
            Objects.requireNonNull(action, "block action");
            // Only PLACE actions can have a bearing. The lookup uses position alone, so any PLACE
            // action at a certified cell gets its bearing.
            if (action.source().disposition() != ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE) {
                return Optional.empty();
            }
            ExactTerracedFunctionalGeometryClosure.CellPosition cell = action.source().position();
            return Optional.ofNullable(supports.get(new BlockPos(cell.x(), cell.y(), cell.z())));
        }

        public String blockPlanRootSha256() {
            return blockPlanRoot;
        }

        public String naturalRootSha256() {
            return naturalRoot;
        }

    }

    private static Optional<TerracedFunctionalBlockPlan.BlockAction> actionAt(TerracedFunctionalBlockPlan plan,
                                                                           BlockPos position) {
        // Finds the plan's write at a cell by scanning the writes of its chunk column. Each lookup
        // therefore costs time proportional to that chunk's writes, and certify does it twice per
        // cell.
        return plan.chunkAt(Math.floorDiv(position.m_123341_(), 16), Math.floorDiv(position.m_123343_(), 16))
                .flatMap(chunk -> chunk.writes().stream()
                        .filter(action -> action.source().position().x() == position.m_123341_()
                                && action.source().position().y() == position.m_123342_()
                                && action.source().position().z() == position.m_123343_())
                        .findFirst());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
