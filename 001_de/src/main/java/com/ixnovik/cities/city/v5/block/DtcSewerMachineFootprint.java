package com.ixnovik.cities.city.v5.block;

import com.ixnovik.cities.city.v5.runtime.V5Machines;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Footprint checks for {@link DtcSewerMachineBlock} parts and the
 * {@link DtcSewerProxyBlock} cells that fill the rest of their footprint.
 * Blocks are only read from already loaded chunks.
 */
public final class DtcSewerMachineFootprint {
    private DtcSewerMachineFootprint() {
    }

    /** 'sewer_bar_screen' becomes 'bar_screen'. */
    static String part(Block block) {
        // Names without the prefix pass through unchanged.
        String name = BuiltInRegistries.f_256975_.m_7981_(block).m_135815_();
        return name.startsWith("sewer_")
                ? name.substring("sewer_".length())
                : name;
    }

    /**
     * Whether the part spans more than one cell, by its own footprint table:
     * more than one level or more than one column.
     */
    static boolean multiCell(String part) {
        // Either condition alone is enough, for example one column over two levels or two columns
        // on one level. The column count is read from the north table only.
        return V5Machines.levels(part) > 1
                || V5Machines.cells(part, "north").size() > 1;
    }

    /** The block at {@code pos} WITHOUT loading its chunk; null = unloaded. */
    static BlockState peek(LevelReader level, BlockPos pos) {
        // Any reader that is not a Level counts as unloaded. Footprint checks therefore never
        // reject a cell there.
        if (!(level instanceof Level l)) {
            return null;
        }
        // Only an already loaded chunk is returned; any other chunk gives null.
        ChunkAccess access = l.m_7726_()
                .m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_())
                );
        return access == null ? null : access.m_8055_(pos);
    }

    /**
     * Whether every other cell of the footprint of the machine anchored at
     * {@code anchor} holds a proxy block. Unloaded cells are skipped.
     */
    static boolean complete(
            LevelReader level,
            BlockPos anchor,
            BlockState opening
    ) {
        // The facing name selects the rotated cell table, so the offsets already match the placed
        // orientation.
        String part = part(opening.m_60734_());
        String facing =
                opening.m_61143_(
                        HorizontalDirectionalBlock.f_54117_
                ).m_7912_();
        int levels = V5Machines.levels(part);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int[] column : V5Machines.cells(part, facing)) {
            // Every column is checked at every level, so the footprint is a prism that is levels
            // high.
            for (int level2 = 0; level2 < levels; level2++) {
                // Offset (0, 0) at level 0 is the machine block itself, not a proxy.
                if (column[0] == 0 && column[1] == 0 && level2 == 0) {
                    continue;
                }
                cell.m_122178_(
                        anchor.m_123341_() + column[0],
                        anchor.m_123342_() + level2,
                        anchor.m_123343_() + column[1]
                );
                BlockState state = peek(level, cell);
                if (state == null) {
                    continue; // Unloaded cells don't count against the footprint.
                }
                if (!(state.m_60734_() instanceof DtcSewerProxyBlock)) {
                    return false;
                }
            }
        }
        // This is also true when all other cells are unloaded or when the footprint is only the
        // anchor.
        return true;
    }

    // Parts whose proxy cells use no face inset.
    private static final List<String> FULL_BODY = List.of(
            "pump_unit",
            "gate_valve",
            "bar_screen",
            "ruined_forge",
            "ruined_chemistry_bench"
    );

    /** The parts whose proxy cells use the given face inset. */
    static List<String> partsWithInset(int inset) {
        // INSET only goes up to 2, so the default branch is reached only for inset 0.
        return switch (inset) {
            case 1 -> List.of("control_cabinet");
            case 2 -> List.of("fuse_box");
            default -> FULL_BODY;
        };
    }

    /**
     * Whether this proxy cell belongs to a machine: the first matching part
     * with the proxy's facing found at one of the possible anchor cells decides
     * by its footprint being complete; otherwise the cell is kept only if some
     * possible anchor cell is unloaded.
     */
    static boolean claimed(LevelReader level, BlockPos cell, BlockState proxy) {
        // Only parts with the proxy's inset and facing can claim it.
        Direction facing = proxy.m_61143_(DtcSewerProxyBlock.FACING);
        String f = facing.m_7912_();
        int inset = proxy.m_61143_(DtcSewerProxyBlock.INSET);
        BlockPos.MutableBlockPos shifted = new BlockPos.MutableBlockPos();
        boolean unloaded = false;
        for (String part : partsWithInset(inset)) {
            int L = V5Machines.levels(part);
            for (int[] off : V5Machines.cells(part, f)) {
                for (int dy = 0; dy < L; dy++) {
                    if (off[0] == 0 && off[1] == 0 && dy == 0) {
                        continue; // the anchor cell itself
                    }
                    // Subtracting an offset gives the anchor that would place a footprint cell
                    // here. For example, a cell at x 10, y 65 with offset x 1 at level 1 points to
                    // an anchor at x 9, y 64.
                    shifted.m_122178_(
                            cell.m_123341_() - off[0],
                            cell.m_123342_() - dy,
                            cell.m_123343_() - off[1]
                    );
                    BlockState state = peek(level, shifted);
                    if (state == null) {
                        unloaded = true;
                    } else if (state.m_60734_() instanceof DtcSewerMachineBlock
                            && part(state.m_60734_()).equals(part)
                            && state.m_61143_(
                                HorizontalDirectionalBlock.f_54117_
                            ).m_7912_().equals(f)) {
                        // The first loaded anchor of the right part and facing decides at once,
                        // even if a later candidate would have been complete.
                        return complete(level, shifted.m_7949_(), state);
                    }
                }
            }
        }
        // When no matching anchor is loaded, the cell is kept only while some candidate cell is
        // unloaded, so a missing chunk never removes it.
        return unloaded;
    }

}
