/*
 * Builds block layouts as lists of LeisurePlacements.Placement, each pairing an offset from the
 * origin with a block state. The methods read the registered blocks from ConstructionBlocks, so
 * registration must already have run. Multi-cell blocks take their cell positions from helpers on
 * their own block classes, and the same index is written into a state property so each cell
 * carries its part. fenceRun reuses fencePanel and re-bases its offsets, and towerCrane mixes
 * construction blocks with vanilla ladder and chain.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.construction.ConcretePipeBlock;
import com.ixnovik.cities.leisure.construction.ConstructionProperties;
import com.ixnovik.cities.leisure.construction.MiniExcavatorBlock;
import com.ixnovik.cities.leisure.construction.SiteSignBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Pure placement builders for construction-zone layouts. */
public final class ConstructionPlacements {
    private ConstructionPlacements() {}

    /**
     * This sets HorizontalDirectionalBlock.f_54117_ to facing. It serves the warning light,
     * toilet, sign, excavator and crane cab.
     */
    private static BlockState facing(BlockState state, Direction facing) {
        return state.m_61124_(HorizontalDirectionalBlock.f_54117_, facing);
    }

    /** A two-block-high construction fence panel along the given axis. */
    public static List<LeisurePlacements.Placement> fencePanel(Direction.Axis axis,
                                                               ConstructionProperties.FenceCover cover) {
        // Both panel cells share AXIS and COVER. Only the second overrides PART to UPPER, so the
        // first keeps the default PART.
        BlockState base = ConstructionBlocks.CONSTRUCTION_FENCE.get().m_49966_()
                .m_61124_(ConstructionProperties.AXIS, axis)
                .m_61124_(ConstructionProperties.COVER, cover);
        return List.of(
                new LeisurePlacements.Placement(BlockPos.f_121853_, base),
                new LeisurePlacements.Placement(BlockPos.f_121853_.m_7494_(),
                        base.m_61124_(ConstructionProperties.PART, DoubleBlockHalf.UPPER)));
    }

    /**
     * A run of fence panels along {@code along}, every {@code lightInterval}-th
     * panel topped by a warning light facing {@code lightFacing}. Covers cycle
     * through the given list.
     */
    public static List<LeisurePlacements.Placement> fenceRun(Direction along, int length,
                                                             Direction lightFacing, int lightInterval,
                                                             ConstructionProperties.FenceCover... covers) {
        List<LeisurePlacements.Placement> out = new ArrayList<>();
        BlockState light = facing(ConstructionBlocks.WARNING_LIGHT.get().m_49966_(), lightFacing);
        // Every index from 0 to length minus 1 yields one panel, and length 0 or less returns an
        // empty list.
        for (int i = 0; i < length; i++) {
            BlockPos pos = BlockPos.f_121853_.m_5484_(along, i);
            // With no covers every panel uses NONE. Otherwise covers cycle by index, so with two
            // covers panels 0, 1, 2 get the first, second, first.
            ConstructionProperties.FenceCover cover = covers.length == 0
                    ? ConstructionProperties.FenceCover.NONE : covers[i % covers.length];
            // The panel axis comes from along, and each of fencePanel's two cells is re-based at
            // pos.
            for (LeisurePlacements.Placement panel : fencePanel(along.m_122434_(), cover)) {
                out.add(new LeisurePlacements.Placement(pos.m_121955_(panel.offset()), panel.state()));
            }
            // When lightInterval is 0 or less, no lights are placed, and the short-circuit avoids
            // i % 0. Index 0 always gets a light otherwise, so length 7 with interval 3 puts
            // lights at panels 0, 3 and 6.
            if (lightInterval > 0 && i % lightInterval == 0) {
                out.add(new LeisurePlacements.Placement(pos.m_6630_(2), light));
            }
        }
        return out;
    }

