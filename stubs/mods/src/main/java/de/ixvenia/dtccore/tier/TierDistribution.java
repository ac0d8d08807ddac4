// Stand-in for de.ixvenia.dtccore.tier.TierDistribution (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.tier;

public class TierDistribution {
}
