// Stand-in for de.ixvenia.dtcfurniture.blockentity.CookerBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A stove or grill with food slots. */
public class CookerBlockEntity extends BlockEntity {
    public static final int SLOTS = 4;

    private final NonNullList<ItemStack> food = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);

    public CookerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public NonNullList<ItemStack> food() {
        return food;
    }
}
