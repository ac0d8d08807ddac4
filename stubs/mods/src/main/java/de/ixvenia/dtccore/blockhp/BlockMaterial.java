// Stand-in for de.ixvenia.dtccore.blockhp.BlockMaterial (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

public class BlockMaterial {
}
