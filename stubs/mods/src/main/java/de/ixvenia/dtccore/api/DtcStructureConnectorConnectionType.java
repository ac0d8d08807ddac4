// Stand-in for de.ixvenia.dtccore.api.DtcStructureConnectorConnectionType (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

/** How a road may join a connector target. */
public enum DtcStructureConnectorConnectionType {
    ROAD, PATH, TRAIL
}
