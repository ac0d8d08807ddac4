// Stand-in for net.minecraft.world.entity.EquipmentSlot (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

/**
 * No slot types or indexes, unlike Minecraft.
 */
public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
