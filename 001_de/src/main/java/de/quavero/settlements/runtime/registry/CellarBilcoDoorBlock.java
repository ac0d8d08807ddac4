/*
 * Defines a cellar door that fills twelve block positions: two high, two wide and three deep, each
 * holding this block with a PART value naming its slot. Placement writes all twelve parts out from
 * the LOWER_FRONT_LEFT origin. Every later action (use, break, explosion, damage, removal) first
 * works back to that origin, checks the parts against it, and then edits all of them together. An
 * older eight-part layout with no middle row is still recognised, and using such a door rewrites
 * it into the current layout before toggling. REMOVING_ASSEMBLY is set while the block rewrites or
 * clears its own parts, so the removal hook does not recurse. Shapes and the opening sweep come
 * from CellarBilcoDoorShapes, and subclasses supply only sounds and a codec.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.quavero.settlements.runtime.interaction.DoorInteractionBounds;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;

public abstract class CellarBilcoDoorBlock extends HorizontalDirectionalBlock implements DoorInteractionBounds {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");
    /**
     * PART tells each block which of the twelve slots it fills; positions and origin convert
     * between a slot and its offset from the origin.
     */
    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);
    /**
     * DAMAGE is kept equal on all parts: applyDamageStage writes it to every part, and both
     * isComplete and matchesLayout require it to match, so one part with a different value makes
     * the assembly count as broken.
     */
    public static final EnumProperty<DoorDamageState> DAMAGE = EnumProperty.m_61587_("damage", DoorDamageState.class);

    /**
     * Result of locateAssembly: the origin found and whether it matched legacyPositions rather
     * than positions, which decides which layout callers clear or upgrade.
     */
    private record AssemblyLayout(BlockPos origin, boolean legacy) {
    }

    // Set while this block edits its own parts, so removals do not cascade back into the assembly.
    private static final ThreadLocal<Boolean> REMOVING_ASSEMBLY = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * The default state is a closed, intact LOWER_FRONT_LEFT part facing north, so the origin part
     * is what gets placed first.
     */
    protected CellarBilcoDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_((Property)f_54117_, Direction.NORTH).m_61124_(OPEN, false).m_61124_(PART, Part.LOWER_FRONT_LEFT)
                .m_61124_(DAMAGE, DoorDamageState.INTACT));
    }

    /**
     * Subclasses supply only these sounds and a codec; useWithoutItem picks one according to
     * whether the door is opening.
     */
    protected abstract SoundEvent openSound();

    protected abstract SoundEvent closeSound();

    /**
     * Builds the closed, intact origin state, whose facing is the context's m_8125_ direction
     * after m_122424_. All twelve positions are checked from the clicked spot before placement is
     * allowed; the other parts are written later in m_6402_.
     */
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_8125_().m_122424_();
        BlockState state = this.m_49966_()
                .m_61124_((Property)f_54117_, facing).m_61124_(OPEN, false).m_61124_(PART, Part.LOWER_FRONT_LEFT)
                .m_61124_(DAMAGE, DoorDamageState.INTACT);
        for (Map.Entry<Part, BlockPos> partPosition : this.positions(context.m_8083_(), facing).entrySet()) {
            // Placement is refused (null) if any of the twelve positions is outside the build
            // height or fails the m_247087_ check.
            if (context.m_43725_().m_151570_(partPosition.getValue()) || !context.m_43725_().m_8055_(partPosition.getValue()).m_247087_()) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        Map<Part, BlockPos> partPositions = this.positions(pos, (Direction)state.m_61143_((Property)f_54117_));
        for (BlockPos partPosition : partPositions.values()) {
            // The origin is skipped because it now holds this block; every other position must
            // still pass m_247087_.
            if (partPosition.equals(pos) || level.m_8055_(partPosition).m_247087_()) {
                continue;
            }
            this.rollback(level, partPositions);
            return;
        }
        boolean complete = true;
        for (Map.Entry<Part, BlockPos> partPosition : partPositions.entrySet()) {
            BlockState partState = state.m_61124_(PART, partPosition.getKey());
            // A write that returns false still counts when the position already shows exactly
            // partState, as the origin does, since its partState equals the state just placed.
            if (level.m_7731_(partPosition.getValue(), partState, 18)) continue;
            complete = level.m_8055_(partPosition.getValue()).equals(partState);
            if (complete) continue;
            break;
        }
        if (!complete) {
            this.rollback(level, partPositions);
            return;
        }
        // Neighbour updates with m_46672_ are sent only once all twelve parts are in place.
        partPositions.values().forEach(position -> level.m_46672_(position, (Block)this));
    }

    /**
     * Toggles the whole door between open and closed from any clicked part. On the server it finds
     * the origin, upgrades a legacy assembly first and requires all twelve parts to agree before
     * flipping OPEN everywhere. A partial or mismatched assembly therefore answers FAIL and stays
     * unchanged.
     */
    protected InteractionResult useWithoutItem(BlockState clickedState, Level level, BlockPos clickedPos, Player player,
            BlockHitResult hitResult) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        AssemblyLayout layout = this.locateAssembly(level, clickedPos, clickedState, false);
        BlockPos origin = layout.origin();
        BlockState originState = level.m_8055_(origin);
        if (layout.legacy() && !this.upgradeLegacyAssembly(level, origin, originState)) {
            return InteractionResult.FAIL;
        }
        // Read again after a possible upgrade, so the completeness check sees the rewritten world.
        BlockState state = level.m_8055_(origin);
        if (!this.isComplete(level, origin, state)) {
            return InteractionResult.FAIL;
        }
        Direction facing = (Direction)state.m_61143_((Property)f_54117_);
        // Only opening needs a clear sweep; closing is allowed whenever the assembly is complete.
        boolean opening = !state.m_61143_(OPEN);
        if (opening && !this.hasClearOpeningSweep(level, origin, facing)) {
            return InteractionResult.FAIL;
        }
        for (BlockPos partPosition : this.positions(origin, facing).values()) {
            // Each part keeps its PART, facing and DAMAGE; only OPEN changes, so isComplete still
            // holds afterwards.
            level.m_7731_(partPosition, level.m_8055_(partPosition).m_61124_(OPEN, opening), 2);
        }
        // Pitch is 0.82 plus 0.08 times the m_188501_ value from the level's random source, so it
        // varies slightly with each use.
        level.m_5594_(null, origin, opening ? this.openSound() : this.closeSound(), SoundSource.BLOCKS, 1.05f,
                0.82f + level.m_213780_().m_188501_() * 0.08f);
        level.m_142346_(player, opening ? GameEvent.f_157796_ : GameEvent.f_157793_, origin);
        this.positions(origin, facing).values().forEach(position -> level.m_46672_(position, (Block)this));
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns true only if every sweep position's m_60812_ shape reports m_83281_. The first
     * position that does not is logged at debug level and ends the check. An empty sweep list
     * passes.
     */
    public boolean hasClearOpeningSweep(Level level, BlockPos door, Direction facing) {
        for (BlockPos position : this.openingSweepPositions(door, facing)) {
            BlockState state = level.m_8055_(position);
            if (state.m_60812_((BlockGetter)level, position).m_83281_()) continue;
            LOGGER.debug("Bilco opening sweep blocked at {} by {} (origin={}, facing={})",
                    new Object[]{position, state, door, facing});
            return false;
        }
        return true;
    }

    /**
     * Shared by hasClearOpeningSweep and protectedInteractionPositions, so both use the same
     * geometry from CellarBilcoDoorShapes.
     */
    public List<BlockPos> openingSweepPositions(BlockPos door, Direction facing) {
        return CellarBilcoDoorShapes.openingSweepPositions(door, facing);
    }

    /**
     * On the server, breaking any part other than the origin, by a player for whom m_7500_ is
     * false, drops one item of this block at the origin position. Breaking the origin itself adds
     * no drop here.
     */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.m_5776_() && state.m_61143_(PART) != Part.LOWER_FRONT_LEFT && !player.m_7500_()) {
            BlockPos origin = this.locateAssembly(level, pos, state, false).origin();
            Block.m_49840_(level, origin, new ItemStack(this.m_5456_()));
        }
        super.m_5707_(level, pos, state, player);
    }

    /**
     * Every part refuses explosion drops through this method; onBlockExploded makes the drop
     * decision once, for the origin state, by asking the superclass instead.
     */
    public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return false;
    }

    /**
     * On the server, an explosion hitting any part is handled as if it hit the origin. If the
     * origin no longer holds this block nothing happens; otherwise drops come from the origin
     * state and the superclass handling runs on the origin. Clients pass straight through.
     */
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        if (level instanceof ServerLevel) {
            ServerLevel serverLevel = (ServerLevel)level;
            BlockPos origin = this.locateAssembly(serverLevel, pos, state, false).origin();
            BlockState originState = serverLevel.m_8055_(origin);
            if (!originState.m_60713_((Block)this)) {
                return;
            }
            if (super.canDropFromExplosion(originState, (BlockGetter)serverLevel, origin, explosion)) {
                SrvPort.dropFromExplosion(originState, serverLevel, origin, explosion);
            }
            super.onBlockExploded(originState, (Level)serverLevel, origin, explosion);
            return;
        }
        super.onBlockExploded(state, level, pos, explosion);
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        super.m_6810_(state, level, pos, newState, isMoving);
        // A state change such as toggling OPEN or DAMAGE keeps the same block and returns here;
        // parts are cleared only when the block is replaced by a different one on the server.
        if (state.m_60713_(newState.m_60734_()) || !(level instanceof ServerLevel)) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel)level;
        this.affectNeighborsAfterRemoval(state, serverLevel, pos, isMoving);
    }

    /**
     * Clears every remaining part of the assembly the removed block belonged to. Since pos already
     * holds its new block, locateAssembly is told to skip it, and the legacy layout is used if
     * that is the one that matched. The flag stays set through the loop, so each part's own
     * removal stops at the guard instead of starting another sweep.
     */
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean isMoving) {
        if (REMOVING_ASSEMBLY.get().booleanValue()) {
            return;
        }
        AssemblyLayout layout = this.locateAssembly((Level)level, pos, state, true);
        BlockPos origin = layout.origin();
        REMOVING_ASSEMBLY.set(Boolean.TRUE);
        try {
            Map<Part, BlockPos> layoutPositions = layout.legacy()
                    ? this.legacyPositions(origin, (Direction)state.m_61143_((Property)f_54117_))
                    : this.positions(origin, (Direction)state.m_61143_((Property)f_54117_));
            for (BlockPos partPosition : layoutPositions.values()) {
                // Positions already holding some other block are left as they are.
                if (!level.m_8055_(partPosition).m_60713_((Block)this)) continue;
                level.m_7731_(partPosition, Blocks.f_50016_.m_49966_(), 35);
            }
        } finally {
            REMOVING_ASSEMBLY.set(Boolean.FALSE);
        }
    }

    /**
     * Both shape queries go through physicalShape, so they return the same shape for the same
     * part, facing, open and damage values.
     */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return CellarBilcoDoorBlock.physicalShape(state);
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return CellarBilcoDoorBlock.physicalShape(state);
    }

    private static VoxelShape physicalShape(BlockState state) {
        return CellarBilcoDoorShapes.physical(state.m_61143_(PART), (Direction)state.m_61143_((Property)f_54117_),
                state.m_61143_(OPEN), state.m_61143_(DAMAGE));
    }

    /**
     * Paths may pass only while the door is open, and never through the upper back parts; type and
     * level are ignored. For example, an open UPPER_BACK_LEFT gives false, an open LOWER_BACK_LEFT
     * gives true, and any closed part gives false.
     */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        Part part = state.m_61143_(PART);
        return state.m_61143_(OPEN) != false && (!part.upper() || !part.back());
    }

    /**
     * Only the facing turns; PART stays the same because every slot is defined relative to the
     * facing.
     */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_((Property)f_54117_,
                rotation.m_55954_((Direction)state.m_61143_((Property)f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        BlockState rotated = this.m_6843_(state,
                mirror.m_54846_((Direction)state.m_61143_((Property)f_54117_)));
        return mirror == Mirror.NONE ? rotated
                : rotated.m_61124_(PART, state.m_61143_(PART).swapWidth());
    }

    /**
     * Reading or setting these four properties on this block's states with m_61143_ and m_61124_
     * relies on their being listed here.
     */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{f_54117_, OPEN, PART, DAMAGE});
    }

    /**
     * Works back from a part to the LOWER_FRONT_LEFT block of the current layout by undoing the
     * steps positions takes: down for an upper part, depthOffset steps along facing, and one step
     * along facing.m_122428_ for a right part. For example, UPPER_BACK_RIGHT goes down one, two
     * steps along facing and one step sideways.
     */
    public BlockPos origin(BlockPos clickedPos, BlockState clickedState) {
        Part part = clickedState.m_61143_(PART);
        Direction facing = (Direction)clickedState.m_61143_((Property)f_54117_);
        BlockPos origin = clickedPos;
        if (part.upper()) {
            origin = origin.m_7495_();
        }
        if (part.depthOffset() > 0) {
            origin = origin.m_5484_(facing, part.depthOffset());
        }
        if (part.right()) {
            origin = origin.m_121945_(facing.m_122428_());
        }
        return origin;
    }

    /**
     * Maps all twelve parts to world positions from the origin: one step along facing.m_122427_
     * for right parts, depthOffset steps (0, 1 or 2) along facing.m_122424_, and one m_7494_ step
     * for upper parts. LOWER_FRONT_LEFT gets the origin itself. The EnumMap iterates in Part
     * declaration order, which sets the order in which parts are written and checked.
     */
    public Map<Part, BlockPos> positions(BlockPos origin, Direction facing) {
        EnumMap<Part, BlockPos> positions = new EnumMap<Part, BlockPos>(Part.class);
        Direction right = facing.m_122427_();
        Direction back = facing.m_122424_();
        for (Part part : Part.values()) {
            BlockPos position = origin;
            if (part.right()) {
                position = position.m_121945_(right);
            }
            if (part.depthOffset() > 0) {
                position = position.m_5484_(back, part.depthOffset());
            }
            if (part.upper()) {
                position = position.m_7494_();
            }
            positions.put(part, position);
        }
        return positions;
    }

    @Override
    public List<BlockPos> protectedInteractionPositions(Level level, BlockPos pos, BlockState state) {
        BlockPos origin = this.locateAssembly(level, pos, state, false).origin();
        BlockState originState = level.m_8055_(origin);
        Direction facing = originState.m_60713_((Block)this)
                ? (Direction)originState.m_61143_((Property)f_54117_)
                : (Direction)state.m_61143_((Property)f_54117_);
        boolean closed = !(originState.m_60713_((Block)this) ? originState.m_61143_(OPEN) : state.m_61143_(OPEN)).booleanValue();
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<BlockPos>(this.positions(origin, facing).values());
        if (closed) {
            positions.addAll(this.openingSweepPositions(origin, facing));
        }
        return List.copyOf(positions);
    }

    // Older assemblies had no middle row; back parts sat directly behind the front parts.
    Map<Part, BlockPos> legacyPositions(BlockPos origin, Direction facing) {
        // Returns eight entries with no middle parts. Back parts take a single step along
        // facing.m_122424_, the same one step behind the front row that positions gives middle
        // parts.
        EnumMap<Part, BlockPos> positions = new EnumMap<Part, BlockPos>(Part.class);
        Direction right = facing.m_122427_();
        Direction back = facing.m_122424_();
        for (Part part : Part.values()) {
            if (part.middle()) continue;
            BlockPos position = origin;
            if (part.right()) {
                position = position.m_121945_(right);
            }
            if (part.back()) {
                position = position.m_121945_(back);
            }
            if (part.upper()) {
                position = position.m_7494_();
            }
            positions.put(part, position);
        }
        return positions;
    }

    /**
     * True only if all twelve current-layout positions hold this block with the expected PART and
     * with facing, OPEN and DAMAGE equal to the given state. The legacy layout never counts here,
     * and one wrong or missing part gives false.
     */
    public boolean isComplete(Level level, BlockPos origin, BlockState state) {
        for (Map.Entry<Part, BlockPos> partPosition : this.positions(origin, (Direction)state.m_61143_((Property)f_54117_))
                .entrySet()) {
            BlockState partState = level.m_8055_(partPosition.getValue());
            if (partState.m_60713_((Block)this) && partState.m_61143_(PART) == partPosition.getKey()
                    && partState.m_61143_((Property)f_54117_) == state.m_61143_((Property)f_54117_)
                    && partState.m_61143_(OPEN) == state.m_61143_(OPEN)
                    && partState.m_61143_(DAMAGE) == state.m_61143_(DAMAGE)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Treats pos as the origin, since it is passed straight to positions; if pos does not hold
     * this block nothing changes. The DamageStage becomes a DoorDamageState that is written only
     * to parts holding this block with a different value, so repeating a stage writes nothing.
     */
    public void applyDamageStage(ServerLevel level, BlockPos pos, DamageStage stage) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_((Block)this)) {
            return;
        }
        DoorDamageState damageState = DoorDamageState.from(stage);
        for (BlockPos position : this.positions(pos, (Direction)state.m_61143_((Property)f_54117_)).values()) {
            BlockState partState = level.m_8055_(position);
            if (!partState.m_60713_((Block)this) || partState.m_61143_(DAMAGE) == damageState) continue;
            level.m_7731_(position, partState.m_61124_(DAMAGE, damageState), 18);
        }
    }

    /**
     * Rewrites an eight-part legacy assembly at origin into the twelve-part layout, all or
     * nothing. All legacy parts must match state first. Then each new position must already hold
     * its desired part, be a legacy position about to be overwritten, or pass m_247087_. Any other
     * block refuses the upgrade before anything is written.
     */
    boolean upgradeLegacyAssembly(Level level, BlockPos origin, BlockState state) {
        Direction facing = (Direction)state.m_61143_((Property)f_54117_);
        Map<Part, BlockPos> legacyPositions = this.legacyPositions(origin, facing);
        if (!this.matchesLayout(level, legacyPositions, state, null)) {
            return false;
        }
        Map<Part, BlockPos> positions = this.positions(origin, facing);
        LinkedHashMap<BlockPos, BlockState> originalStates = new LinkedHashMap<BlockPos, BlockState>();
        for (Map.Entry<Part, BlockPos> partPosition : positions.entrySet()) {
            BlockState currentState = level.m_8055_(partPosition.getValue());
            BlockState desiredState = state.m_61124_(PART, partPosition.getKey());
            // For example, the legacy LOWER_BACK_LEFT sits where LOWER_MIDDLE_LEFT now goes, so it
            // passes as a legacy position and is rewritten; the new LOWER_BACK_LEFT, one step
            // further back, must be free.
            if (!currentState.equals(desiredState) && !legacyPositions.containsValue(partPosition.getValue())
                    && !currentState.m_247087_()) {
                return false;
            }
            // The original states of all twelve positions are kept so that a failed rewrite can be
            // put back.
            originalStates.put(partPosition.getValue(), currentState);
        }
        // The previous flag value is saved and restored, so a call made while the flag is already
        // set leaves it set afterwards.
        boolean wasRemoving = REMOVING_ASSEMBLY.get();
        REMOVING_ASSEMBLY.set(Boolean.TRUE);
        boolean complete = true;
        try {
            for (Map.Entry<Part, BlockPos> partPosition : positions.entrySet()) {
                BlockState desiredState = state.m_61124_(PART, partPosition.getKey());
                if (level.m_8055_(partPosition.getValue()).equals(desiredState)) continue;
                // A false result is still accepted when the position already shows desiredState.
                if (level.m_7731_(partPosition.getValue(), desiredState, 18)) continue;
                if (!level.m_8055_(partPosition.getValue()).equals(desiredState)) {
                    complete = false;
                    break;
                }
            }
            // The non-short-circuit & runs isComplete even after a failed write; both must
            // succeed.
            complete = complete & this.isComplete(level, origin, state);
            if (!complete) {
                // Every recorded position gets its original state back, including ones the write
                // loop never reached.
                originalStates.forEach((position, originalState) -> level.m_7731_(position, originalState, 50));
            }
        } finally {
            REMOVING_ASSEMBLY.set(wasRemoving);
        }
        if (complete) {
            // Neighbour updates are sent only after a successful upgrade, outside the flagged
            // section.
            positions.values().forEach(position -> level.m_46672_(position, (Block)this));
        }
        return complete;
    }

    /**
     * Finds the origin of the assembly a part belongs to, trying the current layout from origin()
     * before the legacy layout from legacyOrigin. With clickedAlreadyRemoved set, the clicked
     * position is skipped during matching because it no longer holds the part. If neither layout
     * matches, the current-layout origin is returned with legacy false, so callers still need
     * their own checks, as useWithoutItem does with isComplete.
     */
    private AssemblyLayout locateAssembly(Level level, BlockPos clickedPos, BlockState clickedState,
            boolean clickedAlreadyRemoved) {
        BlockPos ignoredPosition = clickedAlreadyRemoved ? clickedPos : null;
        Direction facing = (Direction)clickedState.m_61143_((Property)f_54117_);
        BlockPos currentOrigin = this.origin(clickedPos, clickedState);
        if (this.matchesLayout(level, this.positions(currentOrigin, facing), clickedState, ignoredPosition)) {
            return new AssemblyLayout(currentOrigin, false);
        }
        BlockPos legacyOrigin = this.legacyOrigin(clickedPos, clickedState);
        // Middle parts exist only in the current layout, so legacyOrigin returns null for them and
        // only the current layout is tried.
        if (legacyOrigin != null && this.matchesLayout(level, this.legacyPositions(legacyOrigin, facing), clickedState, ignoredPosition)) {
            return new AssemblyLayout(legacyOrigin, true);
        }
        return new AssemblyLayout(currentOrigin, false);
    }

    /**
     * Undoes legacyPositions: one m_7495_ step for upper parts, one step along facing for back
     * parts, and one step along facing.m_122428_ for right parts.
     */
    private BlockPos legacyOrigin(BlockPos clickedPos, BlockState clickedState) {
        Part part = clickedState.m_61143_(PART);
        if (part.middle()) {
            return null;
        }
        Direction facing = (Direction)clickedState.m_61143_((Property)f_54117_);
        BlockPos origin = clickedPos;
        if (part.upper()) {
            origin = origin.m_7495_();
        }
        if (part.back()) {
            origin = origin.m_121945_(facing);
        }
        if (part.right()) {
            origin = origin.m_121945_(facing.m_122428_());
        }
        return origin;
    }

    /**
     * Applies the same per-part test as isComplete, but compares against the clicked state and
     * skips ignoredPosition. A null ignoredPosition skips nothing, because no position equals
     * null. An empty map matches.
     */
    private boolean matchesLayout(Level level, Map<Part, BlockPos> positions, BlockState clickedState,
            BlockPos ignoredPosition) {
        for (Map.Entry<Part, BlockPos> partPosition : positions.entrySet()) {
            if (partPosition.getValue().equals(ignoredPosition)) continue;
            BlockState partState = level.m_8055_(partPosition.getValue());
            if (partState.m_60713_((Block)this) && partState.m_61143_(PART) == partPosition.getKey()
                    && partState.m_61143_((Property)f_54117_) == clickedState.m_61143_((Property)f_54117_)
                    && partState.m_61143_(OPEN) == clickedState.m_61143_(OPEN)
                    && partState.m_61143_(DAMAGE) == clickedState.m_61143_(DAMAGE)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Clears every position in the layout that holds this block, origin included. The removal hook
     * is muted while it does so, so it does not start its own sweep. The flag is left false
     * afterwards.
     */
    private void rollback(Level level, Map<Part, BlockPos> partPositions) {
        REMOVING_ASSEMBLY.set(Boolean.TRUE);
        try {
            for (BlockPos position : partPositions.values()) {
                if (!level.m_8055_(position).m_60713_((Block)this)) continue;
                level.m_7731_(position, Blocks.f_50016_.m_49966_(), 34);
            }
        } finally {
            REMOVING_ASSEMBLY.set(Boolean.FALSE);
        }
    }

    /**
     * Passes the interaction to Port211.use with useWithoutItem as the callback and null as its
     * seventh argument; the toggle logic lives in useWithoutItem.
     */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }

    /**
     * The row of a part counted from the front. offset is how many steps behind the front row
     * positions adds and origin removes.
     */
    public static enum Depth {
        FRONT(0),
        MIDDLE(1),
        BACK(2);

        private final int offset;

        private Depth(int offset) {
            this.offset = offset;
        }

        public int offset() {
            return this.offset;
        }
    }

    /**
     * Each of the twelve constants is one combination of height, depth row and width, and every
     * combination appears exactly once. The string passed in is what m_7912_ returns for PART
     * values.
     */
    public static enum Part implements StringRepresentable {
        LOWER_FRONT_LEFT(false, Depth.FRONT, false, "lower_front_left"),
        LOWER_FRONT_RIGHT(false, Depth.FRONT, true, "lower_front_right"),
        LOWER_MIDDLE_LEFT(false, Depth.MIDDLE, false, "lower_middle_left"),
        LOWER_MIDDLE_RIGHT(false, Depth.MIDDLE, true, "lower_middle_right"),
        LOWER_BACK_LEFT(false, Depth.BACK, false, "lower_back_left"),
        LOWER_BACK_RIGHT(false, Depth.BACK, true, "lower_back_right"),
        UPPER_FRONT_LEFT(true, Depth.FRONT, false, "upper_front_left"),
        UPPER_FRONT_RIGHT(true, Depth.FRONT, true, "upper_front_right"),
        UPPER_MIDDLE_LEFT(true, Depth.MIDDLE, false, "upper_middle_left"),
        UPPER_MIDDLE_RIGHT(true, Depth.MIDDLE, true, "upper_middle_right"),
        UPPER_BACK_LEFT(true, Depth.BACK, false, "upper_back_left"),
        UPPER_BACK_RIGHT(true, Depth.BACK, true, "upper_back_right");

        private final boolean upper;
        private final Depth depth;
        private final boolean right;
        private final String serializedName;

        private Part(boolean upper, Depth depth, boolean right, String serializedName) {
            this.upper = upper;
            this.depth = depth;
            this.right = right;
            this.serializedName = serializedName;
        }

        public boolean upper() {
            return this.upper;
        }

        /**
         * Only BACK counts; middle parts answer false here and are told apart with middle(), which
         * the legacy code relies on.
         */
        public boolean back() {
            return this.depth == Depth.BACK;
        }

        public boolean middle() {
            return this.depth == Depth.MIDDLE;
        }

        public Depth depth() {
            return this.depth;
        }

        public int depthOffset() {
            return this.depth.offset();
        }

        public boolean right() {
            return this.right;
        }

        /**
         * Returns the part with the same height and depth but the other width. Every height and
         * depth pair appears in both widths among these constants, so the loop always returns
         * before the exception.
         */
        public Part swapWidth() {
            for (Part candidate : Part.values()) {
                if (candidate.upper != this.upper || candidate.depth != this.depth || candidate.right == this.right) continue;
                return candidate;
            }
            throw new IllegalStateException("Missing mirrored Bilco part for " + this);
        }

        public String m_7912_() {
            return this.serializedName;
        }
    }

    /**
     * Metal variant: supplies only its codec and open/close sounds, and inherits all assembly
     * behaviour.
     */
    public static final class Metal extends CellarBilcoDoorBlock {
        /**
         * Built by Port211.simpleCodec from the constructor and returned by codec().
         */
        public static final MapCodec<Metal> CODEC = Port211.simpleCodec(Metal::new);

        public Metal(BlockBehaviour.Properties properties) {
            super(properties);
        }

        protected MapCodec<? extends CellarBilcoDoorBlock> codec() {
            return CODEC;
        }

        protected SoundEvent openSound() {
            return SoundEvents.f_12012_;
        }

        protected SoundEvent closeSound() {
            return SoundEvents.f_12011_;
        }
    }

    /**
     * Wood variant: differs from Metal only in its codec and the two sounds it returns.
     */
    public static final class Wood extends CellarBilcoDoorBlock {
        public static final MapCodec<Wood> CODEC = Port211.simpleCodec(Wood::new);

        public Wood(BlockBehaviour.Properties properties) {
            super(properties);
        }

        protected MapCodec<? extends CellarBilcoDoorBlock> codec() {
            return CODEC;
        }

        protected SoundEvent openSound() {
            return SoundEvents.f_12629_;
        }

        protected SoundEvent closeSound() {
            return SoundEvents.f_12628_;
        }
    }
}
