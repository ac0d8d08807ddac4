// Stand-in for net.minecraftforge.client.ChunkRenderTypeSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client;

public class ChunkRenderTypeSet {
}
