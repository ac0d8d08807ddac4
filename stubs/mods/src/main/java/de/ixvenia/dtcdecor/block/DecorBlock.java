// Stand-in for de.ixvenia.dtcdecor.block.DecorBlock (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcdecor.block;

public class DecorBlock {
}
