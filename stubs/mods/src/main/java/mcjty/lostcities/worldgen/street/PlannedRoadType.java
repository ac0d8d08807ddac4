// Stand-in for mcjty.lostcities.worldgen.street.PlannedRoadType (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.street;

/** The road planned through a chunk. */
public enum PlannedRoadType { NONE, PRIMARY, SECONDARY, TERTIARY }
