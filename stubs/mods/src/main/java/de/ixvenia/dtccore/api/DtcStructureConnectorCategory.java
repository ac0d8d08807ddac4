// Stand-in for de.ixvenia.dtccore.api.DtcStructureConnectorCategory (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

/** What kind of structure a connector target is. */
public enum DtcStructureConnectorCategory {
    SETTLEMENT, POINT_OF_INTEREST, LANDMARK, INDUSTRIAL
}
