// Stand-in for mcjty.lostcities.worldgen.lost.BuildingInfo (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost;

public class BuildingInfo {
}
