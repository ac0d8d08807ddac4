// Stand-in for net.minecraft.world.Containers (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drops a container's contents into the level. */
public final class Containers {
    private Containers() {
    }

    /** dropContents(level, pos, container): every stack lands as an item entity at the block's centre */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) {
                ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                        pos.m_123343_() + 0.5, stack.m_41777_());
                item.m_32010_(10);
                level.m_7967_(item);
            }
        }
    }
}
