// Stand-in for net.minecraft.client.renderer.item.ItemModelResolver (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fills an item render state from an item stack. */
public class ItemModelResolver {
    /** Sets the state to the stack in the context; an empty stack leaves the state empty. */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level,
            LivingEntity entity, int seed) {
        state.clear();
        if (stack != null && !stack.m_41619_()) {
            // Only the stack and context are kept; the game resolves the item's model layers here.
            state.item = stack;
            state.displayContext = context;
        }
    }
}
