// Stand-in for net.minecraft.world.entity.monster.Zombie (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.monster;

public class Zombie {
    public static class ZombieGroupData {
    }
}
