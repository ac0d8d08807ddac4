// Stand-in for de.ixvenia.dtccore.item.TieredBrawlingItem (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.item;

public class TieredBrawlingItem {
}
