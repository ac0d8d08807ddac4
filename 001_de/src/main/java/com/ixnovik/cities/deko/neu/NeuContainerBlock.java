/*
 * A container block is built from a NeuDef, which decides its state properties, shapes, placement
 * and survival rules; most of this is delegated to NeuLogic and NeuShapes. The state properties
 * are added while the super constructor runs, before the def field is set, so the constructor
 * passes the definition through a thread-local first. The upper half of a tall block gets no block
 * entity. Using either half on the server opens the entity at the main position, and the
 * comparator output reads that same entity. Placement, breaking and removal pass through NeuLogic
 * and Port211 hooks around the superclass behaviour.
 */
package com.ixnovik.cities.deko.neu;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * One container of the Neudeko tranche, optionally a tall double-block whose upper
 * half has no block entity and opens the lower one.
 */
public class NeuContainerBlock extends BaseEntityBlock {

    /** These blocks aren't data-driven; the codec only throws. */
    public static final MapCodec<NeuContainerBlock> CODEC = MapCodec.unit(() -> {
        // Any use of the codec fails at this point, since these blocks are only built in code from
        // their definitions.
        throw new UnsupportedOperationException("Neudeko containers are not data-driven");
    });

    /** The definition m_7926_ needs while the super constructor runs; cleared right after. */
    private static final ThreadLocal<NeuDef> PENDING = new ThreadLocal<>();

    protected final NeuDef def;
    private final NeuShapes shapes;

    /**
     * Order matters here. prime stores the def before super runs m_7926_, and remove clears it so
     * a later block built on the same thread cannot see it. The default state is derived only
     * after the state definition exists, and NeuShapes is built last, after def and the default
     * state.
     */
    public NeuContainerBlock(BlockBehaviour.Properties props, NeuDef def) {
        super(prime(props, def));
        PENDING.remove();
        this.def = def;
        m_49959_(NeuLogic.defaults(def, f_49792_.m_61090_()));
        this.shapes = new NeuShapes(def, this);
    }

    /** Stash the def for m_7926_ (which runs INSIDE super()) and hand the props back. */
    private static BlockBehaviour.Properties prime(BlockBehaviour.Properties props, NeuDef def) {
        PENDING.set(def);
        return props;
    }

    public NeuDef def() {
        return def;
    }

    /**
     * Hands back the throwing codec.
     */
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The thread-local is read because the def field is still unset at this point. A missing
        // pending def fails loudly instead of building a block with no properties.
        NeuDef def = PENDING.get();
        if (def == null) {
            throw new IllegalStateException("NeuContainerBlock built without a definition");
        }
        builder.m_61104_(def.props.toArray(new Property[0]));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // No block entity on the upper half of tall blocks.
        if (def.tall && state.m_61143_(NeuLogic.HALF) == DoubleBlockHalf.UPPER) {
            return null;
        }
        return new NeuContainerBlockEntity(pos, state);
    }

    /**
     * On the client nothing opens, yet SUCCESS is still returned. On the server, the menu opens
     * and the stat is awarded only if the main position holds a NeuContainerBlockEntity.
     */
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Upper parts open their main part.
        if (level instanceof ServerLevel
                && level.m_7702_(NeuLogic.mainPos(def, state, pos)) instanceof NeuContainerBlockEntity be) {
            player.m_5893_(be);
            player.m_36220_(Stats.f_12968_);
        }
        return InteractionResult.SUCCESS;
    }

    /** Scheduled re-check of the open state. */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Does nothing if the block entity is gone by the time the scheduled tick fires.
        if (level.m_7702_(pos) instanceof NeuContainerBlockEntity be) {
            be.recheckOpen();
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        Port211.preRemove(state, level, pos, newState);
        super.m_6810_(state, level, pos, newState, moved);
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel server) {
            affectNeighborsAfterRemoval(state, server, pos, moved);
        }
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        level.m_46717_(pos, state.m_60734_());
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return AbstractContainerMenu.m_38918_(level.m_7702_(NeuLogic.mainPos(def, state, pos)));
    }

    @SuppressWarnings("deprecation")
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.outline(state);
    }

    @SuppressWarnings("deprecation")
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.collision(state);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return NeuLogic.canSurvive(level, pos);
    }

    @SuppressWarnings("deprecation")
    @Override
    public BlockState m_7417_(
            BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return NeuLogic.updateShape(def, this, state, direction, neighborState);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // NeuLogic may return null here, which cancels the placement.
        return NeuLogic.placement(def, m_49966_(), context);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                      @Nullable LivingEntity placer, ItemStack stack) {
        if (NeuLogic.placedByPlayer(placer)
                && level.m_7702_(pos) instanceof NeuContainerBlockEntity be) {
            be.markPlayerPlaced();
        }
        NeuLogic.placeUpper(def, level, pos, state);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // NeuLogic sees the break first; the superclass behaviour runs after it.
        NeuLogic.playerWillDestroy(def, level, pos, state, player);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61138_(NeuLogic.FACING)
                ? state.m_61124_(NeuLogic.FACING,
                        rotation.m_55954_(state.m_61143_(NeuLogic.FACING)))
                : state;
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_61138_(NeuLogic.FACING)
                ? m_6843_(state, mirror.m_54846_(state.m_61143_(NeuLogic.FACING)))
                : state;
    }

    @SuppressWarnings("deprecation")
    @Override
    public InteractionResult m_6227_(
            BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Interaction goes through Port211.use, which is handed useWithoutItem as a method
        // reference, with null as the argument before it.
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
