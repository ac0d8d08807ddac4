// Stand-in for mcjty.lostcities.worldgen.street.PlannedRoadType (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.street;

public class PlannedRoadType {
}