    /** A portable toilet facing {@code facing}, with the block in front of it cleared. */
    public static List<LeisurePlacements.Placement> portableToilet(Direction facing, boolean open) {
        BlockState base = facing(ConstructionBlocks.PORTABLE_TOILET.get().m_49966_(), facing)
                .m_61124_(ConstructionProperties.OPEN, open);
        // There are three placements: the lower half, the upper half with PART UPPER, and
        // LeisurePlacements.AIR in the cell on the facing side, which is how the front gets
        // cleared.
        return List.of(
                new LeisurePlacements.Placement(BlockPos.f_121853_, base),
                new LeisurePlacements.Placement(BlockPos.f_121853_.m_7494_(),
                        base.m_61124_(ConstructionProperties.PART, DoubleBlockHalf.UPPER)),
                new LeisurePlacements.Placement(BlockPos.f_121853_.m_121945_(facing),
                        LeisurePlacements.AIR));
    }

    /** A nine-cell site sign facing {@code facing}. */
    public static List<LeisurePlacements.Placement> siteSign(Direction facing) {
        List<LeisurePlacements.Placement> out = new ArrayList<>();
        BlockState base = facing(ConstructionBlocks.SITE_SIGN.get().m_49966_(), facing);
        // SiteSignBlock.topLeft derives the anchor from the origin, facing and 7, and cell then
        // maps each index 0 to 8 from that anchor.
        BlockPos topLeft = SiteSignBlock.topLeft(BlockPos.f_121853_, facing, 7);
        for (int cell = 0; cell < 9; cell++) {
            // The same index goes into SIGN_PART, so each cell's state records its slot. Changing
            // the count of 9 requires SIGN_PART and cell to accept the new range.
            out.add(new LeisurePlacements.Placement(
                    SiteSignBlock.cell(topLeft, facing, cell),
                    base.m_61124_(ConstructionProperties.SIGN_PART, cell)));
        }
        return out;
    }

    /** A concrete-pipe run along {@code axis}, {@code length} rings. */
    public static List<LeisurePlacements.Placement> concretePipe(Direction.Axis axis, int length) {
        List<LeisurePlacements.Placement> out = new ArrayList<>();
        BlockState base = ConstructionBlocks.CONCRETE_PIPE.get().m_49966_()
                .m_61124_(ConstructionProperties.AXIS, axis);
        // The step direction is built from axis and AxisDirection.POSITIVE, so ring i lies i steps
        // that way from the origin.
        Direction along = Direction.m_122387_(axis, Direction.AxisDirection.POSITIVE);
        for (int i = 0; i < length; i++) {
            List<BlockPos> slice = ConcretePipeBlock.slice(BlockPos.f_121853_.m_5484_(along, i), axis);
            // slice must return at least four positions, or get(q) throws. Each ring gets QUARTER
            // 0 to 3, so length 3 yields 12 placements.
            for (int q = 0; q < 4; q++) {
                out.add(new LeisurePlacements.Placement(slice.get(q),
                        base.m_61124_(ConstructionProperties.QUARTER, q)));
            }
        }
        return out;
    }

    /** A mini excavator facing {@code facing}. */
    public static List<LeisurePlacements.Placement> miniExcavator(Direction facing) {
        List<LeisurePlacements.Placement> out = new ArrayList<>();
        BlockState base = facing(ConstructionBlocks.MINI_EXCAVATOR.get().m_49966_(), facing);
        // There is one placement per ExcavatorPart constant, in enum order. A new constant adds a
        // cell, which MiniExcavatorBlock.cell must then handle.
        for (ConstructionProperties.ExcavatorPart part : ConstructionProperties.ExcavatorPart.values()) {
            out.add(new LeisurePlacements.Placement(
                    MiniExcavatorBlock.cell(BlockPos.f_121853_, facing, part),
                    base.m_61124_(ConstructionProperties.EXCAVATOR_PART, part)));
        }
        return out;
    }

