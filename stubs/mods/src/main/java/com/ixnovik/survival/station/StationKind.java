// Stand-in for com.ixnovik.survival.station.StationKind (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.station;

public class StationKind {
}
