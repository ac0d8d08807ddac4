// Stand-in for net.minecraft.world.level.storage.LevelResource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

public class LevelResource {
}
