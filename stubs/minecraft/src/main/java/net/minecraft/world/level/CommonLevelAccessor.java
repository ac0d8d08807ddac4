// Stand-in for net.minecraft.world.level.CommonLevelAccessor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Reads and writes blocks (what both a level and a generation region can do). */
public interface CommonLevelAccessor extends EntityGetter, LevelReader {
    /** setBlock(pos, state, flags, recursionLeft). */
    boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft);
    /** removeBlock(pos, isMoving). */
    boolean m_7471_(BlockPos pos, boolean isMoving);
    /** destroyBlock(pos, drop, entity, recursionLeft). */
    boolean m_7740_(BlockPos pos, boolean drop, Entity entity, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return m_6933_(pos, state, flags, recursionLeft); }
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_6933_(pos, state, flags, 512); }
    default boolean m_7731_(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags); }
    default boolean removeBlock(BlockPos pos, boolean isMoving) { return m_7471_(pos, isMoving); }
    default boolean destroyBlock(BlockPos pos, boolean drop) { return m_7740_(pos, drop, null, 512); }
    default boolean m_46961_(BlockPos pos, boolean drop) { return destroyBlock(pos, drop); }
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft) { return m_7740_(pos, drop, entity, recursionLeft); }
    default boolean m_46953_(BlockPos pos, boolean drop, Entity entity) { return m_7740_(pos, drop, entity, 512); }
    /** Adds an entity to the level (levels that hold entities override this). */
    default boolean addFreshEntity(Entity entity) { return false; }
    default boolean m_7967_(Entity entity) { return addFreshEntity(entity); }

    default boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> test) { return test.test(getBlockState(pos)); }
    default boolean m_7433_(BlockPos pos, Predicate<BlockState> test) { return isStateAtPosition(pos, test); }
    default boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> test) { return test.test(getFluidState(pos)); }
    default boolean m_142433_(BlockPos pos, Predicate<FluidState> test) { return isFluidAtPosition(pos, test); }
}
