// Stand-in for de.ixvenia.dtccore.tier.ToolTier (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.tier;

public class ToolTier {
}
