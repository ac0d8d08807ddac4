// Stand-in for net.minecraft.world.level.block.entity.BlockEntityType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity: how to make one and which blocks carry it. */
public class BlockEntityType<T extends BlockEntity> {
    /**
     * Only the oak and spruce signs carry this type here; Minecraft's sign type lists the standing
     * and wall signs of every wood, so isValid is false for other signs in this stub.
     */
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign",
            Builder.of(SignBlockEntity::new, net.minecraft.world.level.block.Blocks.OAK_SIGN, net.minecraft.world.level.block.Blocks.SPRUCE_SIGN));
    public static final BlockEntityType<CampfireBlockEntity> CAMPFIRE = register("campfire",
            Builder.of(CampfireBlockEntity::new, net.minecraft.world.level.block.Blocks.CAMPFIRE, net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE));
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest",
            Builder.of(ChestBlockEntity::new, net.minecraft.world.level.block.Blocks.CHEST));
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel",
            Builder.of(BarrelBlockEntity::new, net.minecraft.world.level.block.Blocks.BARREL));
    public static final BlockEntityType<LecternBlockEntity> LECTERN = register("lectern",
            Builder.of(LecternBlockEntity::new, net.minecraft.world.level.block.Blocks.LECTERN));
    public static final BlockEntityType<SignBlockEntity> f_58924_ = SIGN;
    public static final BlockEntityType<CampfireBlockEntity> f_58911_ = CAMPFIRE;

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, Builder<T> builder) {
        return net.minecraft.core.Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, builder.build(null));
    }

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    /** The third argument is the data fixer type, not used here. */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Object dataType) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }
    public static ResourceLocation m_58954_(BlockEntityType<?> type) { return getKey(type); }

    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }
    public T m_155264_(BlockPos pos, BlockState state) { return create(pos, state); }
    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }
    public boolean m_155262_(BlockState state) { return isValid(state); }
    public Set<Block> getValidBlocks() { return validBlocks; }

    @SuppressWarnings("unchecked")
    public T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.getType() == this ? (T) be : null;
    }
    public T m_58949_(BlockGetter level, BlockPos pos) { return getBlockEntity(level, pos); }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this);
        return "BlockEntityType{" + (id == null ? validBlocks : id) + "}";
    }

    /** Makes a block entity at a position for a state. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    /** Collects a factory and its blocks. */
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // Set.of throws on a repeated block, unlike Minecraft's builder, which copies the
            // blocks into an immutable set that drops duplicates.
            return new Builder<>(factory, Set.of(blocks));
        }
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) { return of(factory, blocks); }

        public BlockEntityType<T> build(Object dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
        public BlockEntityType<T> m_58966_(Object dataType) { return build(dataType); }
    }
}
