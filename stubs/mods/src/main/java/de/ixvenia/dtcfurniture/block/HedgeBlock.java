// Stand-in for de.ixvenia.dtcfurniture.block.HedgeBlock (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.block;

public class HedgeBlock {
}
