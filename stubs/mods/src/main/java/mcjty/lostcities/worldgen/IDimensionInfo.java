// Stand-in for mcjty.lostcities.worldgen.IDimensionInfo (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen;

import mcjty.lostcities.config.LostCityProfile;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

/** One dimension the generator builds cities in: its world, feature, key and profile. */
public interface IDimensionInfo {
    WorldGenLevel getWorld();

    LostCityTerrainFeature getFeature();

    ResourceKey<Level> getType();

    /** The key of the dimension, as getType. */
    default ResourceKey<Level> dimension() {
        return getType();
    }

    LostCityProfile getProfile();

    long getSeed();
}
