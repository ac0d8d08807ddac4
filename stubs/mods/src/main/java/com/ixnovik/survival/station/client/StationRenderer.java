// Stand-in for com.ixnovik.survival.station.client.StationRenderer (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.station.client;

public class StationRenderer {
}
