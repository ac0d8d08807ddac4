/*
 * Implements a door block that fills four cells as one assembly: a two-high door leaf and a
 * two-high sidelight column beside it. All four cells share facing, OPEN, SIDELIGHT and DAMAGE and
 * differ only in PART. positions lays out the four cells from the LOWER_DOOR cell, and origin maps
 * any part back to that cell. Placement, use, breaking, explosions, removal and damage all go
 * through this pair so they act on the whole set. Placement writes all four cells and rolls back
 * if one fails, and use toggles OPEN only when isComplete finds the cells consistent. A
 * thread-local flag keeps the removal of one cell from re-entering while the others are cleared.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.quavero.settlements.runtime.interaction.DoorInteractionBounds;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The four cells of one assembly are expected to agree on every property except PART; isComplete
 * checks exactly that before a toggle is allowed.
 */
public final class ExteriorSidelightDoorBlock extends HorizontalDirectionalBlock implements DoorInteractionBounds {
    /**
     * Each constant carries two flags that origin, positions and physicalShape read instead of the
     * constant itself. upper marks the cell one step above its lower partner, and sidelight marks
     * the column beside the leaf.
     */
    public enum Part implements StringRepresentable {
        LOWER_DOOR(false, false, "lower_door"),
        UPPER_DOOR(true, false, "upper_door"),
        LOWER_SIDELIGHT(false, true, "lower_sidelight"),
        UPPER_SIDELIGHT(true, true, "upper_sidelight");
        private final boolean upper;
        private final boolean sidelight;
        private final String serializedName;

        Part(boolean upper, boolean sidelight, String serializedName) {
            this.upper = upper;
            this.sidelight = sidelight;
            this.serializedName = serializedName;
        }

        public boolean upper() {
            return upper;
        }

        public boolean sidelight() {
            return sidelight;
        }

        @Override
        public String m_7912_() {
            return serializedName;
        }
    }

    public enum SidelightSide implements StringRepresentable {
        LEFT("left"), RIGHT("right");
        private final String serializedName;

        SidelightSide(String serializedName) {
            this.serializedName = serializedName;
        }

        /**
         * RIGHT and LEFT pick the two different turns of direction. positions steps the sidelight
         * column this way, and physicalShape uses the m_122424_ of the same step to place an open
         * leaf.
         */
        public Direction offset(Direction direction) {
            return this == RIGHT ? direction.m_122427_() : direction.m_122428_();
        }

        /**
         * Used by mirroring, which keeps the door but swaps the side its sidelight column is on.
         */
        public SidelightSide opposite() {
            return this == LEFT ? RIGHT : LEFT;
        }

        @Override
        public String m_7912_() {
            return serializedName;
        }
    }

