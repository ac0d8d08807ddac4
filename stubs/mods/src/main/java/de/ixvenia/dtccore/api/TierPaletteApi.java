// Stand-in for de.ixvenia.dtccore.api.TierPaletteApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public class TierPaletteApi {
}
