// Stand-in for de.ixvenia.dtcdecor.furniture.FurnitureBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcdecor.furniture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A decor furniture block entity: its contents data (null while it holds nothing). */
public class FurnitureBlockEntity extends BlockEntity {
    private CompoundTag data;

    public FurnitureBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CompoundTag data() {
        return data;
    }

    public void setData(CompoundTag value) {
        data = value;
    }
}
