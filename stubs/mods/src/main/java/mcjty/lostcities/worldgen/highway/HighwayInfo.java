// Stand-in for mcjty.lostcities.worldgen.highway.HighwayInfo (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.highway;

public class HighwayInfo {
}
