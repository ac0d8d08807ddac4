// Stand-in for de.ixvenia.dtcfurniture.block.FurnitureBlock (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.block;

public class FurnitureBlock {
}
