// Stand-in for mcjty.lostcities.worldgen.lost.regassets.IAsset (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import net.minecraft.resources.ResourceLocation;

/** A raw asset definition read from a data pack, named after it is decoded. */
public interface IAsset {
    /** Names the asset and returns this same object. */
    IAsset setRegistryName(ResourceLocation name);

    ResourceLocation getRegistryName();
}
