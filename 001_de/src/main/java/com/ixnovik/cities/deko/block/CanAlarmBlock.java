package com.ixnovik.cities.deko.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Trip line strung along an axis. An entity walking into it rattles the cans, calls zombies to the spot and
 * sends a {@linkplain #SWING swing} wave outward along the connected nodes.
 */
public final class CanAlarmBlock extends Block {
    private static final MapCodec<CanAlarmBlock> CODEC = Port211.simpleCodec(CanAlarmBlock::new);

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;
    /** a supporting wall on the negative side of the axis */
    public static final BooleanProperty START = BooleanProperty.m_61465_("start");
    /** a supporting wall on the positive side of the axis */
    public static final BooleanProperty END = BooleanProperty.m_61465_("end");
    /** whether this node shows cans */
    public static final BooleanProperty CANS = BooleanProperty.m_61465_("cans");
    /** this node is mid-sway; cleared when the wave leaves it */
    public static final BooleanProperty RATTLING = BooleanProperty.m_61465_("rattling");
    /** swing frame 0..6, advanced every FRAME_TICKS ticks */
    public static final IntegerProperty SWING = IntegerProperty.m_61631_("swing", 0, 6);

    /**
     * Must match the top of SWING's 0..6 range: nextFrame stops at this value, and setting SWING
     * above 6 would throw.
     */
    static final int SWING_FRAMES = 6;
    static final int FRAME_TICKS = 3;
    static final ResourceLocation RATTLE_SOUND_ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "block.can_alarm.rattle");
    static final int RATTLE_TICKS = 30;
    /** how far the swing wave travels in each direction */
    static final int LINE_REACH = 12;
    /** how far the anchor search follows the line in each direction */
    static final int ANCHOR_REACH = 32;

    // outline of the line with its cans
    private static final VoxelShape SHAPE_X = m_49796_(0.0, 1.5, 6.5, 16.0, 7.0, 9.5);
    private static final VoxelShape SHAPE_Z = m_49796_(6.5, 1.5, 0.0, 9.5, 7.0, 16.0);
    // thin strip an entity has to touch to trigger the alarm
    private static final VoxelShape CONTACT_X = m_49796_(0.0, 5.5, 7.5, 16.0, 6.5, 8.5);
    private static final VoxelShape CONTACT_Z = m_49796_(7.5, 5.5, 0.0, 8.5, 6.5, 16.0);

    // last contact per entity, used to tell a fresh touch from one that keeps standing in the line
    private static final Map<Entity, Contact> CONTACTS = new WeakHashMap<>();

    public CanAlarmBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(AXIS, Direction.Axis.X)
                .m_61124_(START, false)
                .m_61124_(END, false)
                .m_61124_(CANS, true)
                .m_61124_(RATTLING, false)
                .m_61124_(SWING, 0));
    }

    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AXIS, START, END, CANS, RATTLING, SWING);
    }

    /**
     * Points the node along the direction's axis. When its former negative side now faces the
     * positive way, START and END trade places: an X node turned 180° maps WEST to EAST and swaps
     * them, while turned 90° clockwise WEST becomes NORTH and they stay.
     */
    private static BlockState transformed(BlockState state, Direction direction) {
        boolean flip = direction.m_122421_() == Direction.AxisDirection.POSITIVE;
        boolean oldStart = state.m_61143_(START);
        boolean oldEnd = state.m_61143_(END);
        return state.m_61124_(AXIS, direction.m_122434_())
                .m_61124_(START, flip ? oldEnd : oldStart)
                .m_61124_(END, flip ? oldStart : oldEnd);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return transformed(state, rotation.m_55954_(Direction.m_122387_(state.m_61143_(AXIS), Direction.AxisDirection.NEGATIVE)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return transformed(state, mirror.m_54848_(Direction.m_122387_(state.m_61143_(AXIS), Direction.AxisDirection.NEGATIVE)));
    }

    /** One node's flags for its slot in a line of the given length. Inner nodes always carry cans; the ends
     *  carry them only on odd indices, unless the line is at most two nodes long. */
    public static BlockState lineState(BlockState state, Direction.Axis axis, int index, int length) {
        // For a line of 5, cans sit on 1, 2 and 3 and on neither end. For a line of 4, node 0 is
        // bare and node 3 has cans. A single node is both start and end and keeps its cans.
        boolean start = index == 0;
        boolean end = index == length - 1;
        boolean cans = length <= 2 || (!start && !end) || index % 2 == 1;
        // Any axis other than Z, including Y, falls back to X.
        return state.m_61124_(AXIS, axis == Direction.Axis.Z ? Direction.Axis.Z : Direction.Axis.X)
                .m_61124_(START, start).m_61124_(END, end).m_61124_(CANS, cans).m_61124_(RATTLING, false).m_61124_(SWING, 0);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(AXIS) == Direction.Axis.Z ? SHAPE_Z : SHAPE_X;
    }

    // no collision: entities walk through the line
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    // the trigger uses the thin contact strip rather than the outline
    protected VoxelShape getEntityInsideCollisionShape(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return state.m_61143_(AXIS) == Direction.Axis.Z ? CONTACT_Z : CONTACT_X;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return true;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only the contact strip counts, and the alarm runs only on the server side.
        if (!SrvPort.touchesInsideShape(getEntityInsideCollisionShape(state, level, pos, entity), pos, entity)
                || !(level instanceof ServerLevel server)) return;
        long now = server.m_46467_();
        // a touch is fresh on a new cell, in another level or after a gap in contact; a continued touch
        // re-arms once the entity has moved 0.4 blocks from its re-arm point
        boolean fresh;
        boolean walked;
        // WeakHashMap is not thread-safe, so every read and write holds its lock. Entries drop
        // once an entity is no longer referenced elsewhere.
        synchronized (CONTACTS) {
            Contact prior = CONTACTS.get(entity);
            // A record from the previous tick counts as a continued touch: seen at 100, a touch at
            // 101 continues, while one at 102 is fresh.
            fresh = prior == null || prior.level() != server
                    || prior.cell() != pos.m_121878_()
                    || prior.seenTick() + 1 < now;
            double shiftX = prior == null ? 0.0 : entity.m_20185_() - prior.rearmX();
            double shiftZ = prior == null ? 0.0 : entity.m_20189_() - prior.rearmZ();
            // 0.16 is 0.4 squared, so the squared distance is compared without a root. A fresh
            // touch never counts as walked.
            walked = prior != null && !fresh && shiftX * shiftX + shiftZ * shiftZ >= 0.16;
            // Stored before the rattle check. prior is only read when the touch is not fresh,
            // which also means it is not null.
            CONTACTS.put(entity, new Contact(server, pos.m_121878_(), now,
                    fresh ? entity.m_20185_() : prior.rearmX(), fresh ? entity.m_20189_() : prior.rearmZ()));
        }
        // a rattling node without a pending tick gets its swing going again
        if (state.m_61143_(RATTLING) && !server.m_183326_().m_183582_(pos, this)) {
            server.m_186460_(pos, this, 3);
        }
        if (shouldRattle(state.m_61143_(RATTLING), Traps.walker(entity), fresh, walked)) {
            rattle(server, pos, state, entity);
            // restamp so the re-arm point follows the entity
            synchronized (CONTACTS) {
                // After a rattle the entity has to move another 0.4 blocks before the next one.
                CONTACTS.put(entity, new Contact(server, pos.m_121878_(), now, entity.m_20185_(), entity.m_20189_()));
            }
        }
    }

    /** Rattles only a resting node, for a walker, on a fresh or re-armed contact. */
    static boolean shouldRattle(boolean rattling, boolean walker, boolean fresh, boolean walked) {
        return !rattling && walker && (fresh || walked);
    }

    private void rattle(ServerLevel level, BlockPos pos, BlockState origin, @Nullable Entity walker) {
        // pitch spread per position, not by game random
        level.m_5594_(null, pos, rattleSound(), SoundSource.BLOCKS, 1.4f,
                0.92f + 0.16f * Traps.spread(pos, 8) / 8f);
        level.m_142346_(walker, GameEvent.f_223702_, pos);
        Traps.callZombies(level, pos);
        Direction.Axis axis = origin.m_61143_(AXIS);
        // The origin gets charge 0, so its first frame comes one tick later.
        swing(level, pos, origin, 0);
        // the wave: connected nodes along the axis start one tick later per step outward
        for (int sign : new int[]{-1, 1}) {
            BlockPos cursor = pos;
            for (int index = 0; index < LINE_REACH; index++) {
                cursor = cursor.m_5487_(axis, sign);
                BlockState neighbour = level.m_8055_(cursor);
                // The wave stops at the first gap, other block, or node on the other axis, and
                // never jumps past it.
                if (!neighbour.m_60713_(this) || neighbour.m_61143_(AXIS) != axis) break;
                // The n-th neighbour gets charge n and starts after 1 + n ticks, so the 12th waits
                // 13.
                swing(level, cursor, neighbour, index + 1);
            }
        }
    }

    static SoundEvent rattleSound() {
        return BuiltInRegistries.f_256894_.m_6612_(RATTLE_SOUND_ID)
                .orElseGet(() -> SoundEvent.m_262824_(RATTLE_SOUND_ID));
    }

    private void swing(ServerLevel level, BlockPos pos, BlockState state, int charge) {
        // only write the state when it actually changes
        if (!state.m_61143_(RATTLING) || state.m_61143_(SWING) != 0) {
            // Also resets SWING, so a node caught mid-swing restarts from frame 0. Flag 2 sends
            // the change to clients without neighbour updates.
            level.m_7731_(pos, state.m_61124_(RATTLING, true).m_61124_(SWING, 0), 2);
        }
        // A node with a pending tick keeps it, so an overlapping wave does not push its start
        // back.
        if (!level.m_183326_().m_183582_(pos, this)) {
            level.m_186460_(pos, this, startDelay(charge));
        }
    }

    /** Ticks until a node starts swinging: one more per node away from the origin, capped at LINE_REACH. */
    static int startDelay(int charge) {
        // Clamped to 0..LINE_REACH, so the delay is 1..13; a negative charge gives 1.
        return 1 + Math.max(0, Math.min(LINE_REACH, charge));
    }

    static int nextFrame(int frame) {
        // -1 marks the end of the swing after frame 6.
        return frame >= SWING_FRAMES ? -1 : frame + 1;
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Ticks on a resting node do nothing.
        if (!state.m_61143_(RATTLING)) return;
        int next = nextFrame(state.m_61143_(SWING));
        // A full swing: frames 1..6 each last FRAME_TICKS, and 18 ticks after its first tick the
        // node returns to rest.
        if (next < 0) {
            level.m_7731_(pos, state.m_61124_(RATTLING, false).m_61124_(SWING, 0), 2);
        } else {
            level.m_7731_(pos, state.m_61124_(SWING, next), 2);
            level.m_186460_(pos, this, FRAME_TICKS);
        }
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction.Axis axis = context.m_8125_().m_122427_().m_122434_();
        // Hooks are set before the survival check, because the anchor search reads START and END
        // from this not-yet-placed state. A null result refuses the placement.
        BlockState state = hooks(m_49966_().m_61124_(AXIS, axis), context.m_43725_(), context.m_8083_());
        return state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    private static BlockState hooks(BlockState state, LevelReader level, BlockPos pos) {
        Direction direction = Direction.m_122387_(state.m_61143_(AXIS), Direction.AxisDirection.NEGATIVE);
        return state.m_61124_(START, wall(level, pos, direction))
                .m_61124_(END, wall(level, pos, direction.m_122424_()));
    }

    private static boolean wall(LevelReader level, BlockPos pos, Direction side) {
        BlockPos support = pos.m_121945_(side);
        // A hook counts only if the neighbour's face toward this node is sturdy.
        return level.m_8055_(support).m_60783_(level, support, side.m_122424_());
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // Sturdy ground below is enough on its own.
        if (level.m_8055_(below).m_60783_(level, below, Direction.UP)) return true;
        // without ground, the line must be anchored on both sides
        return anchor(level, pos, state, -1) && anchor(level, pos, state, 1);
    }

    private boolean anchor(LevelReader level, BlockPos pos, BlockState state, int sign) {
        Direction.Axis axis = state.m_61143_(AXIS);
        Direction support = Direction.m_122387_(axis, sign < 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
        // Inclusive: the node itself plus up to ANCHOR_REACH nodes, 33 positions in all.
        for (int step = 0; step <= ANCHOR_REACH; step++) {
            BlockPos cursor = pos.m_5487_(axis, sign * step);
            // Step 0 uses the given state, which during placement is not in the world yet.
            BlockState examined = step == 0 ? state : level.m_8055_(cursor);
            // A gap, another block or a node on the other axis ends the search unanchored.
            if (!examined.m_60713_(this) || examined.m_61143_(AXIS) != axis) return false;
            if (sign < 0 ? examined.m_61143_(START) : examined.m_61143_(END) && wall(level, cursor, support)) return true;
        }
        return false;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // The hook flag for the changed side is updated first, so the survival check below sees
        // it.
        if (direction.m_122434_() == state.m_61143_(AXIS)) {
            boolean wall = neighbor.m_60783_(level, neighborPos, direction.m_122424_());
            state = direction.m_122421_() == Direction.AxisDirection.NEGATIVE
                    ? state.m_61124_(START, wall)
                    : state.m_61124_(END, wall);
        }
        // changes below or along the line can take away the node's support
        return direction == Direction.DOWN || direction.m_122434_() == state.m_61143_(AXIS) ? state.m_60710_(level, pos) ? state : Blocks.f_50016_.m_49966_() : state;
    }

    // keyed by node position and level; the re-arm point is the X/Z position the contact counts movement from
    private record Contact(ServerLevel level, long cell, long seenTick, double rearmX, double rearmZ) {}
}
