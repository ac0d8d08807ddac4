// Stand-in for net.minecraft.world.level.material.FlowingFluid (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A fluid that comes as a source and as flowing levels 1..8 (flowing is not simulated here). */
public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;
    public static final BooleanProperty f_75947_ = FALLING;
    public static final IntegerProperty f_75948_ = LEVEL;

    protected FlowingFluid() {
    }

    /** Whether this is the source form (asked while the states are built, so answer from the class). */
    protected abstract boolean isSourceFluid();

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING);
        if (!isSourceFluid()) builder.add(LEVEL);
    }

    public abstract Fluid getFlowing();
    public abstract Fluid getSource();
    protected abstract Block legacyBlock();

    public FluidState getSource(boolean falling) { return getSource().defaultFluidState().setValue(FALLING, falling); }
    public FluidState getFlowing(int level, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, level).setValue(FALLING, falling);
    }
    public Fluid m_5615_() { return getFlowing(); }
    public Fluid m_5613_() { return getSource(); }
    public FluidState m_76068_(boolean falling) { return getSource(falling); }
    public FluidState m_75953_(int level, boolean falling) { return getFlowing(level, falling); }

    @Override public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }
    @Override public boolean isSource(FluidState state) { return isSourceFluid(); }
    @Override public int getAmount(FluidState state) { return isSourceFluid() ? 8 : state.getValue(LEVEL); }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        // A falling flowing state always maps to block level 8 in this stub, while Minecraft adds
        // 8 to the flowing level (8 minus the amount), which gives 8 to 15.
        int level = isSourceFluid() ? 0 : state.getValue(FALLING) ? 8 : 8 - Math.min(state.getValue(LEVEL), 8);
        return legacyBlock().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}
