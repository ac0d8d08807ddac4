// Stand-in for net.minecraft.world.level.block.FallingBlock (outside code that cannot be had here); members as the pack calls them.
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

/** A block that falls when nothing holds it (falling is not simulated here). */
public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether a falling block could fall into a cell with this state. */
    public static boolean isFree(BlockState state) {
        // Minecraft's check also accepts any block in the fire tag; this stub tests only air,
        // liquid and replaceable.
        return state.isAir() || state.liquid() || state.canBeReplaced();
    }
    public static boolean m_53241_(BlockState state) { return isFree(state); }
}
