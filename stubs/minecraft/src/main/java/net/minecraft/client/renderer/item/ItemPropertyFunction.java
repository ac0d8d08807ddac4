// Stand-in for net.minecraft.client.renderer.item.ItemPropertyFunction (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A number read off an item stack for choosing its model. */
@FunctionalInterface
public interface ItemPropertyFunction {
    float m_141951_(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);
}