    /**
     * A complete tower crane: mast of {@code mastHeight} with a ladder beside
     * it, a cab at the top, a jib of {@code jibLength} blocks out
     * {@code orientation}, a {@code counterLength}-long counter jib, hanging
     * counterweights, and the hook on a hoisting trolley.
     */
    public static List<LeisurePlacements.Placement> towerCrane(Direction orientation,
                                                               int mastHeight, int jibLength,
                                                               int counterLength) {
        List<LeisurePlacements.Placement> out = new ArrayList<>();
        Direction ladderSide = orientation.m_122427_();
        BlockState ladder = Blocks.f_50155_.m_49966_()
                .m_61124_(LadderBlock.f_54337_, ladderSide);
        for (int y = 0; y < mastHeight; y++) {
            out.add(new LeisurePlacements.Placement(BlockPos.f_121853_.m_6630_(y),
                    ConstructionBlocks.CRANE_MAST.get().m_49966_()));
        }
        // The bound is inclusive, so there is one more ladder than mast blocks: mastHeight 10
        // gives 10 mast blocks and 11 ladders.
        for (int y = 0; y <= mastHeight; y++) {
            out.add(new LeisurePlacements.Placement(
                    BlockPos.f_121853_.m_6630_(y).m_121945_(ladderSide), ladder));
        }
        BlockPos hub = BlockPos.f_121853_.m_6630_(mastHeight);
        out.add(new LeisurePlacements.Placement(hub,
                facing(ConstructionBlocks.CRANE_CAB.get().m_49966_(), orientation)));
        // The jib and counter jib share this single state, whose AXIS is the orientation's axis.
        BlockState jib = ConstructionBlocks.CRANE_JIB.get().m_49966_()
                .m_61124_(ConstructionProperties.AXIS, orientation.m_122434_());
        // Both arm loops start at 1 because index 0 is the hub, which holds the cab.
        for (int i = 1; i <= jibLength; i++) {
            out.add(new LeisurePlacements.Placement(hub.m_5484_(orientation, i), jib));
        }
        for (int i = 1; i <= counterLength; i++) {
            out.add(new LeisurePlacements.Placement(hub.m_5484_(orientation.m_122424_(), i), jib));
        }
        // Counterweights hang off the counter jib's tip.
        BlockPos counterTip = hub.m_5484_(orientation.m_122424_(), Math.max(1, counterLength));
        out.add(new LeisurePlacements.Placement(counterTip.m_7495_(),
                ConstructionBlocks.CRANE_COUNTERWEIGHT.get().m_49966_()));
        out.add(new LeisurePlacements.Placement(counterTip.m_6625_(2),
                ConstructionBlocks.CRANE_COUNTERWEIGHT.get().m_49966_()));
        // Trolley + chain + hook out on the jib.
        BlockPos trolleyPos = hub.m_5484_(orientation, Math.max(1, jibLength - 2)).m_7495_();
        out.add(new LeisurePlacements.Placement(trolleyPos,
                ConstructionBlocks.CRANE_TROLLEY.get().m_49966_()
                        .m_61124_(ConstructionProperties.AXIS, orientation.m_122434_())));
        // The chain state is fixed to Direction.Axis.Y, and two of these cells link the trolley to
        // the hook.
        BlockState chain = Blocks.f_50184_.m_49966_()
                .m_61124_(ChainBlock.f_55923_, Direction.Axis.Y);
        out.add(new LeisurePlacements.Placement(trolleyPos.m_7495_(), chain));
        out.add(new LeisurePlacements.Placement(trolleyPos.m_6625_(2), chain));
        out.add(new LeisurePlacements.Placement(trolleyPos.m_6625_(3),
                ConstructionBlocks.CRANE_HOOK.get().m_49966_()));
        // With mastHeight 10, jibLength 8 and counterLength 3 this yields 39 placements: 10 mast,
        // 11 ladder, 1 cab, 11 jib, 2 counterweights, 1 trolley, 2 chains and 1 hook.
        return out;
    }
}
