// Stand-in for mcjty.lostcities.worldgen.lost.cityassets.MultiBuilding (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.cityassets;

public class MultiBuilding {
}
