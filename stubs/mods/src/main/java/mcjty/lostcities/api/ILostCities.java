// Stand-in for mcjty.lostcities.api.ILostCities (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The API the city generator hands out over IMC ("getLostCities"). */
public interface ILostCities {
    /** Information for the level's dimension, or null when no profile is registered for it. */
    ILostCityInformation getLostInfo(Level level);

    /** Generates cities in the dimension with the named profile. */
    void registerDimension(ServerLevel level, ResourceKey<Level> dimension, String profile);
}
