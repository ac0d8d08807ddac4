// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
