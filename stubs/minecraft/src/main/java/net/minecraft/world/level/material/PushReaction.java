// Stand-in for net.minecraft.world.level.material.PushReaction (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.material;

/** What a piston does with a block. */
public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY, POPPED
}
