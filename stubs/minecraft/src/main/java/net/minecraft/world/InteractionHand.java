// Stand-in for net.minecraft.world.InteractionHand (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
