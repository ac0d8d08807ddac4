// Stand-in for net.minecraft.world.phys.BlockHitResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A ray that hit (or missed next to) a block face. */
public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location, direction, blockPos, inside);
    }

    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(true, location, direction, pos, false);
    }
    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) { return miss(location, direction, pos); }

    public BlockHitResult withDirection(Direction d) { return new BlockHitResult(miss, location, d, blockPos, inside); }
    public BlockHitResult withPosition(BlockPos p) { return new BlockHitResult(miss, location, direction, p, inside); }
    public BlockHitResult m_82432_(Direction d) { return withDirection(d); }
    public BlockHitResult m_82430_(BlockPos p) { return withPosition(p); }

    public BlockPos getBlockPos() { return blockPos; }
    public BlockPos m_82425_() { return blockPos; }
    public Direction getDirection() { return direction; }
    public Direction m_82434_() { return direction; }
    public boolean isInside() { return inside; }
    public boolean m_82436_() { return inside; }

    @Override
    public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
