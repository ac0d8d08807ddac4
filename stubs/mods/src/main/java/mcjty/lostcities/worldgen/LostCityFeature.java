// Stand-in for mcjty.lostcities.worldgen.LostCityFeature (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen;

public class LostCityFeature {
}
