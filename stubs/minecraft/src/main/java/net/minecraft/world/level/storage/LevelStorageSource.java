// Stand-in for net.minecraft.world.level.storage.LevelStorageSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    public static class LevelDirectory {
    }
}
