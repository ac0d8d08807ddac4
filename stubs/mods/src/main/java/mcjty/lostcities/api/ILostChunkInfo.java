// Stand-in for mcjty.lostcities.api.ILostChunkInfo (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

import net.minecraft.resources.ResourceLocation;

/** What is generated in one chunk. */
public interface ILostChunkInfo {
    /** The tile of a multibuilding a chunk holds: the building there, its offset and the multibuilding's size. */
    record MultiBuildingInfo(ResourceLocation buildingType, int offsetX, int offsetZ, int w, int h) {}

    /** The multibuilding tile of the chunk, or null when it holds none. */
    MultiBuildingInfo getMultiBuildingInfo();
}
