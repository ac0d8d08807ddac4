// Stand-in for mcjty.lostcities.api.ILostCityAssetRegistry (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

/** Assets of one kind, by id; null for an unknown id. */
public interface ILostCityAssetRegistry<T extends ILostCityAsset> {
    T get(CommonLevelAccessor level, ResourceLocation id);
}
