// Stand-in for me.jellysquid.mods.sodium.client.world.WorldSlice (outside code that cannot be had here); members as the pack calls them.
package me.jellysquid.mods.sodium.client.world;

public class WorldSlice {
}
