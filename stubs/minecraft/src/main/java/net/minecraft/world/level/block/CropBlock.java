// Stand-in for net.minecraft.world.level.block.CropBlock (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A crop growing through ages 0..7 on farmland. */
public class CropBlock extends BushBlock {
    /**
     * This stub has no random tick, bone meal or age-based shape, unlike Minecraft's crop, so age
     * changes only when a caller sets it.
     */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    public static final IntegerProperty f_52244_ = AGE;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(getAgeProperty(), 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    protected IntegerProperty getAgeProperty() { return AGE; }
    public int getMaxAge() { return 7; }
    public int m_7419_() { return getMaxAge(); }
    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }
    public BlockState m_52289_(int age) { return getStateForAge(age); }
    public final boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    public final boolean m_52307_(BlockState state) { return isMaxAge(state); }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) { return state.is(Blocks.FARMLAND); }
}
