// Stand-in for de.ixvenia.dtcfurniture.blockentity.DisplayBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.blockentity;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A shelf or frame showing one item. */
public class DisplayBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.f_41583_;

    public DisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack item() {
        return item;
    }

    public void setItem(ItemStack stack) {
        item = Objects.requireNonNull(stack, "stack");
    }
}
