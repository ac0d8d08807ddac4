// Stand-in for de.ixvenia.dtccore.api.DtcStructureConnectorStatus (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

/** Planning state of a connector target. */
public enum DtcStructureConnectorStatus {
    PLANNED, PLACED, UNAVAILABLE
}
