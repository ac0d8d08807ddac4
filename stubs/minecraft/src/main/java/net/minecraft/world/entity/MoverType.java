// Stand-in for net.minecraft.world.entity.MoverType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
