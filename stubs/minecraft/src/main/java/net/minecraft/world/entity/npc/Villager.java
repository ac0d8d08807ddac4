// Stand-in for net.minecraft.world.entity.npc.Villager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.npc;

public class Villager {
}
