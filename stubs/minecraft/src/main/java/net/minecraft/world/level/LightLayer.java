// Stand-in for net.minecraft.world.level.LightLayer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

/** Sky light or block light. */
public enum LightLayer {
    /**
     * Unlike the game's enum, neither constant carries a surrounding light level.
     */
    SKY, BLOCK
}
