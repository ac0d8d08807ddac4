// Stand-in for me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection (outside code that cannot be had here); members as the pack calls them.
package me.jellysquid.mods.sodium.client.world.cloned;

public class ClonedChunkSection {
}
