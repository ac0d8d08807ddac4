// Stand-in for mcjty.lostcities.api.ILostCityAsset (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

import net.minecraft.resources.ResourceLocation;

/** An asset of the city generator (building, multibuilding, city style), by id. */
public interface ILostCityAsset {
    String getName();

    ResourceLocation getId();
}
