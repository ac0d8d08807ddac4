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
                m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack.m_41777_());
            }
        }
    }

    /** dropItemStack: the stack lands as an item entity at the centre of the block that holds x, y, z */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        // The whole stack lands as one entity at the exact block centre; Minecraft splits it into
        // smaller random stacks at random spots, each pushed randomly.
        ItemEntity item = new ItemEntity(level, Math.floor(x) + 0.5, Math.floor(y) + 0.5, Math.floor(z) + 0.5, stack);
        item.m_32010_(10);
        level.m_7967_(item);
    }
}
