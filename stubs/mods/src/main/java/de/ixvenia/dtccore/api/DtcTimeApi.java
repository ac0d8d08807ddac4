// Stand-in for de.ixvenia.dtccore.api.DtcTimeApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public class DtcTimeApi {
}
