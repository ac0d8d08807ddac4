// Stand-in for mcjty.lostcities.worldgen.LostCityFeature (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen;

import mcjty.lostcities.worldgen.lost.BuildingInfo;

/** The world-generation feature of the city generator; holds the per-world caches. */
public class LostCityFeature {
    /** Drops the cached chunk information of all dimensions (a world was left or rebound). */
    public void cleanUp() {
        BuildingInfo.cleanCache();
    }
}
