// Stand-in for de.ixvenia.dtcfurniture.block.FurnitureProps (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.block;

public class FurnitureProps {
}
