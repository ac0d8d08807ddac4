/*
 * Validates and normalizes a trader safezone when the record is built, so every instance has
 * passed its checks. The compact constructor accepts only version 1. It requires whole-cell boxes
 * no more than 128 cells per axis and within ±30,000,001, and replaces each position with what
 * m_7949_ returns. It requires 1 to 64 distinct lamps. Lamps, generator, hatch and all 24 gate
 * cells from gateCells must lie inside the area.
 */
package de.quavero.settlements.runtime.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Validated geometry of one trader safezone. */
public record TraderSafezoneGeometry(int version, AABB area, BlockPos gateMaster, Direction gateFacing,
        List<BlockPos> lamps, BlockPos generator, BlockPos bunkerHatch, BlockPos bunkerHideAnchor,
        AABB bunkerInterior) {

    public TraderSafezoneGeometry {
        if (version != 1) {
            throw new IllegalArgumentException("unsupported trader safezone geometry");
        }
        requireBox(area, "safezone area");
        requireBox(bunkerInterior, "bunker interior");
        gateMaster = Objects.requireNonNull(gateMaster, "gate master").m_7949_();
        gateFacing = Objects.requireNonNull(gateFacing, "gate facing");
        if (gateFacing.m_122434_().m_122478_()) {
            throw new IllegalArgumentException("gate must face horizontally");
        }
        generator = Objects.requireNonNull(generator, "generator").m_7949_();
        bunkerHatch = Objects.requireNonNull(bunkerHatch, "bunker hatch").m_7949_();
        bunkerHideAnchor = Objects.requireNonNull(bunkerHideAnchor, "bunker hide anchor").m_7949_();
        // The lamp list is rebuilt as an unmodifiable list of normalized positions; a null list or
        // entry throws NullPointerException.
        lamps = Objects.requireNonNull(lamps, "lamps").stream()
                .map(lamp -> Objects.requireNonNull(lamp, "lamp position").m_7949_())
                .toList();
        // Distinctness is tested after normalization, so two inputs that normalize to the same
        // position count as duplicates.
        if (lamps.isEmpty() || lamps.size() > 64
                || new HashSet<>(lamps).size() != lamps.size()) {
            throw new IllegalArgumentException("safezone requires 1..64 distinct lamps");
        }
        // The bunker interior must lie within the area. Both the hide anchor and the position
        // m_7494_ gives for it must lie in the bunker interior.
        if (!containsBox(area, bunkerInterior)
                || !containsCell(bunkerInterior, bunkerHideAnchor)
                || !containsCell(bunkerInterior, bunkerHideAnchor.m_7494_())) {
            throw new IllegalArgumentException("bunker and trader free space must lie inside the safezone");
        }
        for (BlockPos lamp : lamps) {
            requireCell(area, lamp);
        }
        requireCell(area, generator);
        requireCell(area, bunkerHatch);
        for (BlockPos cell : gateCells(gateMaster, gateFacing)) {
            requireCell(area, cell);
        }
    }

    public List<BlockPos> gateCells() {
        return gateCells(gateMaster, gateFacing);
    }

    private static List<BlockPos> gateCells(BlockPos master, Direction facing) {
        // right is a quarter turn clockwise from facing as seen from above; any non-horizontal
        // facing throws here as well.
        Direction right = switch (facing) {
            case NORTH -> Direction.EAST;
            case SOUTH -> Direction.WEST;
            case EAST -> Direction.SOUTH;
            case WEST -> Direction.NORTH;
            default -> throw new IllegalArgumentException("gate must face horizontally");
        };
        // Each of the 3 rows adds 8 positions, offset x times along right with m_5484_ and then y
        // times with m_6630_, giving 24 positions in row order.
        List<BlockPos> cells = new ArrayList<>(24);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 8; x++) {
                cells.add(master.m_5484_(right, x).m_6630_(y));
            }
        }
        return List.copyOf(cells);
    }

    /**
     * A cell spans [c, c+1) on each axis, so it passes only if the whole unit cube fits. For a box
     * spanning 0 to 4 on an axis, cells 0 to 3 pass and cell 4 fails.
     */
    public static boolean containsCell(AABB area, BlockPos cell) {
        return cell.m_123341_() >= area.f_82288_ && cell.m_123341_() + 1.0D <= area.f_82291_
                && cell.m_123342_() >= area.f_82289_ && cell.m_123342_() + 1.0D <= area.f_82292_
                && cell.m_123343_() >= area.f_82290_ && cell.m_123343_() + 1.0D <= area.f_82293_;
    }

    private static void requireCell(AABB area, BlockPos cell) {
        if (!containsCell(area, cell)) {
            throw new IllegalArgumentException("infrastructure outside safezone: " + cell);
        }
    }

    private static boolean containsBox(AABB outer, AABB inner) {
        return inner.f_82288_ >= outer.f_82288_ && inner.f_82291_ <= outer.f_82291_
                && inner.f_82289_ >= outer.f_82289_ && inner.f_82292_ <= outer.f_82292_
                && inner.f_82290_ >= outer.f_82290_ && inner.f_82293_ <= outer.f_82293_;
    }

    private static void requireBox(AABB area, String label) {
        Objects.requireNonNull(area, label);
        final double limit = 30_000_001.0D;
        for (double value : new double[]{area.f_82288_, area.f_82289_, area.f_82290_,
                area.f_82291_, area.f_82292_, area.f_82293_}) {
            if (!Double.isFinite(value) || value != Math.rint(value) || Math.abs(value) > limit) {
                throw new IllegalArgumentException(label + " requires bounded whole-cell coordinates");
            }
        }
        // Each axis extent must be positive and at most 128. A span from 0 to 128 passes, while 0
        // to 129 or a zero-width box throws.
        if (area.f_82291_ <= area.f_82288_ || area.f_82292_ <= area.f_82289_ || area.f_82293_ <= area.f_82290_
                || area.f_82291_ - area.f_82288_ > 128.0D || area.f_82292_ - area.f_82289_ > 128.0D
                || area.f_82293_ - area.f_82290_ > 128.0D) {
            throw new IllegalArgumentException(label + " must be nonempty and bounded to 128 cells per axis");
        }
    }
}
