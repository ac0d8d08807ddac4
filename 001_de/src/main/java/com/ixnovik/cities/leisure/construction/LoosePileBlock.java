/*
 * Models a stackable pile with a MATERIAL and a LAYERS count. Every shape method reads SHAPES by
 * layer count, with m_5939_ one entry lower. Clicking a pile with this block's item of the same
 * material lets m_6864_ accept the click. m_5573_ then returns the clicked state with one more
 * layer, capped at 8.
 */
package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.BlockItemStateProperties;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pile of loose material that grows layer by layer like snow: placing a
 * matching pile on it adds a layer, up to eight.
 */
public class LoosePileBlock extends Block {

    public static final MapCodec<LoosePileBlock> CODEC = Port211.simpleCodec(LoosePileBlock::new);

    /** Shapes indexed by layer count, two pixels per layer, as with snow. */
    private static final VoxelShape[] SHAPES = SrvPort.boxes(8, layers -> SrvPort.column(16.0, 0.0, layers * 2));

    public LoosePileBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New piles default to SAND with one layer. material(ItemStack) also falls back to SAND,
        // so an item with no stored properties matches a default pile.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(ConstructionProperties.MATERIAL, ConstructionProperties.PileMaterial.SAND)
                .m_61124_(ConstructionProperties.LAYERS, 1));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(ConstructionProperties.MATERIAL, ConstructionProperties.LAYERS);
    }

    private static int layers(BlockState state) {
        return state.m_61143_(ConstructionProperties.LAYERS);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[layers(state)];
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One entry lower than the other shape methods: a 3-layer pile uses SHAPES[3] elsewhere
        // but SHAPES[2] here, and a one-layer pile uses SHAPES[0].
        return SHAPES[layers(state) - 1];
    }

    @Override
    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return SHAPES[layers(state)];
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[layers(state)];
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter world, BlockPos pos) {
        return SHAPES[layers(state)];
    }

    @Override
    public boolean m_7923_(BlockState state) {
        return true;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // True only for LAND and at most four layers; 4 layers gives true, 5 gives false.
        return type == PathComputationType.LAND && layers(state) < 5;
    }

    @Override
    public SoundType m_49962_(BlockState state) {
        // Every material other than SAND and GRAVEL falls to the default sound.
        return switch (state.m_61143_(ConstructionProperties.MATERIAL)) {
            case SAND -> SoundType.f_56746_;
            case GRAVEL -> SoundType.f_56739_;
            default -> SoundType.f_56742_;
        };
    }

    private static ConstructionProperties.PileMaterial material(ItemStack stack) {
        // Reads MATERIAL from the stack's stored block-item properties. A missing property set or
        // missing value both yield SAND.
        BlockItemStateProperties props = BlockItemStateProperties.of(stack);
        ConstructionProperties.PileMaterial stored = props == null ? null : props.get(ConstructionProperties.MATERIAL);
        return stored != null ? stored : ConstructionProperties.PileMaterial.SAND;
    }

    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        int layers = layers(state);
        ItemStack stack = context.m_43722_();
        // Stacking path: the held item must be this block's item, the pile must have fewer than 8
        // layers, and the materials must be equal. The click is then accepted unless m_7058_() is
        // true and m_43719_() is not UP.
        if (stack.m_150930_(this.m_5456_()) && layers < 8
                && material(stack) == state.m_61143_(ConstructionProperties.MATERIAL)) {
            return !context.m_7058_() || context.m_43719_() == Direction.UP;
        }
        // Otherwise only a one-layer pile accepts, and only for another item. A one-layer SAND
        // pile clicked with a GRAVEL pile item is refused, because the item is this block's yet
        // the material differs. An 8-layer pile is refused for every item.
        return layers == 1 && !stack.m_150930_(this.m_5456_());
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState clicked = context.m_43725_().m_8055_(context.m_8083_());
        if (clicked.m_60713_(this)) {
            // MATERIAL is kept from the clicked pile, not read from the stack; m_6864_'s stacking
            // path requires equal materials. Math.min holds LAYERS at 8.
            return clicked.m_61124_(ConstructionProperties.LAYERS, Math.min(8, layers(clicked) + 1));
        }
        return this.m_49966_();
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }
}