    /**
     * Built by Port211.simpleCodec from the properties constructor; codec() returns this instance.
     */
    public static final MapCodec<ExteriorSidelightDoorBlock> CODEC =
            Port211.simpleCodec(ExteriorSidelightDoorBlock::new);
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");
    public static final EnumProperty<SidelightSide> SIDELIGHT =
            EnumProperty.m_61587_("sidelight", SidelightSide.class);
    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);
    public static final EnumProperty<DoorDamageState> DAMAGE = EnumProperty.m_61587_("damage", DoorDamageState.class);
    /**
     * Indexed by Direction ordinal, with only the horizontal entries filled.
     */
    private static final VoxelShape[] PLANE_SHAPES = buildPlaneShapes();
    /**
     * Must stay after PLANE_SHAPES. Static fields initialise in textual order and buildLeafShapes
     * reads PLANE_SHAPES for its INTACT entries, so swapping these lines would throw during class
     * initialisation.
     */
    private static final VoxelShape[][][] LEAF_SHAPES = buildLeafShapes();
    // Set while the whole assembly is being removed, so removing one part does not recurse into the others.
    private static final ThreadLocal<Boolean> REMOVING_ASSEMBLY = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public ExteriorSidelightDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is a closed, intact LOWER_DOOR facing NORTH with the sidelight on the
        // RIGHT.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(OPEN, false)
                .m_61124_(SIDELIGHT, SidelightSide.RIGHT).m_61124_(PART, Part.LOWER_DOOR)
                .m_61124_(DAMAGE, DoorDamageState.INTACT));
    }

    protected MapCodec<? extends ExteriorSidelightDoorBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing is the m_122424_ of the context's direction, so the clicked cell becomes the
        // LOWER_DOOR origin of the layout.
        Direction facing = context.m_8125_().m_122424_();
        BlockState state = m_49966_().m_61124_(f_54117_, facing).m_61124_(OPEN, false)
                .m_61124_(SIDELIGHT, SidelightSide.RIGHT).m_61124_(PART, Part.LOWER_DOOR)
                .m_61124_(DAMAGE, DoorDamageState.INTACT);
        // The check always uses RIGHT, matching the state returned below. Returning null cancels
        // placement if any of the four cells is outside the build height or not replaceable.
        for (BlockPos position : positions(context.m_8083_(), facing, SidelightSide.RIGHT).values())
            if (context.m_43725_().m_151570_(position) || !context.m_43725_().m_8055_(position).m_247087_()) {
                return null;
            }
        return state;
    }

    @Override
    public void m_6402_(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        Map<Part, BlockPos> placementPositions = positions(
                position,
                state.m_61143_(f_54117_),
                state.m_61143_(SIDELIGHT));
        // The origin cell already holds the door, so it is skipped. The other three are checked
        // again, which catches a cell that has become non-replaceable since the placement check.
        for (BlockPos targetPosition : placementPositions.values())
            if (!targetPosition.equals(position) && !level.m_8055_(targetPosition).m_247087_()) {
                rollback(level, placementPositions);
                return;
            }
        // placed stays true while each write either returns true or leaves the cell already equal
        // to placementState, as the origin cell can be when it holds that exact state.
        boolean placed = true;
        for (Map.Entry<Part, BlockPos> placementEntry : placementPositions.entrySet()) {
            // Only PART changes per cell, so all four share facing, OPEN, SIDELIGHT and DAMAGE, as
            // isComplete later requires.
            BlockState placementState = state.m_61124_(PART, placementEntry.getKey());
            if (level.m_7731_(placementEntry.getValue(), placementState, 18)) {
                continue;
            }
            placed = level.m_8055_(placementEntry.getValue()).equals(placementState);
            if (!placed) {
                break;
            }
        }
        // One failed cell undoes the whole assembly, including cells written earlier in this loop.
        if (!placed) {
            rollback(level, placementPositions);
            return;
        }
        // Runs only after all four writes, so each cell's m_46672_ call is made once the full
        // assembly exists.
        placementPositions.values().forEach(targetPosition -> level.m_46672_(targetPosition, this));
    }

    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hit) {
        // When m_5776_() is true, the method reports SUCCESS without touching any cell.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        BlockPos origin = origin(position, state);
        // A broken or mismatched assembly fails instead of toggling. For example, if one cell is
        // open while the rest are closed, a toggle would only keep them out of step.
        if (!isComplete(level, origin, state)) {
            return InteractionResult.FAIL;
        }
        // The new value is the inverse of the clicked cell's value. Each cell is rewritten from
        // its own current state, so its PART and other properties are kept.
        boolean opening = !state.m_61143_(OPEN);
        Map<Part, BlockPos> targetPositions = positions(
                origin,
                state.m_61143_(f_54117_),
                state.m_61143_(SIDELIGHT));
        for (BlockPos targetPosition : targetPositions.values()) {
            BlockState currentState = level.m_8055_(targetPosition);
            level.m_7731_(targetPosition, currentState.m_61124_(OPEN, opening), 2);
        }
        // The sound always plays at the origin, whichever cell was clicked. Pitch is 0.95F plus a
        // tenth of the random float, so a float of 0.5 gives 1.0F.
        level.m_5594_(
                null,
                origin,
                opening ? SoundEvents.f_12627_ : SoundEvents.f_12626_,
                SoundSource.BLOCKS,
                1.0F,
                0.95F + level.m_213780_().m_188501_() * 0.1F);
        // The game event is chosen by the new OPEN value and is also reported at the origin.
        level.m_142346_(player, opening ? GameEvent.f_157796_ : GameEvent.f_157793_, origin);
        targetPositions.values().forEach(targetPosition -> level.m_46672_(targetPosition, this));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_5707_(Level level, BlockPos position, BlockState state, Player player) {
        // Only cells other than LOWER_DOOR add a drop here, placed at the origin rather than the
        // broken cell. No drop is added when m_7500_() is true for the player.
        if (!level.m_5776_() && state.m_61143_(PART) != Part.LOWER_DOOR && !player.m_7500_()) {
            Block.m_49840_(level, origin(position, state), new ItemStack(m_5456_()));
        }
        super.m_5707_(level, position, state, player);
    }

    @Override
    public boolean canDropFromExplosion(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            Explosion explosion) {
        // Always false, so no single cell drops through this check; onBlockExploded decides drops
        // once for the assembly at its origin.
        return false;
    }

    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos position, Explosion explosion) {
        // On a ServerLevel, every hit cell is redirected to the origin. The origin state alone
        // decides drops and is exploded, and removing it clears the rest through
        // affectNeighborsAfterRemoval.
        if (level instanceof ServerLevel serverLevel) {
            BlockPos origin = origin(position, state);
            BlockState originState = serverLevel.m_8055_(origin);
            // Once the origin has been cleared, calls for other cells of the same assembly find no
            // door there and return without dropping again.
            if (!originState.m_60713_(this)) {
                return;
            }
            // Uses the superclass rule, not this class's always-false override, so the assembly
            // can still drop once.
            if (super.canDropFromExplosion(originState, serverLevel, origin, explosion)) {
                SrvPort.dropFromExplosion(originState, serverLevel, origin, explosion);
            }
            super.onBlockExploded(originState, serverLevel, origin, explosion);
            return;
        }
        // Other level types keep the superclass behaviour for the hit cell alone.
        super.onBlockExploded(state, level, position, explosion);
    }

    @Override
    public void m_6810_(
            BlockState state,
            Level level,
            BlockPos position,
            BlockState newState,
            boolean movedByPiston) {
        super.m_6810_(state, level, position, newState, movedByPiston);
        // Only a change to a different block clears the assembly. A write that keeps this block,
        // such as an OPEN toggle or a DAMAGE change, also arrives here and must leave the other
        // cells in place.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            affectNeighborsAfterRemoval(state, serverLevel, position, movedByPiston);
        }
    }

    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos position,
            boolean movedByPiston) {
        // Each write below replaces a door cell and calls m_6810_ again for that cell. The flag
        // makes those nested calls return at once, so the loop is not re-entered.
        if (REMOVING_ASSEMBLY.get()) {
            return;
        }
        // The origin comes from the removed cell's old state, because the cell itself no longer
        // holds the door.
        BlockPos origin = origin(position, state);
        REMOVING_ASSEMBLY.set(Boolean.TRUE);
        try {
            for (BlockPos targetPosition : positions(
                    origin,
                    state.m_61143_(f_54117_),
                    state.m_61143_(SIDELIGHT)).values()) {
                // Cells that no longer hold this block, including the one just removed, are left
                // untouched.
                if (level.m_8055_(targetPosition).m_60713_(this)) {
                    level.m_7731_(targetPosition, Blocks.f_50016_.m_49966_(), 35);
                }
            }
        } finally {
            // The finally block resets the flag even if a write throws, so later removals on this
            // thread still clear their assemblies.
            REMOVING_ASSEMBLY.set(Boolean.FALSE);
        }
    }

    @Override
    public VoxelShape m_5940_(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            CollisionContext context) {
        // Both shape methods return the same shape, derived only from the state's properties.
        return physicalShape(state);
    }

    @Override
    public VoxelShape m_5939_(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            CollisionContext context) {
        return physicalShape(state);
    }

    private static VoxelShape physicalShape(BlockState state) {
        return physicalShape(
                state.m_61143_(f_54117_),
                state.m_61143_(OPEN),
                state.m_61143_(SIDELIGHT),
                state.m_61143_(PART),
                state.m_61143_(DAMAGE));
    }

    /**
     * Sidelights always use the facade plane of their facing, ignoring OPEN and DAMAGE. A leaf
     * uses its facing while closed. When open, it takes the m_122424_ of the sidelight offset, so
     * it lies along the cell face away from the sidelight column.
     */
    static VoxelShape physicalShape(
            Direction facing,
            boolean open,
            SidelightSide side,
            Part part,
            DoorDamageState damage) {
        if (part.sidelight()) {
            return PLANE_SHAPES[facing.ordinal()];
        }
        Direction shapeFacing = facing;
        if (open) {
            shapeFacing = side.offset(facing).m_122424_();
        }
        // The middle index is 1 for UPPER_DOOR and 0 for LOWER_DOOR, and the last is the damage
        // ordinal, matching the layout built by buildLeafShapes.
        return LEAF_SHAPES[shapeFacing.ordinal()][part.upper() ? 1 : 0][damage.ordinal()];
    }

    private static VoxelShape[] buildPlaneShapes() {
        // Sized for every Direction so ordinals index it directly. Vertical entries stay null, so
        // lookups rely on facing being horizontal.
        VoxelShape[] shapes = new VoxelShape[Direction.values().length];
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            shapes[direction.ordinal()] = facadePlane(direction);
        }
        return shapes;
    }

    private static VoxelShape[][][] buildLeafShapes() {
        VoxelShape[][][] shapes =
                new VoxelShape[Direction.values().length][2][DoorDamageState.values().length];
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int upper = 0; upper < 2; upper++) {
                for (DoorDamageState damage : DoorDamageState.values()) {
                    // INTACT reuses the solid facade plane; every other damage value gets a frame
                    // with a hole built by damagedFrame.
                    shapes[direction.ordinal()][upper][damage.ordinal()] = damage == DoorDamageState.INTACT
                            ? PLANE_SHAPES[direction.ordinal()]
                            : damagedFrame(direction, upper == 1, damage);
                }
            }
        }
        return shapes;
    }

    private static VoxelShape facadePlane(Direction facing) {
        return switch (facing) {
            // Each case is a full-width, full-height slab three pixels thick against the side
            // named by facing; NORTH, for example, spans z from 0 to 3.
            case NORTH -> Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 3.0D);
            case SOUTH -> Block.m_49796_(0.0D, 0.0D, 13.0D, 16.0D, 16.0D, 16.0D);
            case WEST -> Block.m_49796_(0.0D, 0.0D, 0.0D, 3.0D, 16.0D, 16.0D);
            case EAST -> Block.m_49796_(13.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
            // Vertical directions fall back to Shapes.m_83040_(); buildPlaneShapes only asks for
            // horizontal ones.
            default -> Shapes.m_83040_();
        };
    }

    private static VoxelShape damagedFrame(Direction facing, boolean upper, DoorDamageState damage) {
        // SMALL keeps posts up to 6 and from 10 along the facade, a hole 4 wide; any other damaged
        // value uses 4 and 12, a hole 8 wide. The SMALL hole spans y 10 to 16 in the lower cell
        // and 0 to 6 in the upper, so it is 12 pixels tall across the seam. Other values span 5 to
        // 16 and 0 to 11, so 22 pixels.
        double plane0 = damage == DoorDamageState.SMALL ? 6.0D : 4.0D;
        double plane1 = damage == DoorDamageState.SMALL ? 10.0D : 12.0D;
        double bottom = upper ? 0.0D : damage == DoorDamageState.SMALL ? 10.0D : 5.0D;
        double top = upper ? damage == DoorDamageState.SMALL ? 6.0D : 11.0D : 16.0D;
        VoxelShape shape = Shapes.m_83124_(
                frameBox(facing, 0.0D, 0.0D, plane0, 16.0D),
                frameBox(facing, plane1, 0.0D, 16.0D, 16.0D),
                bottom <= 0.0D ? Shapes.m_83040_() : frameBox(facing, plane0, 0.0D, plane1, bottom),
                top >= 16.0D ? Shapes.m_83040_() : frameBox(facing, plane0, top, plane1, 16.0D));
        return shape.m_83296_();
    }

    private static VoxelShape frameBox(
            Direction facing,
            double plane0,
            double bottom,
            double plane1,
            double top) {
        // plane0 and plane1 run along the facade, mapping to x for NORTH and SOUTH and to z for
        // WEST and EAST. Thickness and side match facadePlane, so damaged frames line up with the
        // intact slab.
        return switch (facing) {
            case NORTH -> Block.m_49796_(plane0, bottom, 0.0D, plane1, top, 3.0D);
            case SOUTH -> Block.m_49796_(plane0, bottom, 13.0D, plane1, top, 16.0D);
            case WEST -> Block.m_49796_(0.0D, bottom, plane0, 3.0D, top, plane1);
            case EAST -> Block.m_49796_(13.0D, bottom, plane0, 16.0D, top, plane1);
            default -> Shapes.m_83040_();
        };
    }

    @Override
    public boolean m_7357_(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            PathComputationType pathType) {
        // Only an open leaf cell returns true; sidelights and closed leaves return false.
        return state.m_61143_(OPEN) && !state.m_61143_(PART).sidelight();
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation of the stored facing. Any mirror other than NONE also
        // flips SIDELIGHT, so the sidelight column is swapped to the other side.
        BlockState rotated = m_6843_(state, mirror.m_54846_(state.m_61143_(f_54117_)));
        return mirror == Mirror.NONE
                ? rotated
                : rotated.m_61124_(SIDELIGHT, state.m_61143_(SIDELIGHT).opposite());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Declares all five properties. Setting an undeclared property with m_61124_ fails, so a
        // new property must be added here too.
        builder.m_61104_(f_54117_, OPEN, SIDELIGHT, PART, DAMAGE);
    }

    /**
     * Maps any part's cell back to the LOWER_DOOR cell. Upper parts step by m_7495_, and sidelight
     * parts then step by the m_122424_ of their sidelight offset.
     */
    public BlockPos origin(BlockPos position, BlockState state) {
        BlockPos origin = state.m_61143_(PART).upper() ? position.m_7495_() : position;
        if (state.m_61143_(PART).sidelight()) {
            origin = origin.m_121945_(state.m_61143_(SIDELIGHT)
                    .offset(state.m_61143_(f_54117_))
                    .m_122424_());
        }
        return origin;
    }

    public Map<Part, BlockPos> positions(BlockPos origin, Direction facing, SidelightSide side) {
        // EnumMap iterates in declaration order, so placement writes and rollback clears in the
        // order LOWER_DOOR, UPPER_DOOR, LOWER_SIDELIGHT, UPPER_SIDELIGHT.
        Map<Part, BlockPos> positions = new EnumMap<>(Part.class);
        // The sidelight column starts one step from the origin in the direction
        // side.offset(facing).
        BlockPos sidelightOrigin = origin.m_121945_(side.offset(facing));
        positions.put(Part.LOWER_DOOR, origin);
        positions.put(Part.UPPER_DOOR, origin.m_7494_());
        positions.put(Part.LOWER_SIDELIGHT, sidelightOrigin);
        positions.put(Part.UPPER_SIDELIGHT, sidelightOrigin.m_7494_());
        return positions;
    }

    @Override
    public List<BlockPos> protectedInteractionPositions(Level level, BlockPos position, BlockState state) {
        // List.copyOf gives an unmodifiable list of all four cells in Part order, whichever part
        // position names.
        return List.copyOf(positions(
                origin(position, state),
                state.m_61143_(f_54117_),
                state.m_61143_(SIDELIGHT)).values());
    }

    /**
     * origin must be the LOWER_DOOR cell; state supplies the expected values. The method returns
     * false at the first cell that holds another block, the wrong PART, or any differing shared
     * property.
     */
    public boolean isComplete(Level level, BlockPos origin, BlockState state) {
        for (Map.Entry<Part, BlockPos> entry : positions(
                origin,
                state.m_61143_(f_54117_),
                state.m_61143_(SIDELIGHT)).entrySet()) {
            BlockState candidate = level.m_8055_(entry.getValue());
            if (!candidate.m_60713_(this)
                    || candidate.m_61143_(PART) != entry.getKey()
                    || candidate.m_61143_(f_54117_) != state.m_61143_(f_54117_)
                    || candidate.m_61143_(SIDELIGHT) != state.m_61143_(SIDELIGHT)
                    || candidate.m_61143_(OPEN) != state.m_61143_(OPEN)
                    || candidate.m_61143_(DAMAGE) != state.m_61143_(DAMAGE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses position itself as the layout origin rather than calling origin. Nothing changes if
     * position does not hold this block.
     */
    public void applyDamageStage(ServerLevel level, BlockPos position, DamageStage stage) {
        BlockState state = level.m_8055_(position);
        if (!state.m_60713_(this)) {
            return;
        }
        DoorDamageState damage = DoorDamageState.from(stage);
        for (BlockPos targetPosition : positions(
                position,
                state.m_61143_(f_54117_),
                state.m_61143_(SIDELIGHT)).values()) {
            BlockState candidate = level.m_8055_(targetPosition);
            // Only cells of this block whose DAMAGE differs from DoorDamageState.from(stage) are
            // rewritten, so a repeated stage causes no writes.
            if (candidate.m_60713_(this) && candidate.m_61143_(DAMAGE) != damage) {
                level.m_7731_(targetPosition, candidate.m_61124_(DAMAGE, damage),
                        18);
            }
        }
    }

    private void rollback(Level level, Map<Part, BlockPos> placedPositions) {
        // Sets the same flag as removal, so clearing these cells does not run
        // affectNeighborsAfterRemoval for each of them.
        REMOVING_ASSEMBLY.set(Boolean.TRUE);
        try {
            for (BlockPos position : placedPositions.values()) {
                if (level.m_8055_(position).m_60713_(this)) {
                    // Only cells still holding this block are cleared, so blocks that made
                    // placement fail stay where they are.
                    level.m_7731_(position, Blocks.f_50016_.m_49966_(), 34);
                }
            }
        } finally {
            REMOVING_ASSEMBLY.set(Boolean.FALSE);
        }
    }

    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // Hands useWithoutItem to Port211.use as the item-less handler, with null passed as given.
        return Port211.use(
                state,
                level,
                position,
                player,
                hand,
                hit,
                null,
                this::useWithoutItem);
    }
}
