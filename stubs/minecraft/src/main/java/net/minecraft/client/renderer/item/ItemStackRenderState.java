// Stand-in for net.minecraft.client.renderer.item.ItemStackRenderState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** An item as it will be drawn: the stack and the display context, empty until filled in. */
public class ItemStackRenderState {
    ItemStack item;
    ItemDisplayContext displayContext;

    public boolean isEmpty() {
        return item == null;
    }

    public ItemStack item() {
        return item;
    }

    public ItemDisplayContext displayContext() {
        return displayContext;
    }

    public void clear() {
        item = null;
        displayContext = null;
    }

    /** Hands the item to the collector at the current pose. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, int packedOverlay,
            int outlineColor) {
        // outlineColor is ignored in this stub; the game's render state passes it on to its layers
        // for drawing outlines.
        if (item != null) {
            collector.submitItem(poseStack, item, packedLight, packedOverlay);
        }
    }
}
