// Stand-in for net.minecraft.world.level.block.Block (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block type: its properties, its states and the behaviour of its states. */
public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike, net.minecraft.world.flag.FeatureElement {
    /** Every block state, numbered in the order blocks were made. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final IdMapper<BlockState> f_49791_ = BLOCK_STATE_REGISTRY;

    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    private final Holder.Reference<Block> builtInRegistryHolder;
    protected final StateDefinition<Block, BlockState> stateDefinition;
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.builtInRegistryHolder = BuiltInRegistries.BLOCK.createIntrusiveHolder(this);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        this.f_49792_ = stateDefinition;
        registerDefaultState(stateDefinition.any());
        // This stub numbers the states as each block is constructed, so even an unregistered
        // block's states get ids. The game fills this mapper from the block registry after blocks
        // are registered.
        for (BlockState s : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(s);
    }

    @Override
    protected Block asBlock() { return this; }

    /** The codec of this kind of block (newer API); a block type without its own codec has none. */
    protected MapCodec<? extends Block> codec() {
        // This stub returns null. The game's base Block returns its own simple codec built from
        // properties.
        return null;
    }

    // ---- states ----
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { }
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { m_7926_(builder); }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public StateDefinition<Block, BlockState> m_49965_() { return stateDefinition; }
    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }
    protected final void m_49959_(BlockState state) { registerDefaultState(state); }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public final BlockState m_49966_() { return defaultBlockState; }
    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return m_5573_(ctx); }
    public BlockState m_5573_(BlockPlaceContext ctx) { return defaultBlockState(); }
    public boolean hasDynamicShape() { return dynamicShape; }
    public boolean m_49967_() { return hasDynamicShape(); }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        int id = BLOCK_STATE_REGISTRY.getId(state);
        return id == -1 ? 0 : id;
    }
    public static int m_49956_(BlockState state) { return getId(state); }
    public static BlockState stateById(int id) {
        BlockState s = BLOCK_STATE_REGISTRY.byId(id);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    public static BlockState m_49803_(int id) { return stateById(id); }

    /** The state after asking each neighbour's shape update in turn. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState s = state;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // This stub visits neighbours in Direction.values() order (down, up, north, south, west,
        // east). The game asks them in west, east, north, south, down, up order.
        for (Direction d : Direction.values()) {
            cursor.setWithOffset(pos, d);
            s = s.updateShape(d, level.getBlockState(cursor), level, pos, cursor);
        }
        return s;
    }
    public static BlockState m_49931_(BlockState state, LevelAccessor level, BlockPos pos) { return updateFromNeighbourShapes(state, level, pos); }

    // ---- shapes ----
    /** A box in pixels (0..16). */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }
    public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) { return box(x0, y0, z0, x1, y1, z1); }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        return !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.NOT_SAME);
    }
    public static boolean m_49916_(VoxelShape shape) { return isShapeFullBlock(shape); }

    public static boolean isFaceFull(VoxelShape shape, Direction face) { return faceCovers(shape, face, 0.0, 0.0, 1.0, 1.0); }
    public static boolean m_49918_(VoxelShape shape, Direction face) { return isFaceFull(shape, face); }

    /**
     * Whether the boxes of the shape lying on the given face cover the rectangle u0..u1, v0..v1 of that
     * face (u, v are the two other axes in x, y, z order).
     */
    public static boolean faceCovers(VoxelShape shape, Direction face, double u0, double v0, double u1, double v1) {
        Direction.Axis axis = face.getAxis();
        boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        List<AABB> flat = new ArrayList<>();
        for (AABB b : shape.toAabbs()) {
            boolean touches = positive ? b.max(axis) >= 1.0 - 1.0E-7 : b.min(axis) <= 1.0E-7;
            if (!touches) continue;
            double[] uv = project(b, axis);
            flat.add(new AABB(uv[0], uv[1], 0.0, uv[2], uv[3], 1.0));
        }
        if (flat.isEmpty()) return false;
        VoxelShape covered = Shapes.empty();
        for (AABB a : flat) covered = Shapes.or(covered, Shapes.create(a));
        VoxelShape wanted = Shapes.create(u0, v0, 0.0, u1, v1, 1.0);
        return !Shapes.joinIsNotEmpty(wanted, covered, BooleanOp.ONLY_FIRST);
    }

    private static double[] project(AABB b, Direction.Axis axis) {
        return switch (axis) {
            case X -> new double[] { b.minY, b.minZ, b.maxY, b.maxZ };
            case Y -> new double[] { b.minX, b.minZ, b.maxX, b.maxZ };
            case Z -> new double[] { b.minX, b.minY, b.maxX, b.maxY };
        };
    }

    // ---- drops ----
    /** Drops the stack as an item entity at the block (a little random spread). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // This stub does not check the block-drops game rule and sets no pick-up delay on the
        // item, unlike the game. Each axis spreads by at most 0.25 either way, and y is lowered by
        // a further 0.125. For example, a random value of 1.0 on x gives pos.getX() + 0.75.
        if (level.isClientSide() || stack.m_41619_()) return;
        double x = pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack));
    }
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) { popResource(level, pos, stack); }

    /** After the block broke (with that tool): extra effects such as experience (none by default). */
    public void m_213646_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) { }
    public void spawnAfterBreak(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) {
        m_213646_(state, level, pos, tool, dropXp);
    }

    /** After a player broke the block: drops what the block drops for that tool. */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, net.minecraft.world.level.block.entity.BlockEntity blockEntity, ItemStack tool) {
        // This stub only drops the items. The game's playerDestroy also awards the block-mined
        // statistic and adds food exhaustion before dropping.
        dropResources(state, level, pos, blockEntity, player, tool);
    }
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, net.minecraft.world.level.block.entity.BlockEntity blockEntity, ItemStack tool) {
        m_6240_(level, player, pos, state, blockEntity, tool);
    }

    /** Pops the state's drops (from its loot, see getDrops) at the block. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity,
            net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel serverLevel)) return;
        net.minecraft.world.level.storage.loot.LootParams.Builder builder = new net.minecraft.world.level.storage.loot.LootParams.Builder(serverLevel)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, breaker)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, blockEntity);
        state.getDrops(builder).forEach(stack -> popResource(level, pos, stack));
        state.spawnAfterBreak(serverLevel, pos, tool, true);
    }
    public static void m_49881_(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity,
            net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        dropResources(state, level, pos, blockEntity, breaker, tool);
    }

    // ---- Forge block extensions ----
    /** Whether the block drops its items when an explosion destroys it. */
    public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
        return true;
    }
    /** An explosion destroys the block: it becomes air. */
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
        wasExploded(level, pos, explosion);
    }
    public void wasExploded(Level level, BlockPos pos, net.minecraft.world.level.Explosion explosion) { }
    public void m_7592_(Level level, BlockPos pos, net.minecraft.world.level.Explosion explosion) { wasExploded(level, pos, explosion); }
    /** The path type a mob sees here; null lets the path finder work it out from the shape. */
    public net.minecraft.world.level.pathfinder.BlockPathTypes getBlockPathType(BlockState state, BlockGetter level, BlockPos pos,
            net.minecraft.world.entity.Mob mob) {
        return null;
    }

    // ---- behaviour of placed blocks ----
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) { }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) { m_6402_(level, pos, state, placer, stack); }
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) { }
    public void playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { m_5707_(level, pos, state, player); }
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return !isShapeFullBlock(state.getShape(level, pos)) && state.getFluidState().isEmpty();
    }
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) { }
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) { m_141947_(level, pos, state, entity); }
    /**
     * Does nothing in this stub. The game's default makes the entity take fall damage for the
     * distance.
     */
    public void m_142072_(Level level, BlockState state, BlockPos pos, Entity entity, float distance) { }
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float distance) { m_142072_(level, state, pos, entity, distance); }
    /**
     * Does nothing in this stub. The game's default zeroes the entity's vertical speed on landing.
     */
    public void m_5548_(BlockGetter level, Entity entity) { }
    public void updateEntityAfterFallOn(BlockGetter level, Entity entity) { m_5548_(level, entity); }
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) { }
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) { m_214162_(state, level, pos, random); }
    public SoundType m_49962_(BlockState state) { return soundType; }
    public SoundType getSoundType(BlockState state) { return m_49962_(state); }
    public float getExplosionResistance() { return explosionResistance; }
    public float m_7325_() { return explosionResistance; }
    public float getFriction() { return friction; }
    public float m_49958_() { return friction; }
    public float getSpeedFactor() { return speedFactor; }
    public float m_49961_() { return speedFactor; }
    public float getJumpFactor() { return jumpFactor; }
    public float m_49964_() { return jumpFactor; }

    // ---- identity ----

    /** The item registered under this block's id (the registry's default item if there is none). */
    @Override
    public net.minecraft.world.item.Item m_5456_() {
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
    }

    public Holder.Reference<Block> builtInRegistryHolder() { return builtInRegistryHolder; }
    public Holder.Reference<Block> m_204297_() { return builtInRegistryHolder; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            var id = BuiltInRegistries.BLOCK.getKey(this);
            descriptionId = "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public String m_7705_() { return getDescriptionId(); }

    @Override
    public String toString() {
        var key = builtInRegistryHolder.unwrapKey();
        return "Block{" + (key.isPresent() ? key.get().location().toString() : getClass().getSimpleName()) + "}";
    }
}
