// Stand-in for de.ixvenia.dtccore.api.DtcStructureConnectorTargetPolicy (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

/** Whether a connector target must be joined. */
public enum DtcStructureConnectorTargetPolicy {
    REQUIRED, OPTIONAL
}
