// Stand-in for de.ixvenia.dtcfurniture.blockentity.DeviceBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A powered device (fan, cooler): its fan spins while it has power. */
public class DeviceBlockEntity extends BlockEntity {
    private boolean powered;

    public DeviceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setPowered(boolean value) {
        powered = value;
    }

    public boolean fanSpinning() {
        return powered;
    }
}
