// Stand-in for mcjty.lostcities.varia.ChunkCoord (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.varia;

public class ChunkCoord {
}
