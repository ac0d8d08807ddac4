// Stand-in for mcjty.lostcities.worldgen.LostCityTerrainFeature (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen;

public class LostCityTerrainFeature {
    public static class HardAirSetting {
    }
}
