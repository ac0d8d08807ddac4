// Stand-in for de.ixvenia.dtccore.blockhp.BlockMaterial (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

/** Repair class of a block: decides which material repairs it. */
public enum BlockMaterial { GENERIC, WOOD, REINFORCED_WOOD, DOOR_WOOD, DOOR_METAL, METAL, STONE, GLASS }
